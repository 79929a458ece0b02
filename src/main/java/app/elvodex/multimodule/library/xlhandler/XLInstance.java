/*
 * Keeps a spreadsheet calculation document in step with a model: it generates a row of formulas
 * for each variable, writes them to the base sheet, applies the stored variable values for each
 * scenario, and reads back a computed value grid that is cached per scenario. getContent slices
 * the cached grid into each variable's historical, projection, year-to-date and year-to-go values
 * and gathers the cell errors found in the sheet. The base cache comes first: updateCacheValues
 * rebuilds it before any other scenario is read, and each assertConnected callback clears every
 * cache and rebuilds the base. lastUsed is refreshed by reads and compared against a threshold in
 * isUnusedFor, and createPrettyContent builds one formatted sheet per area for export.
 */
package app.elvodex.multimodule.library.xlhandler;

import app.elvodex.multimodule.library.entities.Area;
import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.Sensitivity;
import app.elvodex.multimodule.library.entities.SensitivityResult;
import app.elvodex.multimodule.library.entities.SubArea;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.entities.VariableValue;
import app.elvodex.multimodule.library.helpers.CellError;
import app.elvodex.multimodule.library.helpers.DataPeriod;
import app.elvodex.multimodule.library.records.CalculationData;

import java.io.InputStream;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;

@Log4j2
public class XLInstance implements ScenarioDataProvider {

  /**
   * Compared with a variable's type, for example to leave input variables out of the summary
   * column.
   */
  public static final String INPUT = "input";
  /**
   * Compared with a variable's format to pick the segment divider and to flag dependencies on
   * input variables.
   */
  public static final String PERCENT = "percent";
  /**
   * A stored value whose period equals this number is written to the sheet only when the model
   * includes YTD.
   */
  public static final int YTD_PERIOD = -500;

  /**
   * createPrettyContent casts this to POICalcDocument, so that path works only with that
   * implementation.
   */
  private final CalcDocument calcDocument;

  @Setter @Getter private Model attachedModel;

  /**
   * Formula-generation errors keyed by variable id; VariableEvaluator and the percent
   * input-dependency check add to it, generateVariableArray drops a variable's entry first, and a
   * full base reload clears it.
   */
  private final Map<Long, List<CellError>> formulaErrors = new ConcurrentHashMap<>();
  /**
   * Errors read from computed cells, per scenario and then per variable id; getCellErrors replaces
   * a variable's list each time getContent runs.
   */
  private final Map<SCENARIO, Map<Long, List<CellError>>> variableCellErrorsByScenario =
      new ConcurrentHashMap<>();
  /**
   * Computed grid per scenario. A missing entry means the scenario must be recomputed, and a
   * missing BASE entry causes a full base rebuild.
   */
  private final Map<SCENARIO, Object[][]> cacheValues = new ConcurrentHashMap<>();

  /**
   * Replaced as a whole by runSensitivities and passed along with each getContent result.
   */
  @Getter private List<SensitivityResult> sensitivityResults = new ArrayList<>();

  /**
   * Epoch millis of the last use; isUnusedFor compares against it.
   */
  private final AtomicLong lastUsed = new AtomicLong();

  /**
   * The cache starts empty, so with preloadModel true the whole base is always generated here.
   */
  public XLInstance(Model attachedModel, CalcDocument calcDocument, boolean preloadModel) {
    this.attachedModel = attachedModel;
    this.calcDocument = calcDocument;
    lastUsed.set(System.currentTimeMillis());
    if (preloadModel) {
      reloadWholeBaseContentIfNoCache();
    }
  }

  @Override
  public InputStream saveAs() {
    // This forces rebuild pretty mode
    createPrettyContent();
    // The pretty sheets are created before saving, so the saved stream contains them.
    return calcDocument.saveAs();
  }

  /**
   * Rebuilds only when no base cache exists, so it does nothing beyond logging once the base is
   * cached; clearCacheAndReloadAndUpdateClients clears the cache first to force the rebuild.
   */
  @Override
  public void reloadAndUpdateClients() {
    log.debug("Entering reloadAndUpdateClients {}", calcDocument);
    // Load base
    reloadWholeBaseContentIfNoCache();
    log.debug("Exiting reloadAndUpdateClients{}", calcDocument);
  }

  /**
   * Writes one value into the sheet of its own scenario and leaves the cache untouched, which is
   * why refreshValue removes that scenario's cache entry before calling it. A null value, or a
   * null getValue, is ignored.
   */
  public void setSingleValue(VariableValue variableValue) {
    if (variableValue != null && variableValue.getValue() != null) {
      calcDocument
          .getSheet(SCENARIO.from(variableValue.getScenarioNumber()))
          .setCellValues(CellValueHelper.cellValueOf(variableValue));
    }
  }

  @Override
  public void runSensitivities(List<Sensitivity> sensitivities, SCENARIO scenario) {
    // calcDocument decides when the callback runs; when it does, it drops every cached scenario
    // and rebuilds the base before the runner uses the document.
    calcDocument.assertConnected(
        () -> {
          log.debug("CacheValues: Force Reloading base while running sensitivities");
          cacheValues.clear();
          reloadWholeBaseContentIfNoCache();
        });
    SensitivityRunner sensitivityRunner =
        new SensitivityRunner(calcDocument, sensitivities, scenario, attachedModel);
    // Earlier results are discarded, not merged.
    sensitivityResults = sensitivityRunner.runSensitivities();
  }

