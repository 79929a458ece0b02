/*
 * Builds the JSON sent to a language model, describing a model, its scenario context and selected
 * variables with their values. prepareModelWithVariables is the entry point: it calls
 * createModelNode, then createVariableNode for each requested variable and, optionally, for its
 * dependencies. getDoubleFromObject normalises raw cell values into rounded doubles and returns
 * null for unreadable ones. getFormattedValueAsString builds on it to produce display text.
 */
package app.elvodex.multimodule.library.helpers.openai;

import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.ModelScenarioDetails;
import app.elvodex.multimodule.library.entities.Segment;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.helpers.exceptions.ResourceException;
import app.elvodex.multimodule.library.records.CalculationData;
import app.elvodex.multimodule.library.records.VariableData;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.poi.ss.usermodel.DateUtil;
import org.springframework.http.HttpStatus;

public class OpenAIHelperFunctions {

  /**
   * Index 0 of the value lists holds the top-level figure. Indices 1 to n follow the model's
   * segments in order, and segment output is added only when the list has exactly one entry per
   * segment plus one.
   */
  public static ObjectNode createVariableNode(Model model,VariableData variableData) {
    ObjectMapper objectMapper=new ObjectMapper();
    ObjectNode variableNode=objectMapper.createObjectNode();
    variableNode.put("name", variableData.variableName());
    variableNode.put("variableId",variableData.id());
    variableNode.put("formula", variableData.variableFormula());
    if (variableData.isSingleEntry()) {
      // getFirst throws on an empty list, so single-entry variables must carry at least one value.
      Double constantValue=getDoubleFromObject(variableData.singleOrConstantValue().getFirst(),variableData.variableFormat());
      // If the top-level constant is unreadable, both the value and all segment values are
      // omitted.
      if (Objects.nonNull(constantValue)) {
        variableNode.put("value",constantValue);
        if (variableData.modelledAtSegment() && variableData.singleOrConstantValue().size()==model.getSegments().size()+1) {
          ArrayNode jsonArray = objectMapper.createArrayNode();

          int i = 1;
          for (Segment seg : model.getSegments()) {
            ObjectNode segmentVariableValue=objectMapper.createObjectNode();
            Double value = getDoubleFromObject(variableData.singleOrConstantValue().get(i),variableData.variableFormat());
            // Unreadable segment values are skipped, but i still advances so later segments keep
            // their own values.
            if (Objects.nonNull(value)) {
              segmentVariableValue.put("segmentName",seg.getSegmentName());
              segmentVariableValue.put("value",value);
              jsonArray.add(segmentVariableValue);
            }
            i++;
          }
          variableNode.set("segmentValues", jsonArray);
        }
      }
    } else {
      ArrayNode valuesArray=objectMapper.createArrayNode();
      // Each values array must have at least nbProjectionPeriod entries, or indexing fails.
      for (int i=0;i<model.getNbProjectionPeriod();i++) {
        ObjectNode valueNode=objectMapper.createObjectNode();
        Double value=getDoubleFromObject(variableData.projectionValues().getFirst()[i],variableData.variableFormat());
        if (Objects.nonNull(value)) {
          // Each year becomes a single-key object, for example start year Y at index 2 gives the
          // key Y+2. Null values are dropped rather than written.
          valueNode.put(String.valueOf(model.getStartYear()+i),value);
          valuesArray.add(valueNode);
        }
      }
      variableNode.set("values",valuesArray);
      // Each segment gets a named entry with its own yearly values, keyed the same way as the
      // top-level values.
      if (variableData.modelledAtSegment() && variableData.projectionValues().size()==model.getSegments().size()+1) {

        ArrayNode segmentArray=objectMapper.createArrayNode();

        int i=1;
        for (Segment seg:model.getSegments()) {
          ObjectNode segmentNode=objectMapper.createObjectNode();
          segmentNode.put("segmentName", seg.getSegmentName());
          ArrayNode segmentValuesArray=objectMapper.createArrayNode();
          for (int j=0;j<model.getNbProjectionPeriod();j++) {
            ObjectNode valueNode=objectMapper.createObjectNode();
            Double value=getDoubleFromObject(variableData.projectionValues().get(i)[j],variableData.variableFormat());
            if (Objects.nonNull(value)) {
              valueNode.put(String.valueOf(model.getStartYear()+j), value);
              segmentValuesArray.add(valueNode);
            }
          }
          segmentNode.set("values", segmentValuesArray);
          segmentArray.add(segmentNode);
          i++;
        }
        variableNode.set("segmentValues", segmentArray);
      }
    }
    return variableNode;
  }

