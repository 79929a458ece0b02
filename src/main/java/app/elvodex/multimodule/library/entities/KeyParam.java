/*
 * Stores, as a JPA embeddable whose columns live in the owning entity's table, up to two key
 * output slots (id and period) and up to four key param slots (id, period, type, start and stop
 * value). copyFromExisting moves a setup from another instance onto a given Model: each period
 * goes through smartSet, which maps it through Sensitivity and clamps it to the model's period
 * range, while ids, types and values are copied unchanged. replaceIds remaps ids through a lookup
 * map, and deleteVariableFromKeyParam clears every slot that refers to a given variable.
 */
package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.helpers.PercentageFloatDeserializer;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.util.Map;
import java.util.function.IntConsumer;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This object stores :
 *     1 or 2 chosen key outputs on which the sensitivity is done, each with the statement period it is read at :
 *       - keyOutput1Id, keyOutput1Period
 *       - keyOutput2Id, keyOutput2Period
 *     up to 4 key params over which the sensitivity is done :
 *       - keyParam1Id, the id of the sensitized variable
 *       - keyParam1Period, the model period where we want to sensitize
 *       - keyParam1Type, keyParam1StartValue, keyParam1StopValue, the kind and range of the variation
 *       - keyParam2..4..
 */
@Data
@NoArgsConstructor
@Embeddable
public class KeyParam {

    @Column(name = "keyoutput_1_id")
    private Long keyOutput1Id;
    @Column(name = "keyoutput_2_id")
    private Long keyOutput2Id;

    /**
     * Periods are model period indices; when smartSet clamps, it uses the range
     * -nbHistoricalPeriod to nbProjectionPeriod - 1.
     */
    @Column(name = "keyoutput_1_period")
    private Integer keyOutput1Period;
    @Column(name = "keyoutput_2_period")
    private Integer keyOutput2Period;

    @Column(name = "keyparam_1_id")
    private Long keyParam1Id;
    @Column(name = "keyparam_1_period")
    private Integer keyParam1Period;
    @Column(name = "keyparam_1_type")
    private String keyParam1Type;
    /**
     * Start and stop values in every slot are read from JSON through PercentageFloatDeserializer
     * rather than Jackson's default float handling.
     */
    @JsonDeserialize(using = PercentageFloatDeserializer.class)
    @Column(name = "keyparam_1_start_value")
    private Float keyParam1StartValue;
    @JsonDeserialize(using = PercentageFloatDeserializer.class)
    @Column(name = "keyparam_1_stop_value")
    private Float keyParam1StopValue;

    @Column(name = "keyparam_2_id")
    private Long keyParam2Id;
    @Column(name = "keyparam_2_period")
    private Integer keyParam2Period;
    @Column(name = "keyparam_2_type")
    private String keyParam2Type;
    @JsonDeserialize(using = PercentageFloatDeserializer.class)
    @Column(name = "keyparam_2_start_value")
    private Float keyParam2StartValue;
    @JsonDeserialize(using = PercentageFloatDeserializer.class)
    @Column(name = "keyparam_2_stop_value")
    private Float keyParam2StopValue;

    @Column(name = "keyparam_3_id")
    private Long keyParam3Id;
    @Column(name = "keyparam_3_period")
    private Integer keyParam3Period;
    @Column(name = "keyparam_3_type")
    private String keyParam3Type;
    @JsonDeserialize(using = PercentageFloatDeserializer.class)
    @Column(name = "keyparam_3_start_value")
    private Float keyParam3StartValue;
    @JsonDeserialize(using = PercentageFloatDeserializer.class)
    @Column(name = "keyparam_3_stop_value")
    private Float keyParam3StopValue;

    @Column(name = "keyparam_4_id")
    private Long keyParam4Id;
    @Column(name = "keyparam_4_period")
    private Integer keyParam4Period;
    @Column(name = "keyparam_4_type")
    private String keyParam4Type;
    @JsonDeserialize(using = PercentageFloatDeserializer.class)
    @Column(name = "keyparam_4_start_value")
    private Float keyParam4StartValue;
    @JsonDeserialize(using = PercentageFloatDeserializer.class)
    @Column(name = "keyparam_4_stop_value")
    private Float keyParam4StopValue;


