/*
 * Turns server JSON into purchase-flow values and back, and turns values into request bodies.
 * Quote.parse feeds lines for the price breakdown, Terms.parse bounds the terms text, startBody
 * builds the commit request, and Payment.parse reads a payment's reported status. A started
 * payment is kept as a Pending that round-trips through toJson and fromJson, and fromJson re-runs
 * the id and gatewayUrl checks, so a stored record is rechecked on every load. active then decides
 * whether that record is still inside CHECK_FOR_MS. Every parser returns null on a bad shape
 * rather than throwing, so callers test for null instead of catching.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure logic for the purchase flow: the price breakdown, request bodies,
 * validation and error wording, kept free of Android views and networking.
 * All money is whole Toman.
 */
final class Checkout {

    /** How long a started payment stays checkable, in milliseconds from checkout. */
    static final long CHECK_FOR_MS = 30L * 60_000L;

    /**
     * Every entry point is static, so instances are blocked.
     */
    private Checkout() {}

    /** One line of the price breakdown: its label, its amount text and a kind
     *  that drives colouring. */
    static final class Line {
        /**
         * Kind codes stored in kind. The sign is already part of the amount text that lines
         * builds, so the kind only selects colouring.
         */
        static final int PLAIN = 0, MINUS = 1, PLUS = 2, TOTAL = 3;
        final String label;
        final String amount;
        final int kind;
        /** Marks a line that begins a new part of the breakdown. */
        final boolean newPart;

        Line(String label, String amount, int kind, boolean newPart) {
            this.label = label;
            this.amount = amount;
            this.kind = kind;
            this.newPart = newPart;
        }
    }

    /**
     * The quote flattened into the lines to show: list price, plan discount,
     * invitation discount, code discount, credit from the previous plan,
     * pre-VAT subtotal, VAT and total. Deductions and VAT whose amount is zero
     * are omitted.
     */
    static List<Line> lines(Quote quote) {
        // Lines are appended in a fixed order, so list order is display order. Only the subtotal
        // and total lines set newPart. For example, list 100000, plan discount 10000, subtotal
        // 90000, VAT 9000 and total 99000 give five lines: PLAIN, MINUS, PLAIN (newPart), PLUS,
        // TOTAL (newPart).
        final List<Line> lines = new ArrayList<>();
        // The list price line is always present, even when the amount is zero.
        lines.add(new Line(L.t("\u0642\u06cc\u0645\u062a \u0627\u0634\u062a\u0631\u0627\u06a9"),
                Fmt.toman(quote.listPriceToman), Line.PLAIN, false));
        // A deduction is shown only when its amount is positive. Its percent is shown as parsed
        // and is not checked against the amount, so a positive amount with a zero percent still
        // appears.
        if (quote.planDiscountToman > 0) {
            lines.add(new Line(
                    L.f("\u062a\u062e\u0641\u06cc\u0641 \u0627\u0634\u062a\u0631\u0627\u06a9 ({0}\u066a)", Fmt.fa(quote.planDiscountPercent)),
                    "\u2212 " + Fmt.toman(quote.planDiscountToman), Line.MINUS, false));
        }
        if (quote.discountToman > 0) {
            lines.add(new Line(
                    L.f("\u062a\u062e\u0641\u06cc\u0641 \u062f\u0639\u0648\u062a ({0}\u066a)", Fmt.fa(quote.discountPercent)),
                    "\u2212 " + Fmt.toman(quote.discountToman), Line.MINUS, false));
        }
        if (quote.codeDiscountToman > 0) {
            lines.add(new Line(
                    L.f("\u06a9\u062f \u062a\u062e\u0641\u06cc\u0641 ({0}\u066a)", Fmt.fa(quote.codePercent)),
                    "\u2212 " + Fmt.toman(quote.codeDiscountToman), Line.MINUS, false));
        }
        if (quote.upgradeCreditToman > 0) {
            lines.add(new Line(L.t("\u0628\u0627\u0642\u06cc\u200c\u0645\u0627\u0646\u062f\u0647\u200c\u06cc \u067e\u0644\u0646 \u0642\u0628\u0644\u06cc"),
                    "\u2212 " + Fmt.toman(quote.upgradeCreditToman), Line.MINUS, false));
        }
        // Shown unconditionally, and it opens the second group of the breakdown.
        lines.add(new Line(L.t("\u062c\u0645\u0639 \u067e\u06cc\u0634 \u0627\u0632 \u0645\u0627\u0644\u06cc\u0627\u062a"),
                Fmt.toman(quote.subtotalToman), Line.PLAIN, true));
        if (quote.vatToman > 0) {
            lines.add(new Line(
                    L.f("\u0645\u0627\u0644\u06cc\u0627\u062a \u0628\u0631 \u0627\u0631\u0632\u0634 \u0627\u0641\u0632\u0648\u062f\u0647 ({0}\u066a)", Fmt.fa(quote.vatPercent)),
                    "+ " + Fmt.toman(quote.vatToman), Line.PLUS, false));
        }
        // The amount is displayed as the server sent it, with nothing recomputed here.
        lines.add(new Line(L.t("\u0645\u0628\u0644\u063a \u0642\u0627\u0628\u0644 \u067e\u0631\u062f\u0627\u062e\u062a"),
                Fmt.toman(quote.totalToman), Line.TOTAL, true));
        return lines;
    }