  /**
   * Fills the cache for one scenario by writing its stored values onto its sheet and reading back
   * the whole data area.
   */
  public void updateCacheValues(SCENARIO scenario) {
    // No need to build array if there's no variable
    //noinspection DataFlowIssue
    if (attachedModel.getVariables().isEmpty()) {
      return;
    }
    log.debug("Entering updateCacheValues{}", calcDocument);
    try {
      lastUsed.set(System.currentTimeMillis());
      // Used to log the time taken to reload the model
      long millis = System.currentTimeMillis();
      // We need base cache to force recalc
      if (!scenario.equals(SCENARIO.BASE) && cacheValues.get(SCENARIO.BASE) == null) {
        // reloadWholeBaseContentIfNoCache calls updateCacheValues(BASE) in turn, and that inner
        // call skips this branch because its scenario is BASE, so the recursion stops.
        reloadWholeBaseContentIfNoCache();
      }
      calcDocument.assertConnected(
          () -> {
            log.debug("CacheValues: Force Reloading base");
            cacheValues.clear();
            reloadWholeBaseContentIfNoCache();
          });

      log.debug("CacheValues: Opening sheet in cacheValues {}", scenario);
      GenericSheet scenarioGenericSheet = calcDocument.getSheet(scenario);

      // A null filter area writes the stored values of every variable, so the grid read next
      // already reflects them.
      setScenarioVariableValues(scenario, scenarioGenericSheet, null);

      // Both arguments are last indexes (width and height minus one), so the whole data area is
      // read.
      Object[][] xlObject =
          scenarioGenericSheet.getValues(
              attachedModel.indexOfLastColumn(), attachedModel.getDataArrayHeight() - 1);
      cacheValues.put(scenario, xlObject);

      log.debug(
          "CacheContent for scenario {} was defined in {}",
          scenario,
          System.currentTimeMillis() - millis + "ms");
      log.debug("Exiting updateCacheValues {}", calcDocument);
    } catch (Exception e) {
      log.error("Couldn't get content {} while updating cacheValues", e.toString());
      throw new IllegalStateException("Couldn't update the values of scenario " + scenario, e);
    }
  }

