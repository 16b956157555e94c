// Stand-in of the AI provider (an OpenAI-style chat-completions API): no package can be a language model
// and the real provider can't be reached here. Its "model" answers with what the player last wrote.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST .../chat/completions on 127.0.0.1: 401 without a Bearer key; else a reply whose content is a
 * [Think] line and the text of the last "[player] (NAME) TEXT" line of the prompt's conversation
 * history, or [] where there is none. Each prompt received is printed whole.
 */
public class ProviderServer {
    private static final Pattern PLAYER_LINE = Pattern.compile("(?m)^\\[player] \\([^)]*\\) (.*)$");
    /** The last prompt received, for the tests to read. */
    public static volatile String lastPrompt = "";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Provider stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ProviderServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
            reply(exchange, 404, "{\"error\":{\"message\":\"Not found\"}}");
        } else if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            reply(exchange, 401, "{\"error\":{\"message\":\"Missing API key\"}}");
        } else {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String prompt = "";
            for (JsonElement message : request.getAsJsonArray("messages")) {
                if (message.getAsJsonObject().get("role").getAsString().equals("user")) prompt = message.getAsJsonObject().get("content").getAsString();
            }
            System.out.println("=== Prompt received ===\n" + prompt);
            lastPrompt = prompt;
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", "[Think]Answering with the last player message.[/Think]\n" + lastPlayerText(prompt));
            JsonObject choice = new JsonObject();
            choice.add("message", message);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonObject response = new JsonObject();
            response.add("choices", choices);
            reply(exchange, 200, response.toString());
        }
    }

    /** The text of the last player line in the === CONVERSATION HISTORY === section, or [] where there is none. */
    private static String lastPlayerText(String prompt) {
        int start = prompt.indexOf("=== CONVERSATION HISTORY ===");
        if (start < 0) return "[]";
        int end = prompt.indexOf("\n=== ", start + 1);
        Matcher matcher = PLAYER_LINE.matcher(prompt.substring(start, end < 0 ? prompt.length() : end));
        String text = "[]";
        while (matcher.find()) text = matcher.group(1);
        return text;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
