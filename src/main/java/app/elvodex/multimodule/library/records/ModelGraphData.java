/*
 * Chart DTO with three variable slots, each holding an id, a type and an axis, plus a flag for
 * including historical periods.
 */
package app.elvodex.multimodule.library.records;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

public record ModelGraphData(Long graphId, @NotEmpty @NotNull String graphName, String graphDescription,
                             Long graphVariable1Id, Long graphVariable2Id, Long graphVariable3Id, String graphVariable1Type, String graphVariable2Type, String graphVariable3Type,
                             String graphVariable1Axis, String graphVariable2Axis, String graphVariable3Axis,
                             Boolean graphIncludeHistoricals) {

}
