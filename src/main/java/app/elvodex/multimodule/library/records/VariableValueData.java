/*
 * Data of one stored value of a variable: its period, value, scenario number, segment and variable
 * ids, who changed it and when, source file and comment.
 */
package app.elvodex.multimodule.library.records;

import java.time.LocalDateTime;

public record VariableValueData(Long id,
                                Integer period,
                                Float value,
                                LocalDateTime lastChanged,
                                Integer scenarioNumber,
                                Long attachedSegmentId,
                                Long attachedVariableId,
                                String user,
                                String sourceFile,
                                String comment) {
}
