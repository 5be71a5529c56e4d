/*
 * Looks up the user's ISP from the API, keyed by the Android network handle, so each network keeps
 * its own answer. get() answers from the cache, or it returns null and queues at most one request
 * per handle on a single daemon thread. The worker records the result under the class lock and, on
 * success, posts notify to the main looper. A failed handle is skipped for RETRY_MS. Requests are
 * made only in account mode with a token and an https base.
 */
package com.evvizo.app;

import android.content.Context;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Learns and caches who the user's ISP is, per network. A lookup never blocks the
 * caller: every answer is learned in the background and cached. Failures are retried
 * only after three minutes.
 */
final class IspName {

  private static final ExecutorService ONE = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "isp-name");
    thread.setDaemon(true);
    return thread;
  });

  private static final long RETRY_MS = 180_000L;

  /**
   * FOUND, FAILED and ASKING are all guarded by the IspName class lock, and nothing here ever
   * removes entries from FOUND, so an answer is kept for the life of the process.
   */
  private static final Map<Long, String[]> FOUND = new HashMap<>();

  private static final Map<Long, Long> FAILED = new HashMap<>();

  private static final Set<Long> ASKING = new HashSet<>();

  private IspName() {}

  /**
   * key + name of the user's ISP on this network, or null. When an answer arrives
   * later, notify is posted on the main thread.
   */
  static synchronized String[] get(Context ctx, Network net, Runnable notify) {
    if (net == null) return null;
    long handle = net.getNetworkHandle();
    String[] known = FOUND.get(handle);
    if (known != null) return known;
    Long failedAt = FAILED.get(handle);
    // A handle already being asked, or one that failed less than 180 s ago, gets null without
    // starting a new request.
    if (ASKING.contains(handle) || (failedAt != null && System.currentTimeMillis() - failedAt < RETRY_MS)) {
      return null;
    }
    Store store = App.store(ctx);
    String token = store.token();
    if (token == null || !"account".equals(store.mode())) return null;
    String base = Api.base(store);
    if (!base.startsWith("https://")) return null;
    // The handle is marked before queuing, so another get() for it during the request does not
    // queue a second one.
    ASKING.add(handle);

    ONE.execute(() -> {
      String[] result = ask(net, base + "/api/v1/client/isp", token);
      synchronized (IspName.class) {
        ASKING.remove(handle);
        if (result == null) {
          FAILED.put(handle, System.currentTimeMillis());
        } else {
          FOUND.put(handle, result);
        }
      }
      // notify runs only on success; after a failure the caller hears nothing until a later get()
      // retries once RETRY_MS has passed.
      if (result != null) new Handler(Looper.getMainLooper()).post(notify);
    });
    return null;
  }

  /** key + name as the server sees this request, or null. */
  private static String[] ask(Network net, String address, String token) {
    HttpURLConnection conn = null;
    try {
      // Opening the connection through net sends the request over that network, so the server sees
      // the network whose handle is the key.
      conn = (HttpURLConnection) net.openConnection(new URL(address));
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setUseCaches(false);
      // Redirects are not followed, so a 3xx response returns null like any other non-200.
      conn.setInstanceFollowRedirects(false);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("User-Agent", "evviZo/5.13.0");
      conn.setRequestProperty("Authorization", "Bearer " + token);
      if (conn.getResponseCode() != 200) return null;

      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = conn.getInputStream()) {
        // The loop checks the size before each write, so the body stops near 4096 bytes but can
        // pass that by less than one buffer.
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0 && body.size() < 4096) body.write(buf, 0, n);
      }
      // A body without an isp object throws here, which returns null.
      JSONObject isp = new JSONObject(body.toString("UTF-8")).getJSONObject("isp");
      // A missing key or name still counts as an answer, and is cached.
      return new String[] {isp.optString("key", "unknown"), isp.optString("name", "")};
    } catch (Exception e) {
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }
}
