/*
 * Holds VariableData lists nested inside one outer list for comparison.
 */
package app.elvodex.multimodule.library.records;

import java.util.List;

public record ScenarioComparison(List<List<VariableData>> comparisons) {
}