    /** The committal body with no code attached. */
    static JSONObject startBody(String planId, int termsVersion) {
        // Passing null means no code key is written at all.
        return startBody(planId, termsVersion, null);
    }

    /**
     * The committal body. A consented terms version is sent only when positive;
     * a code the user entered rides along so the server prices the commit with it.
     */
    static JSONObject startBody(String planId, int termsVersion, String code) {
        JSONObject body = new JSONObject();
        // The catch exists only because put declares JSONException. The body is returned with
        // whatever was put before any failure.
        try {
            body.put("planId", planId);
            // An empty code is treated like null, so the server never sees an empty code key.
            if (code != null && !code.isEmpty()) body.put("code", code);
            // Zero or a negative version sends no consent. For example, a caller without parsed
            // Terms can pass 0.
            if (termsVersion > 0) body.put("termsVersion", termsVersion);
        } catch (JSONException ignored) {
        }
        return body;
    }

    /**
     * True only when a server-supplied gateway link is safe to open in an
     * external browser: a short, well-formed https:// URL. Anything else — a
     * stray http/intent/javascript scheme, an over-long blob, an embedded space
     * — never reaches the browser handoff.
     */
    static boolean gatewayUrl(String url) {
        if (url == null || url.length() > 2000 || !url.toLowerCase(Locale.ROOT).startsWith("https://")) {
            return false;
        }
        // A bare scheme with no host after it is rejected.
        if (url.length() <= "https://".length()) return false;
        for (int i = 0; i < url.length(); i++) {
            if (Character.isWhitespace(url.charAt(i))) return false;
        }
        return true;
    }

    /**
     * The one readable sentence a failure shows. A readable server message is
     * kept unless it is the generic error form; otherwise the error code picks
     * a sentence.
     */
    static String errorText(String code, String message) {
        // The server's wording wins only when L.readable passes it and it lacks the generic error
        // prefix. Otherwise the code is matched in the order below.
        if (L.readable(message) && !message.startsWith(L.t("\u062e\u0637\u0627 ("))) {
            return message;
        }
        // The equals calls are made on the literals, so a null code safely falls through every
        // branch to the final generic sentence.
        if ("purchase_disabled".equals(code)) {
            return L.t("\u062e\u0631\u06cc\u062f \u0622\u0646\u0644\u0627\u06cc\u0646 \u0641\u0639\u0644\u0627\u064b \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a");
        }
        if ("not_for_sale".equals(code)) {
            return L.t("\u0627\u06cc\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0627\u0644\u0627\u0646 \u0641\u0631\u0648\u062e\u062a\u0647 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f");
        }
        if ("not_found".equals(code)) {
            return L.t("\u0627\u06cc\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f\u061b \u0641\u0647\u0631\u0633\u062a \u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u0647\u0627 \u0631\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0627\u0632 \u06a9\u0646");
        }
        if ("rate_limited".equals(code)) {
            return L.t("\u062a\u0639\u062f\u0627\u062f \u062f\u0631\u062e\u0648\u0627\u0633\u062a\u200c\u0647\u0627 \u0632\u06cc\u0627\u062f \u0628\u0648\u062f\u061b \u06a9\u0645\u06cc \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646");
        }
        // Every code starting with gateway_ shares one sentence.
        if (code != null && code.startsWith("gateway_")) {
            return L.t("\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u062f\u0631\u06af\u0627\u0647 \u067e\u0631\u062f\u0627\u062e\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f\u061b \u0686\u0646\u062f \u062f\u0642\u06cc\u0642\u0647\u200c\u06cc \u062f\u06cc\u06af\u0631 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646");
        }
        return L.t("\u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646");
    }

