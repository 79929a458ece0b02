/*
 * Turns JSON records into a Model entity graph, and adds scenario details and scenario values to a
 * model that already exists. getModel works in a fixed order: areas with their subareas, then
 * variables, then segments, then variable values, then formula evaluation. Each lookup by name
 * searches only the collections filled by earlier steps, so reordering the steps breaks those
 * lookups. loadScenarioDescriptions and loadScenarioValues expect the model to already hold its
 * variables and segments, and loadScenarioValues reuses loadVariableValues. When setIds is true,
 * ids come from counters that start at zero inside each call.
 */
package app.elvodex.multimodule.library.records.jsonRecords;

import app.elvodex.multimodule.library.entities.Area;
import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.ModelScenarioDetails;
import app.elvodex.multimodule.library.entities.Segment;
import app.elvodex.multimodule.library.entities.SubArea;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.entities.VariableValue;
import app.elvodex.multimodule.library.helpers.FormulaEvaluator;
import app.elvodex.multimodule.library.helpers.exceptions.ResourceException;
import app.elvodex.multimodule.library.records.ModelData;
import app.elvodex.multimodule.library.records.SegmentData;

import java.util.Calendar;
import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.springframework.http.HttpStatus;

/**
 * JSONStaticLoader is a utility class responsible for loading and processing AI-generated data related to models and scenarios.
 * It provides static methods to create, load, and manage models, areas, subareas, variables, segments, variable values,
 * and scenario descriptions based on JSON-formatted AI responses.
 */
@Log4j2
public class JSONStaticLoader {

    /**
     * Loads scenario descriptions into the specified model using the provided JSON response.
     *
     * @param model The model to load scenario descriptions into
     * @param jsonScenarioResponse The response containing scenario descriptions
     */
    public static void loadScenarioDescriptions(Model model, JSONScenarioDescriptionsResponse jsonScenarioResponse) {
        // Reuses the model's existing details when present, so any scenario slot the response does
        // not fill keeps its earlier name and descriptions; for example, a response with two
        // scenarios leaves slots 3 and 4 untouched.
        ModelScenarioDetails scenarioDetails = Objects.requireNonNullElse(model.getModelScenarioDetails(), new ModelScenarioDetails());
        scenarioDetails.setDescriptionOfScenarios(jsonScenarioResponse.overallDescriptionOfScenarios());
        scenarioDetails.setKeyRisksInScenarios(jsonScenarioResponse.keyRisksInScenarios());
        scenarioDetails.setStrategicActionsToTake(jsonScenarioResponse.strategicActionsToTake());
        // Slot counter starting at 1, so the position of each entry in the array picks its slot;
        // no scenario number is read from the JSON here.
        int i = 1;
        // A null list is rejected with a BAD_REQUEST ResourceException, while an empty list passes
        // and changes none of the four slots.
        if (jsonScenarioResponse.scenarioDescriptions() == null) throw new ResourceException(HttpStatus.BAD_REQUEST, "AI provider did not generate scenarios");
        for (JSONScenarioDescriptions scenarioDescriptions : jsonScenarioResponse.scenarioDescriptions()) {
            switch(i) {
                case 1 -> {
                    scenarioDetails.setScenario1Name(scenarioDescriptions.scenarioName());
                    scenarioDetails.setScenario1Description(scenarioDescriptions.scenarioDescription());
                    scenarioDetails.setScenario1MacroDescription(scenarioDescriptions.descriptionOfMacroVariables());
                }
                case 2 -> {
                    scenarioDetails.setScenario2Name(scenarioDescriptions.scenarioName());
                    scenarioDetails.setScenario2Description(scenarioDescriptions.scenarioDescription());
                    scenarioDetails.setScenario2MacroDescription(scenarioDescriptions.descriptionOfMacroVariables());
                }
                case 3 -> {
                    scenarioDetails.setScenario3Name(scenarioDescriptions.scenarioName());
                    scenarioDetails.setScenario3Description(scenarioDescriptions.scenarioDescription());
                    scenarioDetails.setScenario3MacroDescription(scenarioDescriptions.descriptionOfMacroVariables());
                }
                case 4 -> {
                    scenarioDetails.setScenario4Name(scenarioDescriptions.scenarioName());
                    scenarioDetails.setScenario4Description(scenarioDescriptions.scenarioDescription());
                    scenarioDetails.setScenario4MacroDescription(scenarioDescriptions.descriptionOfMacroVariables());
                }
                // Entries past the fourth land here and are dropped; with six descriptions, the
                // fifth and sixth are ignored.
                default -> {

                }
            }
            i++;
        }
        // Needed when a new details object was created above; when the existing one was reused,
        // this assigns the same instance again.
        model.setModelScenarioDetails(scenarioDetails);
    }

