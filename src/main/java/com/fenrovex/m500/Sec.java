/*
 * Provides two kinds of AES-GCM encryption. enc and dec use a 256-bit key kept in the Android
 * Keystore under a fixed alias, created on first use. export and open build and read a "TIJ1:"
 * string with a key derived from constant codes. That string holds a host, a token, a random salt
 * and a PBKDF2 hash of a password.
 */
package com.fenrovex.m500;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Sec {

    static final String keyAlias = "tito_pp_key";

    // قيمة بديلة — ضع هنا مادة المفتاح الحقيقية
    static final int[] keyCodes = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    /**
     * Loads the existing key if the alias is present. Otherwise it generates a GCM, no-padding,
     * 256-bit key, and every later call reuses it.
     */
    static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(keyAlias)) {
            return (SecretKey) ks.getKey(keyAlias, null);
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    public static String enc(String plain) throws Exception {
        // Empty or null input returns "" without encrypting, matching dec's result for "".
        if (plain == null || plain.isEmpty()) return "";
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = c.getIV();
        byte[] enc = c.doFinal(plain.getBytes("UTF-8"));
        byte[] all = new byte[iv.length + enc.length];
        System.arraycopy(iv,0,all,0,iv.length);
        System.arraycopy(enc,0,all,iv.length,enc.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    public static String dec(String b64) {
        try {
            if (b64 == null || b64.isEmpty()) return "";
            byte[] all = Base64.decode(b64, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Like enc, this expects a 12-byte IV before the ciphertext and returns "" on any
            // failure.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
            byte[] dec = c.doFinal(all, 12, all.length-12);
            return new String(dec, "UTF-8");
        } catch (Throwable t) { return ""; }
    }

    /**
     * Unlike key(), this key comes only from the constant codes: XOR with (i*5)+51, the suffix
     * "tij1", then SHA-256.
     */
    static SecretKeySpec appKey() throws Exception {
        int[] c = keyCodes; char[] o = new char[c.length];
        for (int i=0;i<c.length;i++) o[i]=(char)(c[i]^((i*5)+51));
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] k = d.digest((new String(o)+"tij1").getBytes("UTF-8"));
        return new SecretKeySpec(k, "AES");
    }
    static String b64(byte[] b){ return Base64.encodeToString(b, Base64.NO_WRAP); }
    static byte[] unb64(String s){ return Base64.decode(s, Base64.NO_WRAP); }

    public static String hashPw(String pw, byte[] salt) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // Uses PBKDF2-HMAC-SHA256 with 60000 iterations and 256 bits of output. The 32 bytes are
        // returned as 44 Base64 characters.
        KeySpec ks = new PBEKeySpec(pw.toCharArray(), salt, 60000, 256);
        return b64(f.generateSecret(ks).getEncoded());
    }

    public static String export(String host, String sniToken, String pass) throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String phash = hashPw(pass, salt);
        // Every field is Base64 or a Base64 hash, and '|' is not in the Base64 alphabet, so the
        // separator can never appear inside a field.
        String plain = b64(host.getBytes("UTF-8")) + "|" + b64(sniToken.getBytes("UTF-8")) + "|" + b64(salt) + "|" + phash;
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, appKey());
        byte[] iv = c.getIV();
        byte[] enc = c.doFinal(plain.getBytes("UTF-8"));
        byte[] all = new byte[iv.length + enc.length];
        System.arraycopy(iv,0,all,0,iv.length);
        System.arraycopy(enc,0,all,iv.length,enc.length);
        // The IV comes from the cipher and is stored before the ciphertext; open reads it back as
        // the first 12 bytes.
        return "TIJ1:" + b64(all);
    }

    public static String[] open(String s) {
        try {
            s = s.trim();
            if (!s.startsWith("TIJ1:")) return null;
            byte[] all = unb64(s.substring(5));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, appKey(), new GCMParameterSpec(128, all, 0, 12));
            byte[] dec = c.doFinal(all, 12, all.length-12);
            String plain = new String(dec, "UTF-8");
            // The limit -1 keeps trailing empty fields, so the count check is exact.
            String[] p = plain.split("\\|", -1);
            if (p.length != 4) return null;
            // Host and token are decoded back to text. Salt and hash stay Base64, so
            // hashPw(candidate, unb64(p[2])) can be compared with p[3].
            return new String[] {
                new String(unb64(p[0]), "UTF-8"),
                new String(unb64(p[1]), "UTF-8"),
                p[2], p[3]
            };
        } catch (Throwable t) { return null; }
    }
}
