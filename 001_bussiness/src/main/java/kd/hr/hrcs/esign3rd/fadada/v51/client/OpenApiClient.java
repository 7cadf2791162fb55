/*
 * Sends each call as one JSON POST to the server URL joined with the call's path, and turns the
 * reply into a BaseRes. Each of the two package-level entry points builds only its extra headers:
 * either a timestamp with an HMAC signature, or the access token. Both then go through invoke,
 * which adds the content type and app id, writes the body and parses the reply envelope. Request
 * bodies and the data part of replies pass through the replaceable JSON strategy, but the envelope
 * is always read with fastjson. Connection and I/O failures surface as ApiException, while a bad
 * HTTP status comes back as a BaseRes.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.exception.ApiException;
import kd.hr.hrcs.esign3rd.fadada.stratey.FastJsonStrategy;
import kd.hr.hrcs.esign3rd.fadada.stratey.JsonStrategy;

/**
 * Talks to the platform over HTTP: each call is a POST of the request as JSON to the server URL
 * plus the call's path, with the app id and either a signature (for the access token) or the
 * access token in headers. The answer is JSON: code, msg, requestId, data.
 */
public class OpenApiClient {

    public static final String HEADER_APP_ID = "X-FASC-App-Id";
    public static final String HEADER_TIMESTAMP = "X-FASC-Timestamp";
    public static final String HEADER_SIGN = "X-FASC-Sign";
    public static final String HEADER_ACCESS_TOKEN = "X-FASC-AccessToken";

    /**
     * Milliseconds: five seconds to connect, thirty to wait on each read of the reply.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 30000;

    private final String appId;
    private final String appSecret;
    private final String serverUrl;
    /**
     * Read afresh on every call, so a strategy set here applies to the calls that follow.
     */
    private JsonStrategy jsonStrategy = new FastJsonStrategy();

    public OpenApiClient(String appId, String appSecret, String serverUrl) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.serverUrl = serverUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public JsonStrategy getJsonStrategy() {
        return jsonStrategy;
    }

    public void setJsonStrategy(JsonStrategy jsonStrategy) {
        this.jsonStrategy = jsonStrategy;
    }

    /**
     * The signature of a token request: HMAC-SHA256 of "appId&timestamp" keyed with the app
     * secret, in lower-case hex.
     */
    public static String sign(String appId, String timestamp, String appSecret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The message is the app id and timestamp joined by '&'. For example, app id "a" with
            // timestamp "123" signs the text "a&123".
            byte[] raw = mac.doFinal((appId + "&" + timestamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(raw.length * 2);
            // %02x keeps the leading zero and prints a negative byte as its unsigned value. Each
            // of the 32 HMAC bytes therefore gives exactly two characters, 64 in all.
            for (byte b : raw) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any JCA failure, such as a missing algorithm or a rejected key, becomes unchecked,
            // so callers of sign need no checked handling.
            throw new IllegalStateException("cannot sign", e);
        }
    }

    /**
     * Asks for an access token, signed with the app secret.
     */
    <T> BaseRes<T> invokeSigned(String path, Object req, Class<T> dataClass) throws ApiException {
        // Read once so the header and the signed text carry the same timestamp; reading the clock
        // twice could make them differ.
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> headers = new java.util.HashMap<>(4);
        headers.put(HEADER_TIMESTAMP, timestamp);
        headers.put(HEADER_SIGN, sign(appId, timestamp, appSecret == null ? "" : appSecret));
        return invoke(path, req, headers, dataClass);
    }

    /**
     * A business call with an access token.
     */
    <T> BaseRes<T> invokeWithToken(String path, String accessToken, Object req, Class<T> dataClass)
        throws ApiException {
        Map<String, String> headers = new java.util.HashMap<>(4);
        // A null token becomes an empty header value, so the header is always sent.
        headers.put(HEADER_ACCESS_TOKEN, accessToken == null ? "" : accessToken);
        return invoke(path, req, headers, dataClass);
    }

    private <T> BaseRes<T> invoke(String path, Object req, Map<String, String> headers, Class<T> dataClass)
        throws ApiException {
        HttpURLConnection conn;
        try {
            // trimSlash drops one trailing slash from the server URL, and the path is appended as
            // given, so the path must begin with its own slash.
            conn = (HttpURLConnection) new URL(trimSlash(serverUrl) + path).openConnection();
        } catch (IOException | ClassCastException e) {
            throw new ApiException("bad server url " + serverUrl, e);
        }
        BaseRes<T> res = new BaseRes<>();
        try {
            // Every setting and header must be in place before getOutputStream, which connects;
            // HttpURLConnection rejects them afterwards.
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty(HEADER_APP_ID, appId == null ? "" : appId);
            // Caller headers are set after the app id, so a caller header of the same name would
            // replace it.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // A null request still sends a body, the empty object "{}".
            byte[] body = (req == null ? "{}" : jsonStrategy.toJson(req)).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            res.setHttpStatusCode(status);
            // For codes of 400 and above the body is in the error stream, which may be null.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : read(in);
            // Anything but a 200 with a body returns early with only the status and a message, and
            // that includes other 2xx and 3xx codes. The code stays null, so isSuccess is false.
            if (status != 200 || text.isEmpty()) {
                res.setMsg("http status " + status);
                return res;
            }
            // The envelope is read with fastjson whatever strategy is set. A body that does not
            // parse as a JSON object throws fastjson's runtime exception, not ApiException.
            JSONObject json = JSON.parseObject(text);
            res.setCode(json.getString("code"));
            res.setMsg(json.getString("msg"));
            res.setRequestId(json.getString("requestId"));
            // Only the data part goes through the strategy: it is serialised again and parsed into
            // dataClass. A null dataClass leaves the data unset.
            JSONObject data = json.getJSONObject("data");
            if (data != null && dataClass != null) {
                res.setData(jsonStrategy.toJavaBean(data.toJSONString(), dataClass));
            }
            return res;
        } catch (IOException e) {
            throw new ApiException("cannot reach " + serverUrl + path, e);
        } finally {
            // Runs on every exit, including the early return and the exceptions above.
            conn.disconnect();
        }
    }

    /**
     * Removes at most one slash: "base/" becomes "base", while "base//" becomes "base/".
     */
    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream and never 0 with a non-empty buffer, so the
            // loop stops only at the end.
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the reply declares.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
