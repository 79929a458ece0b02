/*
 * Holds one subarea from JSON; when getModel builds the model, a variable's subAreaName must match
 * this name exactly.
 */
package app.elvodex.multimodule.library.records.jsonRecords;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

public record JSONSubArea(@JsonPropertyDescription("Name of the subarea should be unique across all areas") String name, String description, @JsonPropertyDescription("Indicates whether the subarea should be modelled at segment level") boolean modelledAtSegment) {
}
