/*
 * Stand-in for the reporting server: takes the library's multipart POST, refuses a json_body that
 * is not a JSON object or has no accessToken, and keeps each accepted report (report.json, and
 * image.png when sent) in a folder of its own.
 *
 * JDK only: java stubs/ReportingServer.java PORT [FOLDER, default ./reports]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ReportingServer {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\\\x00-\\x1f]|\\\\[\"\\\\/bfnrt]|"
            + "\\\\u\\p{XDigit}{4})*\"|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null|[{}\\[\\]:,])");

    private static Path folder;
    private static int count;

    public static void main(String[] args) throws IOException {
        folder = Paths.get(args.length > 1 ? args[1] : "reports");
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", ReportingServer::handle);
        server.start();
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        // ISO-8859-1 keeps each byte as one char, so the image comes out whole.
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split("--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"))) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            int content = part.indexOf("\r\n\r\n");
            if (name.find() && content > 0) parts.put(name.group(1), part.substring(content + 4, part.length() - 2));
        }
        String json = new String(parts.getOrDefault("json_body", "").getBytes(ISO_8859_1), UTF_8);
        String token = accessToken(json);
        String message;
        int status = 400;
        if (token == null) {
            message = "json_body is not a JSON object";
        } else if (!token.matches("\".+\"")) {
            message = "empty access token";
        } else {
            Path kept = Files.createDirectories(folder.resolve("report-" + ++count));
            Files.write(kept.resolve("report.json"), json.getBytes(UTF_8));
            message = "kept " + kept.resolve("report.json");
            if (parts.containsKey("image")) {
                Files.write(kept.resolve("image.png"), parts.get("image").getBytes(ISO_8859_1));
                message += " and image.png";
            }
            status = 200;
        }
        System.out.println(status + " " + message);
        exchange.sendResponseHeaders(status, 0);
        exchange.getResponseBody().write(message.getBytes(UTF_8));
        exchange.close();
    }

    /**
     * The raw JSON of a JSON object's accessToken ("" when it has none), or null for other text.
     */
    static String accessToken(String json) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(json);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        Map<String, String> fields = new HashMap<>();
        try {
            boolean whole = json.substring(end).isBlank() && value(tokens, 0, fields) == tokens.size();
            return whole && tokens.get(0).equals("{") ? fields.getOrDefault("\"accessToken\"", "") : null;
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reads the value at tokens[at], returning where the next starts; an object's fields go into
     * fields unless it is null.
     */
    private static int value(List<String> tokens, int at, Map<String, String> fields) {
        String first = tokens.get(at++);
        String close = first.equals("{") ? "}" : first.equals("[") ? "]" : null;
        if (close == null && "]}:,".contains(first)) throw new IllegalArgumentException(first);
        if (close == null || tokens.get(at).equals(close)) return close == null ? at : at + 1;
        while (true) {
            if (close.equals("}")) {
                if (!tokens.get(at).startsWith("\"") || !tokens.get(at + 1).equals(":")) throw new IllegalArgumentException();
                if (fields != null) fields.put(tokens.get(at), tokens.get(at + 2));
                at += 2;
            }
            at = value(tokens, at, null);
            String next = tokens.get(at++);
            if (next.equals(close)) return at;
            if (!next.equals(",")) throw new IllegalArgumentException(next);
        }
    }
}
