package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.helpers.DataTransformer;
import app.elvodex.multimodule.library.helpers.ModelProvider;
import app.elvodex.multimodule.library.records.ModelData;
import app.elvodex.multimodule.library.xlhandler.SCENARIO;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.RandomStringUtils;
import org.hibernate.annotations.ColumnDefault;

/**
 * Entity whose transient column layout depends on useAreaAddress: data starts after 10 columns by
 * default, or after 4 with area addressing. Variables load in id order and areas in areaOrder.
 */
@Entity
@Getter
public class Model implements DataTransformer<ModelData>, ModelProvider {
    /** ID of model. */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /** ID of the template model. */
    @Setter
    Long templateId = -1L;
    /** Name of model. */
    @Setter
    private String name;
    /** Start year of model. */
    @Setter
    private Integer startYear;
    /** Number of historical periods. */
    @Setter
    private Integer nbHistoricalPeriod;
    /** Number of projection periods. */
    @Setter
    private Integer nbProjectionPeriod;
    /** Company description associated with model. */
    @Setter
    private String company;
    /** Company Registration number associated with model. */
    @Setter
    private String companyNumber;
    /** Currency description. */
    @Setter
    private String currency;
    /** Simple model description. */
    @Setter
    private String simpleModel;
    /** Flag to determine if model is locked from updates. */
    @ColumnDefault("false")
    @Setter
    private boolean locked;
    /** Flag to determine if YTD data column is included in model. */
    @ColumnDefault("false")
    @Setter
    private boolean includeYTD;
    /** Key parameters and outputs of the model. */
    @Embedded
    @Setter
    private KeyParam keyParam;
    /** Model scenario details. */
    @Embedded
    @Setter
    private ModelScenarioDetails modelScenarioDetails;
    /** Links to all variables associated with model. */
    @OneToMany(mappedBy = "attachedModel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id ASC")
    private final List<Variable> variables = new ArrayList<>();
    /** Links to all log entries associated with the model. */
    @OneToMany(mappedBy = "attachedModel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private final List<LogEntry> logEntries = new ArrayList<>();
    /** Links to all segments included in the model. */
    @OneToMany(mappedBy = "attachedModel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id ASC")
    private final List<Segment> segments = new ArrayList<>();
    /** Links to individual areas related to variables in the model. */
    @OneToMany(mappedBy = "attachedModel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("areaOrder ASC")
    private final List<Area> areas = new ArrayList<>();
    /** Links to individual graphs associated with the model. */
    @OneToMany(mappedBy = "attachedModel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private final List<ModelGraph> graphs = new ArrayList<>();
    /** Links to individual sensitivities performed on the model. */
    @OneToMany(mappedBy = "attachedModel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private final List<Sensitivity> sensitivities = new ArrayList<>();
    /** Number of columns placed before the data columns start. */
    @Transient
    private Integer colBeforeDataStart = 10;
    /** Flag to determine whether to use area address. */
    @Transient
    private Boolean useAreaAddress = false;
    /** Random alphabetic identifier per area, regenerated when area addressing is enabled. */
    @Transient
    private final HashMap<Area, String> areaStringHashMap = new HashMap<>();

    /**
     * Default constructor for JPA.
     */
    public Model() {
    }

    /**
     * Constructor taking name, historical periods and projected periods.
     *
     * @param modelName                model name
     * @param numberOfHistoricalPeriods number of historical period
     * @param numberOfProjectionPeriod  number of projection period
     */
    public Model(final String modelName, final Integer numberOfHistoricalPeriods, final Integer numberOfProjectionPeriod) {
        this.name = modelName;
        this.setNbHistoricalPeriod(numberOfHistoricalPeriods);
        this.setNbProjectionPeriod(numberOfProjectionPeriod);
    }

    /**
     * Constructor to create Model from a {@link ModelData}.
     *
     * @param modelData Model data
     */
    public Model(final ModelData modelData) {
        // The id is not taken from the data, so the identity column assigns a new one on save.
        this.name = modelData.name();
        this.currency = modelData.currency();
        this.company = modelData.company();
        this.companyNumber = modelData.companyNumber();
        this.nbProjectionPeriod = modelData.nbProjectionPeriod();
        this.nbHistoricalPeriod = modelData.nbHistoricalPeriod();
        this.startYear = modelData.startYear();
        this.keyParam = modelData.keyParam();
        this.includeYTD = modelData.includeYTD();
        this.modelScenarioDetails = modelData.modelScenarioDetails();
    }

    /**
     * Returns the full size of the data output area (columns).
     *
     * @return full size of data output area
     */
    public Integer getArraySize() {
        // Example: 10 leading columns give 9 here. 3 historical and 5 projection periods without
        // YTD give 9 columns per block. With 2 segments there are 3 blocks, so 9 + 27 = 36.
        final int metadataSize = getConstantColumn();
        final int dataSize = this.getNumberOfPeriodsAndValue() * (this.getSegments().size() + 1);
        return metadataSize + dataSize;
    }

    /**
     * Get the very last column for inclusion of data for the model.
     *
     * @return The last column to be captured in the Model.
     */
    public int indexOfLastColumn() {
        final int segmentColumnOffset = this.getNumberOfPeriodsAndValue();
        // Same example: 17 + 2 * 9 = 35, the zero-based index of the last column of the 36-column
        // array. Each segment adds one more block of periods and values.
        return this.getTotalNumberOfColumns(true) + (this.getSegments().size() * segmentColumnOffset);
    }

    /**
     * returns the index of the last metadata column.
     *
     * @return Last metadata column.
     */
    public int getConstantColumn() {
        // Gives 9 by default and 3 with area addressing.
        return this.colBeforeDataStart - 1;
    }

    /**
     * Sets whether the model uses area addressing.
     *
     * @param useAreaAddress Uses area addressing
     */
    public void setUseAreaAddress(final boolean useAreaAddress) {
        if (useAreaAddress) {
            // Area addressing moves the data start from column 10 to column 4. Every column index
            // below shifts with it.
            this.colBeforeDataStart = 4;
            // Cleared first so areas no longer in the model do not keep an old identifier. Each
            // enabling call gives every area a fresh 8-letter string.
            this.getAreaStringHashMap().clear();
            this.getAreas().forEach(area -> {
                final String randomString = RandomStringUtils.secure().nextAlphabetic(8);
                this.getAreaStringHashMap().put(area, randomString);
                // Sub-areas get the same ordering, with a null order treated as 1.
                area.getSubAreas().sort(Comparator.comparingInt(sa -> Objects.requireNonNullElse(sa.getSubAreaOrder(), 1)));
            });
            this.getVariables().sort(Comparator.comparingInt(v -> Objects.requireNonNullElse(v.getVariableOrder(), 1)));
            this.getVariables().sort(Comparator.comparingInt(v -> Objects.requireNonNullElse(v.getVariableSubArea().getSubAreaOrder(), 1)));
            this.getVariables().sort(Comparator.comparingInt(v -> v.isTriangle() ? 1 : 0));
        } else {
            this.colBeforeDataStart = 10;
            // Restores the same id order that @OrderBy gives on load, undoing the area-addressing
            // order.
            this.getVariables().sort(Comparator.comparingLong(Variable::getId));
        }
        this.useAreaAddress = useAreaAddress;
    }

    /**
     * returns index of first projection column in model.
     *
     * @return first projection column index
     */
    public Integer getFirstProjectionColumn() {
        // Example: 10 leading columns and 3 historical periods put the first projection at column
        // 13.
        return this.colBeforeDataStart + this.nbHistoricalPeriod;
    }

    /**
     * Returns total number of columns in the model.
     *
     * @param startingAtZero Whether to start the count from a zero reference
     * @return total number of columns in model.
     */
    public int getTotalNumberOfColumns(final boolean startingAtZero) {
        if (startingAtZero) {
            return this.colBeforeDataStart + this.getNumberOfPeriodsAndValue() - 2;
        } else {
            return this.colBeforeDataStart + this.getNumberOfPeriodsAndValue() - 1;
        }
    }


    /**
     * Returns the number of periods and value.
     *
     * @return number of periods and value
     */
    public int getNumberOfPeriodsAndValue() {
        int nbAdditionalValues = 1;
        if (includeYTD) {
            nbAdditionalValues = 3;
        }
        // One extra column holds the value. With YTD there are two more, so 3 historical and 5
        // projection periods give 9 columns, or 11 with YTD. Null period counts throw on unboxing.
        return nbHistoricalPeriod + nbProjectionPeriod + nbAdditionalValues;
    }

    /**
     * Last used order in the variables.
     *
     * @return Highest variable order in the model, or 0 if none is set.
     */
    public Integer getMaxVariableOrder() {
        // Returns 0 when there are no variables or none has an order, so a new order can start
        // from the result plus one.
        return this.getVariables().stream().map(Variable::getVariableOrder).filter(Objects::nonNull).max(Integer::compareTo).orElse(0);
    }

    /**
     * Gets Variable from model with reference variableId.
     *
     * @param variableId Id of variable required
     * @return Variable with provided Id (or empty)
     */
    public Optional<Variable> getVariableWithID(final long variableId) {
        // Returns the first match in current list order.
        return this.getVariables().stream().filter(existingVariable -> existingVariable.getId() == variableId).findFirst();
    }

    /**
     * Convert model to {@link ModelData}.
     *
     * @return ModelData from model
     */
    @Override
    public ModelData asData() {
        // Converting periods to model years is done on a copy, so the entity's own KeyParam keeps
        // its stored periods.
        KeyParam keyParamCopy = new KeyParam();
        keyParamCopy.copyFromExisting(this.getKeyParam(), this);
        // A missing KeyParam gives null periods rather than failing.
        keyParamCopy.setKeyOutput1Period(Sensitivity.asModelYear(this.getKeyParam() != null ? this.getKeyParam().getKeyOutput1Period() : null, this));
        keyParamCopy.setKeyOutput2Period(Sensitivity.asModelYear(this.getKeyParam() != null ? this.getKeyParam().getKeyOutput2Period() : null, this));
        keyParamCopy.setKeyParam1Period(Sensitivity.asModelYear(this.getKeyParam() != null ? this.getKeyParam().getKeyParam1Period() : null, this));
        keyParamCopy.setKeyParam2Period(Sensitivity.asModelYear(this.getKeyParam() != null ? this.getKeyParam().getKeyParam2Period() : null, this));
        keyParamCopy.setKeyParam3Period(Sensitivity.asModelYear(this.getKeyParam() != null ? this.getKeyParam().getKeyParam3Period() : null, this));
        keyParamCopy.setKeyParam4Period(Sensitivity.asModelYear(this.getKeyParam() != null ? this.getKeyParam().getKeyParam4Period() : null, this));
        return new ModelData(
                id,
                name,
                startYear,
                nbHistoricalPeriod,
                nbProjectionPeriod,
                company,
                companyNumber,
                currency,
                simpleModel,
                locked,
                includeYTD,
                keyParamCopy,
                modelScenarioDetails
        );
    }

    /**
     * Exposes the entity id through ModelProvider.
     */
    @Override
    public Long getModelId() {
        return this.getId();
    }

    /**
     * Force model id.
     *
     * @param modelId New model Id for model
     */
    public void forceModelId(final Long modelId) {
        // Sets the id directly, bypassing identity generation.
        this.id = modelId;
    }

    /**
     * Get all key variables used in model.
     *
     * @return Set of unique variable Ids used in the model
     */
    public Set<Long> getKeyVariablesForModel() {
        final Set<Long> ids = new HashSet<>();
        if (this.getKeyParam() != null) {
            if (this.getKeyParam().getKeyOutput1Id() != null) {
                ids.add(this.getKeyParam().getKeyOutput1Id());
            }
            if (this.getKeyParam().getKeyOutput2Id() != null) {
                ids.add(this.getKeyParam().getKeyOutput2Id());
            }
            if (this.getKeyParam().getKeyParam1Id() != null) {
                ids.add(this.getKeyParam().getKeyParam1Id());
            }
            if (this.getKeyParam().getKeyParam2Id() != null) {
                ids.add(this.getKeyParam().getKeyParam2Id());
            }
            if (this.getKeyParam().getKeyParam3Id() != null) {
                ids.add(this.getKeyParam().getKeyParam3Id());
            }
            if (this.getKeyParam().getKeyParam4Id() != null) {
                ids.add(this.getKeyParam().getKeyParam4Id());
            }
        }
        this.getGraphs().forEach(modelGraph -> {
            if (modelGraph.getGraphVariable1Id() != null) {
                ids.add(modelGraph.getGraphVariable1Id());
            }
            if (modelGraph.getGraphVariable2Id() != null) {
                ids.add(modelGraph.getGraphVariable2Id());
            }
            if (modelGraph.getGraphVariable3Id() != null) {
                ids.add(modelGraph.getGraphVariable3Id());
            }
        });
        this.getSensitivities().forEach(sensitivity -> {
            if (sensitivity.getSensitivityMeasurementVariableId() != null) {
                ids.add(sensitivity.getSensitivityMeasurementVariableId());
            }
            if (sensitivity.getSensitivityVariable1Id() != null) {
                ids.add(sensitivity.getSensitivityVariable1Id());
            }
            if (sensitivity.getSensitivityVariable2Id() != null) {
                ids.add(sensitivity.getSensitivityVariable2Id());
            }
        });
        // A variable counts once any of its values belongs to a scenario numbered above 0.
        // Variables with a null value list are skipped.
        this.getVariables().stream().filter(
                        variable -> variable.getVariableValues() != null && variable.getVariableValues().stream().anyMatch(
                                variableValue -> variableValue.getScenarioNumber() > 0))
                .forEach(variable -> ids.add(variable.getId()));
        // Variables flagged for scenario generation are included even when they have no scenario
        // values yet.
        this.getVariables().stream().filter(Variable::isUseInScenarioGeneration).forEach(v -> ids.add(v.getId()));
        // A set removes duplicate ids shared by key parameters, graphs and sensitivities. Negative
        // ids such as -1 are dropped before returning.
        return ids.stream().filter(aLong -> aLong > -1).collect(Collectors.toSet());
    }

    /**
     * Returns a list of Variable values used in scenarios.
     *
     * @return List of Variable values used in scenarios
     */
    public List<VariableValue> getVariableValuesUsedInScenarios() {
        // Only values with a scenario number above 0 are collected, flattened across all variables
        // in list order.
        return this.getVariables().stream().flatMap(variable -> variable.getVariableValues().stream().filter(vv -> vv.getScenarioNumber() > 0)).toList();
    }

    /**
     * Returns the number of rows needed for the data array; triangle variables take one row per projection period.
     *
     * @return data array height
     */
    public int getDataArrayHeight() {
        final int rowsForVariables = this.getVariables().stream().filter(Predicate.not(Variable::isTriangle)).toList().size();
        // Each triangle variable takes one row per projection period. Example: 4 plain variables
        // and 2 triangles over 5 projection periods need 4 + 10 = 14 rows.
        final int rowsForTriangles = this.getVariables().stream().filter(Variable::isTriangle).toList().size() * this.getTriangleHeight();
        return rowsForVariables + rowsForTriangles;
    }

    /**
     * Function to return triangle height.
     *
     * @return triangle height
     */
    public int getTriangleHeight() {
        // One row per projection period.
        return this.getNbProjectionPeriod();
    }

    /**
     * Clear values of the given scenario for variables used in scenario generation.
     *
     * @param scenarioNumber Number of scenario
     */
    public void clearVariableValuesForVariablesUsedInScenario(final Integer scenarioNumber) {
        // Only variables flagged for scenario generation are cleared. Others keep their values for
        // this scenario.
        this.getVariables().stream().filter(Variable::isUseInScenarioGeneration).forEach(variable -> variable.clearVariableValuesForScenario(scenarioNumber));
    }

    /**
     * Function returns the scenario names or if not set returns the default names.
     *
     * @return Array of scenario names or defaults
     */
    public String[] getScenarioNamesOrDefaultNames() {
        String scenario1Name = SCENARIO.SCENARIO_1.name();
        String scenario2Name = SCENARIO.SCENARIO_2.name();
        String scenario3Name = SCENARIO.SCENARIO_3.name();
        String scenario4Name = SCENARIO.SCENARIO_4.name();
        if (this.getModelScenarioDetails() != null) {
            // A stored name of 2 characters or fewer falls back to the enum name for that slot.
            if (this.getModelScenarioDetails().getScenario1Name().length() > 2) {
                scenario1Name = this.getModelScenarioDetails().getScenario1Name();
            }
            if (this.getModelScenarioDetails().getScenario2Name().length() > 2) {
                scenario2Name = this.getModelScenarioDetails().getScenario2Name();
            }
            if (this.getModelScenarioDetails().getScenario3Name().length() > 2) {
                scenario3Name = this.getModelScenarioDetails().getScenario3Name();
            }
            if (this.getModelScenarioDetails().getScenario4Name().length() > 2) {
                scenario4Name = this.getModelScenarioDetails().getScenario4Name();
            }
        }
        // Position 0 is always BASE, followed by the four scenario slots in order.
        return new String[]{SCENARIO.BASE.name(), scenario1Name, scenario2Name, scenario3Name, scenario4Name};
    }

}
