/*
 * Model DTO carrying validated settings for a model, plus a conversion that builds the full JSON
 * export record. asJsonRecord reads everything from the Model entity passed to it, not from this
 * record's components. It fills defaults for a missing name, company, start year and period
 * counts, then converts areas, variables, segments and every variable value into arrays.
 */
package app.elvodex.multimodule.library.records;

import app.elvodex.multimodule.library.entities.Area;
import app.elvodex.multimodule.library.entities.KeyParam;
import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.ModelScenarioDetails;
import app.elvodex.multimodule.library.entities.Segment;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.entities.VariableValue;
import app.elvodex.multimodule.library.helpers.exceptions.ResourceException;
import app.elvodex.multimodule.library.records.jsonRecords.JSONArea;
import app.elvodex.multimodule.library.records.jsonRecords.JSONModelRecord;
import app.elvodex.multimodule.library.records.jsonRecords.JSONSegment;
import app.elvodex.multimodule.library.records.jsonRecords.JSONVariable;
import app.elvodex.multimodule.library.records.jsonRecords.JSONVariableValue;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.sql.Date;
import java.time.LocalDateTime;
import java.util.Calendar;

import org.springframework.http.HttpStatus;

public record ModelData(
        Long id,

        @NotEmpty
        @NotNull
        String name,

        @NotNull
        @Min(value = 0, message = "Start year must be greater than 0")
        Integer startYear,

        @NotNull
        @Min(value = 0, message = "Number of historical periods can't be less than 0")
        @Max(value = 5, message = "You can only have 5 years of historical periods")
        Integer nbHistoricalPeriod,

        @NotNull
        @Min(value = 1, message = "You need at least one projection period")
        @Max(value = 21, message = "You can only have 20 years of projection periods")
        Integer nbProjectionPeriod,

        @NotNull
        String company,

        String companyNumber,

        @NotNull
        @Size(min = 1, max = 5, message = "Currency must be a string between 1 to 5 characters")
        String currency,

        @Pattern(regexp = "property|template|")
        String simpleModel,
        boolean locked,
        boolean includeYTD,
        KeyParam keyParam,
        ModelScenarioDetails modelScenarioDetails
) {

    @JsonIgnore
    public JSONModelRecord asJsonRecord(Model model) {
        if (model == null) throw new ResourceException(HttpStatus.BAD_REQUEST, "Model is null");
        // Handle possible null fields on the model by providing sensible defaults where required
        String modelName = model.getName();
        String companyName = model.getCompany();
        // startYear and nbProjectionPeriod are read as int, so zero, not null, marks them as
        // unset. nbHistoricalPeriod stays boxed so that null can be detected.
        int startYear = model.getStartYear();
        int nbProjectionPeriod = model.getNbProjectionPeriod();
        Integer nbHistoricalPeriod = model.getNbHistoricalPeriod();
        //load with all data for now : areas, variables, variables values, segments

        if (modelName == null) {
            modelName = "Default model";
        }
        if (companyName == null) {
            companyName = "Default company name";
        }
        if (startYear == 0) {
            // Takes the current calendar year from the default time zone and locale.
            startYear = Calendar.getInstance().get(Calendar.YEAR);
        }
        // For example, a model with startYear 0, zero projection periods and a null historical
        // count exports the current year, 5 and 3.
        if (nbProjectionPeriod == 0) {
            nbProjectionPeriod = 5;
        }
        if (nbHistoricalPeriod == null) {
            nbHistoricalPeriod = 3;
        }

        // Each array is sized from its collection and filled in iteration order, so the index ends
        // exactly at the collection size.
        JSONArea[] jsonAreas = new JSONArea[model.getAreas().size()];
        int areaIdx = 0;
        for (Area area : model.getAreas()) {
            jsonAreas[areaIdx++] = area.asData().asJsonRecord();
        }

        JSONVariable[] jsonVariables = new JSONVariable[model.getVariables().size()];
        int varIdx = 0;
        for (Variable var : model.getVariables()) {
            // Every variable must have a sub-area, and that sub-area's name is passed into the
            // variable's JSON form.
            jsonVariables[varIdx++] = var.asData().asJsonRecord(var.getVariableSubArea().getSubAreaName());
        }

        JSONSegment[] jsonSegments = new JSONSegment[model.getSegments().size()];
        int segIdx = 0;
        for (Segment seg : model.getSegments()) {
            jsonSegments[segIdx++] = seg.asData().asJsonRecord();
        }

        // Build variable values: use global variable names and optional segment name when available
        int totalValues = 0;
        // A first pass counts all values so that one flat array can hold the values of every
        // variable.
        for (Variable v : model.getVariables())
            totalValues += v.getVariableValues().size();
        JSONVariableValue[] jsonValues = new JSONVariableValue[totalValues];
        int valIdx = 0;
        for (Variable v : model.getVariables()) {
            for (VariableValue vv : v.getVariableValues()) {
                // The segment name stays null when the value has no attached segment or when
                // reading it throws, since that exception is swallowed.
                String segmentName = null;
                try {
                    Segment attached = vv.getAttachedSegment();
                    if (attached != null) segmentName = attached.getSegmentName();
                } catch (Exception ignored) {
                }
                // Values are keyed by the variable's name, not its id, alongside period, scenario
                // number, source file and comment.
                jsonValues[valIdx++] = new JSONVariableValue(v.getVariableName(), vv.getValue(), vv.getPeriod(), segmentName, vv.getScenarioNumber(), vv.getSourceFile(), vv.getComment());
            }
        }

        // Both date arguments receive today's date in the system default zone.
        return new JSONModelRecord(modelName, companyName, Date.valueOf(LocalDateTime.now().toLocalDate()), Date.valueOf(LocalDateTime.now().toLocalDate()), nbHistoricalPeriod, nbProjectionPeriod, startYear, jsonAreas, jsonVariables, jsonValues, jsonSegments);
    }
}
