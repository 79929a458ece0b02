/*
 * Persists one model variable (its formula, type, ordering, area placement, values per scenario
 * and dependencies) and maps it onto spreadsheet cells. The row comes from the variable's position
 * among the attached model's variables, and the column comes from a period and segment passed
 * through DataPeriod. Address ranges are then built by CellValueHelper. Instances are created from
 * VariableData or copied from another variable, and asData turns them back into VariableData.
 * getRow may add placeholder areas to the model's shared lists, so it must run before any code
 * that reads the area or sub-area ids.
 */
package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.helpers.DataPeriod;
import app.elvodex.multimodule.library.helpers.DataTransformer;
import app.elvodex.multimodule.library.helpers.EntityDTOConverter;
import app.elvodex.multimodule.library.helpers.FormulaEvaluator;
import app.elvodex.multimodule.library.helpers.ModelProvider;
import app.elvodex.multimodule.library.helpers.VariableReplacementOccurrence;
import app.elvodex.multimodule.library.records.SubAreaData;
import app.elvodex.multimodule.library.records.VariableData;
import app.elvodex.multimodule.library.xlhandler.CellValueHelper;
import app.elvodex.multimodule.library.xlhandler.SCENARIO;
import app.elvodex.multimodule.library.xlhandler.VariableEvaluator;
import app.elvodex.multimodule.library.xlhandler.XLInstance;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

/**
 * Variable names must be unique within one attached model; a second variable with the same name in
 * the same model breaks the table constraint when it is written.
 */
@Entity
@Table(
    uniqueConstraints = @UniqueConstraint(columnNames = {"attached_model_id", "variableName"}))
@Getter
@Setter
@NoArgsConstructor
@Log4j2
public class Variable implements DataTransformer<VariableData>, ModelProvider {

    // Used in two ways: as an exact type match in isConstant and inside CONSTANT_OR_SINGLE, and as
    // the receiver of String.contains in manageVariableValues.
    public static final String CONSTANT = "constant";

    private static final String SINGLE_RESULT = "single_result";
    // Types that keep one value per segment instead of a value per period; they use the model's
    // constant column and period 0.
    public static final List<String> CONSTANT_OR_SINGLE = List.of(CONSTANT, SINGLE_RESULT);
    // Triangle variables take a block of getTriangleHeight rows, placed after all non-triangle
    // rows.
    public static final List<String> TRIANGLE = List.of("triangle");
    // Total row types carry no values of their own; switching to one of them clears the stored
    // values.
    private static final List<String> NO_VALUE_VARIABLE_TYPES = List.of("sub_total_row", "total_row");

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String variableName;
    private String variableDescription;

    @Column(length = 500)
    private String variableFormula;
    private String variableType;
    private Integer variableOrder;
    private Integer variableDepth;
    private boolean variableApplyToHistoricals;
    @Column(columnDefinition = "boolean default false")
    private boolean useInScenarioGeneration;
    private String variableFormat;
    @Column(length = 500)
    private String evaluatedVariableFormula;

    @ManyToOne
    private Area variableArea;

    @ManyToOne
    private SubArea variableSubArea;

    @ManyToOne
    private Model attachedModel;

    // Values load together with the variable, and every persistence operation cascades to them; a
    // value removed from this list is deleted as an orphan when the context flushes.
    @OneToMany(
        mappedBy = "attachedVariable",
        fetch = FetchType.EAGER,
        cascade = CascadeType.ALL,
        orphanRemoval = true)
    private List<VariableValue> variableValues = new ArrayList<>();

    // Dependencies also load eagerly, and operations cascade to the referenced variables; asData
    // exposes them only as a list of ids.
    @ManyToMany(
        fetch = FetchType.EAGER,
        cascade = CascadeType.ALL)
    private List<Variable> variableDependencies = new ArrayList<>();

    // The transient fields are never stored; they hold working data that asData passes through to
    // the VariableData.
    @Transient
    private Long originalId;
    @Transient
    private List<Object[]> historicalValues;
    @Transient
    private List<Object[]> projectionValues;
    @Transient
    private List<Object> singleOrConstantValue = new ArrayList<>();
    @Transient
    private final List<Object> yearToDateValue = new ArrayList<>();
    @Transient
    private final List<Object> yearToGoValue = new ArrayList<>();
    @Transient
    private final List<VariableReplacementOccurrence> replacementOccurrences = new ArrayList<>();

