/*
 * Persists a sensitivity definition attached to a Model and converts it to and from the
 * SensitivityData record. Periods travel as calendar years in the record but are stored here as
 * offsets from the model's start year. updateWith turns years into offsets through fromYear, and
 * asData turns them back through asModelYear. Because fromYear reads the attached model, the model
 * must be set before updateWith runs.
 */
package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.helpers.DataTransformer;
import app.elvodex.multimodule.library.helpers.ModelProvider;
import app.elvodex.multimodule.library.records.SensitivityData;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
public class Sensitivity implements DataTransformer<SensitivityData>, ModelProvider {
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    private Long id;
    @ManyToOne
    @Setter
    private Model attachedModel;

    private String sensitivityName;
    private String sensitivityDescription;

    @Setter
    private Long sensitivityVariable1Id;
    @Setter
    private Long sensitivityVariable2Id;
    @Setter
    private Long sensitivityMeasurementVariableId;

    /**
     * Offsets from the attached model's start year, not years; null when the record gave no year.
     */
    private Integer sensitivityVariable1Period;
    private Integer sensitivityVariable2Period;
    private Integer sensitivityMeasurementVariablePeriod;

    private Integer sensitivityVariable1Steps;
    private Integer sensitivityVariable2Steps;

    private Float sensitivityVariable1StepSize;
    private Float sensitivityVariable2StepSize;

    /**
     * Only set through its setter; neither the constructors nor updateWith touch it.
     */
    @Setter
    private LocalDateTime sensitivityLastRun;

    public Sensitivity(SensitivityData sensitivityData, Model model) {
        this.attachedModel = model;
        updateWith(sensitivityData);
    }

    /**
     * Offsets are computed against oldModel's start year and kept unchanged after the switch, so
     * asData on the copy adds newModel's start year to them: with start years 2020 and 2022, year
     * 2025 is stored as 5 and read back as 2027 (when 5 does not exceed newModel's projection
     * count).
     */
    public Sensitivity(SensitivityData sensitivityData, Model oldModel, Model newModel) {
        this.attachedModel = oldModel;
        updateWith(sensitivityData);
        this.attachedModel = newModel;
    }

    /**
     * Converts a calendar year into an offset from the model's start year, accepting offsets from
     * minus the historical period count up to the projection period count. With start 2020, 5
     * historical and 10 projection periods, 2016 gives -4, 2030 gives 10 and 2031 throws
     * IllegalArgumentException. A null year yields null without reading the model.
     */
    public static Integer fromYear(final Integer year, Model model) {
        if (year == null) {
            return null;
        }
        int yearIndex = year - model.getStartYear();
        if (yearIndex + model.getNbHistoricalPeriod() < 0 || yearIndex - model.getNbProjectionPeriod() > 0) {
            throw new IllegalArgumentException("Year: " + year + " is outside of the model (" + (model.getStartYear() - model.getNbHistoricalPeriod()) + " - " + (model.getStartYear() + model.getNbProjectionPeriod()) + ")");
        }
        return yearIndex;
    }

    public Sensitivity() {
        //empty constructor
    }

    @Override
    public SensitivityData asData() {
        return new SensitivityData(
                id,
                sensitivityName,
                sensitivityDescription,
                sensitivityVariable1Id,
                sensitivityVariable2Id,
                sensitivityMeasurementVariableId,
                asModelYear(sensitivityVariable1Period, getAttachedModel()),
                asModelYear(sensitivityVariable2Period, getAttachedModel()),
                asModelYear(sensitivityMeasurementVariablePeriod, getAttachedModel()),
                sensitivityVariable1Steps,
                sensitivityVariable2Steps,
                sensitivityVariable1StepSize,
                sensitivityVariable2StepSize,
                sensitivityLastRun
        );
    }

    /**
     * Turns a stored offset back into a year, but an offset larger than the projection count is
     * returned unchanged instead of having the start year added: with start 2020 and 10 projection
     * periods, 3 becomes 2023 while 2025 stays 2025.
     */
    public static Integer asModelYear(final Integer indexedPeriod, Model model) {
        if (indexedPeriod != null && indexedPeriod > model.getNbProjectionPeriod()) {
            return indexedPeriod;
        }
        return asModelYear(indexedPeriod, model.getStartYear());
    }

    public static Integer asModelYear(final Integer indexedPeriod, Integer startYear) {
        if (indexedPeriod == null) {
            return null;
        }
        return startYear + indexedPeriod;
    }

    @Override
    public Long getModelId() {
        return getAttachedModel().getId();
    }

    /**
     * Copies every field except id, attachedModel and sensitivityLastRun. A non-null period with a
     * null attached model fails with a NullPointerException inside fromYear, and an out-of-range
     * year throws before the later fields are assigned.
     */
    public void updateWith(SensitivityData sensitivityData) {
        this.sensitivityName = sensitivityData.name();
        this.sensitivityDescription = sensitivityData.description();
        this.sensitivityVariable1Id = sensitivityData.variable1Id();
        this.sensitivityVariable2Id = sensitivityData.variable2Id();
        this.sensitivityMeasurementVariableId = sensitivityData.measurementVariableId();
        this.sensitivityVariable1Period = fromYear(sensitivityData.variable1Period(), attachedModel);
        this.sensitivityVariable2Period = fromYear(sensitivityData.variable2Period(), attachedModel);
        this.sensitivityMeasurementVariablePeriod = fromYear(sensitivityData.measurementVariablePeriod(), attachedModel);
        this.sensitivityVariable1Steps = sensitivityData.variable1Steps();
        this.sensitivityVariable2Steps = sensitivityData.variable2Steps();
        this.sensitivityVariable1StepSize = sensitivityData.variable1StepSize();
        this.sensitivityVariable2StepSize = sensitivityData.variable2StepSize();
    }
}