    /**
     * Copies every field from keyParam, but periods are re-derived for model, so a period that
     * smartSet cannot map keeps this instance's current value.
     */
    public void copyFromExisting(KeyParam keyParam, Model model) {
        // A null source leaves this instance unchanged.
        if (keyParam == null) return;

        smartSet(keyParam.getKeyOutput1Period(), this::setKeyOutput1Period, model);
        smartSet(keyParam.getKeyOutput2Period(), this::setKeyOutput2Period, model);

        smartSet(keyParam.getKeyParam1Period(), this::setKeyParam1Period, model);
        smartSet(keyParam.getKeyParam2Period(), this::setKeyParam2Period, model);
        smartSet(keyParam.getKeyParam3Period(), this::setKeyParam3Period, model);
        smartSet(keyParam.getKeyParam4Period(), this::setKeyParam4Period, model);

        // Ids, values and types are copied as they are, nulls included, with no check against
        // model.
        keyOutput1Id = keyParam.getKeyOutput1Id();
        keyOutput2Id = keyParam.getKeyOutput2Id();

        keyParam1Id = keyParam.getKeyParam1Id();
        keyParam2Id = keyParam.getKeyParam2Id();
        keyParam3Id = keyParam.getKeyParam3Id();
        keyParam4Id = keyParam.getKeyParam4Id();

        keyParam1StartValue = keyParam.getKeyParam1StartValue();
        keyParam2StartValue = keyParam.getKeyParam2StartValue();
        keyParam3StartValue = keyParam.getKeyParam3StartValue();
        keyParam4StartValue = keyParam.getKeyParam4StartValue();

        keyParam1StopValue = keyParam.getKeyParam1StopValue();
        keyParam2StopValue = keyParam.getKeyParam2StopValue();
        keyParam3StopValue = keyParam.getKeyParam3StopValue();
        keyParam4StopValue = keyParam.getKeyParam4StopValue();

        keyParam1Type = keyParam.getKeyParam1Type();
        keyParam2Type = keyParam.getKeyParam2Type();
        keyParam3Type = keyParam.getKeyParam3Type();
        keyParam4Type = keyParam.getKeyParam4Type();
    }

    /**
     * Turns period into a model year with Sensitivity.asModelYear, then back into an index for
     * this model with Sensitivity.fromYear, and passes it to setPeriod. The target field is
     * written only when a result is found or clamping applies; otherwise it stays as it was.
     */
    private void smartSet(Integer period, IntConsumer setPeriod, Model model) {
        //First check if we can keep the same model year, otherwise clamp to the model's period range
        Integer modelYear = Sensitivity.asModelYear(period, model);
        try {
            Integer yearIndex = Sensitivity.fromYear(modelYear, model);
            // A null index means no write at all, so the field keeps its earlier value.
            if(yearIndex != null) setPeriod.accept(yearIndex);

        } catch(IllegalArgumentException e) {
            // Example with 3 historical and 10 projection periods: -5 becomes -3 and 12 becomes 9.
            // A period already within -3..9 whose lookup failed is left unset.
            if(period < -model.getNbHistoricalPeriod()) setPeriod.accept(-model.getNbHistoricalPeriod());
            if(period > model.getNbProjectionPeriod() - 1) setPeriod.accept(model.getNbProjectionPeriod() - 1);
        }
    }

    /**
     * Each id becomes its value in oldToNewIds, so an id with no entry in the map becomes null.
     * Periods, types and values are not touched.
     */
    public void replaceIds(Map<Long, Long> oldToNewIds) {
        keyOutput1Id = oldToNewIds.get(keyOutput1Id);
        keyOutput2Id = oldToNewIds.get(keyOutput2Id);

        keyParam1Id = oldToNewIds.get(keyParam1Id);
        keyParam2Id = oldToNewIds.get(keyParam2Id);
        keyParam3Id = oldToNewIds.get(keyParam3Id);
        keyParam4Id = oldToNewIds.get(keyParam4Id);
    }

    /**
     * A null variableId returns at once, so it never matches slots whose id is already null.
     */
    public void deleteVariableFromKeyParam(Long variableId) {
        if(variableId == null) return;

        // Each slot is checked on its own, so a variable used in several slots is cleared from all
        // of them.
        if(variableId.equals(keyOutput1Id)) {
            keyOutput1Id = null;
            keyOutput1Period = null;
        }

        if(variableId.equals(keyOutput2Id)) {
            keyOutput2Id = null;
            keyOutput2Period = null;
        }

        // Key param slots clear all five fields, while key output slots clear only their id and
        // period.
        if(variableId.equals(keyParam1Id)) {
            keyParam1Id = null;
            keyParam1Period = null;
            keyParam1StartValue = null;
            keyParam1StopValue = null;
            keyParam1Type = null;
        }

        if(variableId.equals(keyParam2Id)) {
            keyParam2Id = null;
            keyParam2Period = null;
            keyParam2StartValue = null;
            keyParam2StopValue = null;
            keyParam2Type = null;
        }

        if(variableId.equals(keyParam3Id)) {
            keyParam3Id = null;
            keyParam3Period = null;
            keyParam3StartValue = null;
            keyParam3StopValue = null;
            keyParam3Type = null;
        }

        if(variableId.equals(keyParam4Id)) {
            keyParam4Id = null;
            keyParam4Period = null;
            keyParam4StartValue = null;
            keyParam4StopValue = null;
            keyParam4Type = null;
        }
    }
}