    /*---------------- Factories and constructors --------------*/

    public Variable(Variable existingVariable) {
        // The id is not copied, so the copy stays unsaved until it is persisted; because equals
        // compares ids, two unsaved variables compare equal.
        this.variableName = existingVariable.getVariableName();
        this.variableDescription = existingVariable.getVariableDescription();
        this.variableFormula = existingVariable.getVariableFormula();
        this.variableType = existingVariable.getVariableType();
        this.variableFormat = existingVariable.getVariableFormat();
        this.variableApplyToHistoricals = existingVariable.isVariableApplyToHistoricals();
        this.variableDepth = existingVariable.getVariableDepth();
        this.variableOrder = existingVariable.getVariableOrder();
        this.useInScenarioGeneration = existingVariable.isUseInScenarioGeneration();
        this.evaluatedVariableFormula = existingVariable.getEvaluatedVariableFormula();
        // The dependency and value lists are assigned by reference, so the copy and the source
        // share the same list objects.
        this.variableDependencies = existingVariable.getVariableDependencies();
        this.variableValues = existingVariable.getVariableValues();
        this.variableSubArea = existingVariable.getVariableSubArea();
        // When a sub-area is present, its attached area overrides the source's area, so the two
        // stay consistent.
        this.variableArea = this.variableSubArea != null ? this.variableSubArea.getAttachedArea() : existingVariable.getVariableArea();
        this.attachedModel = existingVariable.getAttachedModel();
    }

    public Variable(VariableData variableData, Model model, Area area, SubArea subArea) {
        // The model must be set before updateFromVariableData, because the formula evaluation
        // there and the order lookup below read it.
        this.attachedModel = model;
        this.updateFromVariableData(variableData, area, subArea);
        // Places the new variable after all existing ones, one above the highest order the model
        // reports.
        this.setVariableOrder(model.getMaxVariableOrder() + 1);
    }

    public Variable(Variable templateVariable, SubArea variableSubArea) {
        // Copies the template and then drops its evaluated formula, dependencies and values,
        // giving the new variable its own empty lists; the area and model are derived from the
        // given sub-area.
        this(templateVariable);
        this.evaluatedVariableFormula = null;
        this.variableDependencies = new ArrayList<>();
        this.variableValues = new ArrayList<>();
        this.variableSubArea = variableSubArea;
        this.variableArea = variableSubArea.getAttachedArea();
        this.attachedModel = variableSubArea.getAttachedArea().getAttachedModel();
    }

