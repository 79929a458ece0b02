/*
 * Area DTO whose conversion builds the JSON area form from its name and its sub-areas.
 */
package app.elvodex.multimodule.library.records;

import app.elvodex.multimodule.library.records.jsonRecords.JSONArea;
import app.elvodex.multimodule.library.records.jsonRecords.JSONSubArea;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

public record AreaData(Long id, // the area attached to a row in Area
                       @NotEmpty
                       String areaName,
                       String areaDescription,
                       Integer areaOrder,
                       List<SubAreaData> subAreas) {

    /**
     * Copies each sub-area's name, description and segment flag into an array in list order. Ids,
     * order values and the area's own description and order are left out. subAreas must be
     * non-null, because its size is read first.
     */
    @JsonIgnore
    public JSONArea asJsonRecord() {
        JSONSubArea[] jsonSubAreas = new JSONSubArea[this.subAreas.size()];
        int subIdx = 0;
        for (SubAreaData sub : this.subAreas) {
            String name = sub.subAreaName();
            String desc = sub.subAreaDescription();
            boolean modelledAtSegment = sub.modelledAtSegment();
            jsonSubAreas[subIdx++] = new JSONSubArea(name, desc, modelledAtSegment);
        }
        return new JSONArea(this.areaName, jsonSubAreas);
    }

}
