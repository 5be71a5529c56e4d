/*
 * Builds the hotspot-sharing screen inside one vertical container and rebuilds it whenever the
 * values it shows change. Each call to render gathers the chosen device, the proxy flag, the
 * tunnel phase, the hotspot addresses and the connected devices from ShareGuide, and turns them
 * into a signature string. Only when that string differs does it clear the container and draw
 * either the device picker or the detail view. Clicks on tiles, the change link and back presses
 * set the picking flag and empty the signature, so the next render always rebuilds. build must run
 * before tick or back can draw anything.
 */
package com.evvizo.app;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

/**
 * Screen for sharing the booster with another device through this phone's hotspot. Flow:
 *   1) ask which device the user will share the booster with;
 *   2) show the sharing switch, the hotspot address and port to copy, and the
 *      setup steps for that device (devices without proxy settings only get a note);
 *   3) once sharing is on and the tunnel is up, list the connected devices.
 */
final class ShareScreen {

    private final MainActivity activity;
    private final Ui ui;

    /**
     * Null until build runs, and render does nothing while it is null, so ticks that arrive before
     * build are ignored.
     */
    private LinearLayout box;
    /** True while showing the device-picker instead of the share detail. */
    private boolean picking;
    /** Change-detection signature; a rebuild happens only when it moves (picks
     *  and refresh ticks keep scroll position and don't flicker). */
    private String sig = "";

    ShareScreen(MainActivity activity) {
        this.activity = activity; this.ui = activity.ui;
    }

    void build() {
        picking = false;
        sig = "";
        box = ui.vbox();
        activity.add(box);
        render();
    }

    /** Back handling: from the picker, go back to the detail view when a device
     *  is already chosen. True when the back press was consumed by this screen. */
    boolean back() {
        // Consumed only when a device is already stored. With no device the picker is the only
        // view, so the press is left to the activity.
        if (picking && activity.store.shareDevice() != null) {
            // Clearing sig forces a rebuild, because a real signature always contains separators
            // and can never equal the empty string.
            picking = false; sig = ""; render();
            return true;
        }
        return false;
    }

    /** Refresh tick - only repaints when something the view shows changed. */
    void tick() { render(); }

    private void render() {
        if (box == null) return;
        final String dev = activity.store.shareDevice();
        final boolean proxy = activity.store.shareProxy();
        final boolean connected = TunnelState.phase == TunnelState.Phase.ON;
        final List<String> ips = ShareProxy.addresses();
        final List<ShareGuide.Device> devs = ShareGuide.devices(activity.shareStatus, dev);

        // With nothing chosen, sharing off and no addresses, the signature reads like
        // "false|null|false|false|[]|false". Any device that joins or leaves adds or drops an
        // "|id:kind" part, so the connected list redraws.
        StringBuilder s = new StringBuilder();
        s.append(picking).append('|').append(dev).append('|').append(proxy)
         .append('|').append(connected).append('|').append(ips)
         // the live proxy state from the share status triggers a rebuild too,
         // not just the enabled flag
         .append('|').append(activity.shareStatus.contains("\"on\":true"));
        for (ShareGuide.Device d : devs) s.append('|').append(d.id).append(':').append(d.kind);
        String next = s.toString();
        if (next.equals(sig)) return;
        sig = next;

        box.removeAllViews();
        // A null device always shows the picker, whatever the picking flag says.
        if (dev == null || picking) picker(dev);
        else detail(dev, proxy, connected, ips, devs);
    }

    static int icon(String kind) {
        String logo = ShareGuide.logo(kind);
        // Both an unknown kind (null logo) and an unmatched logo name fall back to the globe icon.
        if (logo == null) return R.drawable.ic_globe;
        switch (logo) {
            case "android": return R.drawable.ic_brand_android;
            case "apple": return R.drawable.ic_brand_apple;
            case "windows": return R.drawable.ic_brand_windows;
            case "playstation": return R.drawable.ic_brand_playstation;
            case "xbox": return R.drawable.ic_brand_xbox;
            case "switch": return R.drawable.ic_brand_switch;
            default: return R.drawable.ic_globe;
        }
    }