  /**
   * Company and currency are always written, and so are the period counts. Scenario context
   * appears only when scenario details exist. Scenario names and descriptions also need
   * includeScenarioDetails.
   */
  public static ObjectNode createModelNode(Model model,boolean includeScenarioDetails) {
    ObjectMapper objectMapper=new ObjectMapper();
    ObjectNode modelNode=objectMapper.createObjectNode();
    modelNode.put("company",model.getCompany());
    modelNode.put("currency",model.getCurrency());
    if (model.getModelScenarioDetails()!=null) {
      ModelScenarioDetails modelScenarioDetails=model.getModelScenarioDetails();
      modelNode.put("companyIndustry",modelScenarioDetails.getCompanyIndustry());
      modelNode.put("incomeStreams",modelScenarioDetails.getCompanyIncomeStreamDetails());
      modelNode.put("competitiveLandscape",modelScenarioDetails.getCompanyCompetitiveLandscape());
      if (includeScenarioDetails) {
        modelNode.put("scenario1Name",modelScenarioDetails.getScenario1Name());
        modelNode.put("scenario2Name",modelScenarioDetails.getScenario2Name());
        modelNode.put("scenario3Name",modelScenarioDetails.getScenario3Name());
        modelNode.put("scenario4Name",modelScenarioDetails.getScenario4Name());
        modelNode.put("scenario1Description",modelScenarioDetails.getScenario1Description());
        modelNode.put("scenario2Description",modelScenarioDetails.getScenario2Description());
        modelNode.put("scenario3Description",modelScenarioDetails.getScenario3Description());
        modelNode.put("scenario4Description",modelScenarioDetails.getScenario4Description());
      }
    }
    modelNode.put("nbHistoricalPeriod",model.getNbHistoricalPeriod());
    modelNode.put("nbProjectionPeriod",model.getNbProjectionPeriod());
    return modelNode;
  }

  /**
   * Output has the shape {"model": {..., "variables": [...]}}, with one node per requested
   * variable in list order.
   */
  public static ObjectNode prepareModelWithVariables(CalculationData calculationData, Model model, List<Variable> variableList,boolean includeDependencies,boolean includeScenarioDetails) {
    ObjectMapper objectMapper=new ObjectMapper();
    ObjectNode topNode=objectMapper.createObjectNode();
    ObjectNode modelNode=createModelNode(model,includeScenarioDetails);

    ArrayNode variablesArray=objectMapper.createArrayNode();
    variableList.forEach(variable -> {
      // Variables are matched by id against the calculation data. A requested variable without
      // data fails the whole call with a BAD_REQUEST ResourceException.
      VariableData variableData=calculationData.getVariables().stream()
        .filter(v -> v.id().equals(variable.getId()))
        .findFirst()
        .orElseThrow(() -> new ResourceException(HttpStatus.BAD_REQUEST,"Couldn't find data for the requested variable"));
      ObjectNode variableNode=createVariableNode(model,variableData);

      ArrayNode variableDependenciesArray=objectMapper.createArrayNode();

      // Dependencies are the calculation-data variables whose ids appear in the entity's
      // dependency list, kept in calculation-data order. When includeDependencies is false,
      // nothing passes the filter.
      calculationData.getVariables().stream().filter(v -> includeDependencies && variable.getVariableDependencies().stream().anyMatch(dep -> Objects.equals(dep.getId(),v.id())))
        .forEach(v -> variableDependenciesArray.add(createVariableNode(model,v)));

      // An empty dependency list is left out instead of being sent as an empty array.
      if (!variableDependenciesArray.isEmpty()) {
        variableNode.set("dependencies", variableDependenciesArray);
      }
      variablesArray.add(variableNode);
    });
    modelNode.set("variables",variablesArray);
    topNode.set("model", modelNode);


    return topNode;
  }

  /**
   * Returns null for a null value, a null format, or a type that is not a BigDecimal, Integer,
   * Float or Double. These surface as a NullPointerException or ClassCastException and are caught.
   */
  public static Double getDoubleFromObject(Object valueObject,String variableFormat) {
    try{
      Objects.requireNonNull(valueObject);
      int scale=1;
      // Percentages keep 4 decimals and other formats keep 1. For example, 0.12345 as percent
      // becomes 0.1235, while 12.35 otherwise becomes 12.4.
      if (variableFormat.equalsIgnoreCase("percent")) {
        scale=4;
      }
      BigDecimal returnValue=switch(valueObject) {
        case BigDecimal v -> v;
        case Integer v -> BigDecimal.valueOf(v.doubleValue());
        case Float v -> BigDecimal.valueOf(v.doubleValue());
        // Any other type reaches this cast, and a non-Double throws ClassCastException, which is
        // turned into null below.
        default -> BigDecimal.valueOf((Double)valueObject);
      };
      returnValue=returnValue.setScale(scale, RoundingMode.HALF_UP);
      return returnValue.doubleValue();
    }catch (ClassCastException|NullPointerException e) {
      return null;
    }
  }

  /**
   * Unreadable values yield a single space, so a table cell is never empty.
   */
  public static String getFormattedValueAsString(Object valueObject,VariableData variableData) {
    Double value = getDoubleFromObject(valueObject,variableData.variableFormat());
    String suffix = "";
    String prefix = "";
    String returnString = " ";
    if (value == null) {
      return returnString;
    }

    if (variableData.variableFormat().equalsIgnoreCase("date")) {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
      // The already rounded number is read as an Excel serial date through POI and printed as
      // year-month-day.
      Date date = DateUtil.getJavaDate(value);
      return simpleDateFormat.format(date);
    }
    // Example: -0.1234 as percent becomes -12.34, then 12.34 with brackets, and finally "(12.3%)".
    if (variableData.variableFormat().equalsIgnoreCase("percent")) {
      value*=100;
      suffix="%";
    }
    // Negative numbers use accounting style, with the closing bracket placed before any percent
    // sign.
    if (value<0) {
      value=Math.abs(value);
      prefix="(";
      suffix=")"+suffix;
    }
    returnString=BigDecimal.valueOf(value).setScale(1,RoundingMode.HALF_UP).toString();
    return prefix+returnString+suffix;
  }
}
