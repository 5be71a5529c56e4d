/*
 * Keeps all of the app's persistent state in one private SharedPreferences file. Plain settings
 * and cached JSON pages are stored as strings or flags. Secrets go through putSecret and
 * getSecret, which keep them under an "s_" key prefix as AES/GCM ciphertext sealed with a key that
 * key() fetches or creates in the Android Keystore. Getters filter what they read, so an unknown
 * mode, language or path preference falls back to a default. clearAccount uses the "s_" prefix to
 * drop every secret at once, and both it and setToken bump the sign-in counter.
 */
package com.evvizo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Everything the app remembers lives here, on the device: the install id, the
 * account token (Android-Keystore encrypted), the keypair, cached catalog pages,
 * preferences.
 */
public final class Store {

  public static final String MODE_NONE = "";
  public static final String MODE_ACCOUNT = "account";
  /**
   * Name of the SharedPreferences file; changing it would leave every saved setting and secret
   * behind in the old file.
   */
  private static final String FILE = "mybooster";
  /**
   * Keystore alias of the AES key; a different alias makes key() generate a fresh key, so every
   * existing "s_" entry would fail to decrypt and getSecret would delete it.
   */
  private static final String ALIAS = "mybooster-store-v1";

  private final SharedPreferences prefs;
  private final Context appContext;

