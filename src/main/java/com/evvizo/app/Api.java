/*
 * Sends HTTPS requests to the site at BASE and turns every outcome into a JSON object, an image
 * byte array or an Api.Error. call and peek share one private path that refuses a non-https base,
 * sends an optional JSON body with a bearer token, reads the reply through read, and maps error
 * statuses, unparsable bodies and network exceptions to Error codes. Only call reports outcomes to
 * Blocked.seen. bytes repeats the same checks for a single image GET with a size cap.
 */
package com.evvizo.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPS requests to the site: JSON calls and a binary GET for images.
 */
public final class Api {
    private Api() {}

    static final String BASE = "https://api.example";

    /**
     * Strips every trailing slash from BASE so that joining it with a path that begins with "/"
     * never yields a doubled slash; a base ending in "//" loses both.
     */
    public static String base(Store store) {
        String url = BASE;
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    public static JSONObject call(Store store, String method, String path, JSONObject body,
                                  String bearer) throws Error {
        return call(store, method, path, body, bearer, true);
    }

    /** GET whose result is not reported to {@link Blocked}. */
    static JSONObject peek(Store store, String path, String bearer) throws Error {
        return call(store, "GET", path, null, bearer, false);
    }

    private static JSONObject call(Store store, String method, String path, JSONObject body,
            String bearer, boolean track) throws Error {
        // Reporting needs both track and a bearer: peek passes false, and a request without a
        // bearer is never reported, even through call.
        String tracked = track ? bearer : null;
        // Checked before any connection opens, so a non-https base fails with status 0 and code
        // "insecure" without touching the network.
        if (!base(store).startsWith("https://")) {
            throw new Error(0, "insecure", L.t("آدرس سایت امن (https) نیست"), 0);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base(store) + path).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply reaches the status checks below instead
            // of being fetched from another location.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "evviZo/5.13.0");
            if (bearer != null) conn.setRequestProperty("Authorization", "Bearer " + bearer);
            if (body != null) {
                // The body is encoded once so the length given to setFixedLengthStreamingMode
                // matches the bytes written exactly.
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = conn.getResponseCode();
            // Error replies are read from the error stream, which may be null; a null stream
            // counts as an empty body.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : read(in);
            // An empty body is only an error for 4xx/5xx; otherwise it yields an empty object.
            if (status == 204 || text.isEmpty()) {
                if (status >= 400) throw new Error(status, "http_" + status, L.f("خطای سرور ({0})", status), 0);
                if (tracked != null) Blocked.seen(status, null, null, null);
                return new JSONObject();
            }
            JSONObject out;
            try {
                out = new JSONObject(text);
            } catch (JSONException e) {
                throw new Error(status, "bad_response", L.f("پاسخ نامعتبر از سایت ({0})", status), 0);
            }
            // Any status of 300 or above with a JSON body ends here: message falls back to a
            // generic text, code falls back to "http_<status>", and an empty field becomes null.
            if (status >= 400 || (status >= 300 && status < 400)) {
                int retryAfter = 0;
                // A numeric header such as "120" gives 120; a missing or non-numeric value leaves
                // 0.
                try { retryAfter = Integer.parseInt(conn.getHeaderField("Retry-After")); } catch (Exception ignored) {}
                String message = out.optString("message", "");
                if (message.isEmpty()) message = L.f("خطا ({0})", status);
                String field = out.optString("field", "");
                String code = out.optString("error", "http_" + status);
                if (tracked != null) Blocked.seen(status, code, out, message);
                throw new Error(status, code, message, retryAfter, field.isEmpty() ? null : field, out);
            }
            if (tracked != null) Blocked.seen(status, null, null, null);
            return out;
        } catch (Error e) {
            throw e;
        } catch (UnknownHostException e) {
            // Each IOException subclass is caught before IOException itself so that it keeps its
            // own code; status 0 in these errors means no HTTP reply was received.
            throw new Error(0, "offline", L.t("سایت پیدا نشد؛ اینترنت را بررسی کن"), 0);
        } catch (SocketTimeoutException e) {
            throw new Error(0, "timeout", L.t("سایت جواب نداد؛ دوباره امتحان کن"), 0);
        } catch (SSLException e) {
            throw new Error(0, "tls", L.t("ارتباط امن با سایت برقرار نشد"), 0);
        } catch (IOException e) {
            // Also reached when read rejects a body over 1 MiB, so an oversized reply is reported
            // as "network".
            throw new Error(0, "network", L.t("ارتباط با سایت برقرار نشد"), 0);
        } finally {
            // Runs on every outcome and releases the connection even when an Error is thrown.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * One binary GET for an image of at most maxBytes bytes; throws like {@link #call}.
     */
    public static byte[] bytes(Store store, String path, String bearer, int maxBytes) throws Error {
        if (!base(store).startsWith("https://")) {
            throw new Error(0, "insecure", L.t("آدرس سایت امن (https) نیست"), 0);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base(store) + path).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept", "image/*");
            conn.setRequestProperty("User-Agent", "evviZo/5.13.0");
            if (bearer != null) conn.setRequestProperty("Authorization", "Bearer " + bearer);
            int status = conn.getResponseCode();
            // Only an exact 200 is accepted; redirects and other 2xx replies such as 204 fail with
            // code http_<status>.
            if (status != 200) throw new Error(status, "http_" + status, L.f("خطا ({0})", status), 0);
            String type = conn.getContentType();
            if (type == null || !type.startsWith("image/")) {
                throw new Error(status, "bad_response", L.t("پاسخ نامعتبر از سایت"), 0);
            }
            // getContentLengthLong returns -1 when the length is unknown, which passes this check
            // and leaves the limit to the loop below.
            if (conn.getContentLengthLong() > maxBytes) {
                throw new Error(status, "too_large", L.t("پاسخ نامعتبر از سایت"), 0);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                int total = 0;
                int read;
                while ((read = in.read(chunk)) > 0) {
                    total += read;
                    // Counted before writing, so a reply of exactly maxBytes is accepted; with
                    // maxBytes 100000, a reply of 100001 bytes fails as too_large.
                    if (total > maxBytes) {
                        throw new Error(status, "too_large", L.t("پاسخ نامعتبر از سایت"), 0);
                    }
                    out.write(chunk, 0, read);
                }
                return out.toByteArray();
            }
        } catch (Error e) {
            throw e;
        } catch (UnknownHostException e) {
            throw new Error(0, "offline", L.t("سایت پیدا نشد؛ اینترنت را بررسی کن"), 0);
        } catch (SocketTimeoutException e) {
            throw new Error(0, "timeout", L.t("سایت جواب نداد؛ دوباره امتحان کن"), 0);
        } catch (SSLException e) {
            throw new Error(0, "tls", L.t("ارتباط امن با سایت برقرار نشد"), 0);
        } catch (IOException e) {
            throw new Error(0, "network", L.t("ارتباط با سایت برقرار نشد"), 0);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and allows at most 1,048,576 bytes: 128 full 8192-byte
     * chunks fit exactly, while a 129th pushes the total to 1,056,768 and throws.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int total = 0;
        int read;
        while ((read = in.read(chunk)) > 0) {
            total += read;
            if (total > 1024 * 1024) throw new IOException("response too large");
            out.write(chunk, 0, read);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Status 0 means no HTTP reply was received; field and body are set only for error replies
     * that carried JSON.
     */
    public static final class Error extends Exception {
        public final int status;
        public final String code;
        public final int retryAfter;
        public final String field;
        public final JSONObject body;

        Error(int status, String code, String message, int retryAfter) {
            this(status, code, message, retryAfter, null, null);
        }

        Error(int status, String code, String message, int retryAfter, String field, JSONObject body) {
            super(message);
            this.status = status;
            this.code = code;
            this.retryAfter = retryAfter;
            this.field = field;
            this.body = body;
        }

        public boolean unauthorized() { return status == 401; }
    }
}
