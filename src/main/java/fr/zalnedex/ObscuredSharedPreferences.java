/*
 * Wraps one named SharedPreferences file so that strings written through edit() are stored
 * encrypted and getString decrypts them again. getPrefs derives the key once and keeps it,
 * together with the wrapped file, in an instance that both directions share. Reading and writing
 * each take a new CBC cipher from cipher(), seeded with that key and a per-value IV. The inner
 * Editor encrypts in putString and hands every other call, including commit and apply, to the
 * platform editor, so only string values are changed on their way to the file.
 */
package fr.zalnedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's SharedPreferences of one name, whose string values are kept AES-encrypted in the file,
 * so that a saved password never stands there in clear. The key comes from the package name and the
 * device's ANDROID_ID; each value is stored as Base64 of its own random IV followed by the cipher
 * text.
 */
public class ObscuredSharedPreferences {
    /**
     * CBC with AES needs an IV of exactly this many bytes. putString writes this many IV bytes
     * ahead of each cipher text and getString splits stored bytes at the same offset, so the two
     * sides must agree.
     */
    private static final int IV_LENGTH = 16;

    private final SharedPreferences prefs;
    private final SecretKeySpec secretKey;

    /**
     * Only getPrefs creates instances, after the key has been derived.
     */
    private ObscuredSharedPreferences(SharedPreferences prefs, SecretKeySpec secretKey) {
        this.prefs = prefs;
        this.secretKey = secretKey;
    }

    /**
     * SHA-256 yields 32 bytes, so the key is a 256-bit AES key. The same package and ANDROID_ID
     * always give the same key, which is why a value written through one instance reads back
     * through another. A GeneralSecurityException, such as a missing SHA-256 provider, is rethrown
     * unchecked.
     */
    public static ObscuredSharedPreferences getPrefs(Context context, String name, int mode) {
        String seed = context.getPackageName()
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return new ObscuredSharedPreferences(context.getSharedPreferences(name, mode), new SecretKeySpec(key, "AES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An absent key returns defValue without any decryption. Otherwise the Base64 text is decoded,
     * its first 16 bytes become the IV and the rest is decrypted. For example, a 6-byte password
     * pads to one 16-byte block, so raw is 32 bytes and doFinal reads bytes 16 to 31. A stored
     * value that was not written by Editor.putString can fail in Base64 decoding, IV building or
     * padding.
     */
    public String getString(String key, String defValue) {
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return defValue;
        }
        byte[] raw = Base64.decode(stored, Base64.NO_WRAP);
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, new IvParameterSpec(raw, 0, IV_LENGTH))
                    .doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call wraps a new platform editor. Changes reach the file only after commit or apply on
     * the returned editor.
     */
    public SharedPreferences.Editor edit() {
        return new Editor(prefs.edit());
    }

    /**
     * A fresh Cipher is built on every call, so no cipher state is shared between reads, writes or
     * threads.
     */
    private Cipher cipher(int mode, IvParameterSpec iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, secretKey, iv);
        return cipher;
    }

    /** Encrypts what putString is given; every other call goes to the wrapped editor as it is. */
    private class Editor implements SharedPreferences.Editor {
        /**
         * The platform editor that every call finally reaches. The inner class uses its outer
         * instance's secretKey through cipher().
         */
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            // A null value is passed through unencrypted, which SharedPreferences treats as
            // removing the key.
            if (value == null) {
                editor.putString(key, null);
                return this;
            }
            // A new random IV is drawn on each write, so storing the same value twice gives
            // different stored text.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            try {
                byte[] data = cipher(Cipher.ENCRYPT_MODE, new IvParameterSpec(iv))
                        .doFinal(value.getBytes(StandardCharsets.UTF_8));
                // The stored layout is the IV followed by the cipher text. For example, "s3cret!"
                // is 7 bytes, pads to 16, and gives 32 stored bytes, which is 44 Base64
                // characters.
                byte[] stored = new byte[IV_LENGTH + data.length];
                System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
                System.arraycopy(data, 0, stored, IV_LENGTH, data.length);
                editor.putString(key, Base64.encodeToString(stored, Base64.NO_WRAP));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            // String sets are written as given, without encryption, like the numeric and boolean
            // puts below.
            editor.putStringSet(key, values);
            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            editor.putFloat(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            // Returns the wrapped editor's result, so callers can check that the write reached
            // disk.
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
