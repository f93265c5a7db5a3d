/*
 * Stand-in for the launcher of the browser-helper library, whose served version lacks the members
 * this app calls. Only those members; launching itself is androidx.browser's work, through
 * TwaLauncher.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    private LauncherActivityMetadata metadata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        metadata = LauncherActivityMetadata.parse(this);
        if (shouldLaunchImmediately()) launchTwa();
    }

    /** Whether onCreate launches at once; a subclass that returns false calls launchTwa() later. */
    protected boolean shouldLaunchImmediately() {
        return true;
    }

    /**
     * The library's launchTwa also sets display options and handles splash screens and fallbacks;
     * here it only passes the URL to TwaLauncher.
     */
    protected void launchTwa() {
        createTwaLauncher().launch(getLaunchingUrl());
    }

    /** The intent's data, else the activity's DEFAULT_URL meta-data. */
    protected Uri getLaunchingUrl() {
        Uri data = getIntent().getData();
        if (data != null) return data;
        String url = metadata.defaultUrl;
        return url == null ? null : Uri.parse(url);
    }

    protected TwaLauncher createTwaLauncher() {
        return new TwaLauncher(this, metadata.launchingBrowser,
                SessionStore.makeSessionId(getTaskId()), new SharedPreferencesTokenStore(this));
    }
}
