/*
 * JPA entity holding a chart of a model: up to three variable ids, each with a type and an axis
 * text, and whether historicals are shown. It is built from a ModelGraphData and turned back into
 * one by asData. useTwoAxis and useSegmentAxis derive the chart layout from the axis texts and
 * from the first variable and the model's segments.
 */
package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.helpers.DataTransformer;
import app.elvodex.multimodule.library.helpers.ModelProvider;
import app.elvodex.multimodule.library.records.ModelGraphData;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.Objects;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Getter
@NoArgsConstructor
public class ModelGraph implements DataTransformer<ModelGraphData>, ModelProvider {

    private static final String SECONDARY_AXIS = "secondary";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Model attachedModel;

    private String graphName;
    private String graphDescription;
    private Long graphVariable1Id;
    private Long graphVariable2Id;
    private Long graphVariable3Id;
    private String graphVariable1Type;
    private String graphVariable2Type;
    private String graphVariable3Type;
    private String graphVariable1Axis;
    private String graphVariable2Axis;
    private String graphVariable3Axis;
    private Boolean graphIncludeHistoricals;

    /**
     * The id of the data record is not copied, so a new entity stays without id until the database
     * assigns one on insert.
     */
    public ModelGraph(ModelGraphData modelGraphData, Model model) {
        this.attachedModel = model;
        this.graphName = modelGraphData.graphName();
        this.graphDescription = modelGraphData.graphDescription();
        this.graphVariable1Id = modelGraphData.graphVariable1Id();
        this.graphVariable2Id = modelGraphData.graphVariable2Id();
        this.graphVariable3Id = modelGraphData.graphVariable3Id();
        this.graphVariable1Type = modelGraphData.graphVariable1Type();
        this.graphVariable2Type = modelGraphData.graphVariable2Type();
        this.graphVariable3Type = modelGraphData.graphVariable3Type();
        this.graphVariable1Axis = modelGraphData.graphVariable1Axis();
        this.graphVariable2Axis = modelGraphData.graphVariable2Axis();
        this.graphVariable3Axis = modelGraphData.graphVariable3Axis();
        this.graphIncludeHistoricals = modelGraphData.graphIncludeHistoricals();
    }

    /**
     * @return true when a variable of the graph is plotted on the secondary axis
     */
    public boolean useTwoAxis() {
        // Null axes never match and case is ignored, so axes "primary", null and "Secondary" give
        // true.
        return Stream.of(graphVariable1Axis, graphVariable2Axis, graphVariable3Axis).anyMatch(SECONDARY_AXIS::equalsIgnoreCase);
    }

    /**
     * @return true when the graph shows the segment composition of its first variable, a single or constant value modelled at segment
     */
    public boolean useSegmentAxis() {
        // False when the model has no segments. A null first id is looked up as -1, and a variable
        // that is not found gives false through the empty Optional.
        return !attachedModel.getSegments().isEmpty()
                && attachedModel.getVariableWithID(Objects.requireNonNullElse(graphVariable1Id, -1L))
                .map(variable -> variable.isSingleOrConstantValue() && variable.isModelledAtSegment())
                .orElse(false);
    }

    @Override
    public ModelGraphData asData() {
        // Unlike the constructor, this includes the id, so a saved graph keeps its id in the
        // record.
        return new ModelGraphData(id, graphName, graphDescription, graphVariable1Id, graphVariable2Id, graphVariable3Id,
                graphVariable1Type, graphVariable2Type, graphVariable3Type, graphVariable1Axis, graphVariable2Axis, graphVariable3Axis,
                graphIncludeHistoricals);
    }

    @Override
    public Long getModelId() {
        // Gives the model id for checks such as ModelChecker.inSameModel, and needs attachedModel
        // to be set.
        return attachedModel.getId();
    }
}
