/*
 * Persists a named, currency-tagged segment that belongs to a Model, and converts it to and from
 * the SegmentData record. Every constructor except the empty one ends in updateFrom, which copies
 * name and currency from a record and sets the owning model. The database assigns the id, so the
 * copy constructor, which goes through asData, yields an unsaved segment with the same name,
 * currency and model.
 */
package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.helpers.DataTransformer;
import app.elvodex.multimodule.library.helpers.ModelProvider;
import app.elvodex.multimodule.library.records.SegmentData;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.Setter;

/**
 * Within one model, segment names must be unique, because the constraint pairs the model's join
 * column with segment_name.
 */
@Entity
@Table(uniqueConstraints =
@UniqueConstraint(columnNames = {"attached_model_id", "segment_name"}))
@Getter
@Setter
public class Segment implements DataTransformer<SegmentData>, ModelProvider {
    // IDENTITY lets the database assign the key on insert; before that, the primitive field reads
    // 0.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @ManyToOne
    private Model attachedModel;

    @Column(name = "segment_name")
    private String segmentName;

    @Column(name = "segment_currency")
    private String segmentCurrency;

    public Segment() {
    }

    public Segment(final Segment segment) {
        this(segment.asData(), segment.getAttachedModel());
    }

    public Segment(final SegmentData segmentData, final Model attachedModel) {
        updateFrom(segmentData, attachedModel);
    }

    @Override
    public SegmentData asData() {
        return new SegmentData(id, segmentName, segmentCurrency);
    }

    // The record's id is ignored, so updating a segment never changes its identity.
    public void updateFrom(final SegmentData segmentData, final Model model) {
        this.attachedModel = model;
        this.segmentName = segmentData.segmentName();
        this.segmentCurrency = segmentData.segmentCurrency();
    }

    // The model must be attached first; with attachedModel null, this call throws
    // NullPointerException.
    @Override
    public Long getModelId() {
        return attachedModel.getId();
    }
}
