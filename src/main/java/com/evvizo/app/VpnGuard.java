/*
 * Holds the VPN warning texts and asks only when otherVpn is true and the warning has not yet been
 * acknowledged.
 */
package com.evvizo.app;

/**
 * هشدار «اتصال به VPN».
 */
final class VpnGuard {
    private VpnGuard() {}

    static final String TITLE = "اتصال به VPN باعث اختلال در عملکرد می‌شود";
    static final String TEXT =
            "اتصال به VPN را قطع کنید.";
    static final String GO = "با این حال وصل شو";
    static final String OPEN = "باز کردن تنظیمات";

    /** هشدار فقط وقتی پرسیده می‌شود که شرط برقرار باشد و هنوز تأیید نشده باشد. */
    static boolean ask(boolean otherVpn, boolean ack) {
        return otherVpn && !ack;
    }
}
