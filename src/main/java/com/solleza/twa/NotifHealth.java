/*
 * Stores the wall-clock time of the last delivered notification under notif_last in the sanad_twa
 * preferences, and appends it to a start-URL builder as nlast.
 */
package com.solleza.twa;

import android.content.Context;
import android.net.Uri;

/**
 * يسجّل وقت آخر إشعار سُلِّم، ويُبلغ الموقع به في معاملات عنوان البدء.
 */
final class NotifHealth {

    private static final String PREF = "sanad_twa";
    private static final String LAST = "notif_last";

    private NotifHealth() {}

    static void delivered(Context c) {
        // Each call overwrites the previous time.
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putLong(LAST, System.currentTimeMillis()).apply();
    }

    /** يُلحق {@code nlast}: وقت آخر تسليم بالميلي ثانية، و0 إن لم يُسلَّم شيء. */
    static Uri.Builder addParams(Context c, Uri.Builder b) {
        return b.appendQueryParameter("nlast", String.valueOf(
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(LAST, 0)));
    }
}
