/*
 * Describes a single scenario as three free-text fields: a short name, a narrative with
 * assumptions and probabilities, and a macro outlook.
 */
package app.elvodex.multimodule.library.records.jsonRecords;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * All three components are Strings, so each one reads as null when the JSON omits it; no length or
 * content is enforced.
 */
public record JSONScenarioDescriptions(@JsonPropertyDescription("A short name for the scenario") String scenarioName,
                                       @JsonPropertyDescription("A long description for the scenario, including the main assumptions and their probabilities in time") String scenarioDescription,
                                       @JsonPropertyDescription("A long description of the key macro environment assumptions in the scenario and their development over the forecast period") String descriptionOfMacroVariables){
}