    /** A 404 that carried no recognised error points at a site without this endpoint. */
    static boolean olderSite(int status, boolean knownError) {
        // A 404 that carries a recognised error is a genuine not-found, not an older site.
        return status == 404 && !knownError;
    }

    /** The server's price quote for one plan. */
    static final class Quote {
        String code;
        long codeDiscountToman;
        String codeNote;
        int codePercent;
        int days;
        int discountPercent;
        long discountToman;
        long listPriceToman;
        int planDiscountPercent;
        long planDiscountToman;
        String planId;
        String planName;
        long subtotalToman;
        long totalToman;
        long trafficBytes;
        boolean unlimited;
        long upgradeCreditToman;
        String upgradeFrom;
        int vatPercent;
        long vatToman;

        /** The quote, or null when the totals are missing or the total is not positive. */
        static Quote parse(JSONObject node) {
            // Both keys must exist before anything is read. The positive-total rule is applied
            // only at the end.
            if (node == null || !node.has("totalToman") || !node.has("listPriceToman")) return null;
            Quote quote = new Quote();
            quote.planId = Models.str(node, "planId");
            String name = Models.str(node, "planName");
            // planName is never null after parsing, and what() relies on that when it calls
            // isEmpty.
            quote.planName = name == null ? "" : name.trim();
            // Negative amounts and counts from the server are clamped to zero throughout with
            // Math.max.
            quote.trafficBytes = Math.max(0L, node.optLong("trafficBytes", 0L));
            // 1 PiB or more counts as unlimited.
            quote.unlimited = node.optBoolean("unlimited", false) || quote.trafficBytes >= 1125899906842624L;
            // Days are clamped the same way, so what() omits the day part for zero or negative
            // values.
            quote.days = Math.max(0, node.optInt("days", 0));
            quote.listPriceToman = Math.max(0L, node.optLong("listPriceToman", 0L));
            quote.planDiscountPercent = percent(node, "planDiscountPercent");
            quote.planDiscountToman = Math.max(0L, node.optLong("planDiscountToman", 0L));
            quote.discountPercent = percent(node, "discountPercent");
            quote.discountToman = Math.max(0L, node.optLong("discountToman", 0L));
            // A missing subtotal defaults to the list price, not to zero.
            quote.subtotalToman = Math.max(0L, node.optLong("subtotalToman", quote.listPriceToman));
            quote.vatPercent = percent(node, "vatPercent");
            quote.vatToman = Math.max(0L, node.optLong("vatToman", 0L));
            // Left unclamped with a -1 fallback, so a non-numeric total fails the final check.
            quote.totalToman = node.optLong("totalToman", -1L);
            quote.upgradeCreditToman = Math.max(0L, node.optLong("upgradeCreditToman", 0L));
            quote.upgradeFrom = Models.str(node, "upgradeFrom");
            quote.code = Models.str(node, "code");
            quote.codeNote = Models.str(node, "codeNote");
            quote.codePercent = percent(node, "codePercent");
            quote.codeDiscountToman = Math.max(0L, node.optLong("codeDiscountToman", 0L));
            // A zero or negative total rejects the whole quote, even when every other field
            // parsed.
            return quote.totalToman > 0L ? quote : null;
        }

        private static int percent(JSONObject node, String key) {
            // Clamped into 0..100. For example, 150 becomes 100 and -5 becomes 0.
            return Math.max(0, Math.min(100, node.optInt(key, 0)));
        }

