/*
 * Stand-in for the browser-helper library's TWA launcher. It picks the browser, stores its Token
 * and builds the Trusted Web Activity intent with androidx.browser. No browser runs here, so no
 * live Custom Tabs session is bound: the intent carries a session for the browser's package
 * without a connection, and the session id is not sent.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityIntent;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class TwaLauncher {
    private final Context context;
    private final String providerPackage;
    private final TokenStore tokenStore;

    public TwaLauncher(Context context, String providerPackage, Integer sessionId,
                       TokenStore tokenStore) {
        // sessionId is dropped here, while the library's TwaLauncher uses it to open its Custom
        // Tabs session.
        this.context = context;
        this.providerPackage = providerPackage;
        this.tokenStore = tokenStore;
    }

    /** Opens {@code url} as a TWA in the browser; without a Custom Tabs browser, as a plain VIEW. */
    public void launch(Uri url) {
        String browser = providerPackage != null
                ? providerPackage : CustomTabsClient.getPackageName(context, null);
        if (browser == null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        Token token = Token.create(browser, context.getPackageManager());
        if (token != null) tokenStore.store(token);
        CustomTabsSession session = CustomTabsSession.createMockSessionForTesting(
                new ComponentName(browser, browser));
        onPrepareIntent(new TrustedWebActivityIntentBuilder(url).build(session))
                .launchTrustedWebActivity(context);
    }

    /** A subclass may add to the intent before it is launched. */
    protected TrustedWebActivityIntent onPrepareIntent(TrustedWebActivityIntent intent) {
        return intent;
    }
}
