/*
 * User DTO holding an id, a required email, the sub value and one access entry per model.
 */
package app.elvodex.multimodule.library.records;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public record UserData(Long id,
                       @NotNull
                       String email,
                       String sub,
                       List<SingleModelAccessData> models
) {

}