        /** Plan name, traffic and days joined by middle dots. */
        String what() {
            // When L.english is true and the name is non-empty, the name is wrapped in Unicode
            // directional-isolate characters so it does not reorder the text around it.
            StringBuilder builder = new StringBuilder(L.english && !planName.isEmpty()
                    ? "\u2068" + planName + "\u2069" : planName);
            // unlimited takes precedence, so traffic bytes are not shown for an unlimited plan.
            if (unlimited) {
                // A separator is added only when something precedes it, so an empty name gives no
                // leading dot. For example, "Pro", not unlimited, zero traffic and 30 days gives
                // "Pro · " followed by 30 and the day suffix.
                builder.append(builder.length() > 0 ? " \u00b7 " : "");
                builder.append(L.t("\u062d\u062c\u0645 \u0646\u0627\u0645\u062d\u062f\u0648\u062f"));
            } else if (trafficBytes > 0L) {
                builder.append(builder.length() > 0 ? " \u00b7 " : "");
                builder.append(Fmt.bytes(trafficBytes));
            }
            if (days > 0) {
                builder.append(builder.length() > 0 ? " \u00b7 " : "");
                builder.append(Fmt.fa(days));
                builder.append(L.t(" \u0631\u0648\u0632"));
            }
            return builder.toString();
        }
    }

    /** The purchase terms, bounded in sections, paragraphs and characters. */
    static final class Terms {
        /**
         * Caps applied by parse. Title and paragraph lengths are enforced through clip, and
         * MAX_CHARS limits the running total of title and paragraph characters across kept
         * sections.
         */
        static final int MAX_SECTIONS = 30;
        static final int MAX_PARAGRAPHS = 50;
        static final int MAX_PARAGRAPH = 3000;
        static final int MAX_CHARS = 50_000;
        static final int MAX_TITLE = 200;

        int version;
        String updated;
        final List<Section> sections = new ArrayList<>();

        static final class Section {
            final String id;
            final String title;
            final List<String> paragraphs = new ArrayList<>();
            Section(String id, String title) { this.id = id; this.title = title; }
        }

        /**
         * The terms block of a purchase feed, or null when anything is off —
         * a drifted shape shows no terms at all.
         */
        static Terms parse(JSONObject node) {
            JSONObject terms = node == null ? null : node.optJSONObject("terms");
            if (terms == null) return null;

            // A number, never a quoted one, and a positive whole int.
            Object version = terms.opt("version");
            if (!(version instanceof Number)) return null;
            double v = ((Number) version).doubleValue();
            // For example, 2.0 is accepted as 2, while 2.5, 0 and -1 are rejected. The upper bound
            // keeps the int cast from overflowing.
            if (v < 1 || v > Integer.MAX_VALUE || v != Math.floor(v)) return null;

            Terms result = new Terms();
            result.version = (int) v;
            // Optional: a non-string or blank value becomes null, and a longer one is cut at 60
            // characters.
            result.updated = clip(terms.opt("updated"), 60);

            JSONArray sections = terms.optJSONArray("sections");
            int chars = 0;
            // Stops once MAX_SECTIONS sections are kept or once chars reaches MAX_CHARS. Skipped
            // items do not count toward the section cap.
            for (int i = 0; sections != null && i < sections.length()
                    && result.sections.size() < MAX_SECTIONS && chars < MAX_CHARS; i++) {
                JSONObject item = sections.optJSONObject(i);
                String title = clip(item == null ? null : item.opt("title"), MAX_TITLE);
                JSONArray paragraphs = item == null ? null : item.optJSONArray("paragraphs");
                // An item without a usable title or a paragraphs array is skipped without failing
                // the whole parse.
                if (title == null || paragraphs == null) continue;

                String id = Models.str(item, "id");
                Section section = new Section(
                        id != null && id.matches("[A-Za-z0-9_-]{1,64}") ? id : null, title);
                // The title is charged to the character budget along with the paragraphs.
                int added = title.length();
                // The budget is checked before each paragraph is added, so the last one can
                // overshoot. For example, chars 49000 and a 100-character title admit a
                // 3000-character paragraph, which brings the total to 52100.
                for (int p = 0; p < paragraphs.length()
                        && section.paragraphs.size() < MAX_PARAGRAPHS
                        && chars + added < MAX_CHARS; p++) {
                    String text = clip(paragraphs.opt(p), MAX_PARAGRAPH);
                    if (text == null) continue;
                    section.paragraphs.add(text);
                    added += text.length();
                }
                // A section with no usable paragraphs is dropped, and its title characters are not
                // charged.
                if (section.paragraphs.isEmpty()) continue;
                result.sections.add(section);
                chars += added;
            }
            // Terms with no surviving section count as absent.
            return result.sections.isEmpty() ? null : result;
        }

