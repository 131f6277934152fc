/*
 * Encrypts strings to Base64 text and back, with the AES key derived from any string. encrypt
 * draws a fresh 12-byte IV and puts it in front of the output, and decrypt splits it off again.
 * Both sides build their cipher through the same helper, so one key string always gives the same
 * AES key.
 */
package amo.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES-GCM keyed by SHA-256 of the credentials; the output is Base64 of IV + cipher text.
public class flipperCrypto {
    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // SHA-256 gives 32 bytes, so a key string of any length yields AES-256.
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // The 128-bit tag makes doFinal fail on altered data or a wrong key.
        c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    public static String encrypt(String plain, String key) throws Exception {
        byte[] iv = new byte[12];
        // A fresh IV each call means the same text encrypts differently each time.
        new SecureRandom().nextBytes(iv);
        byte[] ct = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    // "" when the data was not encrypted with this key
    public static String decrypt(String data, String key) {
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher c = cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(in, 12));
            // Bad Base64, input shorter than 12 bytes and a tag mismatch all end in "".
            return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
