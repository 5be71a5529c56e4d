/*
 * Turns plain flags about active networks and the Wi-Fi and mobile data switches into an immutable
 * card holding an on flag and a display word passed through L.t. compute asks missing whether
 * either switch is off, and the card is on only when missing reports NONE. notInMode builds an off
 * card with its own word. The string constants are only ever handed to L.t, never shown directly.
 */
package com.evvizo.app;

/**
 * Decides whether the card is on or off from the observed facts, and which companion switch is
 * missing when it is off.
 *
 * <p>Holds no Android types; the caller supplies the facts as plain flags.</p>
 */
final class BestCard {

    static final String ON = "\u0631\u0648\u0634\u0646";
    static final String OFF = "\u062e\u0627\u0645\u0648\u0634";

    static final String NOT_IN_MODE = "\u062f\u0631 \u0627\u06cc\u0646 \u062d\u0627\u0644\u062a \u06a9\u0627\u0631 \u0646\u0645\u06cc\u200c\u06a9\u0646\u062f";

    static final String ASK_WIFI = "\u0648\u0627\u06cc\u200c\u0641\u0627\u06cc \u0631\u0627 \u0631\u0648\u0634\u0646 \u06a9\u0646";
    static final String ASK_DATA = "\u062f\u0627\u062f\u0647\u200c\u06cc \u0647\u0645\u0631\u0627\u0647 \u0631\u0627 \u0631\u0648\u0634\u0646 \u06a9\u0646";
    static final String ASK_OFF = "\u0628\u0631\u0627\u06cc \u062e\u0627\u0645\u0648\u0634 \u0634\u062f\u0646\u060c \u062f\u0627\u062f\u0647\u200c\u06cc \u0647\u0645\u0631\u0627\u0647 \u06cc\u0627 \u0648\u0627\u06cc\u200c\u0641\u0627\u06cc \u0631\u0627 \u0647\u0645\u06cc\u0646\u200c\u062c\u0627 \u062e\u0627\u0645\u0648\u0634 \u06a9\u0646";

    static final String UNREACHABLE = "\u0646\u0645\u06cc\u200c\u0631\u0633\u062f";

    static final String TITLE = "\u062f\u0648 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0647\u0645\u200c\u0632\u0645\u0627\u0646";

    static final String BEST = "(\u0628\u0647\u062a\u0631\u06cc\u0646 \u062d\u0627\u0644\u062a)";

    /**
     * Which companion is missing, or {@link Missing#NONE} when both are enabled. Wi-Fi is
     * reported first when both are off.
     */
    enum Missing { NONE, WIFI, DATA }

    /** Whether the card is on. */
    final boolean on;

    /** The translated word to show on the card. */
    final String word;

    /**
     * Private, so cards come only from compute and notInMode.
     */
    private BestCard(boolean on, String word) {
        this.on = on;
        this.word = word;
    }

    /**
     * Decides the card from the facts: on only when a non-cellular network is active, no
     * cellular one is, and both Wi-Fi and mobile data are enabled.
     */
    static BestCard compute(boolean nonCellularActive, boolean cellularActive,
                            boolean wifiEnabled, boolean mobileDataEnabled, boolean unreachable) {
        // All three conditions must hold, so an active cellular network turns the card off even
        // when a non-cellular one is also active: true, true, true, true gives an OFF card.
        if (nonCellularActive && !cellularActive
                && missing(wifiEnabled, mobileDataEnabled) == Missing.NONE) {
            // The unreachable flag changes only the word, never the on state, so the card stays on
            // and shows UNREACHABLE instead of ON.
            return new BestCard(true, L.t(unreachable ? UNREACHABLE : ON));
        }
        return new BestCard(false, L.t(OFF));
    }

    /** The card when the current mode cannot be served. */
    static BestCard notInMode() {
        return new BestCard(false, L.t(NOT_IN_MODE));
    }

    /** Which companion is worth naming, Wi-Fi first. */
    static Missing missing(boolean wifiEnabled, boolean mobileDataEnabled) {
        // Order matters: with both switches off, WIFI is returned, and DATA is reported only once
        // Wi-Fi is enabled.
        if (!wifiEnabled) return Missing.WIFI;
        if (!mobileDataEnabled) return Missing.DATA;
        return Missing.NONE;
    }

}
