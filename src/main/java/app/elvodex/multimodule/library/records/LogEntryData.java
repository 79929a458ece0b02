/*
 * One logged change: who made it, when, and the before and after formula and value for a variable
 * period.
 */
package app.elvodex.multimodule.library.records;

import java.time.LocalDateTime;

public record LogEntryData(
        long id,
        String action,
        String username,
        Boolean isModelChange,
        String fromFormula,
        String toFormula,
        Float fromValue,
        Float toValue,
        LocalDateTime changeDate,
        Integer period,
        Long variableId) {
}