    // 1 - device picker --------------------------------------------------

    private void picker(String current) {
        LinearLayout card = ui.card();
        card.addView(ui.text(L.t(
                "با چه دستگاهی می‌خواهی ای بوستر را به اشتراک بگذاری؟"), 16f, Ui.TEXT, 2), Ui.match());
        card.addView(ui.sub(L.t(
                "دستگاهت را انتخاب کن تا قدم‌به‌قدم بگوییم چطور وصلش کنی.")), ui.marginTop(4));
        // 3-column grid, rows filled in layout order
        LinearLayout row = null;
        // With seven kinds, rows start at i = 0, 3 and 6. The last row then holds one tile, and
        // the padding loop below adds Spaces at i = 7 and 8.
        int i = 0;
        for (String kind : ShareGuide.IDS) {
            int col = i % 3;
            if (col == 0) {
                row = ui.hbox();
                // row is still null before the first pass, but col is 0 at i = 0, so it is set
                // before any tile is added. The first row gets a larger top gap than the rows
                // after it.
                card.addView(row, ui.marginTop(i == 0 ? 14 : 8));
            }
            row.addView(tile(kind, kind.equals(current)), tileParams(col));
            i++;
        }
        // pad the last, partial row so its tiles keep the grid width
        while (i % 3 != 0) {
            row.addView(new Space(activity), tileParams(i % 3));
            i++;
        }
        box.addView(card, Ui.match());
    }

    private LinearLayout.LayoutParams tileParams(int col) {
        LinearLayout.LayoutParams lp = Ui.weight1();
        // Every cell has the same weight, and only columns 1 and 2 get a start margin. This gives
        // three equal columns with 8dp gaps and no leading gap.
        if (col > 0) lp.setMarginStart(ui.dp(8));
        return lp;
    }

    private View tile(final String kind, boolean selected) {
        LinearLayout t = ui.vbox();
        t.setGravity(Gravity.CENTER);
        t.setPadding(ui.dp(6), ui.dp(14), ui.dp(6), ui.dp(12));
        t.setMinimumHeight(ui.dp(96));
        // The selected kind gets a teal border and the others get the plain line colour.
        t.setBackground(ui.rounded(Ui.SURFACE2, selected ? Ui.TEAL : Ui.LINE, 14));
        t.addView(ui.icon(icon(kind), Ui.TEAL, 28));
        TextView name = ui.text(ShareGuide.kindName(kind), 13f, Ui.TEXT, 1);
        name.setGravity(Gravity.CENTER);
        t.addView(name, ui.marginTop(8));
        t.setClickable(true); t.setFocusable(true);
        t.setContentDescription(ShareGuide.kindName(kind));
        t.setOnClickListener(v -> {
            // The choice is stored before render runs, so render reads it back as the current
            // device and shows the detail view.
            activity.store.setShareDevice(kind);
            picking = false; sig = ""; render();
        });
        return t;
    }

    // 2 - detail ---------------------------------------------------------

