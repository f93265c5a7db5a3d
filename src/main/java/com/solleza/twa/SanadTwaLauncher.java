/*
 * Launches the trusted web activity through TwaLauncher, tagging each prepared intent with
 * disclosure version 1 so the browser is asked for the infobar form of its disclosure.
 */
package com.solleza.twa;

import android.content.Context;

import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityIntent;

import com.google.androidbrowserhelper.trusted.TwaLauncher;

/**
 * {@link TwaLauncher} يطلب من المتصفح نسخة الإفصاح الأولى (شريط المعلومات).
 */
class SanadTwaLauncher extends TwaLauncher {

    static final int DISCLOSURE_V1_INFOBAR = 1;
    static final String EXTRA_DISCLOSURE_VERSION =
        "androidx.browser.trusted.extra.DISCLOSURE_VERSION";

    SanadTwaLauncher(Context context, String providerPackage,
                     Integer sessionId, TokenStore tokenStore) {
        super(context, providerPackage, sessionId, tokenStore);
    }

    @Override
    protected TrustedWebActivityIntent onPrepareIntent(TrustedWebActivityIntent intent) {
        // The extra is set before the parent's preparation runs, so that preparation works on an
        // intent already carrying it.
        intent.getIntent().putExtra(EXTRA_DISCLOSURE_VERSION, DISCLOSURE_V1_INFOBAR);
        return super.onPrepareIntent(intent);
    }
}
