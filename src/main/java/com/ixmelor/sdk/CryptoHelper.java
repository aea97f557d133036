/*
 * Encrypts and decrypts byte arrays with one AES key shared by the process. On first use,
 * forContext loads the key from a private file, or generates and saves it when the file is
 * missing, and then caches the helper. encrypt and decrypt share one layout, so data written by
 * one can be read back by the other as long as the key file stays unchanged.
 */
package com.ixmelor.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key made once and kept in the app's private storage. Encrypted data is the
 * 12-byte IV followed by the ciphertext.
 */
final class CryptoHelper {
    private static final String KEY_FILE = "com.ixmelor.ssl.storage.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static CryptoHelper instance;

    private final SecretKey key;

    private CryptoHelper(SecretKey key) {
        this.key = key;
    }

    /**
     * Synchronized so two first callers cannot create two keys; later calls return the cached
     * helper whatever context they pass.
     */
    static synchronized CryptoHelper forContext(Context context) throws Exception {
        if (instance == null) {
            instance = new CryptoHelper(loadKey(context));
        }
        return instance;
    }

    private static SecretKey loadKey(Context context) throws Exception {
        // Any existing file contents become the key as they are; only a missing file leads to
        // generating one.
        try (FileInputStream in = context.openFileInput(KEY_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new SecretKeySpec(out.toByteArray(), "AES");
        } catch (FileNotFoundException e) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 256-bit key, written out raw so the next process reads the same bytes back.
            generator.init(256);
            SecretKey key = generator.generateKey();
            try (FileOutputStream out = context.openFileOutput(KEY_FILE, Context.MODE_PRIVATE)) {
                out.write(key.getEncoded());
            }
            return key;
        }
    }

    byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV for each call, since GCM must not reuse an IV under one key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plain);
        // The output is the IV, then the ciphertext with the 16-byte tag that doFinal appends: a
        // 100-byte input gives 12 + 100 + 16 = 128 bytes.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is taken from the first 12 bytes and the rest is decrypted; altered data or a
        // different key makes doFinal throw instead of returning bytes.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
