/*
 * Spring AI tool that only receives structured scenario descriptions as its argument. Returning it
 * unchanged with returnDirect makes the tool call itself the final answer.
 */
package app.elvodex.multimodule.library.helpers.openai;

import app.elvodex.multimodule.library.records.jsonRecords.JSONScenarioDescriptionsResponse;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;

public class GenerateScenarioDescriptionsTool {

  @Tool(description = "Generate scenario descriptions",returnDirect = true)
  JSONScenarioDescriptionsResponse generateScenarioDescriptions(@ToolParam(description  = "the scenario response containing the description of the scenarios") JSONScenarioDescriptionsResponse jsonScenarioResponse) {
    return jsonScenarioResponse;
  }
}
