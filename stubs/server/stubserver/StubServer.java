// Stand-in for the app's provisioning and update server (release feed + device activation),
// used for local runs and tests because the real back end is not available. JDK 17 only, in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.nio.file.Files;
import java.security.*;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;

public class StubServer {
    private static final String BASE = "/api/device-activations", ADMIN = "/api/admin/device-activations";
    private static final int MAX_BODY = 64 * 1024;

    private record Release(long code, String name, byte[] apk, String sha256) {}

    private static final class Activation {
        int id; String token, code, companyCode, deviceName, contact, password, state = "pending";
        Instant expiresAt; Map<String, Object> configuration;
    }

    private static final class ApiError extends RuntimeException {
        final int status; ApiError(int status, String message) { super(message); this.status = status; }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final long ttlSeconds;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Activation> activations = new LinkedHashMap<>();
    private int nextId = 1;
    private volatile Release release;

    private StubServer(HttpServer http, ExecutorService ex, long ttl) { this.http = http; executor = ex; ttlSeconds = ttl; }

    /** Starts the server on the loopback address; port 0 picks a free port (see {@link #port()}). */
    public static StubServer start(int port, long versionCode, String versionName, File apk, long ttlSeconds) throws IOException {
        if (ttlSeconds <= 0) throw new IllegalArgumentException("ttlSeconds must be positive");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer server = new StubServer(http, Executors.newFixedThreadPool(8), ttlSeconds);
        server.publish(versionCode, versionName, apk);
        http.createContext("/", server::handle);
        http.setExecutor(server.executor);
        http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); executor.shutdownNow(); }

