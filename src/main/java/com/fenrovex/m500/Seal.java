/*
 * Seals and opens setting files in the TITO1 text format. It uses AES-GCM with a key derived from
 * its own codes and suffix, separate from the keys in Presets. seal writes "TITO1:" followed by
 * Base64 of a random nonce and the ciphertext. open reverses this and returns null for any input
 * it cannot authenticate.
 */
package com.fenrovex.m500;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** تشفير ملفات الإعداد بصيغة TITO1 — منفصل عن إعدادات السيرفر المشفّرة في Presets. */
public class Seal {
    // قيمة بديلة — ضع هنا مادة المفتاح الحقيقية
    static final int[] keyCodes = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Each code is XORed with (i*4)+43, joined with "tito-file-1" and hashed with SHA-256 into a
     * 32-byte AES key.
     */
    static SecretKeySpec key() throws Exception {
        int[] c = keyCodes; char[] o = new char[c.length];
        for (int i=0;i<c.length;i++) o[i]=(char)(c[i]^((i*4)+43));
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        return new SecretKeySpec(d.digest((new String(o)+"tito-file-1").getBytes("UTF-8")), "AES");
    }
    public static byte[] seal(String plain) throws Exception {
        // A fresh random 12-byte nonce per file, so sealing the same text twice gives different
        // output.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
        byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
        byte[] all = new byte[nonce.length + ct.length];
        System.arraycopy(nonce,0,all,0,nonce.length);
        System.arraycopy(ct,0,all,nonce.length,ct.length);
        return ("TITO1:" + Base64.getEncoder().encodeToString(all)).getBytes("UTF-8");
    }
    public static String open(byte[] data) {
        try {
            String s = new String(data, "UTF-8").trim();
            if (!s.startsWith("TITO1:")) return null;   // مو ملفنا
            // substring(6) skips the six characters of "TITO1:". The first 12 decoded bytes are
            // the nonce, and the rest is ciphertext plus tag.
            byte[] all = Base64.getDecoder().decode(s.substring(6));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
            byte[] pt = c.doFinal(all, 12, all.length-12);
            return new String(pt, "UTF-8");
        } catch (Throwable t) { return null; }   // تالف أو ملف مزوّر
    }
}
