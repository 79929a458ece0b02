/*
 * Segment DTO whose name and currency are both validated as non-empty.
 */
package app.elvodex.multimodule.library.records;

import app.elvodex.multimodule.library.records.jsonRecords.JSONSegment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.NotEmpty;

public record SegmentData(Long id, // attached to a row id in Segment
                          @NotEmpty
                          String segmentName, @NotEmpty String segmentCurrency) {

    /**
     * Only the name and currency reach the JSON form, and the row id is dropped.
     */
    @JsonIgnore
    public JSONSegment asJsonRecord() {
        return new JSONSegment(this.segmentName, this.segmentCurrency);
    }

}
