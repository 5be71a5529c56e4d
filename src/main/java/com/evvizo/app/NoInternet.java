/*
 * Decides whether a failure means the phone has no internet, using network capability flags, error
 * codes or the start of an error message, and holds the message, hint and title texts for that
 * case. failText is the entry point: it replaces a network-type failure with the translated
 * no-internet message, and is recognises that message later in either language.
 */
package com.evvizo.app;

import java.util.List;

/**
 * Decides when a failure means that the phone itself has no internet.
 */
final class NoInternet {
    private NoInternet() {}

    static final String MESSAGE = "اینترنت گوشی وصل نیست؛ وای\u200cفای یا اینترنت همراه را روشن کن و دوباره امتحان کن";

    static final String HINT = "وای\u200cفای یا اینترنت همراه را روشن کن و دوباره امتحان کن";

    static final String TITLE = "اینترنت گوشی وصل نیست";

    /** A non-VPN network with internet over Wi-Fi, cellular or ethernet. */
    static boolean carries(Net n) {
        // A VPN network never counts, even when it reports internet, so only a real Wi-Fi,
        // cellular or ethernet network makes the phone count as online.
        return n != null && !n.vpn && n.internet
                && (n.wifi || n.cellular || n.ethernet);
    }

    static boolean anyCarries(List<Net> nets) {
        // A null or empty list means no network carries internet.
        if (nets == null) return false;
        for (Net n : nets) if (carries(n)) return true;
        return false;
    }

    /** Error codes of network failures. */
    static boolean isNetworkCode(String code) {
        return "offline".equals(code) || "timeout".equals(code)
                || "network".equals(code) || "tls".equals(code);
    }

    /** Whether the text is empty or starts with a known reach failure message. */
    static boolean isReachFailure(String text) {
        // Null or empty text counts as a reach failure, so a failure without a code or message
        // becomes the no-internet message.
        if (text == null || text.isEmpty()) return true;
        String[] known = {
                "اتصال برقرار نشد", "سرور جواب نداد",
                "این اینترنت راه این لوکیشن را بعد از چند لحظه می\u200cبندد؛ برای همین وصل نشد. کمی بعد دوباره امتحان کن یا لوکیشن دیگری را انتخاب کن",
                "سایت پیدا نشد", "سایت جواب نداد", "ارتباط با سایت برقرار نشد", "ارتباط امن با سایت برقرار نشد"
        };
        // Prefix match against both the source text and its L.t translation, so extra detail
        // appended after a known message still matches.
        for (String k : known) if (text.startsWith(k) || text.startsWith(L.t(k))) return true;
        return false;
    }

    /** Whether the text is the no-internet message, in either language. */
    static boolean is(String text) {
        return MESSAGE.equals(text) || L.t(MESSAGE).equals(text);
    }

    /**
     * Failure text for the user: the given message, unless the error code (or, without a
     * code, the message) shows a network failure; then the translated no-internet message.
     *
     * @param errorCode error code, or null
     */
    static String failText(boolean keepMessage, String message, String errorCode) {
        if (keepMessage) return message;
        // A non-null code decides on its own: "timeout" gives the no-internet message, while any
        // other code keeps the message whatever its text says.
        boolean phoneDown = errorCode != null ? isNetworkCode(errorCode) : isReachFailure(message);
        return phoneDown ? L.t(MESSAGE) : message;
    }

    /** Capabilities of one network. */
    static final class Net {
        final boolean vpn, internet, wifi, cellular, ethernet;

        Net(boolean vpn, boolean internet, boolean wifi, boolean cellular, boolean ethernet) {
            this.vpn = vpn;
            this.internet = internet;
            this.wifi = wifi;
            this.cellular = cellular;
            this.ethernet = ethernet;
        }
    }
}
