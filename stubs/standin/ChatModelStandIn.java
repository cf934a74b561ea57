// Stand-in for an OpenAI-compatible chat model: a small HTTP server that computes each answer from
// the request it is sent. It is no language model and holds no canned answers.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers POST .../chat/completions on this machine with a chat completion:
 * <ul>
 * <li>the class-diagram prompt: the tool calls for the types, fields, methods and relations of the
 * Java code in the user message;</li>
 * <li>the entry prompt: the public methods of that code;</li>
 * <li>the sequence-diagram prompt: the tool calls for the calls made from the entry it names;</li>
 * <li>anything else, such as the connection test's "ping": a short reply.</li>
 * </ul>
 * Settings: -Dchat.port (default 8089) and -Dchat.length.limit: a user message longer than this
 * many characters gets finish_reason "length" and no content, as a model whose output ran out.
 */
public final class ChatModelStandIn {
    private static final AtomicInteger COMPLETIONS = new AtomicInteger();

    private ChatModelStandIn() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.getInteger("chat.port", 8089), Integer.getInteger("chat.length.limit", Integer.MAX_VALUE));
        System.out.println("Chat model stand-in: API URL http://localhost:" + server.getAddress().getPort() + "/v1");
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, int lengthLimit) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, lengthLimit));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, int lengthLimit) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            StringBuilder system = new StringBuilder();
            StringBuilder user = new StringBuilder();
            for (JsonElement message : request.getAsJsonArray("messages")) {
                JsonObject object = message.getAsJsonObject();
                ("user".equals(object.get("role").getAsString()) ? user : system).append(text(object.get("content")));
            }
            boolean tooLong = user.length() > lengthLimit;
            String content = tooLong ? "" : answer(system.toString(), user.toString());
            byte[] body = completion(request.get("model").getAsString(), content, tooLong ? "length" : "stop")
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A message's content is a string or a list of text parts. */
    private static String text(JsonElement content) {
        if (content.isJsonArray()) {
            StringBuilder text = new StringBuilder();
            content.getAsJsonArray().forEach(part -> text.append(part.getAsJsonObject().get("text").getAsString()));
            return text.toString();
        }
        return content.getAsString();
    }

    static String answer(String systemMessage, String user) {
        String system = instruction(systemMessage);
        if (system.contains("Code Entry Point Identifier")) {
            return SequenceAnswer.entries(new JavaSources(user)).toString();
        }
        if (system.contains("Sequence Diagram Modeling Expert")) {
            return SequenceAnswer.toolCalls(new JavaSources(user), system).toString();
        }
        if (system.contains("UML Modeling Expert")) {
            return ClassDiagramAnswer.toolCalls(new JavaSources(user)).toString();
        }
        return "pong: " + user;
    }

    /**
     * The plug-in sends its instruction wrapped in JSON, {"contents":[{"parts":[{"text": ...}]}]};
     * any other system message is taken as it is.
     */
    private static String instruction(String systemMessage) {
        try {
            return JsonParser.parseString(systemMessage).getAsJsonObject().getAsJsonArray("contents").get(0)
                    .getAsJsonObject().getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
        } catch (RuntimeException e) {
            return systemMessage;
        }
    }

    private static JsonObject completion(String model, String content, String finishReason) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        message.add("refusal", null);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.add("logprobs", null);
        choice.addProperty("finish_reason", finishReason);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject completion = new JsonObject();
        completion.addProperty("id", "chatcmpl-standin-" + COMPLETIONS.incrementAndGet());
        completion.addProperty("object", "chat.completion");
        completion.addProperty("created", System.currentTimeMillis() / 1000);
        completion.addProperty("model", model);
        completion.add("choices", choices);
        return completion;
    }
}