    private void detail(String dev, boolean proxy, boolean connected, List<String> ips, List<ShareGuide.Device> devs) {
        // header
        LinearLayout head = ui.card();
        LinearLayout row = ui.hbox(); row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView ic = ui.icon(icon(dev), Ui.TEAL, 24);
        // The icon's existing layout params are cast and reused so the end margin is added to them
        // and its size is kept.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ic.getLayoutParams();
        lp.setMarginEnd(ui.dp(12));
        row.addView(ic, lp);
        row.addView(ui.text(L.f("اشتراک با {0}", ShareGuide.kindName(dev)),
                15f, Ui.TEXT, 2), Ui.weight1());
        TextView change = ui.link(L.t("تغییر دستگاه"));
        change.setOnClickListener(v -> {
            // The stored device is kept, so back() can return to this detail view without a new
            // pick.
            picking = true; sig = ""; render();
        });
        row.addView(change, Ui.wrap());
        head.addView(row, Ui.match());

        // Devices without proxy support get only the header and a fixed note. The method returns
        // before the switch, the copy rows and the steps are added.
        if (!ShareGuide.proxyCapable(dev)) {
            head.addView(ui.sub(L.t(
                    "Xbox تنظیم پراکسی ندارد، پس از راه گوشی نمی‌شود. برای Xbox از برنامه‌ی ویندوز ای بوستر استفاده کن (با کابل شبکه یا هات‌اسپات کامپیوتر)، یا DNS ای بوستر را در خود Xbox بگذار؛ آدرس‌هایش در «حساب من» سایت است.")), ui.marginTop(10));
            box.addView(head, Ui.match());
            return;
        }
        head.addView(ui.sub(L.t(
                "از راه هات‌اسپات همین گوشی؛ در آن دستگاه فقط یک آدرس و پورت می‌نویسی.")), ui.marginTop(8));
        box.addView(head, Ui.match());

        // switch + the copy targets
        LinearLayout sw = ui.card();
        Switch toggle = ui.toggle();
        // The checked state is set before the listener is attached, so a rebuild does not call
        // setShareFromScreen with the state it already has.
        toggle.setChecked(proxy);
        toggle.setOnCheckedChangeListener((b, on) -> activity.setShareFromScreen(on));
        sw.addView(ui.row(R.drawable.ic_share, L.english ? "Sharing" : "اشتراک",
                        ui.sub(switchLine(proxy, connected, devs)), toggle),
                Ui.match());
        if (proxy) {
            sw.addView(ui.divider());
            // Only the first hotspot address is offered. When the list is empty, a null value
            // makes copyRow show the hint in place of an address.
            String ip = ips.isEmpty() ? null : ips.get(0);
            sw.addView(copyRow(L.t("آدرس (Server یا Hostname)"), ip,
                    L.t("اول هات‌اسپات گوشی را روشن کن؛ آدرس همین‌جا نوشته می‌شود")), ui.marginTop(10));
            sw.addView(copyRow(L.t("پورت (Port)"), String.valueOf(ShareProxy.PORT), null),
                    ui.marginTop(8));
            TextView hs = ui.button(L.t("تنظیمات هات‌اسپات"), R.drawable.ic_settings, false);
            hs.setOnClickListener(v -> activity.openHotspotSettings());
            sw.addView(hs, ui.marginTop(12));
        }
        box.addView(sw, ui.marginTop(12));

        // live list of connected devices
        if (proxy && connected) {
            box.addView(ui.section(L.t("دستگاه‌های وصل")), Ui.match());
            LinearLayout list = ui.card();
            if (devs.isEmpty()) {
                list.addView(ui.sub(L.f(
                        "هنوز دستگاهی وصل نیست. وقتی {0} وصل شود، همین‌جا نوشته می‌شود.",
                        ShareGuide.kindName(dev))));
            } else {
                for (int i = 0; i < devs.size(); i++) {
                    if (i > 0) list.addView(ui.divider());
                    ShareGuide.Device d = devs.get(i);
                    TextView state = ui.sub(L.t("وصل است"));
                    state.setTextColor(Ui.ON);
                    LinearLayout r = ui.row(icon(d.kind), ShareGuide.deviceName(d.kind),
                            state, null);
                    ((ImageView) r.getChildAt(0)).setColorFilter(Ui.ON);
                    list.addView(r, Ui.match());
                }
            }
            box.addView(list, Ui.match());
        }

        // the numbered setup steps for the chosen device
        box.addView(ui.section(L.t("مراحل")), Ui.match());
        LinearLayout steps = ui.card();
        int n = 0;
        // The arguments are evaluated left to right. The first pass calls step(1) and leaves n at
        // 1, so its top margin is 0. The second calls step(2) with n at 2 and gets a 10dp margin.
        for (String s : ShareGuide.steps(dev)) steps.addView(step(n++ + 1, s), ui.marginTop(n == 1 ? 0 : 10));
        box.addView(steps, Ui.match());

        TextView note = ui.sub(L.t(
                "فقط بازی‌ها، استیم، گوگل‌پلی و شبکه‌ی PlayStation و Xbox از سرور ای بوستر می‌روند؛ بقیه (مثل یوتیوب) مستقیم با اینترنت گوشی. ورود به بازی، فروشگاه و پیدا کردن حریف از ای بوستر می‌رود؛ خود مسابقه با اینترنت گوشی است. وقتی ای بوستر این گوشی خاموش است، دستگاه دیگر روی هات‌اسپات آن اینترنت ندارد: پراکسی را در تنظیمات آن دستگاه خاموش کن."));
        note.setPadding(ui.dp(4), 0, ui.dp(4), 0);
        box.addView(note, ui.marginTop(10));
    }

