/*
 * Exercises OpenAiServiceImplementation against an OpenAiStandIn server that is started once for
 * the whole class. The tests cover a plain prompt, each tool whose structured reply is loaded into
 * a model, AI comments placed in the valuation report, and an endpoint that refuses connections.
 * The server and the service are static and shared by every test, so startStandIn must run before
 * any request, and stopStandIn closes the server at the end. Replies are checked only through the
 * JsonNode that doRequest returns, or through the report built from those replies.
 */
package app.elvodex.multimodule.library.helpers.openai;

import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.helpers.exceptions.ResourceException;
import app.elvodex.multimodule.library.powerpoint.ValuationReport;
import app.elvodex.multimodule.library.records.jsonRecords.JSONModelRecord;
import app.elvodex.multimodule.library.records.jsonRecords.JSONScenarioDescriptionsResponse;
import app.elvodex.multimodule.library.records.jsonRecords.JSONScenarioValuesResponse;
import app.elvodex.multimodule.library.records.jsonRecords.JSONStaticLoader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.util.List;

import openai.OpenAiStandIn;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.prompt.Prompt;

import static app.elvodex.multimodule.library.powerpoint.ValuationReport.texts;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class OpenAiServiceImplementationTest {

    /**
     * Shared by all tests: created in startStandIn and closed in stopStandIn.
     */
    private static OpenAiStandIn standIn;
    private static OpenAiServiceImplementation openAiService;
    /**
     * Converts the JsonNode replies from the tools into the JSON record types that
     * JSONStaticLoader accepts.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 is passed to the server, and the service takes its address from baseUrl(), so the
        // service always points at whatever port the server reports.
        standIn = new OpenAiStandIn(0);
        openAiService = new OpenAiServiceImplementation("test-key", standIn.baseUrl(), "gpt-4o-mini");
    }

    @AfterAll
    static void stopStandIn() {
        standIn.close();
    }

    /**
     * Builds the two-message prompt that every test sends: the system text first, then the user
     * text.
     */
    private static Prompt prompt(String system, String user) {
        return new Prompt(List.of(new SystemMessage(system), new UserMessage(user)));
    }

    @Test
    void answersAPromptWithoutTool() {
        // With no tool, the reply is read from its response field. The test expects that field to
        // contain the system prompt text.
        JsonNode answer = openAiService.doRequest(prompt("Summarise the forecast of Revenue", "Revenue grows 10% a year"), null);

        assertThat(answer.get("response").asText()).contains("Summarise the forecast of Revenue");
    }

    @Test
    void returnsTheReviewOfAVariable() {
        // With ReviewTool, the reply carries variableId, score, explanation and suggestion. The
        // expected explanation is the same as the user text that was sent.
        JsonNode review = openAiService.doRequest(prompt("Review the variable", "Revenue is volatile"), new ReviewTool());

        assertThat(review.get("variableId").asLong()).isEqualTo(1);
        assertThat(review.get("score").asInt()).isEqualTo(1);
        assertThat(review.get("explanation").asText()).isEqualTo("Revenue is volatile");
        assertThat(review.has("suggestion")).isTrue();
    }

    @Test
    void createsAModelAndItsScenarios() throws Exception {
        // The three tool calls share one model and must run in this order. The model has to exist
        // before scenario descriptions and values can be loaded into it, and the values name the
        // variables they belong to.
        JsonNode created = openAiService.doRequest(prompt("Create a model", "Revenue"), new CreateModelTool());
        Model model = JSONStaticLoader.getModel(objectMapper.treeToValue(created, JSONModelRecord.class), true);
        assertThat(model.getVariables()).extracting("variableName").containsExactly("Revenue");
        assertThat(model.getVariables().getFirst().getVariableSubArea().getSubAreaName()).isEqualTo("Revenue");

        JsonNode descriptions = openAiService.doRequest(prompt("Describe scenarios", "Recession"), new GenerateScenarioDescriptionsTool());
        JSONStaticLoader.loadScenarioDescriptions(model, objectMapper.treeToValue(descriptions, JSONScenarioDescriptionsResponse.class));
        // The first generated description becomes scenario 1.
        assertThat(model.getModelScenarioDetails().getScenario1Name()).isEqualTo("Recession");

        JsonNode values = openAiService.doRequest(prompt("Give scenario values", "Revenue"), new GenerateScenarioValuesTool());
        JSONStaticLoader.loadScenarioValues(model, objectMapper.treeToValue(values, JSONScenarioValuesResponse.class));
        // Scenario 1 must now hold 0.5 for the first variable. The exact float comparison works
        // because 0.5 is exact in binary.
        assertThat(model.getVariables().getFirst().getVariableValues()).anyMatch(value -> value.getScenarioNumber() == 1 && value.getValue() == 0.5f);
    }

    @Test
    void putsCommentsIntoTheReport() throws Exception {
        // Passing true sends the report's comment prompts through the service. Slides 9, 12 and 26
        // are each expected to hold a reply that begins with the opening words of its prompt.
        try (XMLSlideShow report = ValuationReport.report(ValuationReport.valuationModel(), openAiService, true)) {
            assertThat(texts(report.getSlides().get(9))).anyMatch(text -> text.startsWith("Reply to \"You are a financial analyst"));
            assertThat(texts(report.getSlides().get(12))).anyMatch(text -> text.startsWith("Reply to \"Using segmentValues and values"));
            assertThat(texts(report.getSlides().get(26))).anyMatch(text -> text.startsWith("Reply to \"Please comment on the differences"));
        }
    }

    @Test
    void reportsAServerThatDoesNotAnswer() throws Exception {
        // Binding port 0 and then closing the socket gives a local port number that this socket no
        // longer holds, so connections made to it later are expected to fail.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        OpenAiServiceImplementation unreachable = new OpenAiServiceImplementation("test-key", "http://127.0.0.1:" + closedPort, "gpt-4o-mini");

        // The connection failure surfaces as ResourceException, both from doRequest and from the
        // report build. In the report build, the message names the presentation comments.
        assertThatThrownBy(() -> unreachable.doRequest(prompt("Review", "Revenue"), null)).isInstanceOf(ResourceException.class);
        assertThatThrownBy(() -> ValuationReport.report(ValuationReport.valuationModel(), unreachable, true))
                .isInstanceOf(ResourceException.class).hasMessageContaining("Couldn't fetch comments for presentation");
    }
}
