/*
 * Spring component exposing a volatile flag that a JVM shutdown hook, registered in the
 * constructor, sets to true.
 */
package app.elvodex.multimodule.library.xlhandler;

import lombok.Getter;

import org.springframework.stereotype.Component;

@Component
public class SystemStatus {

    @Getter
    private volatile boolean systemShuttingDown;

    public SystemStatus() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> systemShuttingDown = true));
    }
}
