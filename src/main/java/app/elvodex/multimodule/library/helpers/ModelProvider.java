/*
 * Contract for objects that can report the id of their model.
 */
package app.elvodex.multimodule.library.helpers;

public interface ModelProvider {
  Long getModelId();
}
