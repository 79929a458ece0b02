/*
 * Tests the spreadsheet-backed calculation of models loaded from JSON fixtures. It covers
 * projections, formula errors, incremental recalculation and caching, year-to-date values,
 * sensitivities, Excel export, sheet copying, date differences, JSON round trips, loading AI
 * scenario output and waking after sleep. setUp loads a fresh profit.json model before each test.
 * Each test gets a ScenarioDataProvider from XLHandleManager and reads results as CalculationData.
 * The static lookup helpers are also used by ValuationReport and PresentationManagerTest.
 */
package app.elvodex.multimodule.library.xlhandler;

import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.Sensitivity;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.entities.VariableValue;
import app.elvodex.multimodule.library.helpers.FormulaEvaluator;
import app.elvodex.multimodule.library.helpers.exceptions.ResourceException;
import app.elvodex.multimodule.library.helpers.poiudf.DateDif;
import app.elvodex.multimodule.library.records.CalculationData;
import app.elvodex.multimodule.library.records.SensitivityData;
import app.elvodex.multimodule.library.records.VariableData;
import app.elvodex.multimodule.library.records.jsonRecords.JSONModelRecord;
import app.elvodex.multimodule.library.records.jsonRecords.JSONScenarioDescriptions;
import app.elvodex.multimodule.library.records.jsonRecords.JSONScenarioDescriptionsResponse;
import app.elvodex.multimodule.library.records.jsonRecords.JSONScenarioValues;
import app.elvodex.multimodule.library.records.jsonRecords.JSONScenarioValuesResponse;
import app.elvodex.multimodule.library.records.jsonRecords.JSONStaticLoader;
import app.elvodex.multimodule.library.records.jsonRecords.JSONVariableValue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

public class CalculationTest {

    /**
     * JUnit creates a new test instance for each test method, so this manager is not shared
     * between tests.
     */
    private final XLHandleManager xlHandleManager = new XLHandleManager(new CalcDocumentFactoryImpl());
    private Model model;

    /**
     * Reads a fixture from the models folder on the test classpath and builds a Model from it
     * through JSONStaticLoader.
     */
    public static Model loadModel(String file) throws IOException {
        try (InputStream inputStream = CalculationTest.class.getResourceAsStream("/models/" + file)) {
            return JSONStaticLoader.getModel(new ObjectMapper().readValue(inputStream, JSONModelRecord.class), true);
        }
    }

