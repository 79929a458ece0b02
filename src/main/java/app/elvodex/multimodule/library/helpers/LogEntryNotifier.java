package app.elvodex.multimodule.library.helpers;

import app.elvodex.multimodule.library.entities.LogEntry;

import jakarta.persistence.PostPersist;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

/**
 * Entity listener of {@link LogEntry}: reports each log entry once it is saved.
 */
@Component
@Log4j2
public class LogEntryNotifier {

    @PostPersist
    public void notifyLogEntry(LogEntry logEntry) {
        log.info("Log entry {}: {} by {} on model {} for variable {}", logEntry.getId(), logEntry.getAction(), logEntry.getUsername(),
                logEntry.getAttachedModel() != null ? logEntry.getAttachedModel().getId() : null, logEntry.getVariableId());
    }
}
