/*
 * Keeps one string per origin in a private SharedPreferences file, encrypted with AES/GCM under a
 * Keystore key that key() creates on first use. write stores base64 of a single byte giving the IV
 * length, then the IV, then the ciphertext with its tag, and read parses the same layout back.
 * Both methods delete the entry when anything fails, so callers only ever get a valid plaintext or
 * null.
 */
package com.telronia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Per-origin token stored in SharedPreferences, encrypted with an Android
 * Keystore AES/GCM key; only the IV and ciphertext are persisted.
 */
final class TokenStore {
    /**
     * Each entry in this file is keyed by the origin string itself.
     */
    private static final String PREFS = "telronia.tokens";
    /**
     * One AES key under this alias encrypts the tokens for every origin.
     */
    private static final String KEY_ALIAS = "telronia.tokens";

    private TokenStore() {
    }

    /** The decrypted value for the origin, or null when absent or undecryptable. */
    static String read(Context context, String origin) {
        String blob = prefs(context).getString(origin, null);
        if (blob == null) return null;
        try {
            byte[] raw = Base64.decode(blob, Base64.NO_WRAP);
            ByteBuffer buffer = ByteBuffer.wrap(raw);
            // buffer.get() returns a signed byte, so a corrupt length yields a negative or
            // oversized size; the resulting exception takes the clearing path below.
            byte[] iv = new byte[buffer.get()];
            buffer.get(iv);
            // The rest of the blob is ciphertext followed by the 16-byte GCM tag, matching the
            // 128-bit tag length given on the next lines.
            byte[] ciphertext = new byte[buffer.remaining()];
            buffer.get(ciphertext);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A wrong key, for example one regenerated after the alias was deleted, or altered
            // bytes make doFinal fail its tag check and throw.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Undecryptable entries are cleared.
            prefs(context).edit().remove(origin).apply();
            return null;
        }
    }

    /** Encrypts and stores the value, or clears it when value is null. */
    static void write(Context context, String origin, String value) {
        if (value == null) {
            prefs(context).edit().remove(origin).apply();
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key()); // GCM generates the IV
            byte[] iv = cipher.getIV();
            byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For example, a 12-byte IV and a 5-byte token give 5 + 16 tag = 21 ciphertext bytes,
            // so the buffer is 1 + 12 + 21 = 34 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(1 + iv.length + ciphertext.length);
            buffer.put((byte) iv.length).put(iv).put(ciphertext);
            // apply updates the in-memory preferences immediately and writes to disk
            // asynchronously, so a read right after this in the same process sees the new value.
            prefs(context).edit()
                .putString(origin, Base64.encodeToString(buffer.array(), Base64.NO_WRAP))
                .apply();
        } catch (Exception e) {
            // Hard crypto failure: store nothing rather than plaintext.
            prefs(context).edit().remove(origin).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing key when the alias is present; otherwise it generates a 256-bit AES key
     * restricted to GCM with no padding, and the key material stays inside the Keystore.
     * load(null) initialises the AndroidKeyStore provider, which takes no input stream.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) {
            // An entry under this alias that is not a secret key throws here, and read and write
            // treat that as a failure.
            return ((KeyStore.SecretKeyEntry) store.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }
}
