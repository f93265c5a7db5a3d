/*
 * Stand-in for the browser-helper library's token store: keeps the verified browser's Token
 * (androidx.browser) in SharedPreferences.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

public class SharedPreferencesTokenStore implements TokenStore {
    private static final String KEY = "token";
    private final SharedPreferences prefs;

    public SharedPreferencesTokenStore(Context context) {
        prefs = context.getSharedPreferences("twa_token_store", Context.MODE_PRIVATE);
    }

    @Override
    public void store(Token token) {
        prefs.edit().putString(KEY, token == null
                ? null : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
    }

    @Override
    public Token load() {
        String s = prefs.getString(KEY, null);
        return s == null ? null : Token.deserialize(Base64.decode(s, Base64.NO_WRAP));
    }
}
