// Stand-in for the ASM Field Monitoring server, which can't be had here. It answers only what the app calls:
//   POST ProjectComponentApi (form fields email, password): the user's project rows, [] for unknown credentials
//   GET  ProjectComponentApi/{project_id}: the question rows of that project id, [] for an unknown id
//   POST Service (multipart, part "file"): keeps the report file in the upload folder
// Its users, projects and questions are read from stubs/asm-data.txt.
// Run from the project's root: java stubs/AsmServer.java [port, 8765] [upload folder, target/uploads]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsmServer {
    static final String[] PROJECT_KEYS = {"pgId", "projectGroup", "projectId", "project", "componentId", "component"};
    static final String[] QUESTION_KEYS = {"projectId", "category", "componentId", "component", "subcategoryId",
            "subCategory", "id", "question", "target", "unit", "maxPoint", "inputType", "marking", "remaining"};
    static final Map<String, List<String[]>> data = new HashMap<>();
    static Path uploads;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        uploads = Paths.get(args.length > 1 ? args[1] : "target/uploads");
        for (String line : Files.readAllLines(Paths.get("stubs/asm-data.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|", -1);
            data.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(fields, 1, fields.length));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ProjectComponentApi", AsmServer::projectComponentApi);
        server.createContext("/Service", AsmServer::service);
        server.start();
        System.out.println("ASM server stand-in on http://127.0.0.1:" + port + "/, uploads in " + uploads.toAbsolutePath());
    }

    static void projectComponentApi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        List<String[]> rows = new ArrayList<>();
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            for (String[] user : data.getOrDefault("user", List.of())) {
                if (!user[0].equals(form.get("email")) || !user[1].equals(form.get("password"))) continue;
                List<String> groups = Arrays.asList(user[2].split(","));
                for (String[] project : data.getOrDefault("project", List.of())) {
                    if (groups.contains(project[0])) rows.add(project);
                }
            }
            send(ex, 200, json(rows, PROJECT_KEYS));
        } else if (path.startsWith("/ProjectComponentApi/")) {
            String projectId = path.substring("/ProjectComponentApi/".length());
            for (String[] question : data.getOrDefault("question", List.of())) {
                if (question[0].equals(projectId)) rows.add(question);
            }
            send(ex, 200, json(rows, QUESTION_KEYS));
        } else {
            send(ex, 404, "[]");
        }
    }

    static void service(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b >= 0) {
            // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String part : body.split("--" + type.substring(b + 9).replace("\"", ""))) {
                int end = part.indexOf("\r\n\r\n");
                int name = part.indexOf("filename=\"");
                if (end < 0 || name < 0 || name > end || !part.substring(0, end).contains("name=\"file\"")) continue;
                String fileName = Paths.get(part.substring(name + 10, part.indexOf('"', name + 10))).getFileName().toString();
                String content = part.substring(end + 4, part.length() - 2);
                Files.createDirectories(uploads);
                Files.write(uploads.resolve(fileName), content.getBytes(StandardCharsets.ISO_8859_1));
                send(ex, 200, "{\"result\":true,\"message\":\"" + esc(fileName) + " uploaded\"}");
                return;
            }
        }
        send(ex, 200, "{\"result\":false,\"message\":\"No file in the request\"}");
    }

    static String json(List<String[]> rows, String[] keys) {
        StringBuilder sb = new StringBuilder("[");
        for (String[] row : rows) {
            if (sb.length() > 1) sb.append(',');
            sb.append('{');
            for (int i = 0; i < keys.length; i++) {
                sb.append(i > 0 ? "," : "").append('"').append(keys[i]).append("\":\"").append(esc(row[i])).append('"');
            }
            sb.append('}');
        }
        return sb.append(']').toString();
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
