/*
 * Wraps a set of scenario descriptions with three texts covering all of them: a summary, strategic
 * actions and key risks.
 */
package app.elvodex.multimodule.library.records.jsonRecords;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * The "5" in the descriptions is a request only: both lists are plain Strings, so their numbering
 * and count are not checked. The scenarioDescriptions array has no description and may be null or
 * empty.
 */
public record JSONScenarioDescriptionsResponse(@JsonPropertyDescription("A long summary of the scenarios, including their key assumptions and relative probability")String overallDescriptionOfScenarios,
                                               @JsonPropertyDescription("A numbered list of the 5 most important strategic actions to be taken in response to the key risks, the actions should be well described and related directly to the operations.")String strategicActionsToTake,
                                               @JsonPropertyDescription("A numbered list of the 5 key risks in the scenarios, including their timing and their probability") String keyRisksInScenarios,
                                               JSONScenarioDescriptions[] scenarioDescriptions) {
}
