/*
 * Mutable Lombok bean that gathers a model's DTO lists, sensitivity results, error maps and a
 * scenario number into one object. The full constructor converts the entity collections through
 * EntityDTOConverter. The empty constructor leaves the lists empty and both error maps null.
 */
package app.elvodex.multimodule.library.records;

import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.SensitivityResult;
import app.elvodex.multimodule.library.helpers.CellError;
import app.elvodex.multimodule.library.helpers.EntityDTOConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

@Data
public class CalculationData {

    private ModelData model;
    private List<SegmentData> segments = new ArrayList<>();
    private List<AreaData> areas = new ArrayList<>();
    private List<ModelGraphData> graphs = new ArrayList<>();
    private List<VariableData> variables = new ArrayList<>();
    private List<SensitivityData> sensitivities = new ArrayList<>();
    private Map<Long, List<CellError>> formulaErrors;
    private Map<Long, List<CellError>> variableCellErrors;
    private List<SensitivityResult> sensitivityResults = new ArrayList<>();
    private int scenarioNumber = 0;

    /**
     * Leaves model and both error maps null, every list empty, and scenarioNumber at 0.
     */
    public CalculationData() {
    }

    /**
     * model must be non-null, since its getters are called directly. The error maps and the
     * results list are stored by reference, not copied.
     */
    public CalculationData(Model model, List<SensitivityResult> sensitivityResults, Map<Long, List<CellError>> formulaErrors,
                           Map<Long, List<CellError>> variableCellErrors, int scenarioNumber) {
        this.model = EntityDTOConverter.asData(model);
        this.segments = EntityDTOConverter.asData(model.getSegments());
        this.areas = EntityDTOConverter.asData(model.getAreas());
        this.graphs = EntityDTOConverter.asData(model.getGraphs());
        this.sensitivities = EntityDTOConverter.asData(model.getSensitivities());
        // Variables are ordered by area order, then sub-area order, then variable order. Area and
        // sub-area ids are compared first to decide which level applies. For example, two
        // variables in one area whose sub-areas have orders 2 and 1 put the second variable first.
        // Every order compared must be non-null, and the related area or sub-area objects must be
        // reachable when the ids differ.
        this.variables = EntityDTOConverter.asData(model.getVariables().stream().sorted((o1, o2) -> {
            if (Objects.equals(o1.getVariableAreaId(), o2.getVariableAreaId())) {
                if (Objects.equals(o1.getVariableSubAreaId(), o2.getVariableSubAreaId())) {
                    return o1.getVariableOrder().compareTo(o2.getVariableOrder());
                }
                return o1.getVariableSubArea().getSubAreaOrder().compareTo(o2.getVariableSubArea().getSubAreaOrder());
            }
            return o1.getVariableArea().getAreaOrder().compareTo(o2.getVariableArea().getAreaOrder());
        }).toList());
        this.variableCellErrors = variableCellErrors;
        this.sensitivityResults = sensitivityResults;
        this.formulaErrors = formulaErrors;
        this.scenarioNumber = scenarioNumber;
    }

}
