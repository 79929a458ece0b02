/*
 * Spring service exposing a Spring AI tool whose argument is the model the language model
 * generated. With returnDirect, that argument goes straight back to the caller unchanged.
 */
package app.elvodex.multimodule.library.helpers.openai;

import app.elvodex.multimodule.library.records.jsonRecords.JSONModelRecord;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Service;

@Service
public class CreateModelTool {

  @Tool(description = "Creates a new financial model",returnDirect = true)
  JSONModelRecord createModel(@ToolParam(description  = "the financial model") JSONModelRecord jsonModelRecord) {
    return jsonModelRecord;
  }
}