  @Override
  public synchronized CalculationData getContent(SCENARIO scenario) {
    log.debug("Entering getContent{}", calcDocument);
    lastUsed.set(System.currentTimeMillis());
    // Used to log the time taken to reload the model
    long millis = System.currentTimeMillis();

    try {
      // No need to build array if there's no variable
      //noinspection DataFlowIssue
      if (attachedModel.getVariables().isEmpty()) {
        // With no variables, an empty result is returned without touching the sheet.
        return new CalculationData(
            attachedModel, new ArrayList<>(), new HashMap<>(), new HashMap<>(), scenario.ordinal());
      }
      if (cacheValues.get(scenario) == null) {
        log.debug("updating cacheValues in getContent");
        updateCacheValues(scenario);
      }
      Object[][] xlObject = cacheValues.get(scenario);
      log.debug("CacheValues is of size{}", xlObject.length);
      for (Variable variable : attachedModel.getVariables()) {
        int row = variable.getRow();
        if (variable.isSingleOrConstantValue()) {
          ArrayList<Object> singleOrConstantValues = new ArrayList<>();
          // The first element is the constant-column value, followed by the period-0 value of each
          // segment when the variable is modelled at segment; with 3 segments the list has 4
          // entries.
          singleOrConstantValues.add(xlObject[row][attachedModel.getConstantColumn()]);
          if (variable.isModelledAtSegment()) {
            for (int i = 1; i <= attachedModel.getSegments().size(); i++) {
              int column = variable.columnOfSegmentAndPeriod(i - 1, 0);
              singleOrConstantValues.add(xlObject[row][column]);
            }
          }
          variable.setSingleOrConstantValue(singleOrConstantValues);
        } else {
          ArrayList<Object[]> historicalValues = new ArrayList<>();
          ArrayList<Object[]> projectionValues = new ArrayList<>();
          // Both lists are cleared because the code below only appends to them: the aggregate
          // first, then one entry per segment.
          variable.getYearToDateValue().clear();
          variable.getYearToGoValue().clear();
          // The year-to-date value is read at period index nbProjectionPeriod and the year-to-go
          // value in the next column.
          if (attachedModel.isIncludeYTD()) {
            // Projection start
            int column =
                variable.columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT, attachedModel.getNbProjectionPeriod());
            variable.getYearToDateValue().add(xlObject[row][column]);
            variable.getYearToGoValue().add(xlObject[row][column + 1]);
          }
          // Non Segmented
          historicalValues.add(
              Arrays.copyOfRange(
                  xlObject[row],
                  variable.columnOfSegmentAndPeriod(
                      -1, -attachedModel.getNbHistoricalPeriod()),
                  variable.columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT, 0)));
          projectionValues.add(
              Arrays.copyOfRange(
                  xlObject[row],
                  variable.columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT, 0),
                  variable.columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT, attachedModel.getNbProjectionPeriod())));
          // Segment arrays are appended after the aggregate, so index 0 holds the aggregate and
          // index i+1 holds segment i.
          if (variable.isModelledAtSegment()) {
            for (int i = 0; i < attachedModel.getSegments().size(); i++) {
              if (attachedModel.isIncludeYTD()) {
                // Projection start
                int column =
                    variable.columnOfSegmentAndPeriod(
                        i, attachedModel.getNbProjectionPeriod());
                variable.getYearToDateValue().add(xlObject[row][column]);
                variable.getYearToGoValue().add(xlObject[row][column + 1]);
              }
              // Historical start
              int historicalStart =
                  variable.columnOfSegmentAndPeriod(i, -attachedModel.getNbHistoricalPeriod());
              int historicalEnd = variable.columnOfSegmentAndPeriod(i, 0);
              historicalValues.add(
                  Arrays.copyOfRange(xlObject[row], historicalStart, historicalEnd));
              // Projection start
              int projectionStart = variable.columnOfSegmentAndPeriod(i, 0);
              int projectionEnd =
                  variable.columnOfSegmentAndPeriod(i, attachedModel.getNbProjectionPeriod());
              projectionValues.add(
                  Arrays.copyOfRange(xlObject[row], projectionStart, projectionEnd));
            }
          }
          variable.setHistoricalValues(historicalValues);
          variable.setProjectionValues(projectionValues);
        }
        // Replaces this variable's cell-error list for the scenario before the result is built.
        getCellErrors(variable, scenario);
      }

      CalculationData returnObject =
          new CalculationData(
              attachedModel,
              getSensitivityResults(),
              formulaErrors,
              variableCellErrorsByScenario.get(scenario),
              scenario.ordinal());

      log.debug(
          "Content for scenario {} was fetched in {}",
          scenario,
          System.currentTimeMillis() - millis + "ms");
      lastUsed.set(System.currentTimeMillis());
      log.debug("Exiting getContent{}", calcDocument);
      return returnObject;
    } catch (Exception e) {
      // Any failure, including an index outside the cached grid, is wrapped with the scenario in
      // the message.
      log.error("Couldn't get content {}", e.toString());
      throw new IllegalStateException("Couldn't get the content of scenario " + scenario, e);
    }
  }

  /**
   * Collects the scenario's stored values from every variable, skipping null values, values
   * outside filterArea when one is given, and YTD_PERIOD values when the model excludes YTD; a
   * null period counts as 0 and therefore passes. Every value is written in one call, and the call
   * is skipped when nothing is left.
   */
  private void setScenarioVariableValues(
      SCENARIO scenario, GenericSheet scenarioGenericSheet, Area filterArea) {
    // We reset all values from the variables
    List<GenericSheet.CellValue> cellValues =
        attachedModel.getVariables().stream()
            .flatMap(
                variable ->
                    variable.getVariableValuesForAScenario(scenario).stream()
                        .filter(v -> v.getValue() != null)
                        .filter(
                            v ->
                                filterArea == null
                                    || v.getAttachedVariable()
                                        .getVariableArea()
                                        .equals(filterArea))
                        // If YTD not included
                        .filter(
                            v ->
                                v.getAttachedVariable().getAttachedModel().isIncludeYTD()
                                    || !Objects.requireNonNullElse(v.getPeriod(), 0)
                                        .equals(YTD_PERIOD))
                        .map(CellValueHelper::cellValueOf))
            .toList();
    if (!cellValues.isEmpty()) {
      scenarioGenericSheet.setCellValues(cellValues.toArray(new GenericSheet.CellValue[0]));
    }
  }

  /**
   * For each segment from AGGREGATION_SEGMENT up, fills an nbProjectionPeriod-square grid in which
   * row i, column period j gets a formula only when j >= i and an empty string otherwise; with 3
   * periods the rows hold 3, 2 and 1 formulas. DataPeriod receives segmentIndex + 1 and i as extra
   * arguments.
   */
  private void generateTriangle(
      Variable variable, String[][] dumpArray, boolean useVariableRowReference) {
    for (int segmentIndex = VariableEvaluator.AGGREGATION_SEGMENT; segmentIndex < attachedModel.getSegments().size(); segmentIndex++) {
      for (int i = 0; i < variable.getAttachedModel().getNbProjectionPeriod(); i++) {
        for (int j = 0; j < variable.getAttachedModel().getNbProjectionPeriod(); j++) {
          String formula;
          if (j >= i) {
            DataPeriod dataPeriod =
                new DataPeriod(
                    getAttachedModel(),
                    j,
                    segmentIndex + 1,
                    variable.isSingleOrConstantValue(),
                    i);
            formula = VariableEvaluator.evaluateVariable(variable, dataPeriod, formulaErrors);
          } else {
            formula = "";
          }
          // Rows count from the variable's own row when writing into the whole-model array, or
          // from 0 when the caller places the rows itself.
          int row = useVariableRowReference ? variable.getRow() + i : i;
          // Called for every cell, so each triangle row carries the descriptive columns.
          initVariableRow(dumpArray[row], variable);
          dumpArray[row][variable.columnOfSegmentAndPeriod(segmentIndex, j)] = formula;
        }
      }
    }
  }

  /**
   * Builds one row of formulas, sized to the model's array, for a non-triangle variable.
   */
  public String[] generateVariableArray(Variable variable) {
    String[] dumpArrayRow = new String[variable.getAttachedModel().getArraySize()];
    // Evaluations below add errors again, so the stale ones are dropped first.
    formulaErrors.remove(variable.getId());
    // Define core elements
    initVariableRow(dumpArrayRow, variable);
    // Generic check
    boolean segmentExists = checkSegmentsExist(variable);
    if (variable.isSingleOrConstantValue()) {
      performSingleEntryReplication(variable, dumpArrayRow);
      // Create summary column
      String summaryFormula = "=";
      // Builds "=" followed by "+address/divider" for each segment at the primary column; percent
      // formats divide by the segment count (at least 1), so with 2 segments the result is
      // "=+a/2+b/2", while other formats divide by 1, which is a plain sum. Date formats get no
      // summary.
      if (segmentExists && !variable.getVariableFormat().equals("date")) {
        String divider =
            variable.getVariableFormat().equals(PERCENT)
                ? String.valueOf(Math.max(1, attachedModel.getSegments().size()))
                : "1";
        for (int j = 0; j < attachedModel.getSegments().size(); j++) {
          DataPeriod dataPeriod =
              new DataPeriod(attachedModel, 1, j + 1, variable.isConstant());
          summaryFormula =
              MessageFormat.format(
                  "{0}+{1}/{2}",
                  summaryFormula,
                  CellValueHelper.generateAddress(variable, dataPeriod),
                  divider);
        }
        dumpArrayRow[variable.getPrimaryColumn()] = summaryFormula;
      }
    } else {
      // Historical columns are generated only when the model has historical periods and the
      // variable applies to them or its type contains "total" or "kpi".
      boolean performHistoricalReplication = shouldReplicateHistorical(variable);
      if (performHistoricalReplication) {
        performHistoricalReplication(variable, dumpArrayRow, segmentExists);
      }
      performForecastReplication(variable, dumpArrayRow, segmentExists);
      // Includes YTD
      if (attachedModel.isIncludeYTD()) {
        performYTDReplication(variable, dumpArrayRow, segmentExists);
      }
      // Create summary column
      if (segmentExists
          && !variable.getVariableFormat().equals("date")
          && !variable.getVariableType().equals(INPUT)) {
        int start = -getAttachedModel().getNbHistoricalPeriod();
        int stop = getAttachedModel().getNbProjectionPeriod();
        for (int i = start; i < stop; i++) {
          String summaryFormula = "=";
          if (variable.isPercentOrKPI()) {
            // Simply add with value of segment zero
            DataPeriod segmentConstantPeriod =
                new DataPeriod(getAttachedModel(), i, 0, variable.isSingleOrConstantValue());
            summaryFormula =
                VariableEvaluator.evaluateVariable(
                    variable, segmentConstantPeriod, formulaErrors);
          } else {
            // Add all segment values
            for (int j = 0; j < attachedModel.getSegments().size(); j++) {
              DataPeriod dataPeriod =
                  new DataPeriod(attachedModel, i, j + 1, variable.isConstant());
              summaryFormula =
                  MessageFormat.format(
                      "{0}+{1}",
                      summaryFormula,
                      CellValueHelper.generateAddress(variable, dataPeriod));
            }
          }
          dumpArrayRow[variable.getPrimaryColumn() + i] = summaryFormula;
        }
        // Flag dependencies to input variables in aggregated percent values
        if (variable.getVariableFormat().equals(PERCENT)) {
          //noinspection DataFlowIssue
          variable.getVariableDependencies().stream()
              .filter(dependency -> dependency.getVariableType().equals(INPUT))
              .forEach(
                  inputDependency -> {
                    CellError e =
                        new CellError(
                            0,
                            "Dependency to input",
                            "You should change the formula to avoid the use of input variables ("
                                + inputDependency.getVariableName()
                                + " ) in an aggregated segment value");
                    formulaErrors.computeIfAbsent(variable.getId(), k -> new ArrayList<>()).add(e);
                  });
        }
      }
    }
    return dumpArrayRow;
  }

  /**
   * With a non-empty segment list, writes one formula per segment at that segment's period-0
   * column; DataPeriod takes the 1-based segment number while the column uses i - 1. Otherwise it
   * writes a single formula in the aggregation column.
   */
  private void performSingleEntryReplication(Variable variable, String[] dumpArrayRow) {
    if (variable.isSingleOrConstantValue()) {
      if (variable.isModelledAtSegment()
          && attachedModel.getSegments() != null
          && !attachedModel.getSegments().isEmpty()) {
        for (int i = 1; i <= attachedModel.getSegments().size(); i++) {
          DataPeriod segmentConstantPeriod =
              new DataPeriod(getAttachedModel(), 0, i, variable.isSingleOrConstantValue());
          int cellColumn = variable.columnOfSegmentAndPeriod(i - 1, 0);
          dumpArrayRow[cellColumn] =
              VariableEvaluator.evaluateVariable(
                  variable, segmentConstantPeriod, formulaErrors);
        }
      } else {
        DataPeriod dataPeriod =
            new DataPeriod(getAttachedModel(), 0, 0, variable.isSingleOrConstantValue());
        dumpArrayRow[variable.columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT, 0)] =
            VariableEvaluator.evaluateVariable(variable, dataPeriod, formulaErrors);
      }
    }
  }

  /**
   * The YTD column is period nbProjectionPeriod and YTG is the next one.
   */
  private void performYTDReplication(
      Variable variable, String[] dumpArrayRow, boolean segmentReplicationShouldBePerformed) {
    int yearToDatePeriod = attachedModel.getNbProjectionPeriod();
    int yearToGoPeriod = yearToDatePeriod + 1;
    if (segmentReplicationShouldBePerformed) {
      for (int segmentIndex = 0; segmentIndex < attachedModel.getSegments().size(); segmentIndex++) {
        String ytdFormula = null, ytgFormula;
        // For variables that are neither percent/KPI nor total, no YTD formula is made (ytdFormula
        // stays null and that cell is not written), and YTG becomes the period-0 cell minus the
        // YTD cell, because yearToGoPeriod - 1 equals yearToDatePeriod.
        if (!variable.isPercentOrKPI() && !variable.isTypeTotal()) {
          DataPeriod dataPeriod1 = new DataPeriod(attachedModel, 0, segmentIndex + 1, variable.isConstant());
          DataPeriod dataPeriod2 =
              new DataPeriod(attachedModel, yearToGoPeriod - 1, segmentIndex + 1, variable.isConstant());
          ytgFormula = "=" + MessageFormat.format("{0}-{1}",
              CellValueHelper.generateAddress(variable, dataPeriod1),
              CellValueHelper.generateAddress(variable, dataPeriod2));
        } else {
          // Percent/KPI and total variables get both cells from their own formula, evaluated at
          // the YTD and YTG periods.
          DataPeriod ytdDataPeriod =
              new DataPeriod(attachedModel, yearToDatePeriod, segmentIndex + 1, variable.isSingleOrConstantValue());
          DataPeriod ytgDataPeriod =
              new DataPeriod(attachedModel, yearToGoPeriod, segmentIndex + 1, variable.isSingleOrConstantValue());
          ytdFormula = VariableEvaluator.evaluateVariable(variable, ytdDataPeriod, formulaErrors);
          ytgFormula = VariableEvaluator.evaluateVariable(variable, ytgDataPeriod, formulaErrors);
        }
        // Updates events for YTD and YTG
        if (ytdFormula != null) {
          dumpArrayRow[variable.columnOfSegmentAndPeriod(segmentIndex, yearToDatePeriod)] = ytdFormula;
        }
        dumpArrayRow[variable.columnOfSegmentAndPeriod(segmentIndex, yearToGoPeriod)] = ytgFormula;
      }
    } else {
      // Same rule as above, applied once to the aggregation column with segment 0.
      String ytdFormula = null, ytgFormula;
      if (!variable.isPercentOrKPI() && !variable.isTypeTotal()) {
        DataPeriod dataPeriod1 = new DataPeriod(attachedModel, 0, 0, variable.isConstant());
        DataPeriod dataPeriod2 =
            new DataPeriod(attachedModel, yearToGoPeriod - 1, 0, variable.isConstant());
        ytgFormula = "=" + MessageFormat.format("{0}-{1}",
            CellValueHelper.generateAddress(variable, dataPeriod1),
            CellValueHelper.generateAddress(variable, dataPeriod2));
      } else {
        DataPeriod ytdDataPeriod =
            new DataPeriod(getAttachedModel(), yearToDatePeriod, 0, variable.isSingleOrConstantValue());
        DataPeriod ytgDataPeriod =
            new DataPeriod(getAttachedModel(), yearToGoPeriod, 0, variable.isSingleOrConstantValue());
        ytdFormula = VariableEvaluator.evaluateVariable(variable, ytdDataPeriod, formulaErrors);
        ytgFormula = VariableEvaluator.evaluateVariable(variable, ytgDataPeriod, formulaErrors);
      }
      // Updates events for YTD and YTG
      if (ytdFormula != null) {
        dumpArrayRow[variable.columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT, yearToDatePeriod)] = ytdFormula;
      }
      dumpArrayRow[variable.columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT, yearToGoPeriod)] = ytgFormula;
    }
  }

  private void performForecastReplication(
      Variable variable, String[] dumpArrayRow, boolean segmentReplicationShouldBePerformed) {
    // Projection periods run from 0 up to nbProjectionPeriod, end excluded.
    int start = 0;
    int stop = getAttachedModel().getNbProjectionPeriod();
    performReplication(variable, dumpArrayRow, segmentReplicationShouldBePerformed, start, stop);
  }

  private void performHistoricalReplication(
      Variable variable, String[] dumpArrayRow, boolean segmentReplicationShouldBePerformed) {
    // Historical periods run from -nbHistoricalPeriod up to 0, end excluded, so this does nothing
    // when there are no historical periods.
    int start = -getAttachedModel().getNbHistoricalPeriod();
    int stop = 0;
    performReplication(variable, dumpArrayRow, segmentReplicationShouldBePerformed, start, stop);
  }

  private void performReplication(
      Variable variable,
      String[] dumpArrayRow,
      boolean segmentReplicationShouldBePerformed,
      int start,
      int stop) {
    // Each period gets either one formula per segment (DataPeriod segment segmentIndex + 1, column
    // segmentIndex) or one aggregate formula with DataPeriod segment 0.
    for (int period = start; period < stop; period++) {
      if (segmentReplicationShouldBePerformed) {
        for (int segmentIndex = 0; segmentIndex < attachedModel.getSegments().size(); segmentIndex++) {
          DataPeriod dataPeriod =
              new DataPeriod(getAttachedModel(), period, segmentIndex + 1, variable.isSingleOrConstantValue());
          dumpArrayRow[variable.columnOfSegmentAndPeriod(segmentIndex, period)] =
              VariableEvaluator.evaluateVariable(variable, dataPeriod, formulaErrors);
        }
      } else {
        DataPeriod dataPeriod =
            new DataPeriod(getAttachedModel(), period, 0, variable.isSingleOrConstantValue());
        dumpArrayRow[variable.columnOfSegmentAndPeriod(VariableEvaluator.AGGREGATION_SEGMENT, period)] =
            VariableEvaluator.evaluateVariable(variable, dataPeriod, formulaErrors);
      }
    }
  }

  // Initialize the descriptive columns before the data start for each variable
  private void initVariableRow(String[] dumpArrayRow, Variable variable) {
    // Column k is filled only when getColBeforeDataStart exceeds k + 1; with 4 the id, name and
    // formula go in columns 0 to 2, and column 3 is not written here.
    if (attachedModel.getColBeforeDataStart() > 1) {
      dumpArrayRow[0] = String.valueOf(variable.getId());
    }
    if (attachedModel.getColBeforeDataStart() > 2) {
      dumpArrayRow[1] = variable.getVariableName();
    }
    if (attachedModel.getColBeforeDataStart() > 3) {
      dumpArrayRow[2] = variable.getVariableFormula();
    }
    if (attachedModel.getColBeforeDataStart() > 4) {
      dumpArrayRow[3] = variable.getVariableType();
    }
    if (attachedModel.getColBeforeDataStart() > 5) {
      dumpArrayRow[4] = String.valueOf(variable.getVariableArea().getId());
    }
    if (attachedModel.getColBeforeDataStart() > 6) {
      dumpArrayRow[5] = String.valueOf(variable.getVariableSubArea().getId());
    }
    if (attachedModel.getColBeforeDataStart() > 7) {
      dumpArrayRow[6] = variable.getVariableFormat();
    }
    if (attachedModel.getColBeforeDataStart() > 8) {
      dumpArrayRow[7] = String.valueOf(variable.getVariableOrder());
    }
    if (attachedModel.getColBeforeDataStart() > 9) {
      dumpArrayRow[8] = String.valueOf(variable.getVariableDepth());
    }
  }

  /**
   * Writes header labels into the same descriptive columns as initVariableRow, "Value" in the
   * constant column, and a year for each period column.
   */
  private void createHeader(String[] dumpArrayRow) {
    if (attachedModel.getColBeforeDataStart() > 1) {
      dumpArrayRow[0] = "VariableID";
    }
    if (attachedModel.getColBeforeDataStart() > 2) {
      dumpArrayRow[1] = "Name";
    }
    if (attachedModel.getColBeforeDataStart() > 3) {
      dumpArrayRow[2] = "Formula";
    }
    if (attachedModel.getColBeforeDataStart() > 4) {
      dumpArrayRow[3] = "Variable type";
    }
    if (attachedModel.getColBeforeDataStart() > 5) {
      dumpArrayRow[4] = "AreaID";
    }
    if (attachedModel.getColBeforeDataStart() > 6) {
      dumpArrayRow[5] = "SubAreaID";
    }
    if (attachedModel.getColBeforeDataStart() > 7) {
      dumpArrayRow[6] = "Format";
    }
    if (attachedModel.getColBeforeDataStart() > 8) {
      dumpArrayRow[7] = "Order";
    }
    if (attachedModel.getColBeforeDataStart() > 9) {
      dumpArrayRow[8] = "Detail level";
    }
    dumpArrayRow[attachedModel.getConstantColumn()] = "Value";
    for (int i = -attachedModel.getNbHistoricalPeriod();
        i < attachedModel.getNbProjectionPeriod();
        i++) {
      // Period i lands at colBeforeDataStart + nbHistoricalPeriod + i, so the first historical
      // column sits right after the descriptive columns and is labelled startYear -
      // nbHistoricalPeriod.
      int arrayIndex = attachedModel.getColBeforeDataStart() + i + attachedModel.getNbHistoricalPeriod();
      dumpArrayRow[arrayIndex] = String.valueOf(attachedModel.getStartYear() + i);
    }
  }

  private boolean shouldReplicateHistorical(Variable myVariable) {
    // False whenever the model has no historical periods, whatever the variable type.
    return getAttachedModel().getNbHistoricalPeriod() > 0
        && (myVariable.isVariableApplyToHistoricals()
        || myVariable.getVariableType().contains("total")
        || myVariable.getVariableType().contains("kpi"));
  }

  private boolean checkSegmentsExist(Variable myVariable) {
    // The segment list itself must be non-null, because isEmpty is called on it.
    return myVariable.isModelledAtSegment() && !attachedModel.getSegments().isEmpty();
  }

  public synchronized void cleanAndUpdateAdditionalSheets() {
    log.debug("Entering cleanAndUpdateAdditionalSheets{}", calcDocument);
    // Called after the base sheet changes, so scenario sheets built from the old base are closed.
    calcDocument.closeAllButBase();
    log.debug("Exiting cleanAndUpdateAdditionalSheets{}", calcDocument);
  }

  @Override
  public void refreshValue(Variable myVariable, VariableValue myVariableValue) {
    // Base values change the variable's formulas, while other scenarios only override a cell.
    long millis = System.currentTimeMillis();
    // turning autocalc off for perf improvement
    calcDocument.preventScreenUpdating(true);
    calcDocument.assertConnected(
        () -> {
          log.debug("refreshValue: Force Reloading base");
          cacheValues.clear();
          reloadWholeBaseContentIfNoCache();
        });
    // At base, we redefine the variable
    if (Objects.equals(myVariableValue.getScenarioNumber(), SCENARIO.BASE.ordinal())) {
      reloadVariableAndUpdateCache(myVariable);
    } else {
      // Just reset the value for other scenarios and invalidate calculation
      cacheValues.remove(SCENARIO.from(myVariableValue.getScenarioNumber()));
      setSingleValue(myVariableValue);
    }
    calcDocument.preventScreenUpdating(false);
    log.debug("Model was refreshed in : {} ms", System.currentTimeMillis() - millis);
  }

  /**
   * reloadVariableAndUpdateCache forces a reload of the one variable refreshed and then update the
   * cache values
   *
   * @param variable variable to reload
   */
  @Override
  public void reloadVariableAndUpdateCache(Variable variable) {
    log.debug("Entering reloadVariableAndUpdateCache {}", calcDocument);
    // First avoid unconnected error to force reload the cache, then force reload all variables
    calcDocument.assertConnected(
        () -> {
          log.debug("reloadVariableAndUpdateCache: Force Reloading base");
          cacheValues.clear();
          reloadWholeBaseContentIfNoCache();
        });
    // A triangle takes getTriangleHeight rows; any other variable takes one row.
    int arrayHeight = variable.isTriangle() ? variable.getAttachedModel().getTriangleHeight() : 1;
    int arraySize = variable.getAttachedModel().getArraySize();
    String[][] dumpArray = new String[arrayHeight][arraySize];

    // Every cell starts as an empty string, so columns not generated overwrite the old sheet
    // content with blanks.
    for (int i = 0; i < arrayHeight; i++) {
      for (int j = 0; j < arraySize; j++) {
        dumpArray[i][j] = "";
      }
    }

    calcDocument.preventScreenUpdating(true);
    if (!variable.isTriangle()) {
      dumpArray[0] = generateVariableArray(variable);
    } else {
      // Triangle rows are built from index 0 and written at variable.getRow() + i in the loop
      // below.
      generateTriangle(variable, dumpArray, false);
    }
    GenericSheet baseGenericSheet = calcDocument.getSheet(SCENARIO.BASE);
    for (int i = 0; i < arrayHeight; i++) {
      baseGenericSheet.setRowValues(variable.getRow() + i, dumpArray[i]);
    }
    // We reset since we may have changed at least 1 value
    cacheValues.clear();
    updateCacheValues(SCENARIO.BASE);
    cleanAndUpdateAdditionalSheets();
    calcDocument.preventScreenUpdating(false);
    log.debug("Exiting reloadVariableAndUpdateCache {}", calcDocument);
  }

  /**
   * Reloads the whole base content and refreshes its cache when no base cache exists.
   */
  public void reloadWholeBaseContentIfNoCache() {
    log.debug("Entering reloadWholeBaseContentIfNoCache {}", calcDocument);
    if (cacheValues.get(SCENARIO.BASE) == null) {
      // Check there's at least 1 variable
      int dataArrayHeight = getAttachedModel().getDataArrayHeight();
      // Used to log the time taken to reload the model
      long millis = System.currentTimeMillis();
      // A height of 0 means there are no variables, and nothing is written or cached.
      if (dataArrayHeight > 0) {
        int arrayWidth = getAttachedModel().getArraySize();
        String[][] dumpArray = new String[dataArrayHeight][arrayWidth];
        // turning autocalc off for perf improvement
        calcDocument.preventScreenUpdating(true);
        calcDocument.closeAllSheets();
        formulaErrors.clear();
        // Used to log the time taken to reload the logic
        long before = System.currentTimeMillis();

        // Generates formulas for the whole base
        for (Variable myVariable : attachedModel.getVariables()) {
          if (!myVariable.isTriangle()) {
            dumpArray[myVariable.getRow()] = generateVariableArray(myVariable);
          } else {
            generateTriangle(myVariable, dumpArray, true);
          }
        }
        log.debug("Logic was loaded in : {} ms", System.currentTimeMillis() - before);

        GenericSheet baseGenericSheet = calcDocument.getSheet(SCENARIO.BASE);
        // Both arguments are last indexes, kept at or above 0.
        baseGenericSheet.setValue(
            dumpArray,
            Math.max(arrayWidth - 1, 0),
            Math.max(attachedModel.getDataArrayHeight() - 1, 0));
        setScenarioVariableValues(SCENARIO.BASE, baseGenericSheet, null);
        updateCacheValues(SCENARIO.BASE);
        calcDocument.preventScreenUpdating(false);
        log.debug(
            "Model was refreshed and cached in : {} ms", System.currentTimeMillis() - millis);
      } else {
        log.debug("No variables so model was not reloaded");
      }
    }
  }

  /**
   * Builds one formatted sheet per area with the formulas, values and cell styles. Is used at
   * export.
   */
  public void createPrettyContent() {

    attachedModel.setUseAreaAddress(true);
    attachedModel
        .getAreas()
        .forEach(
            (area) -> {
              GenericSheet prettySheet = calcDocument.createPrettySheet(area.getAreaName());
              List<Variable> areaVariables =
                  attachedModel.getVariables().stream()
                      .filter(v -> !v.isTriangle() && area.equals(v.getVariableArea()))
                      .toList();
              List<Variable> areaTriangles =
                  attachedModel.getVariables().stream()
                      .filter(v -> v.isTriangle() && area.equals(v.getVariableArea()))
                      .toList();
              // Row count: triangle rows, one per plain variable, one header row and two per
              // sub-area. One triangle of height 5, 10 variables and 2 sub-areas give 5 + 10 + 1 +
              // 4 = 20 rows, and every variable's getRow must fall inside that count.
              int numberOfVariables =
                  areaTriangles.size() * attachedModel.getTriangleHeight()
                      + areaVariables.size()
                      + 1
                      + area.getSubAreas().size() * 2;
              int arraySize = getAttachedModel().getArraySize();
              if (numberOfVariables > 0) {
                String[][] dumpArray = new String[numberOfVariables][arraySize];
                for (SubArea subArea : area.getSubAreas()) {
                  List<Variable> subAreaVariables =
                      attachedModel.getVariables().stream()
                          .filter(v -> subArea.equals(v.getVariableSubArea()))
                          .toList();
                  int variableIndex = 0;
                  for (Variable myVariable : subAreaVariables) {
                    int currentRow = myVariable.getRow();
                    // Add subarea
                    if (variableIndex == 0) {
                      // The sub-area name goes in column 0 of the row just above its first
                      // variable.
                      dumpArray[currentRow - 1][0] = subArea.getSubAreaName();
                    }
                    variableIndex++;
                    // Add content
                    if (!myVariable.isTriangle()) {
                      dumpArray[currentRow] = generateVariableArray(myVariable);
                    } else {
                      generateTriangle(myVariable, dumpArray, true);
                    }

                    // Replace area placeholders in formulas with area names
                    attachedModel
                        .getAreaStringHashMap()
                        .forEach(
                            (searchArea, randomString) -> {
                              // Every placeholder string found in each column of the variable's
                              // row, or of each of its triangle rows, is replaced with the area
                              // name, and null cells stay null.
                              for (int column = 0; column < dumpArray[currentRow].length; column++) {
                                for (int j = 0;
                                    j <
                                        (myVariable.isTriangle()
                                            ? attachedModel.getTriangleHeight()
                                            : 1);
                                    j++) {
                                  dumpArray[currentRow + j][column] =
                                      Objects.nonNull(dumpArray[currentRow + j][column])
                                          ? dumpArray[currentRow + j][column].replace(
                                              randomString, searchArea.getAreaName())
                                          : null;
                                }
                              }
                            });
                  }
                }
                // Row 0 is filled last, so the header overwrites anything generated there.
                createHeader(dumpArray[0]);
                prettySheet.setValue(
                    dumpArray,
                    Math.max(arraySize - 1, 0),
                    Math.max(numberOfVariables - 1, 0));
                // Only the stored base values of variables in this area are written to its sheet.
                setScenarioVariableValues(SCENARIO.BASE, prettySheet, area);

                // Formatting
                for (Variable variable : areaVariables) {
                  for (int i = 0; i < arraySize; i++) {
                    // Single or constant variables style only the constant column as a value cell;
                    // the others style every column from the data start.
                    boolean isValue =
                        variable.isSingleOrConstantValue()
                            ? i == attachedModel.getConstantColumn()
                            : i >= attachedModel.getColBeforeDataStart();
                    XSSFCellStyle style =
                        ((POICalcDocument) calcDocument)
                            .getStyle(
                                variable.getVariableType(), variable.getVariableFormat(), isValue);
                    ((POISheet) prettySheet).formatCell(i, variable.getRow(), style);
                  }
                }

                // Header style
                for (int i = 0; i < arraySize; i++) {
                  boolean isValue = false;
                  XSSFCellStyle style =
                      ((POICalcDocument) calcDocument).getStyle("header", null, isValue);
                  ((POISheet) prettySheet).formatCell(i, 0, style);
                }
              }
            });
    attachedModel.setUseAreaAddress(false);
  }

  /**
   * Replaces this variable's error list for the scenario, then checks each cell from the first
   * historical column (the primary column for single values) to the array end. periodIndex starts
   * at -nbHistoricalPeriod, so an error in the first historical column is tagged with that
   * negative period.
   */
  private void getCellErrors(Variable myVariable, SCENARIO scenario) {
    GenericSheet genericSheet = calcDocument.getSheet(scenario);
    // Make sure errors list exists
    List<CellError> cellErrors = new ArrayList<>();
    variableCellErrorsByScenario
        .computeIfAbsent(scenario, key -> new ConcurrentHashMap<>())
        .put(myVariable.getId(), cellErrors);
    int historicalPeriods =
        myVariable.isSingleOrConstantValue() ? 0 : attachedModel.getNbHistoricalPeriod();
    int startIndex = myVariable.getPrimaryColumn() - historicalPeriods;
    int periodIndex = -historicalPeriods;
    for (int i = startIndex; i < myVariable.getAttachedModel().getArraySize(); i++) {
      try {
        String error = genericSheet.getErrorInCell(i, myVariable.getRow());
        if (error != null) {
          CellError e = new CellError(periodIndex, "CalculationError", error);
          cellErrors.add(e);
        }
      } catch (Exception e) {
        log.debug(e);
      }
      periodIndex++;
    }
  }

  @Override
  public boolean isUnusedFor(Duration inactivityThreshold) {
    // True when the last use is older than now minus the threshold; with a 10-minute threshold, a
    // last use 11 minutes ago returns true.
    return System.currentTimeMillis() - inactivityThreshold.toMillis() > lastUsed.get();
  }

  @Override
  public void sleep() {
    // Only the document is closed; cached grids and errors stay in memory.
    calcDocument.close();
  }

  @Override
  public void clearCacheAndReloadAndUpdateClients() {
    // With the base entry gone, the reload below always performs the full rebuild.
    cacheValues.clear();
    reloadAndUpdateClients();
  }
}
