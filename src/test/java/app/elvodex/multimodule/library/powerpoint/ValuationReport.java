/*
 * Builds the shared valuation model and its report for the report tests and the AI tests.
 * valuationModel loads valuation.json and adds key figures, four scenario descriptions,
 * per-scenario values for Growth rate and Cost ratio, four graphs and one sensitivity. report
 * computes that model in a spreadsheet instance and gathers the results of all five scenarios. It
 * then drives PresentationManager section by section and parses the written bytes back into an
 * XMLSlideShow. texts and charts reduce a slide to strings and a chart count for assertions.
 */
package app.elvodex.multimodule.library.powerpoint;

import app.elvodex.multimodule.library.entities.KeyParam;
import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.ModelGraph;
import app.elvodex.multimodule.library.entities.Sensitivity;
import app.elvodex.multimodule.library.entities.SubArea;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.helpers.openai.OpenAiServiceImplementation;
import app.elvodex.multimodule.library.records.CalculationData;
import app.elvodex.multimodule.library.records.ModelGraphData;
import app.elvodex.multimodule.library.records.ScenarioComparison;
import app.elvodex.multimodule.library.records.SensitivityData;
import app.elvodex.multimodule.library.records.VariableData;
import app.elvodex.multimodule.library.records.jsonRecords.JSONScenarioDescriptions;
import app.elvodex.multimodule.library.records.jsonRecords.JSONScenarioDescriptionsResponse;
import app.elvodex.multimodule.library.records.jsonRecords.JSONScenarioValues;
import app.elvodex.multimodule.library.records.jsonRecords.JSONScenarioValuesResponse;
import app.elvodex.multimodule.library.records.jsonRecords.JSONStaticLoader;
import app.elvodex.multimodule.library.records.jsonRecords.JSONVariableValue;
import app.elvodex.multimodule.library.xlhandler.CalcDocumentFactoryImpl;
import app.elvodex.multimodule.library.xlhandler.CalculationTest;
import app.elvodex.multimodule.library.xlhandler.SCENARIO;
import app.elvodex.multimodule.library.xlhandler.ScenarioDataProvider;
import app.elvodex.multimodule.library.xlhandler.XLHandleManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFChart;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

import static app.elvodex.multimodule.library.xlhandler.CalculationTest.variable;

/**
 * Builds the valuation report of the valuation test model as a caller does; the report tests and the AI tests share it.
 */
public class ValuationReport {

    /**
     * Names for scenarios 1 to 4, in order. Index i holds scenario i + 1, which is why the values
     * loop reads SCENARIO_NAMES[scenario - 1].
     */
    public static final String[] SCENARIO_NAMES = {"Boom", "Steady", "Slowdown", "Bust"};

    /**
     * Valuation model with key parameters, scenarios 1 to 4 on a rate and a constant, four graphs (one on variable 0) and a sensitivity, computed through XLHandleManager.
     */
    public static Model valuationModel() throws Exception {
        Model model = CalculationTest.loadModel("valuation.json");
        model.forceModelId(7L);
        // Key output 1 is Valuation in period 0, and key output 2 is Profit in period 2. Both key
        // parameters use period 0. PresentationManagerTest finds these four values on slide 2.
        KeyParam keyParam = new KeyParam();
        keyParam.setKeyOutput1Id(variable(model, "Valuation").getId());
        keyParam.setKeyOutput1Period(0);
        keyParam.setKeyOutput2Id(variable(model, "Profit").getId());
        keyParam.setKeyOutput2Period(2);
        keyParam.setKeyParam1Id(variable(model, "Growth rate").getId());
        keyParam.setKeyParam1Period(0);
        keyParam.setKeyParam2Id(variable(model, "Working capital change").getId());
        keyParam.setKeyParam2Period(0);
        model.setKeyParam(keyParam);
        // Flags the two variables that get per-scenario values below; the report draws one chart
        // per scenario for each of them.
        variable(model, "Growth rate").setUseInScenarioGeneration(true);
        variable(model, "Cost ratio").setUseInScenarioGeneration(true);

        // Each description carries the scenario name, a demand line such as Boom of demand, and a
        // rates line.
        JSONScenarioDescriptions[] descriptions = IntStream.range(0, 4).mapToObj(i -> new JSONScenarioDescriptions(SCENARIO_NAMES[i],
                SCENARIO_NAMES[i] + " of demand", "Rates for " + SCENARIO_NAMES[i])).toArray(JSONScenarioDescriptions[]::new);
        // The third argument becomes the key risks, as CalculationTest checks. The report shows
        // the first argument on slide 3 and the second and third on slide 4.
        JSONStaticLoader.loadScenarioDescriptions(model, new JSONScenarioDescriptionsResponse("Four demand cases", "1. Price up", "1. Demand drop", descriptions));
        // The descriptions fill scenarios 1 to 4; the base scenario is named here.
        model.getModelScenarioDetails().setScenario0Name("Base");
        // Each step lowers growth by 0.05 and raises the cost ratio by 0.05. Scenario 1 gets about
        // 0.15 and 0.55, and scenario 4 gets about 0.0 and 0.7, since float arithmetic is not
        // exact. The last argument is the comment that the scenario charts print, such as Demand
        // in Boom.
        JSONScenarioValues[] values = IntStream.rangeClosed(1, 4).mapToObj(scenario -> new JSONScenarioValues(scenario, new JSONVariableValue[]{
                new JSONVariableValue("Growth rate", 0.2f - 0.05f * scenario, 0, null, scenario, "AI", "Demand in " + SCENARIO_NAMES[scenario - 1]),
                new JSONVariableValue("Cost ratio", 0.5f + 0.05f * scenario, 0, null, scenario, "AI", "Costs in " + SCENARIO_NAMES[scenario - 1])})).toArray(JSONScenarioValues[]::new);
        JSONStaticLoader.loadScenarioValues(model, new JSONScenarioValuesResponse(values));

        // Graphs are added in id order and appear as slides 9 to 12 in that order. Graph 2 mixes a
        // bar with lines and sets its second axis entry to secondary.
        long revenue = variable(model, "Revenue").getId();
        model.getGraphs().add(new ModelGraph(new ModelGraphData(1L, "Revenue and profit", "", revenue, variable(model, "Profit").getId(), -1L,
                "line", "line", "line", "primary", "primary", "primary", true), model));
        model.getGraphs().add(new ModelGraph(new ModelGraphData(2L, "Revenue and margin", "", revenue, variable(model, "EBIT margin").getId(), -1L,
                "bar", "line", "line", "primary", "secondary", "primary", false), model));
        model.getGraphs().add(new ModelGraph(new ModelGraphData(3L, "Value by segment", "", variable(model, "Valuation").getId(), -1L, -1L,
                "bar", "bar", "bar", "primary", "primary", "primary", false), model));
        model.getGraphs().add(new ModelGraph(new ModelGraphData(4L, "Working capital", "", variable(model, "Working capital change").getId(), -1L, -1L,
                "bar", "bar", "bar", "primary", "primary", "primary", false), model));
        // Same 3 by 3 grid settings as CalculationTest uses, but measuring Valuation. The report
        // shows the grid on slide 13.
        model.getSensitivities().add(new Sensitivity(new SensitivityData(1L, "Growth and costs", "Valuation by growth and cost ratio",
                variable(model, "Growth rate").getId(), variable(model, "Cost ratio").getId(), variable(model, "Valuation").getId(),
                2025, 2025, 2025, 3, 3, 0.05f, 0.1f, null), model));
        return model;
    }

