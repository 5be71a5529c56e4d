/*
 * STAND-IN, not part of the app: the telemetry part of the stand-in site (see Site.java). It stands
 * in for the site's problem reports (POST /api/v1/client/problems), match reports
 * (POST /api/v1/client/matches, whose reply carries {"health":{"pending":<run id>}} while the
 * account has a health run open) and server health runs (GET and POST /api/v1/client/health),
 * api.md 9.7-9.9. It keeps what each account sent; the public methods are test hooks that read it
 * and open a health run.
 */
package com.evvizo.app;

import static com.evvizo.app.SiteAuth.json;
import static com.evvizo.app.SiteAuth.put;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteTelemetry {

    /** A health run: its targets for one account, and what the phone sent back (null until then). */
    private static final class Run {
        final String id = UUID.randomUUID().toString();
        final String accountId;
        final JSONArray targets;
        JSONObject result;

        Run(String accountId, JSONArray targets) {
            this.accountId = accountId;
            this.targets = targets;
        }
    }

    private final Site s;
    private final List<Object[]> problems = new ArrayList<>();   // {account id, report}
    private final List<Object[]> matches = new ArrayList<>();
    private final Map<String, Run> runs = new LinkedHashMap<>();

    SiteTelemetry(Site site) {
        s = site;
        s.route("POST", "/api/v1/client/problems", this::problem);
        s.route("POST", "/api/v1/client/matches", this::match);
        s.route("GET", "/api/v1/client/health", this::healthRun);
        s.route("POST", "/api/v1/client/health", this::healthPost);
    }

    private static Site.Fail invalid() {
        return Site.Fail.of(400, "invalid_input", "درخواست نامعتبر است.", null);
    }

    /** Reports of "connect" or "lost" for a server id, at most 10 at once. */
    private Object problem(Site.Req r) throws Site.Fail {
        String account = r.session().accountId;
        JSONArray list = r.body.optJSONArray("reports");
        if (list == null || list.length() == 0 || list.length() > 10) throw invalid();
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p == null || !p.optString("serverId").matches("[A-Za-z0-9-]{1,64}")
                    || !p.optString("kind").matches("connect|lost")) throw invalid();
        }
        for (int i = 0; i < list.length(); i++) problems.add(new Object[]{account, list.optJSONObject(i)});
        return json("received", list.length());
    }

    /** Finished matches with ISO start and end, at most 5 at once; the reply names an open health run. */
    private Object match(Site.Req r) throws Site.Fail {
        String account = r.session().accountId;
        JSONArray list = r.body.optJSONArray("matches");
        if (list == null || list.length() == 0 || list.length() > 5) throw invalid();
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            try {
                if (m == null || Instant.parse(m.optString("end")).isBefore(Instant.parse(m.optString("start")))) throw invalid();
            } catch (DateTimeParseException bad) {
                throw invalid();
            }
        }
        for (int i = 0; i < list.length(); i++) matches.add(new Object[]{account, list.optJSONObject(i)});
        Run open = open(account);
        JSONObject reply = json("received", list.length());
        if (open != null) put(reply, "health", json("pending", open.id));
        return reply;
    }

    private Object healthRun(Site.Req r) throws Site.Fail {
        Run open = open(r.session().accountId);
        return open == null ? json("run", null, "targets", new JSONArray())
                : json("run", json("id", open.id), "targets", open.targets);
    }

    /** The results of the account's open run, one per target. */
    private Object healthPost(Site.Req r) throws Site.Fail {
        Run open = open(r.session().accountId);
        if (open == null || !open.id.equals(r.text("runId")))
            throw Site.Fail.of(404, "not_found", "این تست پیدا نشد.", "runId");
        JSONArray results = r.body.optJSONArray("results");
        if (results == null || results.length() != open.targets.length()) throw invalid();
        open.result = r.body;
        return json("ok", true);
    }

    private Run open(String accountId) {
        for (Run run : runs.values()) if (run.accountId.equals(accountId) && run.result == null) return run;
        return null;
    }

    private List<JSONObject> of(List<Object[]> kept, String accountId) {
        List<JSONObject> out = new ArrayList<>();
        for (Object[] k : kept) if (k[0].equals(accountId)) out.add((JSONObject) k[1]);
        return out;
    }

    // ------------------------------------------------------------------------------------------
    // Test hooks

    /** The problem reports the account sent, oldest first. */
    public List<JSONObject> problems(String accountId) {
        synchronized (s) {
            return of(problems, accountId);
        }
    }

    /** The match reports the account sent, oldest first. */
    public List<JSONObject> matches(String accountId) {
        synchronized (s) {
            return of(matches, accountId);
        }
    }

    /** Opens a health run for the account over targets ({key, host, tcp:[ports]}); returns its id. */
    public String startHealthRun(String accountId, JSONArray targets) {
        synchronized (s) {
            Run run = new Run(accountId, targets);
            runs.put(run.id, run);
            return run.id;
        }
    }

    /** What the phone posted for the run, or null before it did. */
    public JSONObject healthResult(String runId) {
        synchronized (s) {
            Run run = runs.get(runId);
            return run == null ? null : run.result;
        }
    }
}
