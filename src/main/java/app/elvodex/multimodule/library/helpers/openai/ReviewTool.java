package app.elvodex.multimodule.library.helpers.openai;

import app.elvodex.multimodule.library.records.ReviewResponse;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;

/**
 * Spring AI tool that lets the language model return a structured review of one variable. The
 * review holds the variable id, a score, a short explanation and a suggested formula, which are
 * packed into a ReviewResponse and returned directly.
 */
public class ReviewTool {

  @Tool(description = "Get the review of the current variable",returnDirect = true)
  ReviewResponse getReview(
    @ToolParam(description  = "the id of the rated variable") long variableId
    ,@ToolParam(description = "the score describing the reasonableness of the forecasted values. 1 is stable, 2 is volatile, 3 is abnormal") int score
    ,@ToolParam(description  = "the explanation for the score, no more than 20 words") String explanation
    ,@ToolParam(description  = "A suggested formula for improving the modelling of the variable,prefer Excel compliant formulas and use format 'Variable name'[t-1] if you want to indicate previous period") String suggestion) {
    // Values are passed through as given; the score range and word limit exist only in the
    // parameter descriptions.
    return new ReviewResponse(variableId,score,explanation,suggestion);
  }
}