    /**
     * Makes the whole report in the order a caller does, with or without AI comments.
     */
    public static XMLSlideShow report(Model model, OpenAiServiceImplementation openAiService, boolean includeAIComments) throws Exception {
        // Sensitivities run on the base scenario before the presentation is built, so their
        // results exist when createSensitivities reads them.
        ScenarioDataProvider instance = new XLHandleManager(new CalcDocumentFactoryImpl()).getXLInstanceForModel(model);
        instance.runSensitivities(model.getSensitivities(), SCENARIO.BASE);
        // Indexes 0 to 4 go through SCENARIO.from to give the base scenario and scenarios 1 to 4.
        List<CalculationData> scenarios = IntStream.range(0, 5).mapToObj(i -> instance.getContent(SCENARIO.from(i))).toList();
        // For each model variable, in model order, this collects its VariableData from each of the
        // five scenario results, giving one list of five per variable. orElseThrow fails the build
        // if any scenario lacks a variable.
        ScenarioComparison comparison = new ScenarioComparison(model.getVariables().stream().map(v -> scenarios.stream()
                .map(content -> content.getVariables().stream().filter(data -> data.id().equals(v.getId())).findFirst().orElseThrow()).toList()).toList());

        // Tables and charts read the base scenario. PresentationManagerTest passes a null service
        // together with includeAIComments false.
        PresentationManager presentationManager = new PresentationManager(model, instance.getContent(SCENARIO.BASE), openAiService);
        // Each call appends its slides after the previous ones, so this order fixes the slide
        // indexes that the tests assert.
        presentationManager.createSummary();
        presentationManager.createScenarioDescription();
        presentationManager.createSeparator("Financial statements");
        // One table per sub-area: areas in model order, and sub-areas in order within each area.
        for (SubArea subArea : model.getAreas().stream().flatMap(area -> area.getSubAreas().stream()).toList()) {
            presentationManager.createSubAreaTable(subArea.getId(), subArea.getSubAreaName());
        }
        presentationManager.createCharts(includeAIComments);
        presentationManager.createSensitivities();
        presentationManager.createScenarioValuesTable(comparison);
        presentationManager.createComparison(comparison, includeAIComments);
        // Writing and then reading back means tests inspect the slide show as parsed from saved
        // bytes rather than the objects PresentationManager built.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        presentationManager.writeToByteArray(outputStream);
        return new XMLSlideShow(new ByteArrayInputStream(outputStream.toByteArray()));
    }

    /**
     * Collects the text of plain text shapes and of every table cell, row by row. Charts and other
     * shapes add nothing, so charts() counts them separately.
     */
    public static List<String> texts(XSLFSlide slide) {
        List<String> texts = new ArrayList<>();
        for (XSLFShape shape : slide.getShapes()) {
            if (shape instanceof XSLFTextShape textShape) {
                texts.add(textShape.getText());
            } else if (shape instanceof XSLFTable table) {
                table.getRows().forEach(row -> row.getCells().forEach(cell -> texts.add(cell.getText())));
            }
        }
        return texts;
    }

    /**
     * Charts are attached to a slide as related parts, so they are counted among the relations
     * rather than among the shapes.
     */
    public static long charts(XSLFSlide slide) {
        return slide.getRelations().stream().filter(XSLFChart.class::isInstance).count();
    }
}
