package app.elvodex.multimodule.library.records.jsonRecords;

/**
 * Wrapper so the JSON top level is an object, not an array.
 */
public record JSONScenarioValuesResponse(JSONScenarioValues[] jsonScenarioValues) {
    // This record is used to hold the response containing multiple scenarios in a JSON format.
}
