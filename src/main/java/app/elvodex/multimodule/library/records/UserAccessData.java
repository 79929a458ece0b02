/*
 * Pairs a user's email, validated non-null, with an optional id and a model role.
 */
package app.elvodex.multimodule.library.records;

import app.elvodex.multimodule.library.entities.User;

import jakarta.validation.constraints.NotNull;

public record UserAccessData(Long id,
                             @NotNull
                             String email, User.MODEL_ROLE role) {

}