    public void updateFromVariableData(VariableData variableData, Area area, SubArea subArea) {

        this.setVariableFormula(variableData.variableFormula());
        // Evaluated right after the new formula is set, while the name, type and placement still
        // hold their previous values.
        this.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(this));
        // Must run before setVariableType, since it compares the type still in the field with the
        // incoming one.
        manageVariableValues(this.getVariableValues(), this.getVariableType(), variableData.variableType());
        this.setVariableType(variableData.variableType());
        this.setVariableName(variableData.variableName().trim());
        this.setVariableDescription(variableData.variableDescription());
        this.setVariableDepth(variableData.variableDepth());
        this.setVariableApplyToHistoricals(variableData.variableApplyToHistoricals());
        this.setVariableFormat(variableData.variableFormat());
        this.setVariableArea(area);
        this.setVariableSubArea(subArea);
        this.setUseInScenarioGeneration(variableData.useInScenarioGeneration());
    }

    private void manageVariableValues(List<VariableValue> values, String oldVariableType, String newVariableType) {
        // A fresh variable has no type yet, so its value list is left as it is.
        if (oldVariableType==null) return;
        if (NO_VALUE_VARIABLE_TYPES.contains(newVariableType)) {
            values.clear();
            return;
        }
        // Values are kept when the old and new types both pass the String.contains check on
        // CONSTANT, or when neither does; they are cleared only when exactly one of them passes.
        if (CONSTANT.contains(oldVariableType) && CONSTANT.contains(newVariableType)) return;
        if (CONSTANT.contains(oldVariableType) && !CONSTANT.contains(newVariableType)) {
            values.clear();
            return;
        }
        if (!CONSTANT.contains(oldVariableType) && !CONSTANT.contains(newVariableType)) return;
        if (!CONSTANT.contains(oldVariableType) && CONSTANT.contains(newVariableType)) values.clear();
    }

    public String generateHistoricalRange(DataPeriod dataPeriod) {
        String returnRange;
        // check if historical range exist
        if (this.getAttachedModel().getNbHistoricalPeriod() > 0) {
            // Historical periods are negative offsets; with 3 historical periods the range runs
            // from period -3 to period -1.
            DataPeriod startDataPeriod = new DataPeriod(attachedModel, -attachedModel.getNbHistoricalPeriod(), dataPeriod.segmentOffsetFactor(), this.isSingleOrConstantValue());
            String startRange = CellValueHelper.generateAddress(this, startDataPeriod);
            DataPeriod endDataPeriod = new DataPeriod(attachedModel, -1, dataPeriod.segmentOffsetFactor(), this.isSingleOrConstantValue());
            String stopRange = CellValueHelper.generateAddress(this, endDataPeriod);
            // Joined as a spreadsheet range of the form start:end.
            returnRange = startRange + ":" + stopRange;
        } else {
            // Returned in place of a range, so callers get text rather than an address when the
            // model has no history.
            returnRange = "No historical periods";
        }
        return returnRange;
    }

    public String generateProjectionRange(DataPeriod dataPeriod) {
        String returnRange;
        // check if projection range exist
        if (this.getAttachedModel().getNbProjectionPeriod() > 0) {
            // Projection periods run from 0 to nbProjectionPeriod - 1; with 5 projections, the
            // range is period 0 to period 4.
            DataPeriod startDataPeriod = new DataPeriod(attachedModel, 0, dataPeriod.segmentOffsetFactor(), this.isSingleOrConstantValue());
            String startRange = CellValueHelper.generateAddress(this, startDataPeriod);
            DataPeriod endDataPeriod = new DataPeriod(attachedModel, attachedModel.getNbProjectionPeriod() - 1, dataPeriod.segmentOffsetFactor(), this.isSingleOrConstantValue());
            String stopRange = CellValueHelper.generateAddress(this, endDataPeriod);
            returnRange = startRange + ":" + stopRange;
        } else {
            returnRange = "No projection periods";
        }
        return returnRange;
    }

    public String generateAllPeriodsRange(DataPeriod dataPeriod) {
        String returnRange;
        int backwardsOffset = 0;
        // check if projection range exist
        if (this.getAttachedModel().getNbProjectionPeriod() > 0) {
            // check if historical range exist
            if (this.getAttachedModel().getNbHistoricalPeriod() > 0) {
                backwardsOffset = -this.getAttachedModel().getNbHistoricalPeriod();
            }
            // Starts at the earliest historical period when there is one and at 0 otherwise; with
            // 2 historical and 4 projection periods, the range is -2 to 3.
            DataPeriod startDataPeriod = new DataPeriod(attachedModel, backwardsOffset, dataPeriod.segmentOffsetFactor(), this.isSingleOrConstantValue());
            String startRange = CellValueHelper.generateAddress(this, startDataPeriod);
            DataPeriod endDataPeriod = new DataPeriod(attachedModel, attachedModel.getNbProjectionPeriod() - 1, dataPeriod.segmentOffsetFactor(), this.isSingleOrConstantValue());
            String stopRange = CellValueHelper.generateAddress(this, endDataPeriod);
            returnRange = startRange + ":" + stopRange;
        } else {
            returnRange = "No projection periods";
        }
        return returnRange;
    }

    public String generateLastPeriodRange(DataPeriod dataPeriod) {
        if (this.getAttachedModel().getNbProjectionPeriod() > 0) {
            // check if projection range exist
            DataPeriod lastPeriod = new DataPeriod(attachedModel, attachedModel.getNbProjectionPeriod() - 1, dataPeriod.segmentOffsetFactor(), this.isSingleOrConstantValue());
            return CellValueHelper.generateAddress(this, lastPeriod);
        }
        return "No projection periods";
    }

    public String generateFirstPeriodRange(DataPeriod dataPeriod) {
        if (this.getAttachedModel().getNbProjectionPeriod() > 0) {
            // check if projection range exist
            DataPeriod firstPeriod = new DataPeriod(attachedModel, 0, dataPeriod.segmentOffsetFactor(), this.isSingleOrConstantValue());
            return CellValueHelper.generateAddress(this, firstPeriod);
        }
        return "No projection periods";
    }

    public List<VariableValue> getVariableValuesForAScenario(SCENARIO scenario) {
        // Scenario numbers are stored as SCENARIO ordinals; the result is an unmodifiable filtered
        // list, and the variable's own list is unchanged.
        return this.getVariableValues().stream().filter(variableValue -> variableValue.getScenarioNumber().equals(scenario.ordinal())).toList();
    }

    public boolean isSingleOrConstantValue() {
        return CONSTANT_OR_SINGLE.contains(this.getVariableType());
    }

    public boolean isTriangle() {
        return TRIANGLE.contains(this.getVariableType());
    }

    public int getPrimaryColumn() {
        // Single and constant variables sit in the model's constant column; all others start at
        // the first projection column.
        if (this.isSingleOrConstantValue()) {
            return this.getAttachedModel().getConstantColumn();
        } else {
            return this.getAttachedModel().getFirstProjectionColumn();
        }
    }

    public int getRow() {
        if (this.attachedModel.getUseAreaAddress()) {
            // Creates a placeholder area and sub-area when the variable has none attached
            variableArea = Objects.requireNonNullElseGet(variableArea, () -> {
                // The placeholder area is created only once, because its result is stored in
                // variableArea; it is also added to the model's areas so later calls and other
                // variables see it.
                Area area = new Area(attachedModel, "Stranded area", "Stranded area", 999);
                this.attachedModel.getAreas().add(area);
                return area;
            });
            variableSubArea = Objects.requireNonNullElseGet(variableSubArea, () -> {
                // The placeholder sub-area is built inside the area that was just resolved, so it
                // always belongs to variableArea.
                SubAreaData subAreaData = new SubAreaData(-1L, "Stranded sub-area", "Sub area for variables without subarea", false, 999, -1L);
                SubArea subArea = new SubArea(subAreaData, variableArea);
                variableArea.getSubAreas().add(subArea);
                return subArea;
            });
            // Each sub-area takes two rows; the sub-area at index 1 gives 2 * (1 + 1) = 4.
            int subAreaIndex = 2 * (1 + variableArea.getSubAreas().indexOf(variableSubArea));
            List<Variable> variableWithinArea = this.attachedModel.getVariables().stream().filter(variable -> variableArea.equals(variable.getVariableArea()) && !variable.isTriangle()).toList();
            List<Variable> triangleWithinArea = this.attachedModel.getVariables().stream().filter(variable -> variableArea.equals(variable.getVariableArea()) && variable.isTriangle()).toList();
            // indexOf returns -1 when this variable is not in the list, and that is clamped to
            // rank 0; a triangle is never in the non-triangle list, so its area rank is 0.
            int areaRank = Math.max(0, variableWithinArea.indexOf(this));
            int triangleRank = Math.max(0, triangleWithinArea.indexOf(this));
            int triangleRowStartOffset = variableWithinArea.size();
            int triangleRowStart = triangleRank * this.attachedModel.getTriangleHeight() + triangleRowStartOffset;
            // Example: a triangle that is second in an area with 5 non-triangle variables,
            // triangle height 10 and the first sub-area gives 1 + 2 + 0 + (1 * 10 + 5) = 18.
            return 1 + subAreaIndex + areaRank + (this.isTriangle() ? triangleRowStart : 0);
        } else if (Objects.isNull(this.attachedModel.getVariables())) {
            // -1 marks that no row can be computed while the model has no variable list.
            return -1;
        } else if (this.isTriangle()) {
            long triangleRowStartOffset = this.attachedModel.getVariables().stream().filter(Predicate.not(Variable::isTriangle)).toList().size();
            // Triangles come after all non-triangle rows in the model; with 4 plain variables and
            // height 6, the third triangle starts at 2 * 6 + 4 = 16.
            return (int) (this.attachedModel.getVariables().stream().filter(Variable::isTriangle).toList().indexOf(this) * this.attachedModel.getTriangleHeight() + triangleRowStartOffset);
        } else {
            // Zero-based position among the model's non-triangle variables; it is -1 when the
            // variable is not in the model's list, because lookup uses the id-based equals.
            return this.attachedModel.getVariables().stream().filter(Predicate.not(Variable::isTriangle)).toList().indexOf(this);
        }
    }

    public Long getVariableAreaId() {
        // Dereferences the area directly, so the area must be set or created by getRow first.
        return this.variableArea.getId();
    }

    public Long getVariableSubAreaId() {
        return this.variableSubArea.getId();
    }

    public boolean isModelledAtSegment() {
        return this.variableSubArea.isModelledAtSegment();
    }

    @Override
    public VariableData asData() {
        // the row comes first: it attaches a placeholder area to a variable without one
        final int row = this.getRow();
        return new VariableData(
            this.id,
            this.getVariableName(),
            this.getVariableDescription(),
            this.getVariableAreaId(),
            this.getVariableSubAreaId(),
            this.getVariableFormula(),
            this.getVariableType(),
            row,
            this.getVariableOrder(),
            this.getVariableDepth(),
            this.isVariableApplyToHistoricals(),
            this.getVariableFormat(),
            EntityDTOConverter.asData(this.getVariableValues()),
            this.getVariableDependencies().stream().map(Variable::getId).toList(),
            this.getEvaluatedVariableFormula(),
            this.getOriginalId(),
            "",
            this.historicalValues,
            this.projectionValues,
            this.isModelledAtSegment(),
            this.singleOrConstantValue,
            this.yearToDateValue,
            this.yearToGoValue,
            this.useInScenarioGeneration
        );
    }

    public boolean isConstant() {
        // An exact match on CONSTANT, unlike isSingleOrConstantValue, which also accepts single
        // results.
        return CONSTANT.equals(this.getVariableType());
    }

    @Override
    public Long getModelId() {
        return this.getAttachedModel().getId();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Variable variable) {
            // Identity rests only on the database id, and hashCode follows the same rule, so a
            // variable's hash changes when it first receives an id.
            return Objects.equals(variable.getId(), this.getId());
        } else return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getId());
    }

    /*--------------- Columns helper ---------------*/

    public int columnOfSegmentAndPeriod(int segmentIndex, Integer period) {
        // Single and constant variables always map to period 0, whatever period is asked for.
        if (this.isSingleOrConstantValue()) {
            period = 0;
        }
        if (period == XLInstance.YTD_PERIOD) {
            // The year-to-date marker is turned into the period just after the last projection
            // period; with 5 projections it becomes period 5.
            period = this.getAttachedModel().getNbProjectionPeriod();
        }
        // Segment indexes are zero-based here, while DataPeriod takes a factor one higher; segment
        // 0 is passed as 1.
        return new DataPeriod(attachedModel, period, segmentIndex + 1, this.isSingleOrConstantValue()).getColumn();
    }

    /*---------------- Segment related utilities ---------------*/

    public int columnOfSegmentAndPeriod(Segment segment, Integer period) {
        // A null segment means the aggregation segment; otherwise the segment's position in the
        // model's segment list is used.
        int segmentIndex = VariableEvaluator.AGGREGATION_SEGMENT;
        if (segment != null) {
            segmentIndex = this.getAttachedModel().getSegments().indexOf(segment);
        }
        return columnOfSegmentAndPeriod(segmentIndex, period);
    }

    /*---------------- Calculation utilities ---------------*/

    public boolean isPercentOrKPI() {
        // True for anything formatted as a percent, and for any variable of type kpi whatever its
        // format.
        return this.getVariableFormat().equals("percent") || this.getVariableType().equals("kpi");
    }

    public boolean isTypeTotal() {
        return NO_VALUE_VARIABLE_TYPES.contains(this.getVariableType());
    }

    public void clearVariableValuesForScenario(Integer scenarioNumber) {
        // Removes that scenario's values from the mapped list; through orphan removal they are
        // also deleted from the database on flush.
        this.variableValues.removeIf(vv -> vv.getScenarioNumber().equals(scenarioNumber));
    }
    public void clearVariableValuesForAllButBase() {

        log.debug("Variable {} has {} variables values before clearing non base scenario values", this.getVariableName(), this.variableValues.size());
        // Keeps only values whose scenario number equals the BASE ordinal; the debug logs around
        // it record the value count before and after.
        this.variableValues.removeIf(vv -> !vv.getScenarioNumber().equals(SCENARIO.BASE.ordinal()));
        log.debug("Variable {} has {} variables values after clearing non base scenario values", this.getVariableName(), this.variableValues.size());
    }
}
