package com.torbelor.crashplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

/**
 * Stores the Arcade device token in an encrypted SharedPreferences.
 * The token is obtained through the pairing flow.
 */
public final class ArcadeTokenStore {

    private static final String TAG = "ArcadeTokenStore";

    private static final String PREFS_NAME = "crashplayer_arcade_secure";

    private static final String KEY_DEVICE_TOKEN = "arcade_device_token";

    private final SharedPreferences prefs;

    public ArcadeTokenStore(Context context) {
        // Holding the application context keeps the store from holding on to an Activity.
        this.prefs = openEncrypted(context.getApplicationContext());
    }

    private static SharedPreferences openEncrypted(Context context) {
        try {
            // If this fails, the constructor throws, and so does new ArcadeClient(context).
            return EncryptedSharedPreferences.create(
                    PREFS_NAME,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            // No plaintext fallback: fail loudly instead.
            throw new IllegalStateException(
                    "Arcade token store unavailable: " + e.getMessage(), e);
        }
    }

    /** @return the stored device token, or null if this device is not linked. */
    public String getToken() {
        return prefs.getString(KEY_DEVICE_TOKEN, null);
    }

    public boolean isLinked() {
        String token = getToken();
        return token != null && !token.isEmpty();
    }

    /** Stores a token returned by the pairing flow. */
    public void setToken(String token) {
        // apply writes to disk asynchronously, but getToken on this instance sees the new value at
        // once.
        prefs.edit().putString(KEY_DEVICE_TOKEN, token).apply();
    }

    /** Forgets the token locally. */
    public void forgetToken() {
        // Removing a key that is not stored does nothing, so this can be called when already
        // unlinked.
        prefs.edit().remove(KEY_DEVICE_TOKEN).apply();
        Log.i(TAG, "Arcade device token cleared");
    }
}
