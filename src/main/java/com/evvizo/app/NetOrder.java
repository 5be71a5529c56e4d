/*
 * Builds the text shown for networks: a display name for a provider key with a text fallback, and
 * two numbered lines for the wired or Wi-Fi connection and the mobile connection, with the active
 * one first. The language comes from L.english and L.t.
 */
package com.evvizo.app;

final class NetOrder {
    private NetOrder() {}

    /**
     * Readable provider name: the English name in English mode when the key is known,
     * otherwise the trimmed text; empty for a missing or "unknown" key.
     */
    static String provider(String key, String text) {
        // A missing or "unknown" key hides the provider even when text is given.
        if (key == null || key.isEmpty() || "unknown".equals(key)) return "";
        if (L.english) {
            String en = english(key);
            if (en != null) return en;
        }
        // Persian mode, or a key not listed in english, uses the given text; null text gives "".
        return text == null ? "" : text.trim();
    }

    /** English names of known providers, or null. */
    private static String english(String key) {
        switch (key) {
            case "mci":
                return "Hamrah-e Aval";
            case "irancell":
            // Both keys share one display name.
            case "mtn":
                return "Irancell";
            case "rightel":
                return "Rightel";
            case "tci":
                return "TCI";
            case "fanava":
                return "Fanava";
            case "respina":
                return "Respina";
            case "hiweb":
                return "HiWEB";
            case "shatel":
                return "Shatel";
            case "parsonline":
                return "Pars Online";
            case "asiatech":
                return "Asiatech";
            case "pishgaman":
                return "Pishgaman";
            case "afranet":
                return "AfraNet";
            case "hamyar":
                return "Hamyar";
            case "mobinnet":
                return "MobinNet";
            case "sabanet":
                return "Sabanet";
            default:
                return null;
        }
    }

    /**
     * Two numbered lines, wired/Wi-Fi and mobile internet, with the active group
     * ("mobile" or not) first.
     */
    static String[] lines(String activeGroup, boolean wired, String wifiSsid, String cellNet) {
        String wifiLbl = labeled(L.t(wired ? "کابل شبکه" : "وای\u200cفای"), wifiSsid);
        String cellLbl = labeled(L.t("اینترنت همراه"), cellNet);
        // Any group other than "mobile", including null, puts the Wi-Fi or wired line first.
        boolean primaryCell = "mobile".equals(activeGroup);
        String first = Fmt.fa(1L) + ". " + (primaryCell ? cellLbl : wifiLbl);
        String second = Fmt.fa(2L) + ". " + (primaryCell ? wifiLbl : cellLbl);
        return new String[]{first, second};
    }

    /** Appends the trimmed name when it is not blank. */
    private static String labeled(String base, String name) {
        // Example: base "X" with name "  Home " gives "X · Home", and a name of only spaces gives
        // "X".
        return name == null || name.trim().isEmpty() ? base : base + " · " + name.trim();
    }
}
