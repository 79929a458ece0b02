/*
 * Data record of a variable: its formula, dependency ids and computed values. Values are kept per
 * segment, with index 0 for the total, as historical and projection arrays or, for single and
 * constant types, as one value per segment. getValueInPeriod picks a value from those lists,
 * hasSameValuesAs compares only the values, and asJsonRecord maps the type to its JSON label.
 */
package app.elvodex.multimodule.library.records;

import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.records.jsonRecords.JSONVariable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public record VariableData(Long id,
                           String variableName,
                           String variableDescription,
                           Long variableAreaId,
                           Long variableSubAreaId,
                           String variableFormula,
                           String variableType,
                           int row,
                           Integer variableOrder,
                           Integer variableDepth,
                           boolean variableApplyToHistoricals,
                           String variableFormat,
                           List<VariableValueData> variableValues,
                           List<Long> variableDependencies,
                           String evaluatedVariableFormula,
                           Long originalId,
                           String comment,
                           List<Object[]> historicalValues,
                           List<Object[]> projectionValues,
                           boolean modelledAtSegment,
                           List<Object> singleOrConstantValue,
                           List<Object> yearToDateValue,
                           List<Object> yearToGoValue,
                           boolean useInScenarioGeneration) {

    @JsonIgnore
    public boolean isSingleEntry() {
        return Variable.CONSTANT_OR_SINGLE.contains(this.variableType);
    }

    /**
     * Computed value at a period index (0 is the first projection period, negative periods are historical).
     * Segment index 0 is the total, i the i-th segment.
     */
    @JsonIgnore
    public Double getValueInPeriod(Integer period, int segmentIndex) {
        // Single entries ignore the period, so it may be null for them; for other types a null
        // period gives null.
        Object value = null;
        if (isSingleEntry()) {
            if (singleOrConstantValue != null && segmentIndex < singleOrConstantValue.size()) {
                value = singleOrConstantValue.get(segmentIndex);
            }
        } else if (period != null) {
            List<Object[]> values = period < 0 ? historicalValues : projectionValues;
            if (values != null && segmentIndex < values.size()) {
                Object[] periodValues = values.get(segmentIndex);
                // Negative periods count back from the end of the historical array. With 5
                // historical values, period -1 gives index 4, the last one, and period -6 gives -1
                // and so null.
                int index = period < 0 ? periodValues.length + period : period;
                value = index >= 0 && index < periodValues.length ? periodValues[index] : null;
            }
        }
        // Values that are not numbers, such as text, come back as null just like missing ones.
        return value instanceof Number number ? number.doubleValue() : null;
    }

    @JsonIgnore
    public boolean hasSameValuesAs(VariableData other) {
        return Objects.equals(singleOrConstantValue, other.singleOrConstantValue())
                && sameValues(historicalValues, other.historicalValues())
                && sameValues(projectionValues, other.projectionValues());
    }

    private static boolean sameValues(List<Object[]> values, List<Object[]> otherValues) {
        // deepEquals is needed because Object[] equality is identity. Two nulls are equal; one
        // null against a list is not.
        return values == null || otherValues == null ? values == otherValues : Arrays.deepEquals(values.toArray(), otherValues.toArray());
    }

    @JsonIgnore
    public JSONVariable asJsonRecord(String subAreaName) {
        // A null type becomes an empty text and, like any unknown type, maps to Calculation.
        String jsonVariableType = switch (Objects.requireNonNullElse(this.variableType, "")) {
            case "input" -> "Input";
            case "total_row" -> "Total";
            case "check" -> "Check";
            case "constant" -> "Constant";
            case "single_result" -> "Single Result";
            default -> "Calculation";
        };
        // The sub-area name is passed in since the record holds only the sub-area id.
        return new JSONVariable(this.variableName, this.variableDescription, this.variableFormula, subAreaName, jsonVariableType);
    }
}
