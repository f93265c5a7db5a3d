/*
 * Keeps the notification channel name the site last named in the sanad_twa preferences, turns a
 * name into a channel id, and reads or creates that channel through NotificationManager. remember
 * stores the name, and name and currentId read it back, falling back to the app name. ensure and
 * importance both act on the id that idFor derives, so a channel made by ensure is the one
 * importance later reads.
 */
package com.solleza.twa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;

/**
 * قناة الإشعارات التي يستعملها الموقع: اسمها المحفوظ ومعرّفها وإنشاؤها.
 */
final class NotifChannel {

    /**
     * The same preferences file as NotifHealth, which keeps its own key beside this one.
     */
    private static final String PREF = "sanad_twa";
    private static final String NAME = "notif_channel";

    private NotifChannel() {}

    /**
     * المعرّف الذي يشتقّه {@code TrustedWebActivityService} من اسم القناة حين
     * يعرض الإشعار، كي تُنشأ القناة نفسها التي يُعرض عليها.
     */
    static String idFor(String name) {
        // Example: "Staff News" gives "staff_news_channel_id". Only spaces are replaced, and case
        // is folded, so two names that differ only in case share one id.
        return name.toLowerCase(Locale.ROOT).replace(' ', '_') + "_channel_id";
    }

    /** يحفظ اسم القناة التي يستعملها الموقع. */
    static void remember(Context c, String name) {
        // apply writes in the background; each call overwrites the stored name, so only the latest
        // channel is remembered.
        prefs(c).edit().putString(NAME, name).apply();
    }

    /** الاسم المحفوظ، وإلا اسم التطبيق. */
    static String name(Context c) {
        String name = prefs(c).getString(NAME, null);
        return name != null ? name : c.getString(R.string.appName);
    }

    /**
     * Before any name is remembered, this is the id of the channel named after the app.
     */
    static String currentId(Context c) {
        return idFor(name(c));
    }

    /** يُنشئ القناة إن غابت، على API 26 فما فوق. */
    static void ensure(Context c, String name) {
        // Channels exist only from API 26, so below it nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // An existing channel is left untouched, so the importance the user set survives; only a
        // missing one is created, at default importance.
        if (nm == null || nm.getNotificationChannel(idFor(name)) != null) return;
        nm.createNotificationChannel(new NotificationChannel(
            idFor(name), name, NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** أهمية القناة الحالية، و-1 إن لم توجد. */
    static int importance(Context c) {
        // -1 is outside the importance constants, so callers can tell "no channel or API below 26"
        // apart from a muted channel (IMPORTANCE_NONE, 0).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return -1;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel ch = nm == null ? null : nm.getNotificationChannel(currentId(c));
        return ch == null ? -1 : ch.getImportance();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
