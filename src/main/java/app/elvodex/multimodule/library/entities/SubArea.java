/*
 * Persists a sub area that belongs to an Area and exposes it as a SubAreaData record. updateWith
 * fills the fields from the record and also decides the display order. A sub area already present
 * in the area keeps the record's order, and any other one is placed after the current highest. The
 * model id is taken from the attached area.
 */
package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.helpers.DataTransformer;
import app.elvodex.multimodule.library.helpers.ModelProvider;
import app.elvodex.multimodule.library.records.SubAreaData;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.Getter;
import lombok.Setter;

@Entity
public class SubArea implements DataTransformer<SubAreaData>, ModelProvider {

    @Getter @Setter
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Getter @Setter
    @ManyToOne
    private Area attachedArea;

    @Getter @Setter
    private String subAreaName;
    @Getter @Setter
    private String subAreaDescription;
    @Getter @Setter
    private boolean modelledAtSegment;
    @Getter @Setter
    private Integer subAreaOrder;

    public SubArea(){
        // empty constructor
    }

    /**
     * The copy first gets an order from updateWith, then takes the source's order explicitly, so
     * the source and the copy end up with the same order.
     */
    public SubArea(SubArea subArea) {
        this(subArea.asData(), subArea.getAttachedArea());
        this.setSubAreaOrder(subArea.getSubAreaOrder());
    }

    public SubArea(SubAreaData subAreaData, Area area) {
        updateWith(subAreaData, area);
    }

    /**
     * Orders 1, 2 and 5 give 6, and an area with no sub areas gives 1; a null order in the area
     * fails on unboxing.
     */
    private int nextSubAreaOrder(Area area) {
        OptionalInt max = area.getSubAreas().stream().mapToInt(SubArea::getSubAreaOrder).max();
        return max.orElse(0) + 1;
    }

    @Override
    public SubAreaData asData() {
        return new SubAreaData(id, subAreaName, subAreaDescription, modelledAtSegment, subAreaOrder, attachedArea.getId());
    }

    public void updateWith(SubAreaData subAreaData, Area area) {
        Objects.requireNonNull(subAreaData);
        this.setSubAreaName(subAreaData.subAreaName());
        this.setSubAreaDescription(subAreaData.subAreaDescription());
        this.setModelledAtSegment(subAreaData.modelledAtSegment());
        this.setAttachedArea(area);
        // Inside the constructors id is still 0, so this check then only matches sub areas in the
        // area whose id is also 0. A null area fails here with a NullPointerException.
        if (area.getSubAreas().stream().anyMatch(subArea -> subArea.id == this.id)) {
            // Existing sub area, keep the same order
            this.setSubAreaOrder(subAreaData.subAreaOrder());
        } else {
            // New sub area, get the next order
            this.setSubAreaOrder(nextSubAreaOrder(area));
        }
    }

    @Override
    public Long getModelId() {
        return attachedArea.getModelId();
    }
}