    /**
     * Loads scenario values into the specified model using the provided JSON response.
     *
     * @param model The model to load scenario values into
     * @param jsonScenarioValuesResponse The response containing scenario values
     */
    public static void loadScenarioValues(Model model, JSONScenarioValuesResponse jsonScenarioValuesResponse) {
        // Each block is loaded with setIds false, so values added here get no id from this loader.
        if (jsonScenarioValuesResponse == null) throw new ResourceException(HttpStatus.BAD_REQUEST, "AI provider did not generate scenario values");
        for (JSONScenarioValues jsonScenarioValues : jsonScenarioValuesResponse.jsonScenarioValues()) {
            log.debug("Loading values for generated scenario: {}", jsonScenarioValues.scenarioNumber());
            // Every value carries its own scenario number from JSONVariableValue.scenario(); the
            // block's scenarioNumber is only logged.
            loadVariableValues(model, jsonScenarioValues.scenarioValues(), false);
        }
    }

    /**
     * Loads variable values into the specified model using the provided JSON variable values.
     *
     * @param model The model to load variable values into
     * @param jsonVariableValues The variable values to load
     * @param setIds Whether to set IDs for the variable values
     */
    public static void loadVariableValues(Model model, JSONVariableValue[] jsonVariableValues, boolean setIds) {
        // A null array adds nothing and raises no error.
        if (jsonVariableValues != null) {
            // The id counter restarts at 0 on every call, so ids from separate calls can repeat.
            long variableValueIdIndex = 0L;
            for (JSONVariableValue jsonVariableValue : jsonVariableValues){
                // Matches names case-insensitively and takes the first variable in list order. An
                // unknown name aborts with BAD_REQUEST, and values added earlier in this loop stay
                // attached to their variables.
                Variable variable = model.getVariables().stream().filter(modelVariable -> modelVariable.getVariableName().equalsIgnoreCase(jsonVariableValue.variableName())).findFirst().orElseThrow(() -> new ResourceException(HttpStatus.BAD_REQUEST, "Couldn't find a matching variable for " + jsonVariableValue.variableName()));
                VariableValue variableValue = new VariableValue();

                variableValue.setAttachedVariable(variable);
                variableValue.setValue(jsonVariableValue.value());
                variableValue.setScenarioNumber(jsonVariableValue.scenario());
                variableValue.setPeriod(jsonVariableValue.period());
                if (setIds){
                    variableValue.setId(variableValueIdIndex++);
                }
                // Also case-insensitive, but a missing or unmatched segment name gives null, so
                // the value is not tied to any segment.
                Segment segment = model.getSegments().stream().filter(modelSegment -> modelSegment.getSegmentName().equalsIgnoreCase(jsonVariableValue.segmentName())).findFirst().orElse(null);
                variableValue.setAttachedSegment(segment);
                variableValue.setEditor("");
                // A null source is stored as "JSON Import".
                variableValue.setSourceFile(Objects.requireNonNullElse(jsonVariableValue.source(), "JSON Import"));
                variableValue.setComment(jsonVariableValue.comment());
                // The value is reachable only through its variable's list; it is not added to the
                // model directly.
                variable.getVariableValues().add(variableValue);
            }
        }
    }