    /**
     * Finds computed data by variable name. The first match wins, and a missing name fails with
     * NoSuchElementException.
     */
    static VariableData data(CalculationData content, String name) {
        return content.getVariables().stream().filter(v -> v.variableName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Takes only the first projection row, the total, and casts each cell to Double. A cell that
     * is not a number, such as an empty string, would throw ClassCastException.
     */
    static double[] projection(CalculationData content, String name) {
        return Arrays.stream(data(content, name).projectionValues().getFirst()).mapToDouble(v -> (Double) v).toArray();
    }

    /**
     * The same lookup, applied to the model's own Variable entities rather than to computed data.
     */
    public static Variable variable(Model model, String name) {
        return model.getVariables().stream().filter(v -> v.getVariableName().equals(name)).findFirst().orElseThrow();
    }

    @BeforeEach
    void setUp() throws IOException {
        model = loadModel("profit.json");
    }

    @Test
    void computesAModelBuiltFromJson() {
        CalculationData content = xlHandleManager.getXLInstanceForModel(model).getContent(SCENARIO.BASE);

        // Revenue of 100 grows by 10% a year to 110, 121 and 133.1. Costs at a 0.6 ratio give 66,
        // 72.6 and 79.86. The yearly profits 44 + 48.4 + 53.24 sum to the 145.64 checked next.
        assertThat(projection(content, "Revenue")).containsExactly(new double[]{110, 121, 133.1}, within(1e-9));
        assertThat(projection(content, "Costs")).containsExactly(new double[]{66, 72.6, 79.86}, within(1e-9));
        assertThat(data(content, "Total profit").getValueInPeriod(0, 0)).isCloseTo(145.64, within(1e-9));
        // Period 0 is the first projection year, so period -2 is the earliest historical year,
        // where Revenue is 90.
        assertThat(data(content, "Revenue").getValueInPeriod(-2, 0)).isEqualTo(90);
        // The first stored Growth rate value is 0.15, the scenario 1 rate, not the 10% used by the
        // base scenario.
        assertThat(variable(model, "Growth rate").getVariableValues().getFirst().getValue()).isEqualTo(0.15f);
        assertThat(content.getFormulaErrors()).isEmpty();
    }

    @Test
    void reportsFormulaErrorsAndComputesTheOtherVariables() {
        // Costs gets a t-3 reference and an unclosed bracket; t-3 from period 0 reaches period -3,
        // before the earliest period -2. Profit gets an unclosed parenthesis.
        variable(model, "Costs").setVariableFormula("Revenue[t-3]*Cost ratio[t");
        variable(model, "Profit").setVariableFormula("Revenue-(Costs");
        // Re-derives every evaluated formula from the edited text before the instance is built.
        model.getVariables().forEach(v -> v.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(v)));

        CalculationData content = xlHandleManager.getXLInstanceForModel(model).getContent(SCENARIO.BASE);

        Long costsId = variable(model, "Costs").getId();
        // Costs reports both kinds of error at once. Profit's problem is checked in the per-cell
        // error map.
        assertThat(content.getFormulaErrors().get(costsId)).extracting(e -> e.type()).contains("OutOfBounds error", "FormulaError");
        assertThat(content.getVariableCellErrors().get(variable(model, "Profit").getId())).isNotEmpty();
        // Revenue uses neither broken formula and still computes.
        assertThat(projection(content, "Revenue")).containsExactly(new double[]{110, 121, 133.1}, within(1e-9));
    }

    @Test
    void recomputesAfterAChangeInOneScenarioOrTheModel() {
        ScenarioDataProvider instance = xlHandleManager.getXLInstanceForModel(model);
        Variable revenue = variable(model, "Revenue");
        // Index 1 holds the year just before the projection. Setting it to 200 makes the first
        // projection 200 × 1.1 = 220.
        VariableValue lastYear = revenue.getVariableValues().get(1);
        lastYear.setValue(200f);
        instance.refreshValue(revenue, lastYear);
        assertThat(projection(instance.getContent(SCENARIO.BASE), "Revenue")[0]).isCloseTo(220, within(1e-9));

        Variable growth = variable(model, "Growth rate");
        // Refreshing Growth rate's first stored value changes only scenario 1: 200 × 1.15 = 230,
        // while the base stays at 220. The wider tolerance absorbs the float error in 0.15.
        instance.refreshValue(growth, growth.getVariableValues().getFirst());
        assertThat(projection(instance.getContent(SCENARIO.SCENARIO_1), "Revenue")[0]).isCloseTo(230, within(1e-4));
        assertThat(projection(instance.getContent(SCENARIO.BASE), "Revenue")[0]).isCloseTo(220, within(1e-9));

        Variable costs = variable(model, "Costs");
        costs.setVariableFormula("Revenue*0.5");
        costs.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(costs));
        // reloadVariableAndUpdateCache applies the new formula at once: 0.5 × 220 = 110.
        instance.reloadVariableAndUpdateCache(costs);
        assertThat(projection(instance.getContent(SCENARIO.BASE), "Costs")[0]).isCloseTo(110, within(1e-9));

        costs.setVariableFormula("Revenue*0.4");
        costs.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(costs));
        // reloadAndUpdateClients still returns the cached 110 after the formula changes to 0.4.
        // Only clearCacheAndReloadAndUpdateClients gives 0.4 × 220 = 88.
        instance.reloadAndUpdateClients();
        assertThat(projection(instance.getContent(SCENARIO.BASE), "Costs")[0]).isCloseTo(110, within(1e-9));
        instance.clearCacheAndReloadAndUpdateClients();
        assertThat(projection(instance.getContent(SCENARIO.BASE), "Costs")[0]).isCloseTo(88, within(1e-9));
    }

    @Test
    void readsTheYearToDateValuesOncePerReading() {
        // The year-to-date flag is set before the instance is built.
        model.setIncludeYTD(true);
        ScenarioDataProvider instance = xlHandleManager.getXLInstanceForModel(model);
        // A first reading here, then a second one in the assertion: a second reading must not add
        // another year-to-date entry, so exactly one remains.
        instance.getContent(SCENARIO.BASE);

        assertThat(data(instance.getContent(SCENARIO.BASE), "Revenue").yearToDateValue()).hasSize(1);
    }

    @Test
    void runsSensitivitiesOverTwoVariables() {
        // Three values per variable around the base values, with steps 0.05 for growth and 0.1 for
        // the cost ratio.
        Sensitivity sensitivity = new Sensitivity(new SensitivityData(null, "Growth and costs", "Total profit by growth and cost ratio",
                variable(model, "Growth rate").getId(), variable(model, "Cost ratio").getId(), variable(model, "Total profit").getId(),
                2025, 2025, 2025, 3, 3, 0.05f, 0.1f, null), model);
        model.getSensitivities().add(sensitivity);
        ScenarioDataProvider instance = xlHandleManager.getXLInstanceForModel(model);

        instance.runSensitivities(model.getSensitivities(), SCENARIO.BASE);

        var result = instance.getSensitivityResults().getFirst();
        // Growth 0.1 ± 0.05 and cost ratio 0.6 ± 0.1 put the base case in the middle cell, which
        // equals 145.64. With growth 0.05 and cost ratio 0.5, revenue is 105, 110.25 and 115.76,
        // so profit is about 165.5, which is higher than the base.
        assertThat(result.getVariable1Values()).extracting(BigDecimal::doubleValue).containsExactly(0.05, 0.1, 0.15);
        assertThat(result.getVariable2Values()).extracting(BigDecimal::doubleValue).containsExactly(0.5, 0.6, 0.7);
        assertThat(result.getMyResultArray()[0][1][1].doubleValue()).isEqualTo(145.64);
        assertThat(result.getMyResultArray()[0][0][0].doubleValue()).isGreaterThan(145.64);
        assertThat(sensitivity.getSensitivityLastRun()).isNotNull();

        // A measurement id that no variable has makes the next run throw IllegalArgumentException.
        sensitivity.setSensitivityMeasurementVariableId(999L);
        assertThatThrownBy(() -> instance.runSensitivities(model.getSensitivities(), SCENARIO.BASE)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void exportsOneFormattedSheetPerAreaTwice() throws IOException {
        ScenarioDataProvider instance = xlHandleManager.getXLInstanceForModel(model);
        // The first export is closed unread. A cache clear and reload then comes before the export
        // that is checked, so a second saveAs must still produce the full workbook.
        instance.saveAs().close();
        instance.clearCacheAndReloadAndUpdateClients();

        try (XSSFWorkbook workbook = new XSSFWorkbook(instance.saveAs())) {
            // Each area becomes a sheet with the area's name.
            XSSFSheet incomeStatement = workbook.getSheet("Income statement");
            assertThat(workbook.getSheet("Assumptions")).isNotNull();
            // Row 0 holds the years, and column G is 2025. Row 3 is Revenue, with the historical
            // 100 in column F. The Costs cell in row 4 multiplies G4 by the cost ratio in
            // Assumptions D5.
            assertThat(incomeStatement.getRow(0).getCell(6).getNumericCellValue()).isEqualTo(2025);
            assertThat(incomeStatement.getRow(4).getCell(6).getCellFormula()).isEqualTo("'Income statement'!G4*'Assumptions'!$D$5");
            assertThat(incomeStatement.getRow(3).getCell(5).getNumericCellValue()).isEqualTo(100);
            // One decimal, with negatives in parentheses, as in the report's formatting.
            assertThat(incomeStatement.getRow(3).getCell(6).getCellStyle().getDataFormatString()).isEqualTo("#,##0.0;(#,##0.0)");
        }
        // Exporting leaves later calculation unchanged.
        assertThat(projection(instance.getContent(SCENARIO.BASE), "Revenue")).containsExactly(new double[]{110, 121, 133.1}, within(1e-9));
    }

    @Test
    void keepsTheWorkbookWhenAnOperationFails() {
        // The second copy to the same sheet name throws IllegalStateException. The base sheet must
        // still evaluate =1+1 to 2 afterwards, so the failed copy left the workbook intact.
        CalcDocument document = new POICalcDocument();
        GenericSheet base = document.getSheet(SCENARIO.BASE);
        base.setValue(new String[][]{{"=1+1"}}, 0, 0);
        document.copy(base, "copy");

        assertThatThrownBy(() -> document.copy(base, "copy")).isInstanceOf(IllegalStateException.class);
        assertThat(document.getSheet(SCENARIO.BASE).getValue(0, 0)).isEqualTo(2);
    }

    @Test
    void computesDateDifferences() throws IOException {
        Model dates = loadModel("dates.json");
        CalculationData content = xlHandleManager.getXLInstanceForModel(dates).getContent(SCENARIO.BASE);

        assertThat(data(content, "Months").getValueInPeriod(0, 0)).isEqualTo(14);
        assertThat(data(content, "Years").getValueInPeriod(0, 0)).isEqualTo(1);
        assertThat(data(content, "Days").getValueInPeriod(0, 0)).isEqualTo(425);
        assertThat(data(content, "Elapsed").getValueInPeriod(0, 0)).isEqualTo(14);
        // DateDif called directly with unit M on these two serials must give 14, the same as the
        // Months variable.
        ValueEval months = new DateDif().evaluate(new ValueEval[]{new NumberEval(43831), new NumberEval(44256), new StringEval("M")}, 0, 0);
        assertThat(((NumberEval) months).getNumberValue()).isEqualTo(14);
    }

    @Test
    void exportsAModelAsAJsonRecordThatLoadsBack() throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Round trip: model to record to JSON text and back to a record, which is then loaded as a
        // new model.
        JSONModelRecord record = objectMapper.readValue(objectMapper.writeValueAsString(model.asData().asJsonRecord(model)), JSONModelRecord.class);
        Model loaded = JSONStaticLoader.getModel(record, true);

        // Areas keep their order, and each variable's name, formula, type and evaluated formula
        // survive the round trip.
        assertThat(loaded.getAreas()).extracting("areaName").containsExactly("Income statement", "Assumptions");
        assertThat(loaded.getVariables()).extracting(Variable::getVariableName, Variable::getVariableFormula, Variable::getVariableType, Variable::getEvaluatedVariableFormula)
                .containsExactlyElementsOf(model.getVariables().stream().map(v -> org.assertj.core.groups.Tuple.tuple(
                        v.getVariableName(), v.getVariableFormula(), v.getVariableType(), v.getEvaluatedVariableFormula())).toList());
        assertThat(loaded.getVariables().getFirst().getVariableSubArea().getSubAreaName()).isEqualTo("Result");
        assertThat(projection(xlHandleManager.getXLInstanceForModel(loaded).getContent(SCENARIO.BASE), "Revenue")).containsExactly(new double[]{110, 121, 133.1}, within(1e-9));
        Model dates = loadModel("dates.json");
        // dates.json has no historical periods, so the exported record reports zero.
        assertThat(dates.asData().asJsonRecord(dates).nbHistoricalPeriod()).isZero();
    }

    @Test
    void loadsScenarioOutputOfTheAi() {
        // A response whose descriptions array is null is rejected with ResourceException.
        assertThatThrownBy(() -> JSONStaticLoader.loadScenarioDescriptions(model, new JSONScenarioDescriptionsResponse("All", "Act", "Risks", null)))
                .isInstanceOf(ResourceException.class);
        JSONScenarioDescriptions[] descriptions = {new JSONScenarioDescriptions("Boom", "Demand grows", "Low rates"),
                new JSONScenarioDescriptions("Bust", "Demand falls", "High rates")};
        // The descriptions fill scenarios 1 and 2 in array order, so Bust becomes scenario 2.
        JSONStaticLoader.loadScenarioDescriptions(model, new JSONScenarioDescriptionsResponse("Two cases", "Cut costs", "Demand", descriptions));
        assertThat(model.getModelScenarioDetails().getScenario2Name()).isEqualTo("Bust");
        assertThat(model.getModelScenarioDetails().getScenario1MacroDescription()).isEqualTo("Low rates");
        assertThat(model.getModelScenarioDetails().getKeyRisksInScenarios()).isEqualTo("Demand");

        JSONVariableValue ratio = new JSONVariableValue("Cost ratio", 0.5f, 0, null, 3, "AI", "Leaner");
        JSONStaticLoader.loadScenarioValues(model, new JSONScenarioValuesResponse(new JSONScenarioValues[]{new JSONScenarioValues(3, new JSONVariableValue[]{ratio})}));
        // A cost ratio of 0.5 in scenario 3 gives first-year costs of 0.5 × 110 = 55.
        assertThat(projection(xlHandleManager.getXLInstanceForModel(model).getContent(SCENARIO.SCENARIO_3), "Costs")[0]).isCloseTo(55, within(1e-9));

        // A value for a name that no variable in the model has is rejected with ResourceException.
        JSONVariableValue unknown = new JSONVariableValue("Headcount", 1f, 0, null, 2, "AI", null);
        assertThatThrownBy(() -> JSONStaticLoader.loadScenarioValues(model, new JSONScenarioValuesResponse(new JSONScenarioValues[]{new JSONScenarioValues(2, new JSONVariableValue[]{unknown})})))
                .isInstanceOf(ResourceException.class);
    }

    @Test
    void wakesUpAfterSleep() {
        ScenarioDataProvider instance = xlHandleManager.getXLInstanceForModel(model);
        instance.getContent(SCENARIO.BASE);
        // After sleep, the next getContent must give the same projection as before.
        instance.sleep();

        assertThat(projection(instance.getContent(SCENARIO.BASE), "Revenue")).containsExactly(new double[]{110, 121, 133.1}, within(1e-9));
        // The instance was just used, so it is not unused for an hour. A negative duration is
        // always exceeded.
        assertThat(instance.isUnusedFor(Duration.ofHours(1))).isFalse();
        assertThat(instance.isUnusedFor(Duration.ofMillis(-1))).isTrue();
    }
}