    /** Replaces the published release; the APK (null = empty) is read now and kept in memory. */
    public void publish(long versionCode, String versionName, File apk) throws IOException {
        byte[] bytes = apk == null ? new byte[0] : Files.readAllBytes(apk.toPath());
        try {
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            release = new Release(versionCode, versionName, bytes, sha);
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try { route(ex); }
        catch (ApiError e) { sendJson(ex, e.status, Map.of("error", e.getMessage())); }
        catch (RuntimeException e) { sendJson(ex, 500, Map.of("error", "Erro interno do servidor.")); }
        finally { ex.close(); }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String[] p = path.split("/", -1); // "" "api" ...
        if (path.equals("/api/app/release")) {
            require(method, "GET");
            Release r = release;
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isBlank()) host = "localhost:" + port();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("version_code", r.code()); out.put("version_name", r.name());
            out.put("apk_url", "http://" + host + "/api/app/release.apk"); out.put("sha256", r.sha256());
            sendJson(ex, 200, out);
        } else if (path.equals("/api/app/release.apk")) {
            require(method, "GET");
            byte[] apk = release.apk();
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, apk.length == 0 ? -1 : apk.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(apk); }
        } else if (path.equals(BASE)) {
            require(method, "POST");
            sendJson(ex, 201, Map.of("data", create(readJson(ex))));
        } else if (p.length == 5 && path.startsWith(BASE + "/") && p[4].matches("poll|ack|cancel")) {
            require(method, "POST");
            sendJson(ex, 200, deviceAction(p[3], ex.getRequestHeaders().getFirst("Authorization"), p[4]));
        } else if (path.equals(ADMIN)) {
            require(method, "GET");
            sendJson(ex, 200, Map.of("requests", adminList()));
        } else if (p.length == 6 && path.startsWith(ADMIN + "/") && p[5].matches("approve|reject")) {
            require(method, "POST");
            Map<String, Object> body = p[5].equals("approve") ? readJson(ex) : null;
            sendJson(ex, 200, adminAction(p[4], p[5], body));
        } else {
            throw new ApiError(404, "Recurso não encontrado: " + path);
        }
    }

    private static void require(String method, String expected) {
        if (!method.equals(expected)) throw new ApiError(405, "Método " + method + " não permitido; use " + expected + ".");
    }

    private synchronized Map<String, Object> create(Map<String, Object> body) {
        String company = str(body, "company_code"), device = str(body, "device_name");
        String contact = str(body, "contact"), password = str(body, "password");
        if (blank(device)) throw new ApiError(422, "O nome do aparelho (device_name) é obrigatório.");
        if (blank(company)) {
            if (blank(contact)) throw new ApiError(422, "Informe o código da empresa (company_code) ou o contato (contact) com uma senha.");
            if (password == null || password.codePointCount(0, password.length()) < 8)
                throw new ApiError(422, "A senha (password) deve ter pelo menos 8 caracteres.");
        }
        refreshAll();
        Activation a = new Activation();
        a.id = nextId++;
        byte[] tok = new byte[16]; random.nextBytes(tok);
        a.token = HexFormat.of().formatHex(tok);
        do { a.code = String.format("%06d", random.nextInt(1_000_000)); } while (liveByCode(a.code) != null);
        a.companyCode = blank(company) ? null : company; a.deviceName = device;
        a.contact = blank(contact) ? null : contact; a.password = password;
        a.expiresAt = Instant.now().plusSeconds(ttlSeconds).truncatedTo(ChronoUnit.SECONDS);
        activations.put(a.id, a);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", a.id); out.put("device_token", a.token); out.put("activation_code", a.code);
        out.put("expires_at", a.expiresAt.toString()); out.put("state", a.state);
        return out;
    }

    private synchronized Map<String, Object> deviceAction(String idText, String auth, String action) {
        Activation a = null;
        if (idText.matches("\\d{1,9}")) a = activations.get(Integer.parseInt(idText));
        if (a == null) throw new ApiError(404, "Solicitação de ativação " + idText + " não encontrada.");
        String given = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (!MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), a.token.getBytes(StandardCharsets.UTF_8)))
            throw new ApiError(401, "Token do aparelho ausente ou inválido.");
        refresh(a);
        if (action.equals("ack")) {
            if (!a.state.equals("approved")) throw new ApiError(409, "Só é possível confirmar uma solicitação aprovada (estado atual: " + a.state + ").");
            a.state = "completed"; a.configuration = null;
        } else if (action.equals("cancel")) {
            if (!a.state.equals("pending") && !a.state.equals("approved"))
                throw new ApiError(409, "Só é possível cancelar uma solicitação pendente ou aprovada (estado atual: " + a.state + ").");
            a.state = "cancelled"; a.configuration = null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", a.id); out.put("state", a.state); out.put("expires_at", a.expiresAt.toString());
        if (a.state.equals("approved")) out.put("configuration", a.configuration);
        return out;
    }

    private synchronized List<Object> adminList() {
        refreshAll();
        List<Object> list = new ArrayList<>();
        for (Activation a : activations.values()) list.add(publicView(a));
        return list;
    }

    private synchronized Map<String, Object> adminAction(String code, String action, Map<String, Object> body) {
        refreshAll();
        Activation a = liveByCode(code);
        if (a == null) for (Activation c : activations.values()) if (c.code.equals(code)) a = c; // newest past one
        if (a == null) throw new ApiError(404, "Nenhuma solicitação com o código de ativação " + code + ".");
        if (!a.state.equals("pending"))
            throw new ApiError(409, "A solicitação " + code + " não está pendente (estado atual: " + a.state + ").");
        if (action.equals("approve")) {
            String server = str(body, "server"), user = str(body, "username"), pass = str(body, "password");
            Object tls = body.get("use_tls");
            if (blank(server) || blank(user) || pass == null || pass.isEmpty() || !(tls instanceof Boolean))
                throw new ApiError(422, "Informe server, username e password (texto) e use_tls (verdadeiro/falso).");
            Map<String, Object> cfg = new LinkedHashMap<>();
            cfg.put("server", server); cfg.put("username", user); cfg.put("password", pass); cfg.put("use_tls", tls);
            a.configuration = cfg; a.state = "approved";
        } else {
            a.state = "rejected";
        }
        return publicView(a);
    }

    private Activation liveByCode(String code) {
        for (Activation a : activations.values())
            if (a.code.equals(code) && (a.state.equals("pending") || a.state.equals("approved"))) return a;
        return null;
    }

    private void refreshAll() { activations.values().forEach(this::refresh); }
    private void refresh(Activation a) {
        if (a.state.equals("pending") && !Instant.now().isBefore(a.expiresAt)) a.state = "expired";
    }

    private static Map<String, Object> publicView(Activation a) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", a.id); out.put("activation_code", a.code); out.put("state", a.state);
        out.put("company_code", a.companyCode); out.put("device_name", a.deviceName);
        out.put("contact", a.contact); out.put("expires_at", a.expiresAt.toString());
        return out;
    }

    private static boolean blank(String s) { return s == null || s.isBlank(); }

    private static String str(Map<String, Object> body, String key) {
        Object v = body.get(key);
        if (v == null || v instanceof String) return (String) v;
        throw new ApiError(422, "O campo " + key + " deve ser texto.");
    }

    private static Map<String, Object> readJson(HttpExchange ex) throws IOException {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) { raw = in.readNBytes(MAX_BODY + 1); }
        if (raw.length > MAX_BODY) throw new ApiError(413, "Corpo da requisição grande demais.");
        try {
            String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString();
            return new JsonReader(text).object();
        } catch (CharacterCodingException e) {
            throw new ApiError(400, "O corpo da requisição não é UTF-8 válido.");
        }
    }

    private static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                int k = "\"\\\n\r\t\b\f".indexOf(c);
                if (k >= 0) sb.append('\\').append("\"\\nrtbf".charAt(k));
                else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                writeJson(sb, e.getKey().toString()); sb.append(':'); writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) { if (i > 0) sb.append(','); writeJson(sb, l.get(i)); }
            sb.append(']');
        } else throw new IllegalArgumentException("cannot write " + v.getClass());
    }

    /** Reader for one flat JSON object whose values are strings, numbers, booleans or null. */
    private static final class JsonReader {
        private static final java.util.regex.Pattern NUMBER =
                java.util.regex.Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
        private final String s; private int i;
        JsonReader(String s) { this.s = s; }

        Map<String, Object> object() {
            Map<String, Object> out = new LinkedHashMap<>();
            expect('{');
            if (peek() == '}') i++;
            else while (true) {
                if (peek() != '"') throw fail("esperava o nome de um campo");
                String key = string(); expect(':'); out.put(key, value());
                char c = peek(); i++;
                if (c == '}') break;
                if (c != ',') throw fail("esperava ',' ou '}'");
            }
            if (peek() != 0) throw fail("conteúdo extra após o objeto");
            return out;
        }

        private Object value() {
            char c = peek();
            if (c == '"') return string();
            if (c == '-' || (c >= '0' && c <= '9')) return number();
            for (String lit : new String[] {"true", "false", "null"})
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            if (c == '{' || c == '[') throw fail("apenas objetos simples (sem objetos ou listas aninhados) são aceitos");
            throw fail("valor inesperado");
        }

        private String string() {
            i++; // opening quote
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw fail("texto sem aspas de fechamento");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c < 0x20) throw fail("caractere de controle dentro de texto");
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw fail("escape incompleto");
                char e = s.charAt(i++);
                int k = "\"\\/bfnrt".indexOf(e);
                if (k >= 0) sb.append("\"\\/\b\f\n\r\t".charAt(k));
                else if (e != 'u') throw fail("escape inválido \\" + e);
                else if (i + 4 > s.length() || !s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) throw fail("escape \\u inválido");
                else { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            }
        }

        private Number number() {
            java.util.regex.Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw fail("número inválido");
            String n = m.group(); i = m.end();
            try { return n.matches("-?\\d+") ? (Number) Long.valueOf(n) : (Number) Double.valueOf(n); }
            catch (NumberFormatException e) { return Double.valueOf(n); }
        }

        private char peek() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        private void expect(char c) { if (peek() != c) throw fail("esperava '" + c + "'"); i++; }

        private ApiError fail(String why) { return new ApiError(400, "JSON inválido na posição " + i + ": " + why + "."); }
    }

    public static void main(String[] args) throws IOException {
        int port = 8480; long code = 1, ttl = 600; String name = "1.0.0"; File apk = null;
        try {
            for (int k = 0; k < args.length; k++) {
                String a = args[k], v = k + 1 < args.length ? args[++k] : null;
                if (v == null) throw new IllegalArgumentException("missing value for " + a);
                switch (a) {
                    case "--port" -> port = Integer.parseInt(v);
                    case "--version-code" -> code = Long.parseLong(v);
                    case "--version-name" -> name = v;
                    case "--apk" -> apk = new File(v);
                    case "--ttl" -> ttl = Long.parseLong(v);
                    default -> throw new IllegalArgumentException("unknown option " + a);
                }
            }
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage() + "\nusage: java StubServer.java [--port N] [--version-code N]"
                    + " [--version-name X] [--apk FILE] [--ttl SECONDS]");
            System.exit(2);
        }
        StubServer server = start(port, code, name, apk, ttl);
        System.out.println("stub server on http://localhost:" + server.port());
    }
}
