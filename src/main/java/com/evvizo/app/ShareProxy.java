/*
 * Builds the configuration for a local proxy: a built-in domain allow list merged with domains
 * read from a games JSON document, an empty deny list, and IPv4 DNS servers. listText and
 * writeList render this as "allow", "deny" and "dns" lines in an app-private file, while gateShare
 * returns the same data as JSON with the port. command formats one "proxy" line that points at
 * that file, and addresses with hotspotName find the site-local IPv4 addresses of tethering
 * interfaces. All members are static and share no mutable state.
 */
package com.evvizo.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShareProxy {
    static final int PORT = 8080;
    /**
     * Built-in entries always come first in the allow output and never pass through name(), so
     * they must already be lowercase plain host names.
     */
    static final String[] ALLOW = {
        "steampowered.com","steamcommunity.com","steamstatic.com","steamcontent.com","steamserver.net","steamgames.com","steamusercontent.com","steam-chat.com","valvesoftware.com","s.team","steamcdn-a.akamaihd.net",
        "konami.net","konami.com","konami.jp","konami.co.jp","konamionline.com","playstation.com","playstation.net","sonyentertainmentnetwork.com",
        "xboxlive.com","xbox.com","xboxservices.com","gamepass.com","login.live.com","mp.microsoft.com",
        "play.google.com","play.googleapis.com","play-fe.googleapis.com","playatoms-pa.googleapis.com","android.clients.google.com","android.googleapis.com","payments.google.com","accounts.google.com","oauth2.googleapis.com","gvt1.com","dl.google.com",
        "apps.apple.com","itunes.apple.com","mzstatic.com","gc.apple.com","gsa.apple.com","gsas.apple.com","idmsa.apple.com","appleid.apple.com",
        "doubleclick.net","googlesyndication.com","googleadservices.com","admob.com","app-measurement.com","google-analytics.com","googletagservices.com","googletagmanager.com","adservice.google.com",
        "unityads.unity3d.com","supersonicads.com","ironsrc.mobi","applovin.com","applvn.com"
    };
    /**
     * Empty, so the deny lines and the deny JSON array stay empty unless entries are added here.
     */
    static final String[] DENY = {};

    private ShareProxy() {}

    /**
     * Expects {"games":[{"domains":[...]}]}; for example,
     * {"games":[{"domains":["*.Example.com"]}]} yields ["example.com"]. Null, empty or malformed
     * JSON gives an empty list, and a failure partway keeps the names already collected.
     * Duplicates are kept here and dropped later by the callers' LinkedHashSet.
     */
    static List<String> siteNames(String json) {
        ArrayList<String> out = new ArrayList<>();
        if (json == null || json.isEmpty()) return out;
        try {
            JSONArray games = new JSONObject(json).optJSONArray("games");
            if (games == null) return out;
            for (int i = 0; i < games.length(); i++) {
                JSONObject game = games.optJSONObject(i);
                JSONArray domains = game == null ? null : game.optJSONArray("domains");
                if (domains == null) continue;
                for (int d = 0; d < domains.length(); d++) {
                    // A missing entry becomes "" and name() rejects it; a non-string value is
                    // checked in its string form.
                    String name = name(domains.optString(d, ""));
                    if (name != null) out.add(name);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    // Normalizes a domain entry (drops "*." and outer dots); null if it is not a plain host name.
    static String name(String raw) {
        String name = raw.trim().toLowerCase(Locale.ROOT);
        // Only one wildcard prefix is removed, so "*.*.a.com" becomes "*.a.com" and then fails the
        // character check.
        if (name.startsWith("*.")) name = name.substring(2);
        while (name.startsWith(".")) name = name.substring(1);
        while (name.endsWith(".")) name = name.substring(0, name.length() - 1);
        // 253 is the longest textual DNS name. A dotless name such as "localhost" is rejected.
        if (name.isEmpty() || name.length() > 253 || name.indexOf('.') < 0) return null;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // One underscore or non-ASCII letter rejects the whole entry; nothing is stripped out.
            if (!((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '.')) return null;
        }
        return name;
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops repeats, so a game domain already in
     * ALLOW appears once, at its built-in position. Every line ends in a newline, and an empty dns
     * list simply adds no dns lines.
     */
    static String listText(String gamesJson, List<String> dns) {
        LinkedHashSet<String> allow = new LinkedHashSet<>();
        Collections.addAll(allow, ALLOW);
        allow.addAll(siteNames(gamesJson));
        StringBuilder out = new StringBuilder();
        for (String name : allow) out.append("allow ").append(name).append('\n');
        for (String name : DENY) out.append("deny ").append(name).append('\n');
        for (String server : dns) out.append("dns ").append(server).append('\n');
        return out.toString();
    }

    /**
     * Uses the same allow and deny merge as listText, but takes DNS from phoneDns rather than a
     * caller's list, giving {"port":8080,"allow":[...],"deny":[],"dns":[...]}.
     */
    static JSONObject gateShare(Context context, String gamesJson) throws JSONException {
        LinkedHashSet<String> allow = new LinkedHashSet<>();
        Collections.addAll(allow, ALLOW);
        allow.addAll(siteNames(gamesJson));
        JSONArray allowed = new JSONArray();
        JSONArray denied = new JSONArray();
        JSONArray dns = new JSONArray();
        for (String name : allow) allowed.put(name);
        for (String name : DENY) denied.put(name);
        for (String server : phoneDns(context)) dns.put(server);
        return new JSONObject().put("port", PORT).put("allow", allowed).put("deny", denied).put("dns", dns);
    }

    static File writeList(Context context, String gamesJson, List<String> dns) throws IOException {
        // The name is fixed, so each call replaces the previous list instead of adding to it.
        File file = new File(context.getFilesDir(), "proxy-list.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(listText(gamesJson, dns).getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    static String command(String iface, int port, String address, File list) {
        // Anything that is not a dotted IPv4 address falls back to the default one.
        String target = address != null && address.matches("\\d{1,3}(\\.\\d{1,3}){3}") ? address : "10.66.0.1";
        return "proxy " + PORT + " " + iface + " " + port + " " + target + " " + list.getAbsolutePath();
    }

    /**
     * Keeps only IPv4 servers of the active network. With no active network, no link properties or
     * a runtime failure, the list is empty.
     */
    static List<String> phoneDns(Context context) {
        ArrayList<String> out = new ArrayList<>();
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            Network network = cm == null ? null : cm.getActiveNetwork();
            LinkProperties props = network == null ? null : cm.getLinkProperties(network);
            if (props != null) {
                for (InetAddress dns : props.getDnsServers()) {
                    if (dns instanceof Inet4Address) out.add(dns.getHostAddress());
                }
            }
        } catch (RuntimeException ignored) {}
        return out;
    }

    static List<String> addresses() {
        ArrayList<String> out = new ArrayList<>();
        try {
            // Any failure, including a null interface enumeration, is swallowed, and the addresses
            // found so far are returned.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback() && hotspotName(nif.getName())) {
                    for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                        // Only private-range IPv4 addresses count, so an interface with only IPv6
                        // adds nothing, while one interface may add several addresses.
                        if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) out.add(addr.getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    // Interface names used for Wi-Fi hotspot, USB and Bluetooth tethering.
    static boolean hotspotName(String name) {
        // Prefixes are case-sensitive. "wlan0" and "wlan01" do not match, while "wlan1" and
        // "wlan10" do.
        return name != null && (name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("softap")
            || name.matches("wlan[1-9]\\d*") || name.startsWith("rndis") || name.startsWith("usb")
            || name.startsWith("ncm") || name.startsWith("bt-pan"));
    }
}
