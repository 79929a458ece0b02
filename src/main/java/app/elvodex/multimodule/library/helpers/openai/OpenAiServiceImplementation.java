/*
 * Sends one prompt per call to an OpenAI-compatible chat endpoint through Spring AI. The client is
 * built afresh each time from the key, base URL and model name read at construction. With a tool,
 * the reply text is parsed as JSON; without one, it is wrapped under the key response. Any failure
 * becomes a 502 ResourceException.
 */
package app.elvodex.multimodule.library.helpers.openai;

import app.elvodex.multimodule.library.helpers.exceptions.ResourceException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.log4j.Log4j2;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;

/**
 * Sends prompts to an OpenAI chat-completions server, with one of the AI tools or none.
 */
@Service
@Log4j2
public class OpenAiServiceImplementation {

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String apiKey;
    private final String baseUrl;
    private final String model;

    /**
     * Each property defaults to an empty string, so the bean starts without configuration and
     * problems show up only when a request is made.
     */
    public OpenAiServiceImplementation(@Value("${spring.ai.openai.api-key:}") String apiKey,
                                       @Value("${spring.ai.openai.base-url:}") String baseUrl,
                                       @Value("${spring.ai.openai.chat.options.model:}") String model) {
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.model = model;
    }

    /**
     * Sends the prompt; with a tool the record that the tool returned comes back as JSON, without one {"response": text}.
     */
    public JsonNode doRequest(Prompt prompt, Object tool) {
        try {
            OpenAiApi openAiApi = OpenAiApi.builder().baseUrl(baseUrl).apiKey(apiKey).build();
            OpenAiChatModel chatModel = OpenAiChatModel.builder()
                    .openAiApi(openAiApi)
                    .defaultOptions(OpenAiChatOptions.builder().model(model).build())
                    .retryTemplate(RetryTemplate.builder().maxAttempts(1).build())
                    .build();
            ChatClient.ChatClientRequestSpec request = ChatClient.create(chatModel).prompt(prompt);
            if (tool != null) {
                // Content that is not valid JSON makes readTree throw, which ends in the same 502.
                return objectMapper.readTree(request.tools(tool).call().content());
            }
            return objectMapper.createObjectNode().put("response", request.call().content());
        } catch (Exception e) {
            log.error("AI request failed: {}", e.getMessage());
            throw new ResourceException(HttpStatus.BAD_GATEWAY, "AI request failed: " + e.getMessage());
        }
    }
}
