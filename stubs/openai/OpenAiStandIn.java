/*
 * Local HTTP server imitating the chat-completions endpoint. Unlike the real service, it ignores
 * the API key and any Authorization header. Its replies are fixed text or schema-shaped tool
 * arguments, not output generated by a model.
 */
package openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.LocalDate;
import java.util.stream.StreamSupport;

/**
 * Stand-in for the OpenAI chat-completions server, which can't be had here: it answers POST /v1/chat/completions on the
 * loopback address. A request that offers tools and holds no tool result yet gets one call of its first tool, with
 * arguments built from that tool's JSON schema; any other request gets a short text reply made from its messages.
 * Strings in tool arguments are the first line of the last user message, so that names given in a prompt come back.
 * Start it by itself with: mvn -q test-compile exec:java -Dexec.mainClass=openai.OpenAiStandIn -Dexec.classpathScope=test -Dexec.args=8089
 */
public final class OpenAiStandIn implements AutoCloseable {

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpServer server;

    public OpenAiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/chat/completions", this::answer);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        OpenAiStandIn standIn = new OpenAiStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("OpenAI stand-in listening on " + standIn.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JsonNode request = objectMapper.readTree(exchange.getRequestBody());
        JsonNode messages = request.path("messages");
        String userText = StreamSupport.stream(messages.spliterator(), false)
                .filter(message -> "user".equals(message.path("role").asText()))
                .reduce((first, second) -> second).map(message -> message.path("content").asText("").strip()).orElse("");
        boolean hasToolResult = StreamSupport.stream(messages.spliterator(), false).anyMatch(message -> "tool".equals(message.path("role").asText()));

        ObjectNode message = objectMapper.createObjectNode().put("role", "assistant");
        String finishReason = "stop";
        // Whenever tools are offered and no tool result is present, this calls only the first
        // tool, whereas the real service lets the model decide whether and which tools to call.
        if (!request.path("tools").isEmpty() && !hasToolResult) {
            JsonNode function = request.path("tools").get(0).path("function");
            JsonNode parameters = function.path("parameters");
            JsonNode arguments = example(parameters, parameters, userText.lines().findFirst().orElse("").strip());
            message.putNull("content");
            message.putArray("tool_calls").addObject().put("id", "call_1").put("type", "function").putObject("function")
                    .put("name", function.path("name").asText()).put("arguments", objectMapper.writeValueAsString(arguments));
            finishReason = "tool_calls";
        } else {
            String system = StreamSupport.stream(messages.spliterator(), false).filter(m -> "system".equals(m.path("role").asText()))
                    .map(m -> m.path("content").asText()).findFirst().orElse("");
            message.put("content", "Reply to \"" + abbreviate(system.isEmpty() ? userText : system) + "\" after reading "
                    + messages.size() + " messages of " + userText.length() + " characters.");
        }

        ObjectNode response = objectMapper.createObjectNode().put("id", "chatcmpl-stand-in").put("object", "chat.completion")
                .put("created", Instant.now().getEpochSecond()).put("model", request.path("model").asText());
        response.putArray("choices").addObject().put("index", 0).put("finish_reason", finishReason).set("message", message);
        // Token counts are always zero here, while the real service reports the tokens used.
        response.putObject("usage").put("prompt_tokens", 0).put("completion_tokens", 0).put("total_tokens", 0);
        byte[] body = objectMapper.writeValueAsBytes(response);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }

    private static String abbreviate(String text) {
        return text.length() > 60 ? text.substring(0, 60) + "..." : text;
    }

    /**
     * A value that fits the schema: objects with all their properties, arrays of one item, the text for strings.
     */
    private JsonNode example(JsonNode schema, JsonNode root, String text) {
        if (schema.has("$ref")) {
            return example(root.at(schema.path("$ref").asText().substring(1)), root, text);
        }
        JsonNode typeNode = schema.path("type");
        String type = typeNode.isArray()
                ? StreamSupport.stream(typeNode.spliterator(), false).map(JsonNode::asText).filter(t -> !t.equals("null")).findFirst().orElse("null")
                : typeNode.asText(schema.has("properties") ? "object" : "string");
        return switch (type) {
            case "object" -> {
                ObjectNode object = objectMapper.createObjectNode();
                schema.path("properties").properties().forEach(property -> object.set(property.getKey(), example(property.getValue(), root, text)));
                yield object;
            }
            case "array" -> {
                ArrayNode array = objectMapper.createArrayNode();
                array.add(example(schema.path("items"), root, text));
                yield array;
            }
            case "integer" -> objectMapper.getNodeFactory().numberNode(schema.path("minimum").asInt(1));
            case "number" -> objectMapper.getNodeFactory().numberNode(0.5);
            case "boolean" -> objectMapper.getNodeFactory().booleanNode(false);
            case "null" -> objectMapper.nullNode();
            default -> switch (schema.path("format").asText()) {
                case "date-time" -> objectMapper.getNodeFactory().textNode(Instant.now().toString());
                case "date" -> objectMapper.getNodeFactory().textNode(LocalDate.now().toString());
                default -> objectMapper.getNodeFactory().textNode(schema.has("enum") ? schema.path("enum").get(0).asText() : text);
            };
        };
    }
}