  public Store(Context context) {
    // Keeps the application context rather than the caller's, so a long-lived Store does not hold
    // an Activity; it falls back to the given context when that is null, and clearAccount hands it
    // to AvatarStore.
    appContext =
        context.getApplicationContext() != null
            ? context.getApplicationContext()
            : context;
    prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  // ---- Identity ------------------------------------------------------------

  /** A random per-install id, created on first use. */
  public synchronized String installId() {
    // Synchronized so two first calls cannot each generate a different UUID; apply() writes to
    // disk later, but the in-memory value is visible at once to the next read.
    String id = prefs.getString("install_id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString("install_id", id).apply();
    }
    return id;
  }

  // ---- Mode ----------------------------------------------------------------

  public String mode() {
    // Only "account" and MODE_NONE survive this read; for example, a saved "x" is rewritten to
    // MODE_NONE here and returned as such.
    String m = prefs.getString("mode", MODE_NONE);
    if (!MODE_ACCOUNT.equals(m) && !MODE_NONE.equals(m)) {
      // Any other saved mode is retired: drop its imported state and fall back to none.
      prefs
          .edit()
          .remove("s_imported_conf")
          .remove("imported_routing")
          .putString("mode", MODE_NONE)
          .apply();
      return MODE_NONE;
    }
    return m;
  }

  /**
   * Stores the value unfiltered; mode() is what rejects unknown values on the next read.
   */
  public void setMode(String mode) {
    prefs.edit().putString("mode", mode).apply();
  }

  /** The chosen server; "auto" by default. */
  public String selectedServer() {
    return prefs.getString("server", "auto");
  }

  /** Whether the first-launch walkthrough was seen. */
  public boolean tourDone() {
    return prefs.getBoolean("tour_done", false);
  }

  public void setTourDone(boolean done) {
    prefs.edit().putBoolean("tour_done", done).apply();
  }

  /** True once the starting server selection has been applied. */
  public boolean autoDefaultDone() {
    return prefs.getBoolean("auto_default", false);
  }

  /** Applies the starting server selection and records that it ran. */
  public void applyAutoDefault() {
    // AutoRoute.startSelection gets whether this already ran and the raw saved server, which is
    // null when none was ever set; its result and the auto_default flag go into one edit, so later
    // calls pass true.
    String selection = AutoRoute.startSelection(autoDefaultDone(), prefs.getString("server", null));
    prefs.edit().putString("server", selection).putBoolean("auto_default", true).apply();
  }

  /** The published path policy (JSON), or null when none is saved. */
  public String autoPolicy() {
    return prefs.getString("auto_policy", null);
  }

  /** Stores the policy; null removes it. */
  public void setAutoPolicy(String json) {
    if (json == null) prefs.edit().remove("auto_policy").apply();
    else prefs.edit().putString("auto_policy", json).apply();
  }

  /** The newest version the user was told about, so the popup appears once. */
  public String updateTold() {
    return prefs.getString("update_told", null);
  }

  public void setUpdateTold(String version) {
    prefs.edit().putString("update_told", version).apply();
  }

  public void setSelectedServer(String slug) {
    prefs.edit().putString("server", slug).apply();
  }

  /** Always on; the saved choice is not read. */
  public boolean fec() {
    return true;
  }

  public void setFec(boolean on) {
    prefs.edit().putBoolean("fec", on).apply();
  }

  /** Multi-link tunnelling; on by default. */
  public boolean multiLink() {
    return prefs.getBoolean("multi_link", true);
  }

  public void setMultiLink(boolean on) {
    prefs.edit().putBoolean("multi_link", on).apply();
  }

  public boolean shareProxy() {
    return prefs.getBoolean("share_proxy", false);
  }

  /** LAN proxy sharing is opt-in; off by default. */
  public void setShareProxy(boolean on) {
    prefs.edit().putBoolean("share_proxy", on).apply();
  }

  public String shareDevice() {
    String saved = prefs.getString("share_device", null);
    // A saved device that ShareGuide no longer recognises reads as null instead of being returned.
    return ShareGuide.known(saved) ? saved : null;
  }

  public void setShareDevice(String device) {
    // Values ShareGuide.known rejects are dropped silently, so the previously saved device stays
    // in place.
    if (ShareGuide.known(device))
      prefs.edit().putString("share_device", device).apply();
  }

  /** The fallback resolver when the site policy lists none. */
  public static final String DEFAULT_DNS_ONLY = "203.0.113.1";

  /** Resolvers for DNS-only: the user-set ones, else the site's. */
  public String dnsOnlyAddrs() {
    // The saved "dns_only" string is parsed again on each read; when nothing parses, the answer
    // falls through siteDnsAddrs and then, if the policy lists none, to DEFAULT_DNS_ONLY.
    List<String> custom = DnsRelay.parseAddrs(prefs.getString("dns_only", ""));
    return custom.isEmpty() ? siteDnsAddrs() : String.join(" ", custom);
  }

  /** The site policy's resolvers, or the default when it lists none. */
  public String siteDnsAddrs() {
    // Parses the saved policy JSON on every call; fromJson is handed null when no policy has been
    // saved.
    List<String> site = AutoRoute.Policy.fromJson(autoPolicy()).dns;
    return site.isEmpty() ? DEFAULT_DNS_ONLY : String.join(" ", site);
  }

  /** The user's resolver line for the DNS-only box, "" when off: their custom
   * resolvers, else the site's when they chose ours. */
  public String dnsBoxes() {
    // Three cases: a custom list is saved, so it is returned; none is saved but dns_ours is true,
    // so siteDnsAddrs() is returned; neither holds, so "" is returned where dnsOnlyAddrs would
    // instead fill in the site list.
    List<String> custom = DnsRelay.parseAddrs(prefs.getString("dns_only", ""));
    if (!custom.isEmpty()) return String.join(" ", custom);
    return prefs.getBoolean("dns_ours", false) ? siteDnsAddrs() : "";
  }

  /** Switches DNS-only back to our recommended resolver. */
  public void useOurDns() {
    // Removing dns_only matters because dnsBoxes checks custom resolvers first, and a leftover
    // list would hide the dns_ours flag.
    prefs.edit().remove("dns_only").putBoolean("dns_ours", true).apply();
  }

  /** Sets the resolvers by hand; when none parse, DNS-only is switched off. */
  public void setDnsOnlyAddrs(String spaceSeparated) {
    // Input is reduced to what DnsRelay.parseAddrs keeps and is joined again with single spaces;
    // dns_ours is cleared in both branches, so input where nothing parses leaves dnsBoxes
    // returning "".
    List<String> kept = DnsRelay.parseAddrs(spaceSeparated);
    if (kept.isEmpty())
      prefs.edit().remove("dns_only").putBoolean("dns_ours", false).apply();
    else prefs.edit().putString("dns_only", String.join(" ", kept)).putBoolean("dns_ours", false).apply();
  }

  /** How Auto picks a path: "auto", "dns", or "download". */
  public String pathPref() {
    String saved = prefs.getString("path_pref", "auto");
    // Any other saved value reads as "auto"; setPathPref applies the same filter when writing.
    return "dns".equals(saved) || "download".equals(saved) ? saved : "auto";
  }

  public void setPathPref(String id) {
    prefs.edit().putString("path_pref", "dns".equals(id) || "download".equals(id) ? id : "auto").apply();
  }

  /** A manually-entered API override, "" when unset. */
  public String apiOverride() {
    return prefs.getString("api_override", "");
  }

  public void setApiOverride(String v) {
    // Null is stored as "" and other input is trimmed, so a value written here never reads back as
    // null.
    prefs.edit().putString("api_override", v == null ? "" : v.trim()).apply();
  }

  // ---- Cached catalog pages ------------------------------------------------

  public String cachedServers() {
    return prefs.getString("servers_json", null);
  }

  public void setCachedServers(String json) {
    prefs.edit().putString("servers_json", json).apply();
  }

  public String cachedAccount() {
    return prefs.getString("account_json", null);
  }

  public void setCachedAccount(String json) {
    prefs.edit().putString("account_json", json).apply();
  }

  public String cachedPlans() {
    return prefs.getString("plans_json", null);
  }

  public void setCachedPlans(String json) {
    prefs.edit().putString("plans_json", json).apply();
  }

  public String cachedGames() {
    return prefs.getString("games_json", null);
  }

  public void setCachedGames(String json) {
    if (json == null) prefs.edit().remove("games_json").apply();
    else prefs.edit().putString("games_json", json).apply();
  }

  public String lastSpeed() {
    return prefs.getString("speed_json", null);
  }

  public void setLastSpeed(String json) {
    prefs.edit().putString("speed_json", json).apply();
  }

  /** A pending payment checkout (JSON), kept until cleared. */
  public String pendingPayment() {
    return prefs.getString("pay_json", null);
  }

  public void setPendingPayment(String json) {
    if (json == null) prefs.edit().remove("pay_json").apply();
    else prefs.edit().putString("pay_json", json).apply();
  }

  /** The version whose "What's new" popup was shown. */
  public String whatsNewShown() {
    return prefs.getString("whats_new", null);
  }

  public void setWhatsNewShown(String version) {
    prefs.edit().putString("whats_new", version).apply();
  }

  /** Removes state left behind by retired features. */
  public void forgetRemoved() {
    // Checks first so that an install without these keys performs no write at all.
    if (prefs.contains("download_guide") || prefs.contains("download_trial")
        || prefs.contains("tutorials_json")) {
      prefs.edit()
          .remove("download_guide")
          .remove("download_trial")
          .remove("tutorials_json")
          .apply();
    }
  }

  public synchronized String flowModes() {
    return prefs.getString("flow_modes", null);
  }

  public synchronized void setFlowModes(String ids) {
    if (ids == null) prefs.edit().remove("flow_modes").apply();
    else prefs.edit().putString("flow_modes", ids).apply();
  }

  public synchronized String simLast() {
    return prefs.getString("sim_last", null);
  }

  public synchronized void setSimLast(String json) {
    if (json == null) prefs.edit().remove("sim_last").apply();
    else prefs.edit().putString("sim_last", json).apply();
  }

  /** True once any setting has been saved (i.e. this isn't the first launch). */
  public boolean hasData() {
    // Counts every key, including install_id written by installId(), so any earlier call to
    // installId() already makes this true.
    return !prefs.getAll().isEmpty();
  }

  // ---- Secrets (encrypted at rest) -----------------------------------------

  public String token() {
    return getSecret("token");
  }

  public void setToken(String token) {
    // The count is bumped before the token is written, including when the token is null, which
    // putSecret turns into a removal.
    signInChanged();
    putSecret("token", token);
  }

  /** The private key, encrypted at rest. */
  public String privateKey() {
    return getSecret("priv");
  }

  public String publicKey() {
    return prefs.getString("pub", null);
  }

  public void setKeyPair(String privateKey, String publicKey) {
    // The private key is sealed under "s_priv" while the public key stays in plain text under
    // "pub"; clearAccount removes both.
    putSecret("priv", privateKey);
    prefs.edit().putString("pub", publicKey).apply();
  }

  /** Cached gates, encrypted at rest. */
  public String cachedGates() {
    return getSecret("gates");
  }

  public void setCachedGates(String blob) {
    putSecret("gates", blob);
  }

  /** A server's cached config, encrypted at rest. */
  public String cachedConfig(String slug) {
    // Each slug gets its own entry, e.g. slug "de" is stored at "s_cfg_de", so the "s_" prefix
    // test in clearAccount drops all of them.
    return getSecret("cfg_" + slug);
  }

  public void setCachedConfig(String slug, String wgConf) {
    putSecret("cfg_" + slug, wgConf);
  }

  /** Wipes the account, keys, and account-bound caches, and resets the mode. */
  public void clearAccount() {
    SharedPreferences.Editor edit = prefs.edit();
    // Collects every removal into one editor, so the whole wipe and the mode reset are written by
    // the single apply below.
    for (String key : prefs.getAll().keySet()) {
      // Every "s_" key goes, covering the token, private key, gates and per-server configs; keys
      // not listed here, such as install_id, theme, language, tour_done and the DNS choices,
      // survive sign-out.
      if (key.startsWith("s_")
          || key.equals("pub")
          || key.equals("servers_json")
          || key.equals("account_json")
          || key.equals("server")
          || key.equals("imported_routing")
          || key.equals("pay_json")
          || key.equals("download_trial")
          || key.equals("seen_answers")) edit.remove(key);
    }
    // signInChanged runs after this apply with its own edit, bumping sign_count and dropping
    // push_seed.
    edit.putString("mode", MODE_NONE).apply();
    signInChanged();
    // Avatars are account data too - a signed-out device keeps no picture.
    AvatarStore.remove(appContext);
  }

  private String getSecret(String name) {
    // A missing entry returns null without touching the Keystore.
    String sealed = prefs.getString("s_" + name, null);
    if (sealed == null) return null;
    try {
      return decrypt(sealed);
    } catch (Exception e) {
      // A broken store must never crash the app - act like the item is gone.
      Log.w("\u062d\u0627\u0641\u0638\u0647\u200c\u06cc \u0627\u0645\u0646 \u062e\u0648\u0627\u0646\u062f\u0647 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u0634\u0648");
      // Deleting the unreadable entry makes the next read return null at once instead of failing
      // again.
      prefs.edit().remove("s_" + name).apply();
      return null;
    }
  }

  private void putSecret(String name, String value) {
    // Null clears the entry instead of encrypting it, so setToken(null) or setCachedGates(null)
    // erase the stored value.
    if (value == null) {
      prefs.edit().remove("s_" + name).apply();
      return;
    }
    try {
      // Unlike getSecret, a failure here reaches the caller of setToken, setKeyPair and the other
      // secret setters as an IllegalStateException.
      prefs.edit().putString("s_" + name, encrypt(value)).apply();
    } catch (Exception e) {
      // A secret that cannot be stored is reported, not silently dropped.
      throw new IllegalStateException(L.f("\u0630\u062e\u06cc\u0631\u0647\u200c\u06cc \u0627\u0645\u0646 \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f: {0}", e.getClass().getSimpleName()));
    }
  }

  // ---- Android Keystore AES/GCM --------------------------------------------

  private static SecretKey key() throws Exception {
    // Loads the Keystore on every call and reuses the entry under ALIAS; a new 256-bit AES key is
    // generated only when no secret-key entry exists, which happens on the first encrypt on a
    // device.
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    KeyStore.Entry entry = ks.getEntry(ALIAS, null);
    if (entry instanceof KeyStore.SecretKeyEntry) {
      return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    }
    KeyGenerator keygen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // The key allows only GCM without padding and requires randomized encryption, so the Keystore
    // picks the IV on encrypt and refuses one supplied by the caller; encrypt reads it back with
    // getIV().
    keygen.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT
            | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true)
        .build());
    return keygen.generateKey();
  }

  private static String encrypt(String plain) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    // The sealed format is "1:<base64 IV>:<base64 ciphertext and tag>"; NO_WRAP keeps line breaks
    // out, and the Base64 alphabet has no ':', so decrypt's split yields exactly three parts.
    return "1:" + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
        + Base64.encodeToString(sealed, Base64.NO_WRAP);
  }

  private static String decrypt(String sealed) throws Exception {
    String[] parts = sealed.split(":");
    // Rejects anything not in that version-1 shape; the exception reaches getSecret, which deletes
    // the entry.
    if (parts.length != 3 || !parts[0].equals("1")) throw new IllegalStateException("format");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // 128 is the GCM tag length in bits, the Keystore default used when encrypting; altered or
    // truncated ciphertext fails the tag check in doFinal.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP)));
    return new String(
        cipher.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  public boolean lightTheme() {
    return prefs.getBoolean("light", false);
  }

  public void setLightTheme(boolean light) {
    prefs.edit().putBoolean("light", light).apply();
  }

  /** Language of the UI chrome: "fa" (RTL) or "en" (LTR). The default is fa. */
  public String language() {
    // Anything other than exactly "en", including a missing value, reads as "fa".
    return "en".equals(prefs.getString("lang", "fa")) ? "en" : "fa";
  }

  public void setLanguage(String lang) {
    prefs.edit().putString("lang", "en".equals(lang) ? "en" : "fa").apply();
  }

  /** Has this notice been shown? */
  public boolean noticeSeen(String fingerprint) {
    // The stored string is null until the first notice is marked; its format belongs to
    // Models.Notice.
    return Models.Notice.seen(prefs.getString("seen_notices", null), fingerprint);
  }

  String seenNotices() {
    return prefs.getString("seen_notices", null);
  }

  public void markNoticeSeen(String fingerprint) {
    // Rewrites the whole stored string through Models.Notice.addSeen on each call.
    prefs.edit()
        .putString("seen_notices", Models.Notice.addSeen(prefs.getString("seen_notices", null), fingerprint))
        .apply();
  }

  public String seenPackageAlerts() {
    return prefs.getString("seen_package_alerts", null);
  }

  public void markPackageAlertSeen(String fingerprint) {
    prefs.edit()
        .putString("seen_package_alerts", Models.Notice.addSeen(seenPackageAlerts(), fingerprint))
        .apply();
  }

  // ---- Announcements -------------------------------------------------------
  // Every read-modify-write of these seen sets goes through one synchronized
  // method, so two updates cannot clobber each other's IDs.

  /** IDs of the already-seen announcements. */
  public synchronized Set<String> seenAnnouncements() {
    // Returns a fresh HashSet, so callers may change it without affecting what is saved.
    return new HashSet<>(Models.seenList(prefs.getString("seen_announcements", null)));
  }

  /** Records seen IDs; an empty collection touches no pref. */
  public synchronized void markAnnouncementsSeen(Collection<String> ids) {
    if (ids.isEmpty()) return;
    prefs.edit()
        .putString("seen_announcements", Models.Announcement.addSeen(prefs.getString("seen_announcements", null), ids))
        .apply();
  }

  // A second set, independent of the seen set above: marks announcements as read.

  /** IDs already marked read. */
  public synchronized Set<String> readAnnouncements() {
    return new HashSet<>(Models.seenList(prefs.getString("read_announcements", null)));
  }

  /** Marks them read; an empty collection touches no pref. */
  public synchronized void markAnnouncementsRead(Collection<String> ids) {
    if (ids.isEmpty()) return;
    prefs.edit()
        .putString("read_announcements", Models.Announcement.addSeen(prefs.getString("read_announcements", null), ids))
        .apply();
  }

  // ---- Watched videos ------------------------------------------------------

  public synchronized Set<String> seenVideos() {
    return new HashSet<>(Models.seenList(prefs.getString("seen_videos", null)));
  }

  public synchronized void markVideosSeen(Collection<String> ids) {
    if (ids.isEmpty()) return;
    prefs.edit()
        .putString("seen_videos", Models.addSeen(prefs.getString("seen_videos", null), ids, 300))
        .apply();
  }

  // ---- Seen answers --------------------------------------------------------

  public synchronized Set<String> seenAnswers() {
    return new HashSet<>(Models.seenList(prefs.getString("seen_answers", null)));
  }

  public synchronized void markAnswerSeen(String id) {
    // A null id is ignored; otherwise it is wrapped in a one-element list for Models.addSeen, with
    // 100 where videos and pushes pass 300.
    if (id == null) return;
    prefs.edit()
        .putString("seen_answers", Models.addSeen(prefs.getString("seen_answers", null), Collections.singletonList(id), 100))
        .apply();
  }

  /** Background push; on by default. */
  public boolean pushEnabled() {
    return prefs.getBoolean("push", true);
  }

  public void setPushEnabled(boolean on) {
    // Toggling drops the push seed so it is taken again.
    prefs.edit().putBoolean("push", on).remove("push_seed").apply();
  }

  String pushSeed() {
    return prefs.getString("push_seed", null);
  }

  void setPushSeed(String seed) {
    prefs.edit().putString("push_seed", seed).apply();
  }

  /** IDs already pushed as notifications. */
  synchronized Set<String> pushNotified() {
    return new HashSet<>(Models.seenList(prefs.getString("push_notified", null)));
  }

  synchronized void markPushed(Collection<String> ids) {
    if (ids.isEmpty()) return;
    prefs.edit()
        .putString("push_notified", Models.addSeen(prefs.getString("push_notified", null), ids, 300))
        .apply();
  }

  /** Background push interval in minutes; 15 by default. */
  int pushMinutes() {
    return prefs.getInt("push_minutes", 15);
  }

  void setPushMinutes(int minutes) {
    prefs.edit().putInt("push_minutes", minutes).apply();
  }

  /** Counts sign-in changes (sign-in and sign-out). */
  int signInCount() {
    return prefs.getInt("sign_count", 0);
  }

  private void signInChanged() {
    // Example: a fresh install reads 0, so the first sign-in stores 1 and the sign-out after it
    // stores 2.
    prefs.edit().putInt("sign_count", signInCount() + 1).remove("push_seed").apply();
  }

  /** The decrypted token, or null; unlike token() a broken entry is left in place. */
  String peekToken() {
    // Reads "s_token" directly instead of calling getSecret, so after a failed decrypt a later
    // token() call still finds the entry and is the one that deletes it.
    String sealed = prefs.getString("s_token", null);
    if (sealed == null) return null;
    try {
      return decrypt(sealed);
    } catch (Exception e) {
      return null;
    }
  }
}
