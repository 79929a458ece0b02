/*
 * Review of one variable's forecast. Jackson marks all four components required, and the
 * descriptions spell out the score scale (1 stable, 2 volatile, 3 abnormal), an explanation of at
 * most 20 words and an Excel-style suggested formula.
 */
package app.elvodex.multimodule.library.records;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

public record ReviewResponse(
        @JsonPropertyDescription("the id of the rated variable")
        @JsonProperty(required = true) long variableId,
        @JsonPropertyDescription("the score describing the reasonableness of the forecasted values. 1 is stable, 2 is volatile, 3 is abnormal")
        @JsonProperty(required = true) int score,
        @JsonPropertyDescription("the explanation for the score, no more than 20 words")
        @JsonProperty(required = true) String explanation,
        @JsonPropertyDescription("A suggested formula for improving the modelling of the variable,prefer Excel compliant formulas and use format 'Variable name'[t-1] if you want to indicate previous period")
        @JsonProperty(required = true) String suggestion) {
}
