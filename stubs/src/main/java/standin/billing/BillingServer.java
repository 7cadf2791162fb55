// Stand-in for the billing (charge) server: a small HTTP server on this machine. A registered service asks
// for an access token; the server answers unpaid unless the service was set paid by the caller's own call,
// and for a paid service it answers code 0 and then delivers the token to the redirect endpoint
// (here: the listener set with onDeliver, which plays that endpoint).
package standin.billing;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BillingServer {

    private static BillingServer running;

    private final HttpServer http;
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, Boolean> paid = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> sites = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private volatile Consumer<Map<String, Object>> delivery;
    private volatile int tokenLifeSeconds = 3600;

    private BillingServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/tenant/cloud_auth/get_access_token.do", this::token);
        http.createContext("/tenant/lic_grp/get_site_detail.do", this::siteDetail);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public static synchronized BillingServer start(int port) {
        if (running != null) {
            running.stop();
        }
        try {
            running = new BillingServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the billing stand-in", e);
        }
        return running;
    }

    public synchronized void stop() {
        http.stop(0);
        if (running == this) {
            running = null;
        }
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    /**
     * A service of a data centre (account), unpaid until set otherwise.
     */
    public BillingServer addService(String serviceId, String serviceKey, String accountId) {
        keys.put(serviceId, serviceKey);
        accounts.put(serviceId, accountId);
        return this;
    }

    /**
     * Only a caller's own call makes a service paid.
     */
    public BillingServer setPaid(String serviceId, boolean isPaid) {
        paid.put(serviceId, isPaid);
        return this;
    }

    /**
     * The site (signing quota) figures of a paid service: its total and each reduction
     * ({"reduceDate": "yyyy-MM-dd", "reduceCount": n}); used = the reductions' sum.
     */
    public BillingServer setSites(String serviceId, int totalSite, List<Map<String, Object>> reductions) {
        int used = 0;
        for (Map<String, Object> r : reductions) {
            used += Integer.parseInt(String.valueOf(r.get("reduceCount")));
        }
        Map<String, Object> detail = new HashMap<>();
        detail.put("totalSite", totalSite);
        detail.put("usedSite", used);
        detail.put("remainSite", totalSite - used);
        detail.put("siteSubTotalInfos", new ArrayList<>(reductions));
        sites.put(serviceId, detail);
        return this;
    }

    /**
     * Who receives delivered tokens (accountId, access_token, stop_time "yyyy-MM-dd HH:mm:ss").
     */
    public BillingServer onDeliver(Consumer<Map<String, Object>> delivery) {
        this.delivery = delivery;
        return this;
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void siteDetail(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String serviceId = query.get("service_id");
        synchronized (this) {
            requests.add(serviceId);
        }
        JSONObject answer = check(serviceId, query);
        if (answer == null) {
            answer = new JSONObject();
            answer.put("code", 0);
            Map<String, Object> detail = sites.get(serviceId);
            answer.put("data", detail == null ? new HashMap<>() : detail);
        }
        reply(exchange, answer);
    }

    /** The refusal for an unknown service, a wrong key or an unpaid service; null when served. */
    private JSONObject check(String serviceId, Map<String, String> query) {
        JSONObject answer = new JSONObject();
        String key = serviceId == null ? null : keys.get(serviceId);
        if (key == null || !key.equals(query.get("service_key"))) {
            answer.put("code", 2);
            answer.put("msg", "unknown service or wrong key");
            return answer;
        }
        if (!Boolean.TRUE.equals(paid.get(serviceId))) {
            answer.put("code", 1);
            answer.put("msg", "unpaid");
            return answer;
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String serviceId = query.get("service_id");
        synchronized (this) {
            requests.add(serviceId);
        }
        JSONObject answer = new JSONObject();
        String key = serviceId == null ? null : keys.get(serviceId);
        if (key == null || !key.equals(query.get("service_key"))) {
            answer.put("code", 2);
            answer.put("msg", "unknown service or wrong key");
        } else if (!Boolean.TRUE.equals(paid.get(serviceId))) {
            answer.put("code", 1);
            answer.put("msg", "unpaid");
        } else {
            answer.put("code", 0);
            answer.put("msg", "accepted");
            deliverLater(accounts.get(serviceId));
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void deliverLater(String accountId) {
        Consumer<Map<String, Object>> target = delivery;
        if (target == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("accountId", accountId);
        data.put("access_token", UUID.randomUUID().toString().replace("-", ""));
        data.put("stop_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            .format(new Date(System.currentTimeMillis() + tokenLifeSeconds * 1000L)));
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            target.accept(data);
        }, "billing-delivery");
        thread.setDaemon(true);
        thread.start();
    }
}
