/*
 * Launches the trusted web activity, on API 33 and above first asking once for the notification
 * permission and holding the launch until the answer arrives. The channel is ensured before the
 * parent's onCreate, createTwaLauncher supplies SanadTwaLauncher, and getLaunchingUrl adds
 * notification status parameters only to the default start URL.
 */
package com.solleza.twa;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.LauncherActivityMetadata;
import com.google.androidbrowserhelper.trusted.SessionStore;
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;
import com.google.androidbrowserhelper.trusted.TwaLauncher;

/**
 * نشاط الإطلاق: يطلب إذن الإشعارات مرة واحدة على API 33 فما فوق قبل فتح
 * الـTWA، ويُلحق بعنوان البدء معاملات حالة الإشعارات.
 */
public class StaffLauncher extends LauncherActivity {

    /**
     * Request code that lets onRequestPermissionsResult pick out the answer to the request made in
     * onCreate.
     */
    private static final int REQ = 7301;
    private static final String PREF = "sanad_twa";
    private static final String ASKED = "notif_asked";
    /**
     * True only between the request in onCreate and its answer, so launchTwa runs once and only
     * for a deferred launch.
     */
    private boolean waiting;

    /** يُطلب الإذن مرة واحدة فقط، على API 33 فما فوق، ما لم يكن ممنوحاً. */
    protected boolean needAsk() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return false;
        // This code never clears the asked flag, so after one request, granted or not, later
        // starts launch straight away.
        return !getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(ASKED, false);
    }

    /** يُؤجَّل الإطلاق حتى يُجاب طلب الإذن. */
    @Override
    protected boolean shouldLaunchImmediately() {
        return !needAsk();
    }

    @Override
    protected void onCreate(Bundle saved) {
        // تُنشأ القناة مبكراً؛ الفشل هنا لا يمنع الإطلاق
        try { NotifChannel.ensure(this, NotifChannel.name(this)); }
        catch (RuntimeException tooEarly) { }
        super.onCreate(saved);
        if (saved == null && needAsk()) {
            waiting = true;
            // The flag is stored before the dialog appears, so a dismissed dialog also counts as
            // the single ask.
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean(ASKED, true).apply();
            requestPermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // The grant results are not read: the TWA launches whether the user allowed or refused.
        if (code == REQ && waiting) {
            waiting = false;
            launchTwa();
        }
    }

    @Override
    protected TwaLauncher createTwaLauncher() {
        return new SanadTwaLauncher(this,
            LauncherActivityMetadata.parse(this).launchingBrowser,
            SessionStore.makeSessionId(getTaskId()),
            new SharedPreferencesTokenStore(this));
    }

    private long versionCode() {
        try {
            PackageInfo info = getPackageManager()
                .getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Unreadable package info yields 0, which then appears in the URL as nver_app=0.
            return 0;
        }
    }

    @Override
    protected Uri getLaunchingUrl() {
        Uri url = super.getLaunchingUrl();
        try {
            // تُضاف المعاملات إلى عنوان البدء الافتراضي وحده
            Uri startUrl = Uri.parse(getString(R.string.launchUrl));
            // The match is on the whole string, so any other URL passes through unchanged; on a
            // match nch carries the channel importance, nok the app-level permission as 1 or 0,
            // and nlnk the linkState code from -1 to 3.
            if (url != null && url.toString().equals(startUrl.toString())
                && healthParams())
                url = NotifHealth.addParams(this, startUrl.buildUpon()
                    .appendQueryParameter("apkfix", "1")
                    .appendQueryParameter("nch",
                        String.valueOf(NotifChannel.importance(this)))
                    .appendQueryParameter("nok",
                        NotifPerm.appEnabled(this) ? "1" : "0")
                    .appendQueryParameter("pkg", getPackageName())
                    .appendQueryParameter("nlnk",
                        String.valueOf(NotifPerm.linkState(this)))
                    .appendQueryParameter("nver_app", String.valueOf(versionCode()))
                ).build();
        } catch (RuntimeException e) {
            return url;
        }
        return url;
    }

    /** هل تُضاف معاملات حالة الإشعارات إلى عنوان البدء؟ */
    protected boolean healthParams() { return true; }

}
