/*
 * Stand-in for the two web-app scripts that MainActivity calls, on the JDK's own HTTP server:
 * /data is the data script (API_URL: getData), /register the register script (API_REGISTER_URL:
 * register, cek_pesan, pengaduan). Exams and messages come from a JSON data file; students and
 * complaints are kept in memory while it runs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExamScriptServer {
    public static final int DEFAULT_PORT = 18080;

    public final List<Map<String, String>> students = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> complaints = Collections.synchronizedList(new ArrayList<>());
    private final Path dataFile;
    private final HttpServer server;

    public ExamScriptServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data", exchange -> handle(exchange, false));
        server.createContext("/register", exchange -> handle(exchange, true));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean register) throws IOException {
        String body;
        try {
            Map<String, String> q = query(exchange);
            body = register ? registerScript(q) : dataScript(q);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String dataScript(Map<String, String> q) throws IOException, JSONException {
        if (!"getData".equals(q.get("action"))) return error("Aksi tidak dikenal");
        return data().getJSONArray("ujian").toString();
    }

    private String registerScript(Map<String, String> q) throws IOException, JSONException {
        String action = String.valueOf(q.get("action"));
        switch (action) {
            case "register":
                String missing = missing(q, "nama", "kelas", "wa_siswa", "wa_ortu");
                if (missing != null) return error(missing);
                synchronized (students) {
                    for (Map<String, String> s : students) {
                        if (s.get("nama").equalsIgnoreCase(q.get("nama")) && s.get("kelas").equals(q.get("kelas"))) {
                            return new JSONObject().put("status", "EXIST").put("message", "Siswa sudah terdaftar").toString();
                        }
                    }
                    students.add(q);
                }
                return new JSONObject().put("status", "success").toString();
            case "cek_pesan":
                String pesan = "";
                JSONArray messages = data().optJSONArray("pesan");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    if (m.optString("nama").equalsIgnoreCase(q.get("nama")) && m.optString("kelas").equals(q.get("kelas"))) {
                        pesan = m.optString("pesan");
                    }
                }
                return new JSONObject().put("status", "success").put("pesan", pesan).toString();
            case "pengaduan":
                String missingField = missing(q, "nama", "kelas", "isi");
                if (missingField != null) return error(missingField);
                complaints.add(q);
                return new JSONObject().put("status", "success").toString();
            default:
                return error("Aksi tidak dikenal");
        }
    }

    private JSONObject data() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    }

    private static String missing(Map<String, String> q, String... fields) {
        for (String field : fields) {
            if (q.get(field) == null || q.get(field).trim().isEmpty()) return field + " tidak boleh kosong";
        }
        return null;
    }

    private static String error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("message", message).toString();
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** Starts the stand-in: [port] [data file], by default 18080 and stubs/exams.json. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/exams.json");
        new ExamScriptServer(port, file);
        System.out.println("Stand-in: http://127.0.0.1:" + port + "/data and http://127.0.0.1:" + port + "/register");
    }
}
