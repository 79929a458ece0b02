package app.elvodex.multimodule.library.records.jsonRecords;

/**
 * scenarioNumber links these values to a scenario. Nothing here enforces that numbers are unique.
 */
public record JSONScenarioValues(int scenarioNumber, JSONVariableValue[] scenarioValues) {
    // This record is used to hold the values for a specific scenario in a JSON format.
    // It contains an array of JSONVariableValue objects, each representing a variable value for that scenario.
}
