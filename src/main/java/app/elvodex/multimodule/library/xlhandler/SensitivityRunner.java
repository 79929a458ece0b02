/*
 * Runs two-variable sensitivity grids against a spreadsheet model and collects the measured
 * outputs. For each Sensitivity, runSensitivities looks up its three variables in the Model and
 * copies the scenario sheet from the CalcDocument into a scratch sheet. It reads the original
 * input values, then, for every measurement segment and every (variable1, variable2) step, writes
 * shifted inputs, recomputes, and stores the measurement cell in a SensitivityResult. The scratch
 * sheet is removed from the CalcDocument after each sensitivity, on success or failure, and the
 * first failure stops the whole run by throwing.
 */
package app.elvodex.multimodule.library.xlhandler;

import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.Sensitivity;
import app.elvodex.multimodule.library.entities.SensitivityResult;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.xlhandler.GenericSheet.CellValue;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Components: the document whose sheets are copied and edited, the sensitivities to run in list
 * order, the scenario whose sheet is the starting point, and the model used to look up variables
 * and segments.
 */
public record SensitivityRunner(CalcDocument calcDocument, List<Sensitivity> sensitivities,
                                SCENARIO scenario, Model model) {
    private static final Logger log = LogManager.getLogger(SensitivityRunner.class);
    /**
     * Every sensitivity copies into a sheet of this one name, and each copy is removed again
     * before the loop moves on to the next sensitivity.
     */
    final static String SENSITIVITY_SHEET = POICalcDocument.getScenarioSheetName(SCENARIO.SENSITIVITY);

    /**
     * Runs sensitivities for this scenario based on variables and segments.
     */
    public List<SensitivityResult> runSensitivities() {
        List<SensitivityResult> sensitivityResults = new ArrayList<>();
        for (Sensitivity sensitivity : sensitivities) {
            log.info("Running sentivity {}for scenario  {}", sensitivity.getSensitivityName(), scenario);

            // Variable1 and variable2 are the inputs being stepped; the measurement variable is
            // the output read back at each grid point.
            Optional<Variable> variable1 = model.getVariableWithID(sensitivity.getSensitivityVariable1Id());
            Optional<Variable> variable2 = model.getVariableWithID(sensitivity.getSensitivityVariable2Id());
            Optional<Variable> measurementVariable =
                model.getVariableWithID(sensitivity.getSensitivityMeasurementVariableId());
            if (variable1.isEmpty() || variable2.isEmpty() || measurementVariable.isEmpty()) {
                // Thrown before the try block, so no scratch sheet exists yet; results already
                // gathered for earlier sensitivities are discarded along with the exception.
                throw new IllegalArgumentException("One of the variables is not set");
            }

            // Setup initial values
            double[] originalVariable1Value = new double[variable1.get().isModelledAtSegment()
                ? Math.max(1, model.getSegments().size()) : 1];
            // Segment-modelled inputs keep one original per segment; Math.max keeps at least one
            // slot, so index 0 stays valid when the model has no segments.
            double[] originalVariable2Value = new double[variable2.get().isModelledAtSegment()
                ? Math.max(1, model.getSegments().size()) : 1];
            // The measurement keeps one extra slot: index k holds segment k-1, so index 0 is read
            // with segment -1, matching the loop at 175.
            double[] originalMeasurementValue = new double[measurementVariable.get().isModelledAtSegment()
                ? Math.max(1, model.getSegments().size() + 1) : 1];

            int column = 0;

            GenericSheet sensitivityGenericSheet = null;
            try {
                GenericSheet scenarioGenericSheet = calcDocument.getSheet(scenario);
                // The inputs are edited on this copy, so the scenario's own sheet keeps its
                // values.
                sensitivityGenericSheet = calcDocument.copy(scenarioGenericSheet, SENSITIVITY_SHEET);
                // Create result array.
                // There is one set of results for each segment + 1.
                // Otherwise, there's a single set of results.
                int numberOfMeasurementSegments = measurementVariable.get().isModelledAtSegment()
                    ? Math.max(1, model.getSegments().size() + 1) : 1;
                // Holds steps1 × steps2 values per measurement segment; for example, 5 and 3 steps
                // with two segments give three 5×3 grids.
                SensitivityResult sensitivityResult = new SensitivityResult(sensitivity.getId(), scenario.ordinal(),
                    sensitivity.getSensitivityVariable1Steps(),
                    sensitivity.getSensitivityVariable2Steps(),
                    numberOfMeasurementSegments);
                // Get Original values
                if (variable1.get().isModelledAtSegment() && !model.getSegments().isEmpty()) {
                    // Also make sure we have segments.
                    for (int k = 0; k < model.getSegments().size(); k++) {
                        // Originals are read with computeCell false, taking the copied cell values
                        // as they stand.
                        originalVariable1Value[k] = getValueForVariableAtPeriod(variable1.get(),
                            variable1.get().columnOfSegmentAndPeriod(k,
                                sensitivity.getSensitivityVariable1Period()), sensitivityGenericSheet,
                            false);
                    }
                } else {
                    // Non-segmented inputs, or a model with no segments, use the single
                    // aggregation-segment column.
                    originalVariable1Value[0] = getValueForVariableAtPeriod(variable1.get(),
                        variable1.get().columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT,
                            sensitivity.getSensitivityVariable1Period()), sensitivityGenericSheet,
                        false);
                }
                if (variable2.get().isModelledAtSegment() && !model.getSegments().isEmpty()) {
                    for (int k = 0; k < model.getSegments().size(); k++) {
                        originalVariable2Value[k] = getValueForVariableAtPeriod(variable2.get(),
                            variable2.get().columnOfSegmentAndPeriod(k,
                                sensitivity.getSensitivityVariable2Period()), sensitivityGenericSheet,
                            false);
                    }
                } else {
                    originalVariable2Value[0] = getValueForVariableAtPeriod(variable2.get(),
                        variable2.get().columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT,
                            sensitivity.getSensitivityVariable2Period()), sensitivityGenericSheet,
                        false);
                }
                if (measurementVariable.get().isModelledAtSegment() && !model.getSegments().isEmpty()) {
                    // Runs segments.size()+1 times; with 3 segments, k goes 0..3 and passes
                    // segments -1, 0, 1, 2.
                    for (int k = 0; k <= model.getSegments().size(); k++) {
                        int segmentIndex = k - 1;
                        originalMeasurementValue[k] = getValueForVariableAtPeriod(measurementVariable.get(),
                            measurementVariable.get().columnOfSegmentAndPeriod(segmentIndex,
                                sensitivity.getSensitivityMeasurementVariablePeriod()), sensitivityGenericSheet,
                            false);
                    }
                } else {
                    originalMeasurementValue[0] = getValueForVariableAtPeriod(measurementVariable.get(),
                        measurementVariable.get().columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT,
                            sensitivity.getSensitivityMeasurementVariablePeriod()), sensitivityGenericSheet,
                        false);
                }
                // Define middle for fixed stepping. This code assumes the input values have been checked.
                int variable1Offset = sensitivity.getSensitivityVariable1Steps() / 2;
                // Integer division centres the grid. 5 steps give offset 2 and shifts -2..+2,
                // while 4 steps give offset 2 and shifts -2..+1, one more step below the original
                // than above.
                int variable2Offset = sensitivity.getSensitivityVariable2Steps() / 2;

                // The whole input grid is replayed for each measurement segment, so cells are
                // rewritten and recomputed steps1 × steps2 times per segment.
                for (int h = 0; h < numberOfMeasurementSegments; h++) {
                    log.debug("Original value: {} from column: {} from row: {} ",
                        originalMeasurementValue[h], column, measurementVariable.get().getRow());

                    for (int i = 0; i < sensitivity.getSensitivityVariable1Steps(); i++) {
                        // For a segment-modelled input, the recorded axis value is the shift
                        // alone, since each segment has its own original; for example, i=0, offset
                        // 2 and step 0.5 give -1.0.
                        double variable1Value = (i - variable1Offset)
                            * sensitivity.getSensitivityVariable1StepSize();
                        if (!variable1.get().isModelledAtSegment() || model.getSegments().isEmpty()) {
                            // Otherwise the axis value is absolute: original 10, offset 2, step
                            // 0.5 and i=0 give 9.0, which is also the value written to the cell at
                            // 226.
                            variable1Value = originalVariable1Value[0]
                                + (i - variable1Offset) * sensitivity.getSensitivityVariable1StepSize();
                        }
                        sensitivityResult.setVariable1Values(i, variable1Value);
                        for (int j = 0; j < sensitivity.getSensitivityVariable2Steps(); j++) {
                            // Created fresh for each grid point, holding every cell changed for
                            // this (i, j).
                            List<CellValue> cellsToBeUpdated = new ArrayList<>();
                            double variable2Value = (j - variable2Offset)
                                * sensitivity.getSensitivityVariable2StepSize();
                            if (!variable2.get().isModelledAtSegment() || model.getSegments().isEmpty()) {
                                variable2Value = originalVariable2Value[0]
                                    + (j - variable2Offset) * sensitivity.getSensitivityVariable2StepSize();
                            }
                            // Variable2's axis values do not depend on i, so they are recorded
                            // once, on the first row.
                            if (i == 0) {
                                sensitivityResult.setVariable2Values(j, variable2Value);
                            }
                            // Set variables
                            if (variable1.get().isModelledAtSegment() && !model.getSegments().isEmpty()) {
                                for (int k = 0; k < model.getSegments().size(); k++) {
                                    // Each segment is shifted from its own original by the same
                                    // amount, so the segments keep their differences from one
                                    // another.
                                    variable1Value = originalVariable1Value[k] + (i - variable1Offset)
                                        * sensitivity.getSensitivityVariable1StepSize();
                                    cellsToBeUpdated.add(new CellValue(variable1Value,
                                        variable1.get().columnOfSegmentAndPeriod(k,
                                            sensitivity.getSensitivityVariable1Period()),
                                        variable1.get().getRow()));
                                }
                            } else {
                                cellsToBeUpdated.add(new CellValue(variable1Value,
                                    variable1.get().columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT,
                                        sensitivity.getSensitivityVariable1Period()),
                                    variable1.get().getRow()));
                            }
                            // Same per-segment or single-cell choice as for variable1, stepping by
                            // j instead of i.
                            if (variable2.get().isModelledAtSegment() && !model.getSegments().isEmpty()) {
                                for (int k = 0; k < model.getSegments().size(); k++) {
                                    variable2Value = originalVariable2Value[k] + (j - variable2Offset)
                                        * sensitivity.getSensitivityVariable2StepSize();
                                    cellsToBeUpdated.add(new CellValue(variable2Value,
                                        variable2.get().columnOfSegmentAndPeriod(k,
                                            sensitivity.getSensitivityVariable2Period()),
                                        variable2.get().getRow()));
                                }
                            } else {
                                cellsToBeUpdated.add(new CellValue(variable2Value,
                                    variable2.get().columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT,
                                        sensitivity.getSensitivityVariable2Period()),
                                    variable2.get().getRow()));
                            }
                            CellValue[] cellsToBeUpdatedArray = cellsToBeUpdated.toArray(new CellValue[0]);
                            sensitivityGenericSheet.setCellValues(cellsToBeUpdatedArray);
                            // All inputs of this point are written before recomputing, so the
                            // computation sees both new values together. The measurement cell is
                            // then recomputed (computeCell true) and read at segment h-1, so
                            // result slot h matches originalMeasurementValue[h].
                            sensitivityGenericSheet.computeCellValues(cellsToBeUpdatedArray);
                            // Get measured value, computing the cell first to get the correct value.
                            double measuredValue = getValueForVariableAtPeriod(measurementVariable.get(),
                                measurementVariable.get().columnOfSegmentAndPeriod(h - 1,
                                    sensitivity.getSensitivityMeasurementVariablePeriod()),
                                sensitivityGenericSheet, true);
                            // Store result
                            sensitivityResult.setMyResultArray(h, i, j, measuredValue);
                        }
                    }
                }
                // Marked valid only after every grid point has been stored.
                sensitivityResult.setValid(true);
                sensitivityResults.add(sensitivityResult);
                // Removes the scratch sheet on success, before the next sensitivity copies again
                // under the same name.
                calcDocument.remove(sensitivityGenericSheet);
            } catch (Exception e) {
                log.error("Error when running sensitivity", e);
                // Guarded because the failure can happen in getSheet or copy, before a scratch
                // sheet exists.
                if (sensitivityGenericSheet != null) calcDocument.remove(sensitivityGenericSheet);
                // Wraps any failure with the sensitivity name; the sensitivities after it are not
                // run, and its last-run time is not set.
                throw new IllegalStateException("Error when running sensitivity " + sensitivity.getSensitivityName(), e);
            }
            // Reached only after success, so the timestamp marks the last completed run.
            sensitivity.setSensitivityLastRun(LocalDateTime.now());
        }
        return sensitivityResults;
    }

    /**
     * Reads the variable's value at the given column of its row. With computeCell true, that cell
     * is recomputed first; otherwise the stored value is returned without recalculation.
     */
    private double getValueForVariableAtPeriod(Variable variable, int column, GenericSheet genericSheet,
                                               boolean computeCell) {
        if (computeCell) {
            genericSheet.computeCell(column, variable.getRow());
        }

        return genericSheet.getValueWithoutRecalculation(column, variable.getRow());
    }
}
