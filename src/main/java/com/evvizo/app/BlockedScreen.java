/*
 * Shows the blocked-account screen for whatever `Blocked.current()` reports, and rebuilds the
 * views only when that block's `sig()` changes, so the periodic `tick()` costs little. When the
 * block is a name block, it shows a name form. `submit()` checks the names locally with
 * `Blocked.check`, sends them on `mainActivity.bg`, and applies the result on `mainActivity.main`.
 * The background `send` returns null for success, an empty array for "show nothing, just
 * re-render", or a `{field, message}` pair. `busy`, `justSent` and `sig` carry state across
 * rebuilds and submissions.
 */
package com.evvizo.app;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class BlockedScreen {
    private static final int ERR = Ui.ERR;
    private final MainActivity mainActivity;
    private final Ui ui;
    private LinearLayout box;
    private EditText first, last;
    private TextView firstErr, lastErr, err, send, sent;
    /**
     * `busy` blocks a second submission while one is in flight. `justSent` outlives view rebuilds,
     * so the confirmation stays visible after `render` replaces the views.
     */
    private boolean busy, justSent;
    /**
     * Holds the signature of the block last drawn. Empty means nothing has been painted yet, which
     * `render` reads as the first paint.
     */
    private String sig = "";

    BlockedScreen(MainActivity m) {
        mainActivity = m;
        ui = m.ui;
    }

    /**
     * Resetting `sig` forces the next `render` to repaint fully, even for the same block, into the
     * freshly added container.
     */
    void build() {
        sig = "";
        box = ui.vbox();

        box.setPadding(0, ui.dp(40), 0, 0);
        mainActivity.add(box);
        render();
    }

    /**
     * Safe to call repeatedly, because `render` returns early while the block's signature is
     * unchanged.
     */
    void tick() {
        render();
    }

    private void render() {
        Blocked.Block b = Blocked.current();

        // Before `build()`, or while no block is active, there is nothing to draw.
        if (box == null || b == null) return;
        // With an unchanged signature the existing views stay in place, so text being typed is not
        // disturbed.
        if (b.sig().equals(sig)) return;

        boolean firstPaint = sig.isEmpty();
        // Typed names are read before `removeAllViews` so they can be put back into the rebuilt
        // inputs.
        String rawFirst = first == null ? "" : first.getText().toString();
        String rawLast = last == null ? "" : last.getText().toString();
        sig = b.sig();
        box.removeAllViews();

        ImageView art = ui.icon(R.drawable.ic_lock, Ui.OFF, 34);

        art.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        art.setBackground(ui.rounded(0x26ef4444, 0, 38));

        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ui.dp(76), ui.dp(76));

        ap.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(art, ap);

        TextView title = ui.text(b.message, 17, Ui.TEXT, 2);

        title.setGravity(Gravity.CENTER);
        title.setLineSpacing(ui.dp(5), 1);
        // An assertive live region makes screen readers speak later changes to the message.
        title.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        box.addView(title, ui.marginTop(18));

        if (b.nameBlock) {
            LinearLayout card = ui.card();

            card.addView(ui.text(L.t("\u0646\u0627\u0645 \u0648 \u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc \u0648\u0627\u0642\u0639\u06cc"), 16, Ui.TEXT, 2), Ui.match());
            card.addView(ui.sub(L.t("\u0646\u0627\u0645 \u0648 \u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc \u0648\u0627\u0642\u0639\u06cc \u062e\u0648\u062f\u062a \u0631\u0627 \u0628\u0647 \u0641\u0627\u0631\u0633\u06cc \u06cc\u0627 \u0627\u0646\u06af\u0644\u06cc\u0633\u06cc \u0628\u0646\u0648\u06cc\u0633 \u062a\u0627 \u0627\u062f\u0645\u06cc\u0646 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u062f.")), ui.marginTop(4));
            first = nameInput(L.t("\u0646\u0627\u0645"));
            last = nameInput(L.t("\u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc"));

            // Text the user typed wins over the server's pending names. If only the first field
            // held text, both fields take the typed values, so the last field becomes empty even
            // when `pendingLast` exists.
            if (!rawFirst.isEmpty() || !rawLast.isEmpty()) {
                first.setText(rawFirst);
                last.setText(rawLast);
            } else if (b.pending()) {
                first.setText(b.pendingFirst);
                last.setText(b.pendingLast);
            }

            firstErr = errLine();
            lastErr = errLine();
            card.addView(ui.label(L.t("\u0646\u0627\u0645")), ui.marginTop(14));
            card.addView(first, Ui.match());
            card.addView(firstErr, Ui.match());
            card.addView(ui.label(L.t("\u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc")), ui.marginTop(10));
            card.addView(last, Ui.match());
            card.addView(lastErr, Ui.match());
            // The label depends on whether a name is already pending review.
            send = ui.button(L.t(b.pending() ? "\u0641\u0631\u0633\u062a\u0627\u062f\u0646 \u0646\u0627\u0645 \u062a\u0627\u0632\u0647" : "\u0641\u0631\u0633\u062a\u0627\u062f\u0646 \u0628\u0631\u0627\u06cc \u0628\u0631\u0631\u0633\u06cc"), 0, true);
            send.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    submit();
                }
            });
            card.addView(send, ui.marginTop(14));
            err = errLine();
            card.addView(err, Ui.match());
            sent = ui.text(L.t("\u0646\u0627\u0645\u062a \u0641\u0631\u0633\u062a\u0627\u062f\u0647 \u0634\u062f\u061b \u0628\u0639\u062f \u0627\u0632 \u062a\u0623\u06cc\u06cc\u062f \u0627\u062f\u0645\u06cc\u0646 \u062d\u0633\u0627\u0628\u062a \u0628\u0627\u0632 \u0645\u06cc\u200c\u0634\u0648\u062f."), 13.5f, Ui.ON, 0);
            // Visibility follows `justSent`, so a redraw after a successful send keeps the
            // confirmation shown.
            sent.setVisibility(justSent ? View.VISIBLE : View.GONE);
            card.addView(sent, ui.marginTop(10));
            box.addView(card, ui.marginTop(22));
        } else {
            // With no inputs, `submit` returns early, and the next `render` starts from empty
            // typed text.
            first = last = null;

        }

        // The back button is shown only when `atLogin` is set, and it hands control to
        // `mainActivity.leaveBlocked()`.
        if (b.atLogin) {
            TextView back = ui.button(L.t("\u0628\u0627\u0632\u06af\u0634\u062a \u0628\u0647 \u0635\u0641\u062d\u0647\u200c\u06cc \u0648\u0631\u0648\u062f"), 0, false);
            back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mainActivity.leaveBlocked();
                }
            });
            box.addView(back, ui.marginTop(22));
        }

        // Announced only on the first paint; later redraws rely on the live region.
        if (firstPaint) title.announceForAccessibility(b.message);

    }

    private EditText nameInput(String hint) {
        EditText e = ui.input(hint, false, false, false);

        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        return e;

    }

    /**
     * Error lines start hidden, and `show` reveals them only for a non-empty message.
     */
    private TextView errLine() {
        TextView t = ui.text("", 12.5f, ERR, 0);

        t.setPadding(ui.dp(2), ui.dp(5), ui.dp(2), 0);
        t.setVisibility(View.GONE);
        return t;
    }

    /**
     * A null or empty message clears the line and collapses it with `GONE`.
     */
    private static void show(TextView t, String msg) {
        t.setText(msg == null ? "" : msg);
        t.setVisibility(msg == null || msg.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void submit() {
        // `first` is null whenever the current block has no name form.
        if (busy || first == null) return;

        final String firstName = first.getText().toString().trim();
        final String lastName = last.getText().toString().trim();
        // Errors and the confirmation from the previous attempt are cleared before the new one.
        show(firstErr, null);
        show(lastErr, null);
        show(err, null);
        sent.setVisibility(View.GONE);
        justSent = false;
        // Returns null when both names pass; otherwise it returns a `{field, message}` pair,
        // routed the same way as server errors.
        String[] local = Blocked.check(firstName, lastName);

        if (local != null) {
            fieldError(local[0], local[1]);
            return;
        }
        // The button stays disabled until the posted result re-enables it on every outcome.
        busy = true;
        send.setEnabled(false);
        send.setAlpha(0.6f);
        mainActivity.hideKeyboard();
        // The network call runs on `bg`. The result is posted back to `main`, where the views are
        // touched.
        mainActivity.bg.execute(new Runnable() {
            public void run() {
                final String[] err = send(firstName, lastName, 0);
                mainActivity.main.post(new Runnable() {
                    public void run() {
                        busy = false;

                        if (send != null) {
                            send.setEnabled(true);
                            send.setAlpha(1f);

                        }

                        // `null` means success. An empty array shows no message and only triggers
                        // the re-render. A pair goes to `fieldError`.
                        if (err == null) {
                            justSent = true;
                            if (sent != null) sent.setVisibility(View.VISIBLE);

                        } else if (err.length == 2) {
                            fieldError(err[0], err[1]);

                        }
                        // Re-checks the block, so a signature changed by `Blocked.sent` repaints
                        // the screen while keeping the typed names.
                        render();
                    }
                });
            }
        });

    }

    /**
     * `"firstName"` and `"lastName"` match the field names used by `Blocked.check` and the server.
     * Anything else, including `""`, goes to the general error line.
     */
    private void fieldError(String field, String msg) {
        if ("firstName".equals(field)) {
            show(firstErr, msg);
            first.requestFocus();
        } else if ("lastName".equals(field)) {
            show(lastErr, msg);
            last.requestFocus();
        } else {
            show(err, msg);

        }

    }

    /**
     * Runs on the background thread. `depth` allows at most one retry after the account check.
     */
    private String[] send(String firstName, String lastName, int depth) {
        Blocked.Block b = Blocked.current();

        // If the block has gone or is no longer a name block: at login a general message is
        // returned; otherwise an empty array lets `render` show the new state.
        if (b == null || !b.nameBlock) return b != null && b.atLogin ? new String[] { "", L.t("\u0648\u0636\u0639\u06cc\u062a \u062d\u0633\u0627\u0628\u062a \u0639\u0648\u0636 \u0634\u062f\u0647 \u0627\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628\u062a \u0634\u0648.") } : new String[0];

        try {
            // A missing rename token is raised as a 401 so it follows the same path as a server
            // rejection.
            if (b.renameToken == null) throw new Api.Error(401, "rename_expired", L.t("\u0632\u0645\u0627\u0646 \u0627\u06cc\u0646 \u0641\u0631\u0645 \u062a\u0645\u0627\u0645 \u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628\u062a \u0634\u0648 \u0648 \u0646\u0627\u0645\u062a \u0631\u0627 \u0628\u0641\u0631\u0633\u062a."), 0);
            JSONObject body = new JSONObject().put("token", b.renameToken)
                    .put("firstName", firstName)
                    .put("lastName", lastName);

            // The response is passed to `Blocked.sent` before success is logged and null is
            // returned.
            Blocked.sent(Api.call(mainActivity.store, "POST", "/api/v1/client/blocked-name", body, null));
            Log.w("\u0646\u0627\u0645 \u062a\u0627\u0632\u0647 \u0628\u0631\u0627\u06cc \u0628\u0631\u0631\u0633\u06cc \u0641\u0631\u0633\u062a\u0627\u062f\u0647 \u0634\u062f");
            return null;
        } catch (Api.Error e) {
            // A 401 or 409 outside login, on the first try, is checked against the stored session
            // before any error is shown.
            if ((e.status == 401 || e.status == 409) && !b.atLogin && depth == 0) {
                String token = mainActivity.store.token();

                if (token == null) return new String[] { "", L.t("\u0632\u0645\u0627\u0646 \u0627\u06cc\u0646 \u0641\u0631\u0645 \u062a\u0645\u0627\u0645 \u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628\u062a \u0634\u0648 \u0648 \u0646\u0627\u0645\u062a \u0631\u0627 \u0628\u0641\u0631\u0633\u062a.") };

                // The account check tells whether the session still holds and the block still stands
                try {
                    Api.call(mainActivity.store, "GET", "/api/v1/client/account", null, token);
                    // The session is still valid, so no error is shown; the re-render draws
                    // whatever block is now current.
                    return new String[0];
                } catch (Api.Error known) {
                    if (known.unauthorized()) {
                        // `sessionGone` is posted because this code runs off the main thread.
                        mainActivity.main.post(new Runnable() {
                            public void run() {
                                mainActivity.sessionGone();

                            }
                        });
                        return new String[] { "", L.t("\u0632\u0645\u0627\u0646 \u0627\u06cc\u0646 \u0641\u0631\u0645 \u062a\u0645\u0627\u0645 \u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628\u062a \u0634\u0648 \u0648 \u0646\u0627\u0645\u062a \u0631\u0627 \u0628\u0641\u0631\u0633\u062a.") };

                    }
                    // Only a 403 from the account check leads to a retry; any other failure shows
                    // its message.
                    if (known.status != 403) return new String[] { "", known.getMessage() };

                    // Retrying with depth 1 skips the branch above. For example, a 409, then a 403
                    // from the account check, then another 409 ends at the 409 message below.
                    return send(firstName, lastName, 1);

                }
            }
            if (e.status == 401 || e.status == 409) return new String[] { "", e.status == 401 ? L.t("\u0632\u0645\u0627\u0646 \u0627\u06cc\u0646 \u0641\u0631\u0645 \u062a\u0645\u0627\u0645 \u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628\u062a \u0634\u0648 \u0648 \u0646\u0627\u0645\u062a \u0631\u0627 \u0628\u0641\u0631\u0633\u062a.") : L.t("\u0648\u0636\u0639\u06cc\u062a \u062d\u0633\u0627\u0628\u062a \u0639\u0648\u0636 \u0634\u062f\u0647 \u0627\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628\u062a \u0634\u0648.") };

            // A server field error is tied to an input only when it names one of the two known
            // fields.
            return new String[] { "firstName".equals(e.field) || "lastName".equals(e.field) ? e.field : "", e.getMessage() };
        } catch (Exception e) {
            // Any other exception produces one generic, localized retry message.
            return new String[] { "", L.t("\u0641\u0631\u0633\u062a\u0627\u062f\u0646 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646") };

        }

    }

}