    /**
     * There are three states: sharing off, sharing on while the tunnel is not ON, and the live
     * connected summary from ShareGuide.
     */
    private static String switchLine(boolean proxy, boolean connected, List<ShareGuide.Device> devs) {
        if (!proxy) return L.t("خاموش");
        if (!connected) return L.t("روشن؛ وقتی ای بوستر وصل شود کار می‌کند");
        return ShareGuide.connectedLine(devs);
    }

    private View step(int n, String text) {
        LinearLayout r = ui.hbox();
        TextView badge = ui.text(Fmt.fa(n), 12f, Ui.TEAL, 2);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(ui.rounded(0x2442DABC, 0, 12));
        // The badge is a fixed 24dp square holding the step number, formatted by Fmt.fa, with a
        // tinted rounded background.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24));
        lp.setMarginEnd(ui.dp(10));
        r.addView(badge, lp);
        TextView txt = ui.text(text, 14f, Ui.TEXT, 0);
        txt.setLineSpacing(ui.dp(3), 1f);
        r.addView(txt, Ui.weight1());
        return r;
    }

    /** A label + value box (the value is shown left-to-right) with a copy
     *  button; [value] null = "not yet" hint. */
    private View copyRow(String label, String value, String hint) {
        LinearLayout col = ui.vbox();
        col.addView(ui.text(label, 12f, Ui.MUTED, 0), Ui.match());
        LinearLayout r = ui.hbox();
        r.setGravity(Gravity.CENTER_VERTICAL);
        // With a null value the hint appears smaller, in the warning colour and with no line
        // limit. It gets no LTR direction and no copy button.
        TextView valueBox = ui.text(value != null ? value : hint,
                value != null ? 17f : 13f, value != null ? Ui.TEAL : Ui.WARN,
                value != null ? 2 : 0);
        // LTR is forced so an address or port reads in the right order inside right-to-left text.
        if (value != null) valueBox.setTextDirection(View.TEXT_DIRECTION_LTR);
        valueBox.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        valueBox.setBackground(ui.rounded(Ui.SURFACE2, Ui.LINE, 10));
        r.addView(valueBox, Ui.weight1());
        if (value != null) {
            TextView copy = ui.oneLine(ui.button(L.t("کپی"), R.drawable.ic_copy, false));
            copy.setOnClickListener(v -> {
                activity.copy(value, false);
                // The toast names only the first space-separated word of the label, so a label
                // like "Port (x)" is reported as "Port".
                activity.toast(L.f("{0} کپی شد", label.split(" ")[0]));
            });
            LinearLayout.LayoutParams lp = Ui.wrap();
            lp.setMarginStart(ui.dp(8));
            r.addView(copy, lp);
        }
        col.addView(r, ui.marginTop(4));
        return col;
    }
}
