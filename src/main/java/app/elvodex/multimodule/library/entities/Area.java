/*
 * JPA entity for a named, ordered area inside a Model that owns an ordered list of SubArea
 * children. It is built or refreshed from AreaData and turned back into AreaData through asData,
 * which converts the children with EntityDTOConverter. The pair of attached model and area name is
 * unique in the table. Children are cascaded with the area and deleted when dropped from the list.
 */
package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.helpers.DataTransformer;
import app.elvodex.multimodule.library.helpers.EntityDTOConverter;
import app.elvodex.multimodule.library.helpers.ModelProvider;
import app.elvodex.multimodule.library.records.AreaData;
import app.elvodex.multimodule.library.records.SubAreaData;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@NoArgsConstructor
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"attached_model_id", "area_name"}))
public class Area implements DataTransformer<AreaData>, ModelProvider {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @ManyToOne
    private Model attachedModel;

    @Column(name = "area_name")
    private String areaName;

    @Column(name = "area_description")
    private String areaDescription;

    @Column(name = "area_order")
    private Integer areaOrder;

    // SubArea holds the foreign key through attachedArea. Loading returns children sorted by
    // subAreaOrder, and removing one from this list deletes its row. Without a setter, callers
    // change the list in place.
    @OneToMany(mappedBy = "attachedArea", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("subAreaOrder ASC")
    @Setter(AccessLevel.NONE)
    private List<SubArea> subAreas = new ArrayList<>();
    
    // Appends the area after the model's current ones: with three areas already present it gets
    // order 4. The model must be non-null, since its areas list size sets the order.
    public Area(AreaData areaData, Model model) {
        this.updateFrom(areaData);
        this.attachedModel = model;
        this.setAreaOrder(model.getAreas().size() + 1);
    }

    public Area(Model attachedModel, String areaName, String description, Integer order) {
        this.attachedModel = attachedModel;
        this.areaName = areaName;
        this.areaDescription = description;
        this.areaOrder = order;
    }

    // Copies every field but id, so persisting the copy creates a new row with its own generated
    // id.
    public Area(Area existingArea) {
        this.attachedModel = existingArea.getAttachedModel();
        this.areaName = existingArea.getAreaName();
        this.areaDescription = existingArea.getAreaDescription();
        this.areaOrder = existingArea.getAreaOrder();
        this.subAreas = existingArea.getSubAreas();
    }

    @Override
    public AreaData asData() {
        // Children are converted first, so this reads the lazy collection and needs an open
        // persistence context if it was not loaded.
        List<SubAreaData> subAreaData = EntityDTOConverter.asData(this.subAreas);
        return new AreaData(this.id, this.areaName, this.areaDescription, this.areaOrder, subAreaData);
    }

    @Override
    public Long getModelId() {
        // Throws NullPointerException when no model is attached.
        return this.attachedModel.getId();
    }

    // Takes only name and description; id, order, model and sub-areas stay as they are.
    public void updateFrom(AreaData areaData) {
        this.areaName = areaData.areaName();
        this.areaDescription = areaData.areaDescription();
    }

}
