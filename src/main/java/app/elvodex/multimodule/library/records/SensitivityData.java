/*
 * Data of a sensitivity: two input variables stepped a given number of times by a given size, the
 * measured variable, the model year of each, and when it last ran.
 */
package app.elvodex.multimodule.library.records;

import java.time.LocalDateTime;

/**
 * Every field is boxed, so any may be null, as lastRun is in the example.
 */
public record SensitivityData(Long id,
                              String name,
                              String description,
                              Long variable1Id,
                              Long variable2Id,
                              Long measurementVariableId,
                              Integer variable1Period, // model years
                              Integer variable2Period,
                              Integer measurementVariablePeriod,
                              Integer variable1Steps,
                              Integer variable2Steps,
                              Float variable1StepSize,
                              Float variable2StepSize,
                              LocalDateTime lastRun) {
}
