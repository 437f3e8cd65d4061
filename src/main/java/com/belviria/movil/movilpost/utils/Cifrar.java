/*
 * cifrar and descifrar are inverses, and descifrar accepts only the output of cifrar, because it
 * reads the IV back from the first 16 bytes. A fresh cipher and key are built on every call, so
 * the methods share no state.
 */
package com.belviria.movil.movilpost.utils;

import android.util.Base64;

import com.belviria.movil.movilpost.config.AppConfigs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of stored values: AES-128/CBC with a key derived from APP_KEY and a random
 * IV written before the cipher text, all in Base64. Any failure (null, bad data) returns def.
 */
public final class Cifrar {

    private Cifrar() {
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        // SHA-256 gives 32 bytes; keeping the first 16 makes the AES key 128 bits.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(AppConfigs.APP_KEY.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    public static String cifrar(String text, String def) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is 16 IV bytes followed by the cipher text. For a 5-byte text, PKCS5 padding
            // gives 16 cipher bytes, so 32 bytes in all.
            byte[] out = Arrays.copyOf(iv, 16 + enc.length);
            System.arraycopy(enc, 0, out, 16, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return def;
        }
    }

    public static String descifrar(String text, String def) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            // Input shorter than 16 bytes gives a negative length, which throws and ends in def.
            byte[] dec = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
            return new String(dec, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return def;
        }
    }
}
