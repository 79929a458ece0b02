/*
 * Sub-area DTO with name, description, segment-level flag, order and parent area id. Only the name
 * is validated as non-empty.
 */
package app.elvodex.multimodule.library.records;

import jakarta.validation.constraints.NotEmpty;

public record SubAreaData(Long id, // of the entity row PK
                          @NotEmpty
                          String subAreaName,
                          String subAreaDescription,
                          boolean modelledAtSegment,
                          Integer subAreaOrder, Long parentAreaId) {


}
