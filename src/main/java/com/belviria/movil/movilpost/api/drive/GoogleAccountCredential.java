/*
 * Saves and reads a named Google account and token pair in private preferences. The token is
 * encrypted with Cifrar on save and decrypted through AppConfigs.descifrarString on read.
 */
package com.belviria.movil.movilpost.api.drive;

import android.content.SharedPreferences;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.utils.Cifrar;

/**
 * A signed-in account and its access token, stored under a name in the "GoogleAccountCredential"
 * preferences (keys name + ".account" and name + ".token", the token encrypted).
 */
public final class GoogleAccountCredential {
    private static final String TAG = "GoogleAccountCredential";
    public final String account;
    private final String token;

    private GoogleAccountCredential(String account, String token) {
        this.account = account;
        this.token = token;
    }

    /**
     * Null when nothing is stored under the name.
     */
    public static GoogleAccountCredential get(String name) {
        SharedPreferences p = App.getSharedPreferences(TAG);
        String token = AppConfigs.descifrarString(p, name + ".token", null);
        // Whether a credential exists depends on the token alone; a missing account name reads as
        // the empty string.
        return token == null ? null : new GoogleAccountCredential(p.getString(name + ".account", ""), token);
    }

    /**
     * Stores the credential the sign-in screen obtained.
     */
    public static void save(String name, String account, String token) {
        // commit writes synchronously, so a get made right after this returns the new pair.
        App.getSharedPreferences(TAG).edit()
                .putString(name + ".account", account)
                .putString(name + ".token", Cifrar.cifrar(token, null))
                .commit();
    }

    public String getToken() {
        return token;
    }
}
