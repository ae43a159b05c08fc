package com.dranetor.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the wallet backend, which can't be had here: a small HTTP server on localhost that
 * answers the calls the app makes (see {@link Backend} for the routes), from in-memory state seeded
 * by backend/seed.json. It is not a real exchange and computes no more than the app needs.
 * Run: {@code java -cp ... com.dranetor.stubs.backend.WalletServer [port]}.
 */
public final class WalletServer {

    /** One parsed request. Form and multipart fields land in {@code form}, uploaded files' bytes in {@code files}. */
    public static final class Req {
        public String method;
        public String path;
        public Matcher match;
        public final Map<String, List<String>> query = new LinkedHashMap<>();
        public final Map<String, List<String>> form = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public JsonObject json;
        public Map<String, List<String>> headers;
        public State.User user;

        /** A query or form value, or null. */
        public String param(String name) {
            List<String> v = query.containsKey(name) ? query.get(name) : form.get(name);
            if (v == null && json != null && json.has(name) && !json.get(name).isJsonNull()) {
                JsonElement e = json.get(name);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        public List<String> params(String name) {
            List<String> v = query.get(name);
            return v == null ? new ArrayList<>() : v;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue().get(0);
            }
            return null;
        }
    }

    /** A reply: status and a JSON body (null for an empty body; bytes for an image). */
    public static final class Resp {
        final int status;
        final Object body;

        Resp(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    public interface Handler {
        Object handle(Req req) throws HttpError;
    }

    /** Thrown by a handler to answer with an error body in the app's ErrorResponse shape. */
    public static final class HttpError extends Exception {
        final int status;
        final String code;

        public HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean open;
        final Handler handler;

        Route(String method, String regex, boolean open, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.open = open;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Gson gson = new Gson();
    private final HttpServer server;
    public final State state;

    public WalletServer(int port) throws IOException {
        state = State.seed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        new Backend(this, state).register();
    }

    /** A route that needs a valid token. Paths are full paths, e.g. "/v2/balance/". */
    public void on(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, false, handler));
    }

    /** A route that answers without a token. */
    public void open(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, true, handler));
    }

    public WalletServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app is pointed at. */
    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/v2/";
    }

    private void serve(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            resp = dispatch(ex);
        } catch (HttpError e) {
            JsonObject err = new JsonObject();
            err.addProperty("code", e.code);
            err.addProperty("message", e.getMessage());
            err.addProperty("error", e.getMessage());
            // "field: reason" messages also name their field, as the app's ErrorResponse.errors list does.
            Matcher field = Pattern.compile("([a-z_]+): (.+)").matcher(e.getMessage());
            if (field.matches()) {
                JsonObject one = new JsonObject();
                one.addProperty("code", e.code);
                one.addProperty("message", field.group(2));
                one.addProperty("namespace", field.group(1));
                com.google.gson.JsonArray errors = new com.google.gson.JsonArray();
                errors.add(one);
                err.add("errors", errors);
            }
            resp = new Resp(e.status, err);
        } catch (RuntimeException e) {
            JsonObject err = new JsonObject();
            err.addProperty("code", "serverError");
            err.addProperty("message", String.valueOf(e));
            resp = new Resp(500, err);
        }
        byte[] out = resp.body == null ? new byte[0] : resp.body instanceof byte[] ? (byte[]) resp.body
                : (resp.body instanceof String ? (String) resp.body : gson.toJson(resp.body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", resp.body instanceof byte[] ? "image/jpeg" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(resp.status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private Resp dispatch(HttpExchange ex) throws IOException, HttpError {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        req.headers = ex.getRequestHeaders();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), req.query);
        byte[] body = readAll(ex.getRequestBody());
        String type = req.header("Content-Type");
        if (type != null && body.length > 0) {
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), req.form);
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, req);
            } else if (type.contains("json")) {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) req.json = e.getAsJsonObject();
            }
        }
        boolean pathFound = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(req.path);
            if (!m.matches()) continue;
            pathFound = true;
            if (!r.method.equals(req.method)) continue;
            req.match = m;
            if (!r.open) {
                String auth = req.header("Authorization");
                req.user = auth == null ? null : state.byToken(auth.replaceFirst("^(Token|Bearer) ", ""));
                if (req.user == null) throw new HttpError(401, "notAuthenticated", "Authentication credentials were not provided.");
            }
            synchronized (state) {
                Object out = r.handler.handle(req);
                return new Resp(200, out);
            }
        }
        throw new HttpError(pathFound ? 405 : 404, "notFound", req.method + " " + req.path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static void parseUrlEncoded(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** Keeps text parts as values and files as "file:<name>:<size>", with their bytes in the request's files. */
    private static void parseMultipart(byte[] body, String type, Req req) {
        String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = part.substring(0, sep);
            String value = part.substring(sep + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            boolean isFile = file.find();
            if (isFile) req.files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            String v = isFile ? "file:" + file.group(1) + ":" + value.length()
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            req.form.computeIfAbsent(name.group(1), x -> new ArrayList<>()).add(v);
        }
    }

    public static void main(String[] args) throws IOException {
        WalletServer s = new WalletServer(args.length > 0 ? Integer.parseInt(args[0]) : 8077).start();
        System.out.println("wallet stand-in listening on " + s.apiUrl());
    }
}
