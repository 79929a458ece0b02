/*
 * Pairs one model's data with the role a user holds on it.
 */
package app.elvodex.multimodule.library.records;

import app.elvodex.multimodule.library.entities.User;

public record SingleModelAccessData(User.MODEL_ROLE role, ModelData modelData) {

}
