package com.solleza.twa;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * فحص إذن الإشعارات وإذن فتح الروابط، وفتح شاشات الإعدادات المناسبة لكلٍّ منهما.
 */
final class NotifPerm {

    /**
     * Codes for status(); it returns only GRANTED or ASK.
     */
    static final int GRANTED = 0;
    static final int DENIED  = 1;
    /** الإشعارات غير مفعّلة للتطبيق أو القناة مكتومة. */
    static final int ASK     = 2;

    private NotifPerm() {}

    /**
     * إذن التطبيق وحده: {@code POST_NOTIFICATIONS} على API 33 فما فوق، ثم
     * {@code areNotificationsEnabled()}.
     */
    static boolean appEnabled(Context c) {
        // Below API 33 there is no runtime permission, so only the app-level switch decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)
            return false;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // A missing NotificationManager counts as enabled.
        return nm == null || nm.areNotificationsEnabled();
    }

    /**
     * هل القناة غير مكتومة؟ لا تُنشأ القناة هنا، وغيابها يُعدّ تفعيلاً. إن لم
     * يُمرَّر {@code channel} تُفحص القناة الحالية من {@link NotifChannel}.
     */
    static boolean channelOn(Context c, String channel) {
        // Channels exist only from API 26, so older devices always pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return true;
        // A null or empty name falls back to the stored current channel id.
        String id = (channel != null && !channel.isEmpty())
                ? NotifChannel.idFor(channel) : NotifChannel.currentId(c);
        NotificationChannel ch = nm.getNotificationChannel(id);
        // Only IMPORTANCE_NONE counts as muted; any other level, or an absent channel, passes.
        return ch == null
                || ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static boolean enabled(Context c, String channel) {
        // channelOn is not evaluated when the app switch is off.
        return appEnabled(c) && channelOn(c, channel);
    }

    static int status(Context c, String channel) {
        return enabled(c, channel) ? GRANTED : ASK;
    }

    // ---- إذن "فتح الروابط المدعومة" ----

    /**
     * حالة فتح الروابط لعنوان {@code hostName}:
     * -1 لا حكم (API أقل من 31، أو تعذّر الفحص، أو العنوان غير مسجّل)،
     * 3 فتح الروابط معطّل للتطبيق كله، وإلا حالة العنوان نفسه:
     * 2 موثَّق، 1 اختاره المستخدم، 0 ما سواهما.
     */
    static int linkState(Context c) {
        // Domain verification APIs exist only from API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return -1;
        try {
            DomainVerificationManager dvm =
                c.getSystemService(DomainVerificationManager.class);
            if (dvm == null) return -1;
            DomainVerificationUserState st =
                dvm.getDomainVerificationUserState(c.getPackageName());
            if (st == null) return -1;

            // فتح الروابط معطّل للتطبيق بكامله
            if (!st.isLinkHandlingAllowed()) return 3;
            // Only the host from the hostName resource is looked up; a host missing from the map
            // gives -1.
            Integer s = st.getHostToStateMap().get(c.getString(R.string.hostName));
            if (s == null) return -1;
            if (s == DomainVerificationUserState.DOMAIN_STATE_VERIFIED) return 2;
            if (s == DomainVerificationUserState.DOMAIN_STATE_SELECTED) return 1;
            return 0;
        } catch (RuntimeException | PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    static boolean linkOk(Context c) {
        int s = linkState(c);
        // No verdict counts as OK, so a failed check never reports a problem; only 0 and 3 fail.
        return s == -1 || s == 1 || s == 2;
    }

    /**
     * يفتح إعدادات "الفتح افتراضياً" على API 31 فما فوق، وإلا صفحة معلومات
     * التطبيق.
     */
    static boolean openLinkSettings(Activity a) {
        // If the open-by-default screen cannot start, this falls through to the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && start(a, new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
                        Uri.parse("package:" + a.getPackageName()))))
            return true;
        return start(a, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + a.getPackageName())));
    }

    /**
     * يفتح شاشة الإذن المناسبة: إعدادات القناة إن كان التطبيق مفعّلاً، وإلا
     * إعدادات إشعارات التطبيق، ثم صفحة معلومات التطبيق.
     */
    static boolean openSettings(Activity a, String channel) {
        String pkg = a.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (appEnabled(a)) {
                // تُنشأ القناة أولاً كي تجد شاشة إعداداتها
                String name = (channel != null && !channel.isEmpty())
                    ? channel : NotifChannel.name(a);
                NotifChannel.ensure(a, name);
                Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, NotifChannel.idFor(name));
                if (start(a, i)) return true;
            }
            // إذن التطبيق مغلق أو تعذّر فتح شاشة القناة
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
            if (start(a, i)) return true;
        }
        return start(a, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + pkg)));
    }

    /**
     * Returns false instead of throwing when no activity handles the intent or the start is
     * refused.
     */
    static boolean start(Activity a, Intent i) {
        try { a.startActivity(i); return true; }
        catch (ActivityNotFoundException | SecurityException e) { return false; }
    }
}
