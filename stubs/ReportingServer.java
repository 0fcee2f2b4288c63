/*
 * Stand-in for the reporting server: takes the library's multipart POST, refuses a json_body that
 * is not a JSON object or has an empty accessToken, and keeps each report it accepts (report.json,
 * and image.png when sent) in a folder. JDK only: java stubs/ReportingServer.java PORT [FOLDER]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ReportingServer {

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
        Matcher token = Pattern.compile("\"accessToken\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)+)\"").matcher(json);
        String message;
        int status = 400;
        if (!isJsonObject(json)) {
            message = "json_body is not a JSON object";
        } else if (!token.find()) {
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
     * Whether the text is a JSON object: its strings and other scalars become \1 and \2, then
     * arrays and objects of those fold into \2 until nothing changes.
     */
    static boolean isJsonObject(String json) {
        if (!json.trim().startsWith("{") || json.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f].*")) return false;
        String s = json.replaceAll("\"(?:[^\"\\\\\\x00-\\x1f]|\\\\[\"\\\\/bfnrt]|\\\\u\\p{XDigit}{4})*\"", "\1")
                .replaceAll("-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null", "\2")
                .replaceAll("[ \t\r\n]", "");
        for (String last = null; !s.equals(last); ) {
            last = s;
            s = s.replaceAll("\\{(\1:[\1\2](,\1:[\1\2])*)?}|\\[([\1\2](,[\1\2])*)?]", "\2");
        }
        return s.equals("\2");
    }
}
