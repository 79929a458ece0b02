/*
 * Holds one numeric value for a variable at a given period and scenario, optionally tied to a
 * segment, as read from JSON.
 */
package app.elvodex.multimodule.library.records.jsonRecords;

import app.elvodex.multimodule.library.helpers.PercentageFloatDeserializer;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.validation.constraints.NotNull;

public record JSONVariableValue(@JsonPropertyDescription("the name of the variable") String variableName,
                                @NotNull @JsonDeserialize(using = PercentageFloatDeserializer.class) Float value,
                                @JsonPropertyDescription("The period indicator starting at 0 for the first project period, -1 for the first historical period")  Integer period,
                                @JsonPropertyDescription("The name of the segment, leave empty unless a segment is specified in the prompt") String segmentName,
                                @JsonPropertyDescription("A integer value between 0 and 4 referring to the current scenario, 0 is for base scenario") Integer scenario,
                                @NotNull @JsonPropertyDescription("The source of the data, use your model name if you are an AI provider") String source,
                                @JsonPropertyDescription("A short comment on why this value was chosen, use reference to macro environment where relevant") String comment) {
}
