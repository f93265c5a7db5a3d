/*
 * Stand-in for the browser-helper library's delegation service: androidx.browser's
 * TrustedWebActivityService with the token store this app keeps.
 */
package com.google.androidbrowserhelper.trusted;

import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

public class DelegationService extends TrustedWebActivityService {
    @Override
    public TokenStore getTokenStore() {
        return new SharedPreferencesTokenStore(this);
    }
}
