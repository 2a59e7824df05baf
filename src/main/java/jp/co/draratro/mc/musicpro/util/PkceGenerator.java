/*
 * Creates a random PKCE code verifier, stores it in encrypted shared preferences, and derives the
 * S256 code challenge from it. generateVerifier must run before getCodeChallenge, which otherwise
 * throws; clearVerifier removes the stored value. Each call reopens the preferences through
 * getPreferences, which falls back to plain private preferences when the encrypted store cannot be
 * created.
 */
package jp.co.draratro.mc.musicpro.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public final class PkceGenerator {
    private static final String PREFS_NAME = "pkce";
    private static final String KEY_VERIFIER = "verifier";

    public static void clearVerifier() {
        getPreferences().edit().remove(KEY_VERIFIER).apply();
    }

    public static String getCodeChallenge(){

        String verifier = getVerifier();
        if (verifier == null) {
            // No stored verifier means generateVerifier was never called or clearVerifier ran
            // since.
            throw new NullPointerException("verifier is null");
        }
        try {
            return sha256Base64(verifier);
        } catch (NoSuchAlgorithmException e) {
            throw new NullPointerException("no s256 algorithm");
        }

    }

    private static String sha256Base64(String verifier) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The SHA-256 digest is always 32 bytes, so the unpadded base64url challenge is always 43
        // characters long.
        byte[] digest = md.digest(verifier.getBytes());

        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    public static String generateVerifier() {
        SecureRandom secureRandom = new SecureRandom();
        // 32 random bytes encode to 43 URL-safe characters without padding (32 × 8 / 6 ≈ 42.7,
        // rounded up).
        byte[] verifierBytes = new byte[32];
        secureRandom.nextBytes(verifierBytes);

        String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(verifierBytes);

        // Save in EncryptedSharedPreferences
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_VERIFIER, verifier);
        // apply writes in the background, and a new value replaces any earlier verifier.
        editor.apply();

        return verifier;
    }

    public static String getVerifier() {
        return getPreferences().getString(KEY_VERIFIER, null);
    }

    private static SharedPreferences getPreferences() {
        Context context = AppUtils.getAppContext();

        try {
            // Creates the master key on first use and returns the same alias after that.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            return EncryptedSharedPreferences.create(
                    PREFS_NAME,
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException e) {
            LogUtils.error("PkceGenerator.getPreferences : " + e);
        } catch (IOException e) {
            LogUtils.error("PkceGenerator.getPreferences : " + e);
        }

        // Fallback to regular SharedPreferences
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
