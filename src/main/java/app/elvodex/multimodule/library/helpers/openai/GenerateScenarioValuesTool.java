/*
 * Spring AI tool that only receives generated scenario values as its argument. With returnDirect,
 * the argument becomes the final result without another model pass.
 */
package app.elvodex.multimodule.library.helpers.openai;

import app.elvodex.multimodule.library.records.jsonRecords.JSONScenarioValuesResponse;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;

public class GenerateScenarioValuesTool {

  @Tool(description = "Generate scenario values",returnDirect = true)
  JSONScenarioValuesResponse generateScenarioValues(@ToolParam(description  = "the scenario response containing the values for the scenarios") JSONScenarioValuesResponse jsonScenarioValuesResponse) {
    return jsonScenarioValuesResponse;
  }
}
