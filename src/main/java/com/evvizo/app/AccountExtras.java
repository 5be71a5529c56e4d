/*
 * Adds account extras to MainActivity: an email card with a two-step send-code then verify flow,
 * the referral card, and a DNS card that manages the account's registered IPs. Every server
 * request goes through call. call runs Api.call on main.bg and posts the outcome back through
 * main.main, so all Done callbacks and view changes run there. call returns without any callback
 * when the store holds no token. The DNS card has no state of its own, because show rebuilds it
 * from each GET, POST or DELETE response.
 */
package com.evvizo.app;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountExtras {
    /**
     * On a thrown error, value is null and error holds the message to show.
     */
    private interface Done { void run(JSONObject value, String error); }
    private AccountExtras() {}

    /**
     * Cards are added in this order: email (when supported), referral, then the DNS section.
     */
    static void add(MainActivity main) {
        Models.Account account = main.account;
        if (account != null && account.emailSupported) email(main, account);
        if (account != null && account.referral != null) main.add(main.referralCard(account.referral, true), 10);
        dns(main);
    }

    private static void email(MainActivity main, Models.Account account) {
        LinearLayout card = main.ui.card();
        card.addView(main.ui.title(L.t("ایمیل")), Ui.match());
        if (account.email != null && !account.email.isEmpty()) {
            TextView value = main.ui.sub(account.email);
            value.setTextDirection(View.TEXT_DIRECTION_LTR);
            card.addView(value, main.ui.marginTop(4));
        } else {
            EditText email = main.ui.input("you@example.com", true, false, false);
            card.addView(email, main.ui.marginTop(8));
            TextView codeLabel = main.ui.sub(L.t("کدی که به ایمیلت رسید را بنویس:"));
            EditText code = main.ui.input("", true, false, false);
            codeLabel.setVisibility(View.GONE);
            code.setVisibility(View.GONE);
            card.addView(codeLabel, main.ui.marginTop(8));
            card.addView(code, main.ui.marginTop(5));
            TextView action = main.ui.button(L.t("ثبت ایمیل (فرستادن کد)"), 0, false);
            card.addView(action, main.ui.marginTop(10));
            // One button serves both steps, and the code field's visibility picks the endpoint.
            // While the field is hidden it posts {"email"} to start; once visible it posts
            // {"email","code"} to verify. A blank email is ignored.
            action.setOnClickListener(ignored -> {
                String value = email.getText().toString().trim();
                if (value.isEmpty()) return;
                boolean verify = code.getVisibility() == View.VISIBLE;
                String postedCode = code.getText().toString().trim();
                action.setEnabled(false);
                call(main, "POST", "/api/v1/client/account/email/" + (verify ? "verify" : "start"),
                        verify ? body("email", value, "code", postedCode) : body("email", value), (o, e) -> {
                            action.setEnabled(true);
                            // If start succeeds, the email is locked and the code field is
                            // revealed, so the next tap verifies. If verify succeeds,
                            // refresh(true) rebuilds the screen.
                            if (e != null) main.toast(e);
                            else if (verify) { main.toast(L.t("ایمیل ثبت شد")); main.refresh(true); }
                            else { email.setEnabled(false); codeLabel.setVisibility(View.VISIBLE); code.setVisibility(View.VISIBLE); action.setText(L.t("تأیید ایمیل")); }
                        });
            });
        }
        main.add(card, 10);
    }

    private static void dns(MainActivity main) {
        main.add(main.ui.section(L.t("آیپی برای DNS")));
        LinearLayout card = main.ui.card();
        // A placeholder goes in first, with the loading text passed as the error, then a GET
        // replaces it.
        main.add(card); show(main, card, null, L.t("در حال گرفتن…")); load(main, card, "GET", null);
    }

    private static void load(MainActivity main, LinearLayout card, String method, JSONObject body) {
        // All three methods use the same path, and whatever comes back, a list or an error,
        // redraws the card.
        call(main, method, "/api/v1/client/dns/ips", body, (result, error) -> show(main, card, result, error));
    }

    private static void show(MainActivity main, LinearLayout card, JSONObject result, String error) {
        // The whole card is redrawn, so the add button is recreated enabled after every response.
        card.removeAllViews();
        card.addView(main.ui.sub(L.t("DNS ما فقط به آیپی‌هایی جواب می‌دهد که اینجا ثبت کرده باشی (برای کنسول و آیفون).")), Ui.match());
        if (result != null) {
            String current = result.optString("current", "");
            JSONArray ips = result.optJSONArray("ips");
            // The loop tolerates a missing "ips" array and skips entries that are not objects or
            // have no "ip".
            for (int i = 0; ips != null && i < ips.length(); i++) {
                JSONObject item = ips.optJSONObject(i);
                String ip = item == null ? "" : item.optString("ip", "");
                if (ip.isEmpty()) continue;
                TextView remove = main.ui.link(L.t("حذف"));
                // Each row captures its own ip, so tapping it sends DELETE with {"ip": ip}.
                remove.setOnClickListener(ignored -> load(main, card, "DELETE", body("ip", ip)));
                // Only the row whose ip equals the response's "current" value gets the extra
                // label; other rows get an empty subtitle.
                card.addView(main.ui.row(R.drawable.ic_globe, ip, main.ui.sub(ip.equals(current) ? L.t("همین اینترنت") : ""), remove), Ui.match());
            }
        }
        if (error != null) card.addView(main.ui.sub(error), main.ui.marginTop(6));
        TextView add = main.ui.button(L.t("ثبت آیپی همین اینترنت"), 0, false);
        // The button is disabled until the response redraws the card, which blocks duplicate
        // POSTs; the body is an empty object.
        add.setOnClickListener(ignored -> { add.setEnabled(false); load(main, card, "POST", new JSONObject()); });
        card.addView(add, main.ui.marginTop(10));
        JSONArray dns = result == null ? null : result.optJSONArray("servers");
        // At most two servers are shown: index 0 is labelled primary and index 1 secondary, and
        // any further entries are ignored.
        for (int i = 0; dns != null && i < Math.min(2, dns.length()); i++) {
            card.addView(serverBox(main, L.t(i == 0 ? "DNS اصلی (Primary)" : "DNS دوم (Secondary)"), dns.optString(i)), main.ui.marginTop(8));
        }
    }

    private static View serverBox(MainActivity main, String label, String address) {
        LinearLayout box = main.ui.hbox();
        box.setBackground(main.ui.rounded(Ui.SURFACE2, Ui.LINE_STRONG, 12.0F));
        box.setPadding(main.ui.dp(12.0F), main.ui.dp(8.0F), main.ui.dp(12.0F), main.ui.dp(8.0F));
        LinearLayout texts = main.ui.vbox();
        texts.addView(main.ui.sub(label));
        TextView value = main.ui.text(address, 17.0F, Ui.TEXT, 2);
        value.setTextDirection(View.TEXT_DIRECTION_LTR);
        texts.addView(value, main.ui.marginTop(2));
        box.addView(texts, Ui.weight1());
        TextView copy = main.ui.link(L.t("کپی"));
        // The content description includes the label, so the two copy links can be told apart.
        copy.setContentDescription(L.t("کپی") + " " + label);
        copy.setOnClickListener(ignored -> { main.copy(address, false); main.toast(L.t("کپی شد")); });
        box.addView(copy, Ui.wrap());
        return box;
    }

    private static void call(MainActivity main, String method, String path, JSONObject body, Done done) {
        String token = main.store.token();
        if (token == null) return;
        main.bg.execute(() -> {
            JSONObject result = null; String error = null;
            // Api.Error messages are shown as they are; any other exception becomes a generic
            // retry message.
            try { result = Api.call(main.store, method, path, body, token); }
            catch (Api.Error e) { error = e.getMessage(); }
            catch (Exception e) { error = L.t("سایت جواب نداد؛ کمی بعد دوباره امتحان کن"); }
            // Effectively final copies are needed for capture by the posted lambda.
            JSONObject finalResult = result; String finalError = error;
            main.main.post(() -> done.run(finalResult, finalError));
        });
    }

    private static JSONObject body(String... values) {
        JSONObject object = new JSONObject();
        // Arguments are read as key/value pairs, so body("email", v, "code", c) gives two keys,
        // and an unpaired last argument is dropped.
        try { for (int i = 0; i + 1 < values.length; i += 2) object.put(values[i], values[i + 1]); }
        catch (JSONException ignored) {}
        return object;
    }
}
