// Stand-in for the e-sign provider's server (open API v5.1): a small HTTP server on this machine that keeps
// applications, corporates, seals, free-sign grants and sign tasks in memory and answers the calls the
// project makes on them.
package standin.esign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FddServer {

    public static final String OK = "100000";
    public static final String UNKNOWN_APP = "100001";
    public static final String BAD_TOKEN = "100002";
    public static final String BAD_SIGN = "100003";
    public static final String BAD_PARAM = "100011";
    public static final String UNKNOWN_CORP = "215008";
    public static final String UNKNOWN_BUSINESS = "215015";
    public static final String UNKNOWN_SEAL = "215016";
    public static final String UNKNOWN_TASK = "210002";
    public static final String NOT_OWNER = "210003";
    public static final String UNKNOWN_DOC = "210004";

    private static final long DAY = 24L * 3600L * 1000L;

    private static FddServer running;

    private final HttpServer http;
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> corps = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> seals = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tasks = new ConcurrentHashMap<>();
    private final List<String> calls = new ArrayList<>();

    private FddServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /**
     * Starts the server on the port (0: any free port); a server already running is stopped first.
     */
    public static synchronized FddServer start(int port) {
        if (running != null) {
            running.stop();
        }
        try {
            running = new FddServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the e-sign provider stand-in", e);
        }
        return running;
    }

    public static synchronized FddServer running() {
        return running;
    }

    public synchronized void stop() {
        http.stop(0);
        if (running == this) {
            running = null;
        }
    }

    /**
     * The server's base URL, e.g. http://localhost:40123.
     */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public FddServer addApp(String appId, String appSecret) {
        apps.put(appId, appSecret);
        return this;
    }

    /**
     * A corporate (its open id) with the business ids it knows.
     */
    public FddServer addCorp(String openCorpId, String... businessIds) {
        corps.computeIfAbsent(openCorpId, k -> ConcurrentHashMap.newKeySet())
            .addAll(java.util.Arrays.asList(businessIds));
        return this;
    }

    /**
     * A seal of a corporate; category e.g. official_seal, status enable / disable / cancelled.
     */
    public FddServer addSeal(String openCorpId, long sealId, String name, String category, String status) {
        JSONObject seal = new JSONObject(new LinkedHashMap<>());
        seal.put("openCorpId", openCorpId);
        seal.put("sealId", sealId);
        seal.put("sealName", name);
        seal.put("categoryType", category);
        seal.put("sealStatus", status);
        seal.put("freeSignInfos", new JSONArray());
        seals.put(sealId, seal);
        return this;
    }

    /**
     * The corporate let the business sign with the seal without verification until expiresTime.
     */
    public FddServer grantFreeSign(long sealId, String businessId, long expiresTime) {
        JSONObject seal = seals.get(sealId);
        if (seal == null) {
            throw new IllegalArgumentException("no seal " + sealId);
        }
        JSONArray grants = seal.getJSONArray("freeSignInfos");
        grants.removeIf(g -> businessId.equals(((JSONObject) g).getString("businessId")));
        JSONObject grant = new JSONObject(new LinkedHashMap<>());
        grant.put("businessId", businessId);
        grant.put("expiresTime", String.valueOf(expiresTime));
        grants.add(grant);
        return this;
    }

    /**
     * A sign task of an owner corporate with its documents (ids 1..docCount).
     */
    public FddServer addSignTask(String signTaskId, String ownerOpenCorpId, int docCount) {
        JSONObject task = new JSONObject();
        task.put("owner", ownerOpenCorpId);
        task.put("docCount", docCount);
        tasks.put(signTaskId, task);
        return this;
    }

    /**
     * Loads state: {"apps": {id: secret}, "corps": {openCorpId: [businessId...]}, "seals": [{openCorpId,
     * sealId, sealName, categoryType, sealStatus, freeSign: {businessId: expiresTime}}], "tasks":
     * {signTaskId: {owner, docCount}}}.
     */
    public FddServer load(JSONObject state) {
        JSONObject appsJson = state.getJSONObject("apps");
        if (appsJson != null) {
            appsJson.forEach((k, v) -> addApp(k, String.valueOf(v)));
        }
        JSONObject corpsJson = state.getJSONObject("corps");
        if (corpsJson != null) {
            corpsJson.forEach((k, v) -> addCorp(k, ((JSONArray) v).toArray(new String[0])));
        }
        JSONArray sealsJson = state.getJSONArray("seals");
        if (sealsJson != null) {
            for (Object o : sealsJson) {
                JSONObject s = (JSONObject) o;
                addSeal(s.getString("openCorpId"), s.getLongValue("sealId"), s.getString("sealName"),
                    s.getString("categoryType"), s.getString("sealStatus"));
                JSONObject grants = s.getJSONObject("freeSign");
                if (grants != null) {
                    grants.forEach((b, t) -> grantFreeSign(s.getLongValue("sealId"), b, expires(t)));
                }
            }
        }
        JSONObject tasksJson = state.getJSONObject("tasks");
        if (tasksJson != null) {
            tasksJson.forEach((k, v) -> addSignTask(k, ((JSONObject) v).getString("owner"),
                ((JSONObject) v).getIntValue("docCount")));
        }
        return this;
    }

    /**
     * An expiry given as epoch millis, or as "+N" days from now.
     */
    private static long expires(Object value) {
        String text = String.valueOf(value);
        if (text.startsWith("+")) {
            return System.currentTimeMillis() + Long.parseLong(text.substring(1)) * DAY;
        }
        return Long.parseLong(text);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            if ("GET".equals(exchange.getRequestMethod()) && path.equals("/free-sign")) {
                reply(exchange, 200, freeSign(query(exchange.getRequestURI().getRawQuery())).toJSONString());
                return;
            }
            JSONObject req = JSON.parseObject(read(exchange.getRequestBody()));
            if (req == null) {
                req = new JSONObject();
            }
            synchronized (this) {
                calls.add(path);
            }
            JSONObject answer = answer(path, exchange, req);
            if (answer == null) {
                reply(exchange, 404, "");
                return;
            }
            reply(exchange, 200, answer.toJSONString());
        } catch (RuntimeException e) {
            reply(exchange, 500, e.toString());
        }
    }

    private JSONObject answer(String path, HttpExchange exchange, JSONObject req) {
        String appId = exchange.getRequestHeaders().getFirst("X-FASC-App-Id");
        if ("/service/get-access-token".equals(path)) {
            String secret = apps.get(appId);
            if (secret == null) {
                return result(UNKNOWN_APP, "unknown app " + appId, null);
            }
            String timestamp = exchange.getRequestHeaders().getFirst("X-FASC-Timestamp");
            String sign = exchange.getRequestHeaders().getFirst("X-FASC-Sign");
            if (timestamp == null || !hmac(appId + "&" + timestamp, secret).equals(sign)) {
                return result(BAD_SIGN, "bad signature", null);
            }
            // Tokens issued here stay valid for as long as this stub runs, although the answer
            // gives an expiresIn of 7200 seconds, after which the provider's access tokens lapse.
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, appId);
            JSONObject data = new JSONObject();
            data.put("accessToken", token);
            data.put("expiresIn", "7200");
            return result(OK, "success", data);
        }
        String token = exchange.getRequestHeaders().getFirst("X-FASC-AccessToken");
        if (token == null || !appId.equals(tokens.get(token))) {
            return result(BAD_TOKEN, "invalid access token", null);
        }
        switch (path) {
            case "/seal/get-list":
                return sealList(req);
            case "/seal/get-detail":
                return sealDetail(req);
            case "/seal/free-sign/get-url":
                return freeSignUrl(req);
            case "/sign-task/owner/get-download-url":
                return downloadUrl(req);
            default:
                return null;
        }
    }

    private JSONObject sealList(JSONObject req) {
        String corp = req.getString("openCorpId");
        if (!corps.containsKey(corp)) {
            return result(UNKNOWN_CORP, "unknown corporate " + corp, null);
        }
        JSONArray categories = req.getJSONObject("listFilter") == null ? null
            : req.getJSONObject("listFilter").getJSONArray("categoryType");
        JSONArray list = new JSONArray();
        seals.values().stream().filter(s -> corp.equals(s.getString("openCorpId")))
            .filter(s -> categories == null || categories.contains(s.getString("categoryType")))
            .sorted((a, b) -> Long.compare(a.getLongValue("sealId"), b.getLongValue("sealId")))
            .forEach(s -> list.add(view(s)));
        JSONObject data = new JSONObject();
        data.put("sealInfos", list);
        return result(OK, "success", data);
    }

    private JSONObject sealDetail(JSONObject req) {
        JSONObject seal = seals.get(req.getLongValue("sealId"));
        if (seal == null || !seal.getString("openCorpId").equals(req.getString("openCorpId"))) {
            return result(UNKNOWN_SEAL, "unknown seal " + req.get("sealId"), null);
        }
        return result(OK, "success", view(seal));
    }

    private JSONObject freeSignUrl(JSONObject req) {
        String corp = req.getString("openCorpId");
        if (!corps.containsKey(corp)) {
            return result(UNKNOWN_CORP, "unknown corporate " + corp, null);
        }
        String business = req.getString("businessId");
        if (business == null || !corps.get(corp).contains(business)) {
            return result(UNKNOWN_BUSINESS, "unknown businessId " + business, null);
        }
        JSONArray ids = req.getJSONArray("sealIds");
        if (ids == null || ids.isEmpty()) {
            return result(BAD_PARAM, "sealIds is empty", null);
        }
        Set<String> idTexts = new LinkedHashSet<>();
        for (Object id : ids) {
            JSONObject seal = seals.get(Long.valueOf(String.valueOf(id)));
            if (seal == null || !corp.equals(seal.getString("openCorpId"))) {
                return result(UNKNOWN_SEAL, "unknown seal " + id, null);
            }
            idTexts.add(String.valueOf(id));
        }
        JSONObject data = new JSONObject();
        data.put("freeSignUrl", url() + "/free-sign?openCorpId=" + corp + "&businessId=" + business + "&sealIds="
            + String.join(",", idTexts));
        return result(OK, "success", data);
    }

    /**
     * The user opened the free-sign link and agreed: the seals are granted for 365 days. The answer
     * is the callback body the provider sends for each seal.
     */
    private JSONObject freeSign(Map<String, String> query) {
        long expires = System.currentTimeMillis() + 365L * DAY;
        JSONArray events = new JSONArray();
        for (String id : query.getOrDefault("sealIds", "").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            grantFreeSign(Long.parseLong(id), query.get("businessId"), expires);
            JSONObject event = new JSONObject(new LinkedHashMap<>());
            event.put("openCorpId", query.get("openCorpId"));
            event.put("sealId", Long.parseLong(id));
            event.put("businessId", query.get("businessId"));
            event.put("expiresTime", String.valueOf(expires));
            events.add(event);
        }
        JSONObject answer = new JSONObject();
        answer.put("event", "seal-authorize-free-sign");
        answer.put("bizContents", events);
        return answer;
    }

    private JSONObject downloadUrl(JSONObject req) {
        JSONObject task = tasks.get(req.getString("signTaskId"));
        if (task == null) {
            return result(UNKNOWN_TASK, "unknown sign task " + req.getString("signTaskId"), null);
        }
        JSONObject owner = req.getJSONObject("ownerId");
        if (owner == null || !task.getString("owner").equals(owner.getString("openId"))) {
            return result(NOT_OWNER, "not the owner of the sign task", null);
        }
        int doc;
        try {
            doc = Integer.parseInt(req.getString("id"));
        } catch (NumberFormatException e) {
            return result(UNKNOWN_DOC, "unknown document " + req.getString("id"), null);
        }
        if (doc < 1 || doc > task.getIntValue("docCount")) {
            return result(UNKNOWN_DOC, "unknown document " + doc, null);
        }
        JSONObject data = new JSONObject();
        data.put("downloadUrl", url() + "/files/" + req.getString("signTaskId") + "-" + doc + ".pdf");
        return result(OK, "success", data);
    }

    private JSONObject view(JSONObject seal) {
        JSONObject view = new JSONObject(new LinkedHashMap<>(seal));
        view.remove("openCorpId");
        view.put("picFileUrl", url() + "/files/seal-" + seal.getLongValue("sealId") + ".png");
        return view;
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        byte[] body;
        if (name.startsWith("seal-") && name.endsWith(".png")) {
            body = new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 0};
        } else if (name.endsWith(".pdf")) {
            body = ("%PDF-1.4\n% " + name + "\n").getBytes(StandardCharsets.US_ASCII);
        } else {
            reply(exchange, 404, "");
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject result(String code, String msg, Object data) {
        JSONObject answer = new JSONObject(new LinkedHashMap<>());
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("requestId", UUID.randomUUID().toString());
        answer.put("data", data);
        return answer;
    }

    private static String hmac(String text, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
