/*
 * Describes which model variables drive a valuation view. It holds two output variables and up to
 * four key parameters, each named by variable name and tied to a period index, and each parameter
 * also carries a type and a start and stop value. All components are boxed types, so any one of
 * them is null when the JSON omits it, rather than defaulting to 0 as a primitive would.
 */
package app.elvodex.multimodule.library.records.jsonRecords;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * Jackson binds JSON fields to these components by name, so renaming a component changes the
 * expected JSON key. The description texts are annotation metadata only: nothing here checks that
 * a type is toggle or slider, that start lies below stop, or that a period index exists in the
 * model. A parameter slot that is unused is simply left null across its five fields.
 */
public record JSONKeyParam(@JsonPropertyDescription("Name of the first output variable used for valuation (use variable name).") String keyOutput1,
                           @JsonPropertyDescription("Name of the second output variable used for valuation (use variable name).") String keyOutput2,
                           @JsonPropertyDescription("Period index for keyOutput1 (use model period index, e.g. -1 for historical).")  Integer keyOutput1Period,
                           @JsonPropertyDescription("Period index for keyOutput2 (use model period index, e.g. -1 for historical).")  Integer keyOutput2Period,
                           @JsonPropertyDescription("Name of the first key parameter variable (use variable name).") String keyParam1,
                           @JsonPropertyDescription("Period index for keyParam1 (use model period index).") Integer keyParam1Period,
                           @JsonPropertyDescription("Type of keyParam1 (toggle or slider).") String keyParam1Type,
                           @JsonPropertyDescription("Start value for keyParam1 (percentage or float).") Float keyParam1StartValue,
                           @JsonPropertyDescription("Stop value for keyParam1 (percentage or float).") Float keyParam1StopValue,
                           @JsonPropertyDescription("Name of the second key parameter variable (use variable name).") String keyParam2,
                           @JsonPropertyDescription("Period index for keyParam2 (use model period index).") Integer keyParam2Period,
                           @JsonPropertyDescription("Type of keyParam2 (toggle or slider).") String keyParam2Type,
                           @JsonPropertyDescription("Start value for keyParam2 (percentage or float).") Float keyParam2StartValue,
                           @JsonPropertyDescription("Stop value for keyParam2 (percentage or float).") Float keyParam2StopValue,
                           @JsonPropertyDescription("Name of the third key parameter variable (use variable name).") String keyParam3,
                           @JsonPropertyDescription("Period index for keyParam3 (use model period index).") Integer keyParam3Period,
                           @JsonPropertyDescription("Type of keyParam3 (toggle or slider).") String keyParam3Type,
                           @JsonPropertyDescription("Start value for keyParam3 (percentage or float).") Float keyParam3StartValue,
                           @JsonPropertyDescription("Stop value for keyParam3 (percentage or float).") Float keyParam3StopValue,
                           @JsonPropertyDescription("Name of the fourth key parameter variable (use variable name).") String keyParam4,
                           @JsonPropertyDescription("Period index for keyParam4 (use model period index).") Integer keyParam4Period,
                           @JsonPropertyDescription("Type of keyParam4 (toggle or slider).") String keyParam4Type,
                           @JsonPropertyDescription("Start value for keyParam4 (percentage or float).") Float keyParam4StartValue,
                           @JsonPropertyDescription("Stop value for keyParam4 (percentage or float).") Float keyParam4StopValue){
}