    /**
     * Creates a new Model from the provided JSON model record.
     *
     * @param jsonModelRecord The JSON record containing model data
     * @param setIds Whether to set IDs for the created areas, subareas, variables, segments and variable values
     * @return A new Model instance
     */
    public static Model getModel(JSONModelRecord jsonModelRecord, boolean setIds){
        // Null names fall back to fixed placeholder strings.
        String modelName = jsonModelRecord.modelName() != null ? jsonModelRecord.modelName() : "Default model";
        String companyName = jsonModelRecord.companyName() != null ? jsonModelRecord.companyName() : "Default company name";
        int startYear;
        try {
            // If this read throws, startYear falls back to 0, and the next line turns any 0 into
            // the current calendar year.
            startYear = jsonModelRecord.startYear();
        } catch (Exception e) {
            startYear = 0;
        }
        if (startYear == 0) startYear = Calendar.getInstance().get(Calendar.YEAR);
        int nbProjectionPeriod;
        try {
            // The defaults of 5 projection and 3 historical periods apply only when the read
            // throws; a 0 that is read successfully is kept.
            nbProjectionPeriod = jsonModelRecord.nbProjectionPeriod();
        } catch (Exception e) {
            nbProjectionPeriod = 5;
        }
        int nbHistoricalPeriod;
        try {
            nbHistoricalPeriod = jsonModelRecord.nbHistoricalPeriod();
        } catch (Exception e) {
            nbHistoricalPeriod = 3;
        }
        // The model id is -1 here, and the remaining arguments are the same constants for every
        // imported model.
        var modelData = new ModelData(-1L, modelName, startYear, nbHistoricalPeriod, nbProjectionPeriod, companyName, "Company ID",
                "CU", "",  false, false, null, null);

        Model model = new Model(modelData);
        int areaOrder = 0;
        // areaOrder also serves as the area id. subAreaIdIndex runs across all areas, while
        // subAreaOrder restarts for each area. For example, areas with 2 and 3 subareas get ids
        // 0–1 and 2–4, and orders 0–1 and 0–2.
        int subAreaIdIndex = 0;
        for (JSONArea areaObject : jsonModelRecord.areas()){
            Area area = new Area(model, areaObject.name(), "", areaOrder);
            if (setIds) area.setId(areaOrder);
            int subAreaOrder = 0;
            for (JSONSubArea jsonSubArea : areaObject.subAreas()){
                SubArea subArea = new SubArea();
                subArea.setAttachedArea(area);
                subArea.setSubAreaName(jsonSubArea.name());
                subArea.setSubAreaDescription(jsonSubArea.description());
                subArea.setModelledAtSegment(jsonSubArea.modelledAtSegment());
                subArea.setSubAreaOrder(subAreaOrder);
                if (setIds) subArea.setId(subAreaIdIndex++);
                area.getSubAreas().add(subArea);
                subAreaOrder++;
            }
            areaOrder++;
            model.getAreas().add(area);
        }

        int variableOrder = 0;
        for (JSONVariable jsonVariable : jsonModelRecord.variables()) {
            Variable variable = new Variable();
            variable.setAttachedModel(model);
            variable.setVariableName(jsonVariable.name());
            // A null or blank formula becomes "0".
            variable.setVariableFormula((jsonVariable.formula() != null && !jsonVariable.formula().isBlank()) ? jsonVariable.formula() : "0");
            // Labels are matched exactly and case-sensitively; "Calculation", "input", null or any
            // other label becomes "calc".
            String variableType = switch (jsonVariable.variableType()) {
                case "Input" -> "input";
                case "Total" -> "total_row";
                case "Check" -> "check";
                case "Constant" -> "constant";
                case "Single Result" -> "single_result";
                case null, default -> "calc";
            };
            variable.setVariableType(variableType);
            variable.setVariableDescription(jsonVariable.description());
            SubArea subArea;
            try{
                // Searches every area's subareas for an exact, case-sensitive name match and takes
                // the first hit, so a duplicated name resolves to the earliest area's subarea.
                subArea = model.getAreas().stream()
                        .flatMap(area -> area.getSubAreas().stream())
                        .filter(sub -> sub.getSubAreaName().equals(jsonVariable.subAreaName()))
                        .findFirst()
                        .orElseThrow();
            } catch (Exception e){
                // A missing subarea is logged and rethrown as a RuntimeException, which aborts the
                // whole build, so no partial model is returned.
                log.info("Couldn't FIND SUBAREA,{}", jsonVariable.subAreaName());
                throw new RuntimeException(e);
            }
            variable.setVariableSubArea(subArea);
            // The area is taken from the subarea, so the two can never disagree.
            variable.setVariableArea(subArea.getAttachedArea());
            variable.setVariableOrder(variableOrder);
            // When setIds is true, the variable id equals its order: 0, 1, 2 and so on.
            if (setIds) variable.setId((long) variableOrder);
            // The format is chosen by substring, with percent checked first. "Corporate tax"
            // contains "rate" and becomes percent, and "Growth rate integer" also becomes percent,
            // not integer.
            if(jsonVariable.name().toLowerCase().contains("percent") || jsonVariable.name().toLowerCase().contains("rate") || jsonVariable.name().toLowerCase().contains("margin") || jsonVariable.name().toLowerCase().contains("ratio")) {
                variable.setVariableFormat("percent");
            } else if(jsonVariable.name().toLowerCase().contains("integer")) {
                variable.setVariableFormat("integer");
            } else {
                variable.setVariableFormat("decimal");
            }
            variableOrder++;
            log.info("Variable {}, Area {}, Subarea {}", variable.getVariableName(), subArea.getAttachedArea().getAreaName(), subArea.getSubAreaName() );
            model.getVariables().add(variable);
        }
        log.debug("All variables loaded");
        long segmentIndex = 0L;
        // Segments are optional, but they must be added before loading values so the segment
        // lookup can find them.
        if (jsonModelRecord.segments() != null) {
            for (JSONSegment jsonSegment : jsonModelRecord.segments()) {
                SegmentData segmentData = new SegmentData(-1L, jsonSegment.name(), jsonSegment.currency());
                var segment = new Segment(segmentData, model);
                if (setIds) segment.setId(segmentIndex++);
                model.getSegments().add(segment);
            }
        }
        // Runs after all variables and segments exist; any value naming an unknown variable throws
        // from here.
        loadVariableValues(model, jsonModelRecord.variableValues(), setIds);

        // Formula evaluation happens last, once every variable, segment and value has been
        // attached to the model.
        for (Variable variable : model.getVariables()) {
            variable.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(variable));
        }
        return model;
    }
}
