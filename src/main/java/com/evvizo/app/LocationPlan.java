/*
 * Holds the ordered tunnel configs for one server location, together with the retry and ordering
 * rules used when connecting. A plan is built either from an API response or from the JSON that
 * toJson writes. fromApi is strict about the location id but skips bad or duplicate configs.
 * fromJson restores a saved plan and rejects the whole plan if any config fails. The static
 * helpers move recently failed paths to the end of the try order and compute a doubling retry
 * delay. Quiet decides from a byte counter whether the connection has sat idle for a minute.
 */
package com.evvizo.app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Transport plan for one selected server location. */
public final class LocationPlan {
  public static final long FAILED_FOR_MS = 10 * 60_000L;
  public static final int MAX_RETRY_SECONDS = 30 * 60;

  public String locationId;
  public String name;
  public String countryCode = "";
  public final List<TunnelConfig> configs = new ArrayList<>();
  public int primaryRetrySeconds = 300;

  public String selection() { return "loc:" + locationId; }

  /**
   * Throws if configs is empty, though neither parser returns a plan without configs.
   */
  public TunnelConfig first() {
    return configs.get(0);
  }

  public static LocationPlan fromApi(JSONObject body, String publicKey) throws JSONException {
    LocationPlan plan = new LocationPlan();
    JSONObject location = body.getJSONObject("location");
    plan.locationId = location.getString("id");
    if (!Models.safeId(plan.locationId)) throw new JSONException("location id");
    String locationName = Models.str(location, "name");
    plan.name = locationName == null ? L.t("سرور") : locationName.trim();
    plan.countryCode = Countries.normalize(Models.str(location, "countryCode"));
    plan.primaryRetrySeconds = clampRetry(body.optInt("primaryRetrySeconds", 300));
    JSONArray array = body.getJSONArray("configs");
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      if (item == null) continue;
      try {
        TunnelConfig cfg = TunnelConfig.fromApi(item, publicKey);
        // A config with no server id, or with an id already seen, is dropped, so the first
        // occurrence wins. Every config kept takes the location's name.
        if (cfg.serverId != null && ids.add(cfg.serverId)) {
          cfg.name = plan.name;
          plan.configs.add(cfg);
        }
      } catch (JSONException | IllegalArgumentException ignored) {
      }
    }
    if (plan.configs.isEmpty())
      throw new IllegalArgumentException(L.t("هیچ سروری برای این انتخاب آماده نیست؛ کمی بعد دوباره امتحان کن"));
    return plan;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject root = new JSONObject();
    root.put("location", new JSONObject().put("id", locationId).put("name", name).put("countryCode", countryCode));
    JSONArray array = new JSONArray();
    for (TunnelConfig cfg : configs) array.put(cfg.toJson());
    root.put("configs", array);
    root.put("primaryRetrySeconds", primaryRetrySeconds);
    return root;
  }

  public static LocationPlan fromJson(JSONObject root) throws JSONException {
    LocationPlan plan = new LocationPlan();
    JSONObject location = root.getJSONObject("location");
    plan.locationId = location.getString("id");
    plan.name = location.optString("name", L.t("سرور"));
    plan.countryCode = location.optString("countryCode", "");
    plan.primaryRetrySeconds = clampRetry(root.optInt("primaryRetrySeconds", 300));
    JSONArray array = root.getJSONArray("configs");
    for (int i = 0; i < array.length(); i++) plan.configs.add(TunnelConfig.fromJson(array.getJSONObject(i)));
    if (plan.configs.isEmpty()) throw new JSONException("no configs");
    return plan;
  }

  /**
   * Values under 30 fall back to the 300-second default rather than to 30. For example, 10 gives
   * 300, 90 stays 90, and 5000 is capped at 1800.
   */
  private static int clampRetry(int seconds) {
    return seconds < 30 ? 300 : Math.min(seconds, MAX_RETRY_SECONDS);
  }

  /** Keeps the given order but moves configs that failed within the last ten minutes to the end. */
  public static List<TunnelConfig> tryOrder(List<TunnelConfig> ranked, Map<String, Long> failedAt, long now) {
    List<TunnelConfig> result = new ArrayList<>(), failed = new ArrayList<>();
    for (TunnelConfig cfg : ranked) {
      // Failures are keyed by pathKey, and the split keeps each group's order. If A failed five
      // minutes ago and B and C are healthy, the result is B, C, A.
      Long lastFailure = failedAt == null ? null : failedAt.get(cfg.pathKey());
      if (lastFailure != null && now - lastFailure < FAILED_FOR_MS) failed.add(cfg); else result.add(cfg);
    }
    result.addAll(failed);
    return result;
  }

  /** Doubles the interval per attempt, capped at MAX_RETRY_SECONDS. */
  public static long retryDelayMs(int intervalSeconds, int attempt) {
    // For example, interval 300 with attempt 2 doubles to 600, then 1200, and returns 1,200,000
    // ms. Attempt 5 stops doubling at 2400, which is capped to 1,800,000 ms.
    long seconds = Math.max(30, intervalSeconds);
    for (int i = 0; i < attempt && seconds < MAX_RETRY_SECONDS; i++) seconds *= 2;
    return Math.min(seconds, MAX_RETRY_SECONDS) * 1000L;
  }

  /** True only after a full window of samples with almost no connection byte movement. */
  public static final class Quiet {
    public static final long WINDOW_MS = 60_000L;
    public static final long IDLE_BYTES = 64 * 1024L;
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();

    public void reset() { samples.clear(); }
    public void sample(long now, long counterBytes) {
      long[] last = samples.peekLast();
      // When the counter goes backwards, the history is cleared so a reset counter is never
      // compared with older, larger values.
      if (last != null && counterBytes < last[1]) samples.clear(); // counter went backwards
      samples.addLast(new long[]{now, counterBytes});
      // Trimming keeps samples up to 75 seconds old, and always at least two, so idle() normally
      // still finds one at least 60 seconds old.
      while (samples.size() > 2 && now - samples.peekFirst()[0] > WINDOW_MS + 15_000L)
        samples.pollFirst();
    }

    public boolean idle(long now) {
      long[] last = samples.peekLast();
      if (last == null) return false;
      long[] anchor = null;
      // Samples run oldest first, so the anchor ends up as the newest sample that is at least
      // WINDOW_MS old. For example, 1,000,000 bytes at t=0 and 1,030,000 at t=61 s differ by
      // 30,000, which is under 65,536, so the link counts as idle.
      for (long[] s : samples) if (now - s[0] >= WINDOW_MS) anchor = s; else break;
      return anchor != null && last[1] - anchor[1] < IDLE_BYTES;
    }
  }
}
