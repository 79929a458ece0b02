package app.elvodex.multimodule.library.helpers;

import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.Segment;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.helpers.exceptions.ResourceException;
import app.elvodex.multimodule.library.helpers.openai.OpenAiServiceImplementation;
import app.elvodex.multimodule.library.records.CalculationData;
import app.elvodex.multimodule.library.records.VariableData;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.theokanning.openai.completion.chat.ChatCompletionChoice;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatCompletionResult;
import com.theokanning.openai.completion.chat.ChatFunctionCall;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.service.FunctionExecutor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.DateUtil;
import org.springframework.http.HttpStatus;

/**
 * Builds the JSON context sent to OpenAI and formats variable values for display.
 */
public class OpenAIHelperFunctions {
    private static final Logger log = LogManager.getLogger(OpenAIHelperFunctions.class);

    /**
     * The target variable goes under "variable", and its dependencies go under "dependencies" only
     * when includeDependencies is set and at least one is found. A variable missing from
     * calculationData leaves "variable" absent.
     */
    public static ObjectNode prepareSingleVariable(CalculationData calculationData, Model model, Variable variable, boolean includeDependencies) {

        ObjectMapper objectMapper = new ObjectMapper();

        ObjectNode rootNode = objectMapper.createObjectNode();

        ObjectNode modelNode = objectMapper.createObjectNode();
        modelNode.put("company", model.getCompany());
        modelNode.put("currency", model.getCurrency());
        modelNode.put("name", model.getName());
        modelNode.put("nbHistoricalPeriod", model.getNbHistoricalPeriod());
        modelNode.put("nbProjectionPeriod", model.getNbProjectionPeriod());

        rootNode.set("model", modelNode);

        ArrayNode variableDependenciesArray = objectMapper.createArrayNode();


        calculationData.getVariables().stream()
                .filter(v -> {
                    boolean currentVariable = Objects.equals(v.id(), variable.getId());
                    boolean isDependency = variable.getVariableDependencies().stream().anyMatch(dep -> Objects.equals(dep.getId(), v.id()));

                    return currentVariable || (includeDependencies && isDependency);
                }).forEach(v -> {
                    ObjectNode variableNode = objectMapper.createObjectNode();
                    variableNode.put("variableName", v.variableName());
                    variableNode.put("variableId", v.id());
                    variableNode.put("formula", v.variableFormula());

                    // Index 0 holds the overall value, and indices 1..n follow model.getSegments()
                    // order. Segment values are written only when the list has exactly segments +
                    // 1 entries, e.g. 3 segments need 4 entries.
                    if (v.isSingleEntry()) {
                        Double constantValue = getDoubleFromObject(v.singleOrConstantValue().get(0), v);
                        // If the overall value cannot be read, neither it nor the segment values
                        // are written.
                        if (Objects.nonNull(constantValue)) {
                            variableNode.put("value", constantValue);
                            if (variable.isModelledAtSegment() && (v.singleOrConstantValue().size() == model.getSegments().size() + 1)) {
                                ArrayNode jsonArray = objectMapper.createArrayNode();
                                int i = 1;
                                for (Segment seg : model.getSegments()) {
                                    ObjectNode segmentVariableValue = objectMapper.createObjectNode();
                                    Double value = getDoubleFromObject(v.singleOrConstantValue().get(i), v);
                                    if (Objects.nonNull(value)) {
                                        segmentVariableValue.put("segmentName", seg.getSegmentName());
                                        segmentVariableValue.put("value", value);
                                        jsonArray.add(segmentVariableValue);
                                    }
                                    i++;
                                }

                                variableNode.set("segmentValues", jsonArray);
                            }
                        }
                    } else {
                        ArrayNode valuesArray = objectMapper.createArrayNode();
                        // Row 0 is the overall series, with each value keyed by year. For example,
                        // startYear 2024 with 3 periods gives "2024", "2025" and "2026". Every row
                        // needs at least nbProjectionPeriod entries. Unreadable values are
                        // skipped, so years can be missing.
                        for (int i = 0; i < model.getNbProjectionPeriod(); i++) {
                            ObjectNode valueNode = objectMapper.createObjectNode();
                            Double value = getDoubleFromObject(v.projectionValues().get(0)[i], v);
                            if (Objects.nonNull(value)) {
                                valueNode.put(String.valueOf(model.getStartYear() + i), value);
                                valuesArray.add(valueNode);
                            }

                        }
                        variableNode.set("values", valuesArray);
                        // Rows 1..n hold the segment series in the same order as
                        // model.getSegments().
                        if (variable.isModelledAtSegment() && (v.projectionValues().size() == model.getSegments().size() + 1)) {

                            ArrayNode segmentArray = objectMapper.createArrayNode();

                            int i = 1;
                            for (Segment seg : model.getSegments()) {
                                ObjectNode segmentNode = objectMapper.createObjectNode();
                                segmentNode.put("segmentName", seg.getSegmentName());
                                ArrayNode segmentValuesArray = objectMapper.createArrayNode();

                                for (int j = 0; j < model.getNbProjectionPeriod(); j++) {
                                    ObjectNode valueNode = objectMapper.createObjectNode();
                                    Double value = getDoubleFromObject(v.projectionValues().get(i)[j], v);
                                    if (Objects.nonNull(value)) {
                                        valueNode.put(String.valueOf(model.getStartYear() + j), value);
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

                    if (Objects.equals(v.id(), variable.getId())) {
                        rootNode.set("variable", variableNode);
                    } else {
                        variableDependenciesArray.add(variableNode);
                    }
                });

        if (!variableDependenciesArray.isEmpty()) {
            rootNode.set("dependencies", variableDependenciesArray);
        }

        return rootNode;
    }

    /**
     * Rounds HALF_UP to 1 decimal, or 4 for "percent": 12.35 becomes 12.4 and 0.123456 becomes
     * 0.1235. A null value, a null format or a type other than BigDecimal, Integer, Float or
     * Double yields null instead of throwing.
     */
    public static Double getDoubleFromObject(Object valueObject, VariableData variableData) {
        try {
            Objects.requireNonNull(valueObject);
            int scale = 1;
            if (variableData.variableFormat().equalsIgnoreCase("percent")) {
                // we keep 4 digits after the decimal point for percent values
                scale = 4;
            }

            BigDecimal returnValue;
            if (valueObject instanceof BigDecimal) {
                returnValue = (BigDecimal) valueObject;
            } else if (valueObject instanceof Integer) {
                returnValue = BigDecimal.valueOf(((Integer) valueObject).doubleValue());
            } else if (valueObject instanceof Float) {
                // A Float passes through its double form, so 0.1f enters as 0.10000000149011612
                // before rounding.
                returnValue = BigDecimal.valueOf(((Float) valueObject).doubleValue());
            } else {
                returnValue = BigDecimal.valueOf(((Double) valueObject).doubleValue());
            }
            returnValue = returnValue.setScale(scale, RoundingMode.HALF_UP);

            return returnValue.doubleValue();
        } catch (ClassCastException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns a single space when the value cannot be read. Dates and percents are handled before
     * the sign.
     */
    public static String getFormattedValueAsString(Object valueObject, VariableData variableData) {
        Double value = getDoubleFromObject(valueObject, variableData);
        String suffix = "";
        String prefix = "";
        String returnString = " ";

        if (value == null) {
            return returnString;
        }

        if (variableData.variableFormat().equalsIgnoreCase("date")) {
            // we return the date as a formatted String
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The value is read as a spreadsheet serial date. It was already rounded to one
            // decimal, so the time of day is kept only to tenths of a day.
            Date date = DateUtil.getJavaDate(value);
            return simpleDateFormat.format(date);
        }

        // The 4-decimal fraction becomes a percentage: 0.1234 gives "12.3%".
        if (variableData.variableFormat().equalsIgnoreCase("percent")) {
            value = value * 100;
            suffix = "%";
        }

        // Negatives are shown in parentheses, with the percent sign after the closing one.
        // -1234.56 gives "(1234.6)" and -0.05 as percent gives "(5.0)%".
        if (value < 0.0) {
            value = Math.abs(value);
            prefix = "(";
            suffix = ")" + suffix;
        }

        returnString = BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).toString();

        return prefix + returnString + suffix;
    }

    /**
     * Only the first choice is read. Its message is appended to the caller's messages list, so the
     * conversation can continue. A function call returns its arguments, and plain text comes back
     * as {"response": ...}.
     */
    public static JsonNode doRequest(OpenAiServiceImplementation openAiServiceImplementation, List<ChatMessage> messages, FunctionExecutor functionExecutor, String functionName) {
        ChatCompletionRequest chatCompletionRequest;
        try {
            // do the actual request to OpenAI
            if (functionExecutor != null) {
                chatCompletionRequest = openAiServiceImplementation.getChatRequestWithFunction(messages, functionExecutor, functionName);
            } else {
                chatCompletionRequest = openAiServiceImplementation.getChatRequest(messages);
            }
            log.debug("Chat was created");

            ChatCompletionResult chatCompletionResult = openAiServiceImplementation.getOpenAiService().createChatCompletion(chatCompletionRequest);
            ChatMessage responseMessage = ((ChatCompletionChoice) chatCompletionResult.getChoices().get(0)).getMessage();
            messages.add(responseMessage);

            ChatFunctionCall functionCall = responseMessage.getFunctionCall();


            if (functionCall != null) {
                if (!functionCall.getArguments().toPrettyString().isEmpty()) {
                    System.out.println("Executed " + functionCall.getName() + ".");
                    return functionCall.getArguments();
                } else {
                    throw new ResourceException(HttpStatus.BAD_REQUEST, "Couldn't parse function call to OpenAI");
                }
            } else {
                // Null content ends in the generic catch below as BAD_GATEWAY, while empty content
                // gives BAD_REQUEST.
                if (!responseMessage.getContent().isEmpty()) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    ObjectNode rootNode = objectMapper.createObjectNode();
                    rootNode.put("response", responseMessage.getContent());

                    return rootNode;
                } else {
                    throw new ResourceException(HttpStatus.BAD_REQUEST, "Couldn't parse empty response OpenAI");
                }
            }
        } catch (ResourceException e) {
            // Rethrown as is so the BAD_REQUEST status is not rewrapped as BAD_GATEWAY.
            throw e;
        } catch (Exception e) {
            log.error("OpenAI request failed", e);
            throw new ResourceException(HttpStatus.BAD_GATEWAY, "OpenAI request failed: " + e.getMessage());
        }
    }
}
