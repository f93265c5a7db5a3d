/*
 * Stand-in for the browser-helper library's launcher meta-data: only the values this app reads.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class LauncherActivityMetadata {
    static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";
    static final String LAUNCHING_BROWSER =
            "android.support.customtabs.trusted.LAUNCHING_BROWSER";

    /** The start URL, or null when the meta-data is absent. */
    public final String defaultUrl;
    /** The browser package to launch in, or null to take the installed Custom Tabs browser. */
    public final String launchingBrowser;

    private LauncherActivityMetadata(Bundle metaData) {
        if (metaData == null) metaData = new Bundle();
        defaultUrl = metaData.getString(DEFAULT_URL);
        launchingBrowser = metaData.getString(LAUNCHING_BROWSER);
    }

    public static LauncherActivityMetadata parse(Activity activity) {
        try {
            return new LauncherActivityMetadata(activity.getPackageManager().getActivityInfo(
                    activity.getComponentName(), PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            return new LauncherActivityMetadata(null);
        }
    }
}