        private static String clip(Object raw, int max) {
            if (!(raw instanceof String)) return null;
            String value = ((String) raw).trim();
            if (value.isEmpty()) return null;
            // A cut value is trimmed again and gets an ellipsis, so the result can be max+1
            // characters. For example, max 5 turns "abcd efgh" into "abcd" followed by the
            // ellipsis.
            return value.length() > max ? value.substring(0, max).trim() + "\u2026" : value;
        }
    }

    /**
     * A payment the user started but has not yet finished, persisted as JSON
     * so it survives the app being closed.
     */
    static final class Pending {
        String paymentId;
        String planId;
        String planSlug;
        String planName;
        String url;
        long startedAt;

        /**
         * Slug and name are normalised to empty strings. The ids and url can remain null here
         * until fromJson validates them.
         */
        Pending(String paymentId, String planId, String planSlug, String planName,
                String url, long startedAt) {
            this.paymentId = paymentId;
            this.planId = planId;
            this.planSlug = planSlug == null ? "" : planSlug;
            this.planName = planName == null ? "" : planName;
            this.url = url;
            this.startedAt = startedAt;
        }

        /** Inside the checkable window; the small future margin absorbs a clock
         *  set back after checkout. */
        boolean active(long now) {
            // The window is the open interval from -60000 to CHECK_FOR_MS (1800000). For example,
            // with startedAt 1000000, now 940001 is active, while now 2800000 gives an age of
            // exactly 1800000, which is inactive.
            long age = now - startedAt;
            return age > -60_000L && age < CHECK_FOR_MS;
        }

        /**
         * Writes the same keys that fromJson reads back.
         */
        String toJson() throws JSONException {
            return new JSONObject()
                    .put("paymentId", paymentId)
                    .put("planId", planId)
                    .put("planSlug", planSlug)
                    .put("planName", planName)
                    .put("url", url)
                    .put("startedAt", startedAt)
                    .toString();
        }

        /** Null for anything malformed, for unsafe ids or for an unsafe gateway link. */
        static Pending fromJson(String raw) {
            if (raw == null) return null;
            try {
                JSONObject node = new JSONObject(raw);
                // A missing startedAt defaults to 0, which places any current clock far outside
                // the active window.
                Pending p = new Pending(
                        Models.str(node, "paymentId"),
                        Models.str(node, "planId"),
                        Models.str(node, "planSlug"),
                        Models.str(node, "planName"),
                        Models.str(node, "url"),
                        node.optLong("startedAt", 0));
                // Validation runs after construction, so a record with a blank slug or name still
                // loads while one with a bad id or link does not.
                if (!Models.safeId(p.paymentId) || !Models.safeId(p.planId)
                        || !Checkout.gatewayUrl(p.url)) return null;
                return p;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /** A payment as the server reports it; only a safe {@code id} is required. */
    static final class Payment {
        String id;
        /** "paid" | "pending" | "failed" — defaults to pending for anything else. */
        String status;
        String planName;
        long amountToman;
        String refNumber;

        static Payment parse(JSONObject root) {
            JSONObject node = root == null ? null : root.optJSONObject("payment");
            String id = node == null ? null : Models.str(node, "id");
            // A missing payment object and an unsafe id both yield null.
            if (!Models.safeId(id)) return null;
            Payment p = new Payment();
            p.id = id;
            String status = Models.str(node, "status");
            // For example, an unknown value such as "refunded" becomes pending, so both paid() and
            // failed() return false.
            p.status = "paid".equals(status) || "failed".equals(status) ? status : "pending";
            p.planName = Models.str(node, "planName");
            p.refNumber = Models.str(node, "refNumber");
            // Negative amounts are clamped to zero.
            p.amountToman = Math.max(0, node.optLong("amountToman", 0));
            return p;
        }

        boolean paid() { return "paid".equals(status); }
        boolean failed() { return "failed".equals(status); }
    }
}
