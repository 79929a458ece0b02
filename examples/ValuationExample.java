/*
 * Runs the library from the command line. Jackson reads the model file in the first argument and
 * turns it into a Model, and the model's calculation instance prints every base-scenario variable.
 * A 3 by 3 sensitivity of Value is then added to the model's own list, and that list is run on the
 * same instance. Finally the instance's workbook and a slide report are written to the folder in
 * the second argument.
 */
import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.Sensitivity;
import app.elvodex.multimodule.library.entities.SensitivityResult;
import app.elvodex.multimodule.library.entities.SubArea;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.powerpoint.PresentationManager;
import app.elvodex.multimodule.library.records.CalculationData;
import app.elvodex.multimodule.library.records.SensitivityData;
import app.elvodex.multimodule.library.records.VariableData;
import app.elvodex.multimodule.library.records.jsonRecords.JSONModelRecord;
import app.elvodex.multimodule.library.records.jsonRecords.JSONStaticLoader;
import app.elvodex.multimodule.library.xlhandler.CalcDocumentFactoryImpl;
import app.elvodex.multimodule.library.xlhandler.SCENARIO;
import app.elvodex.multimodule.library.xlhandler.ScenarioDataProvider;
import app.elvodex.multimodule.library.xlhandler.XLHandleManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * A caller of the library: builds a model from a JSON model file, computes it, runs a sensitivity and writes the Excel
 * export and the valuation report. Arguments: the model file and the output folder.
 */
public class ValuationExample {

    public static void main(String[] args) throws Exception {
        JSONModelRecord record = new ObjectMapper().readValue(Path.of(args[0]).toFile(), JSONModelRecord.class);
        Model model = JSONStaticLoader.getModel(record, true);
        Path outputFolder = Files.createDirectories(Path.of(args[1]));

        // Per XLHandleManager, a model whose id is null gets a fresh instance that is not kept.
        // Otherwise the one instance cached for that id is reused and handed this model.
        ScenarioDataProvider instance = new XLHandleManager(new CalcDocumentFactoryImpl()).getXLInstanceForModel(model);
        CalculationData content = instance.getContent(SCENARIO.BASE);
        for (VariableData variable : content.getVariables()) {
            // Single or constant types print their whole per-segment list. Other types print only
            // the first projection row, segment index 0, which VariableData treats as the total.
            Object values = variable.isSingleEntry() ? variable.singleOrConstantValue() : Arrays.toString(variable.projectionValues().getFirst());
            System.out.println(variable.variableName() + ": " + values);
        }

        // Names must match exactly, case included. A name absent from the model makes find throw
        // NoSuchElementException and ends the run.
        Variable growth = find(model, "Sales growth rate");
        Variable costRatio = find(model, "Cost ratio");
        Variable value = find(model, "Value");
        // A 3 by 3 grid: growth moves in steps of 0.02 and cost ratio in steps of 0.05. Both
        // inputs and the measured Value are taken at the model's start year, with id 1 and a null
        // lastRun given by hand.
        model.getSensitivities().add(new Sensitivity(new SensitivityData(1L, "Growth and costs", "Value by sales growth and cost ratio",
                growth.getId(), costRatio.getId(), value.getId(), model.getStartYear(), model.getStartYear(), model.getStartYear(),
                3, 3, 0.02f, 0.05f, null), model));
        instance.runSensitivities(model.getSensitivities(), SCENARIO.BASE);
        SensitivityResult result = instance.getSensitivityResults().getFirst();
        System.out.println("Sensitivity of Value, rows " + Arrays.toString(result.getVariable1Values()) + " by columns " + Arrays.toString(result.getVariable2Values()));
        Arrays.stream(result.getMyResultArray()[0]).forEach(row -> System.out.println("  " + Arrays.toString(row)));

        // saveAs hands back a stream that try-with-resources closes after the copy.
        // REPLACE_EXISTING lets a rerun overwrite model.xlsx.
        try (InputStream workbook = instance.saveAs()) {
            Files.copy(workbook, outputFolder.resolve("model.xlsx"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }

        PresentationManager presentationManager = new PresentationManager(model, instance.getContent(SCENARIO.BASE), null);
        presentationManager.createSummary();
        for (SubArea subArea : model.getAreas().stream().flatMap(area -> area.getSubAreas().stream()).toList()) {
            presentationManager.createSubAreaTable(subArea.getId(), subArea.getSubAreaName());
        }
        presentationManager.createSensitivities();
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        presentationManager.writeToByteArray(report);
        Files.write(outputFolder.resolve("report.pptx"), report.toByteArray());
        System.out.println("Wrote " + outputFolder.resolve("model.xlsx") + " and " + outputFolder.resolve("report.pptx"));
    }

    private static Variable find(Model model, String name) {
        return model.getVariables().stream().filter(v -> v.getVariableName().equals(name)).findFirst().orElseThrow();
    }
}
