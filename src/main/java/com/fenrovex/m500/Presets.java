/*
 * Holds AES-GCM-encrypted server settings and decrypts them on demand. Each payload and the proxy
 * string is decrypted through dec with a key derived in key(). mask() decrypts all of these again
 * on every call. It then replaces each of them, their host names and the base domain with *** in
 * any text passed in.
 */
package com.fenrovex.m500;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Presets {

    public static final String[] NAMES = {"ألمانيا","فرنسا","هولندا","أمريكا"};
    public static final String[] FLAGS = {"🇩🇪","🇫🇷","🇳🇱","🇺🇸"};

    static final String[] payloads = {
        "Tlrkm2L/vCUyDTVylWutNZ6d91lMrmujWyT1AM1fgL9uFimqi9nS9CE6dKo1sn2Bvrl7RYvU4VCbtm4yqd+1LKTDD7Y6UKHF0iOaF/0hUhr2qXfcas4zdrQu78QAM5sxvkQLxo8Q8c18rA==",
        "aYXlvBK6J62qj53tK4iopbmGwE5rqbg9lbtsPdH2AEklRJJ9AuYfuVfIIysCQm7GgoSgUFjztFQQ9P5/bEBrhK3ZkagP3bxixw61XcxVyA9IOedo75RsMR+HCHwvszfbdMWf49whFaLi",
        "/ddu8krz8YXKgj2V0IgkaQ/A2YDvT+CxVqPfWSwsRpBs9H04f3CNZAFBM8+dgupr2b00hNRXTN/z/gk88RaOHxQHCTuSUR2a3UajmMNBRWJ2sxDIE4Hp5xxoLxN+bpbTrwgnPo0NosVoIbY=",
        "zYkpOuwyWTmpNAF2bR6hARmrTEvrzVY/SNuXBQp06CHx/kXnB6E1wX7UzIW16P01e1OULuXifPfpoq9ljb3nGLG1uzSGHRMEKVUVRtZqzZGtXSiU9IYS4e2EherfI6SzGf8uSNpmxmZB"
    };
    static final String proxyCipher = "/X4End0HaZ3Vwqyo7FhZ+Sq5q37DAt7j+EFu7N/E/3vbKpWfoJTp0zF5";

    // قيمة بديلة — ضع هنا مادة المفتاح الحقيقية
    static final int[] keyCodes = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Each code is XORed with (i*3)+33, for example 33 at i=0 and 39 at i=2. The result is joined
     * with the suffix "pre1" and hashed with SHA-256, giving a 32-byte AES-256 key.
     */
    static SecretKey key() throws Exception {
        int[] c = keyCodes; char[] o = new char[c.length];
        for (int i=0;i<c.length;i++) o[i]=(char)(c[i]^((i*3)+33));
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] k = d.digest((new String(o)+"pre1").getBytes("UTF-8"));
        return new SecretKeySpec(k, "AES");
    }

    /**
     * Output is Base64 of the IV followed by ciphertext plus tag, which is the layout dec expects.
     */
    public static String enc(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = c.getIV();
        byte[] enc = c.doFinal(plain.getBytes("UTF-8"));
        byte[] all = new byte[iv.length + enc.length];
        System.arraycopy(iv,0,all,0,iv.length);
        System.arraycopy(enc,0,all,iv.length,enc.length);
        return Base64.getEncoder().encodeToString(all);
    }

    static String dec(String b64) {
        try {
            if (b64 == null || b64.isEmpty()) return "";
            byte[] all = Base64.getDecoder().decode(b64);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are read as the GCM IV with a 128-bit tag. Bad Base64, a wrong
            // key or a tag mismatch all return "".
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
            byte[] dec = c.doFinal(all, 12, all.length-12);
            return new String(dec, "UTF-8");
        } catch (Throwable t) { return ""; }
    }

    public static String payload(int i) {
        // An out-of-range index returns "" instead of throwing, which mask treats as nothing to
        // hide.
        if (i < 0 || i >= payloads.length) return "";
        return dec(payloads[i]);
    }
    public static String proxy() { return dec(proxyCipher); }

    /** ينقّي أي نص من payload/proxy/hosts حتى لا يظهر الإعداد الداخلي أبدًا. */
    public static String mask(String s) {
        if (s == null) return "";
        try {
            ArrayList<String> toks = new ArrayList<String>();
            // For a proxy such as p.example.net:8080, both the full string and p.example.net
            // become tokens.
            String px = proxy();
            if (!px.isEmpty()) {
                toks.add(px);
                int c = px.indexOf(':');
                if (c > 0) toks.add(px.substring(0, c));
            }
            String baseDom = null;
            for (int i = 0; i < payloads.length; i++) {
                String p = payload(i);
                // Captures everything after "Host: " up to the first '['.
                Matcher m = Pattern.compile("Host: ([^\\[]+)").matcher(p);
                if (m.find()) {
                    toks.add(m.group(1));
                    String host = m.group(1);
                    int dot = host.indexOf('.');
                    // For host h.example.org the base domain is example.org. When several payloads
                    // carry a dotted host, the last one wins.
                    if (dot > 0) baseDom = host.substring(dot + 1);
                }
                toks.add(p);
            }
            // الأطول أولاً حتى لا تبقى بقايا من توكن جزئي
            Collections.sort(toks, new Comparator<String>() {
                // Sorts by descending length, so a long token is replaced before a shorter token
                // inside it can break it apart.
                public int compare(String a, String b) { return b.length() - a.length(); }
            });
            for (String t : toks) {
                // Skips empty tokens, such as a payload that failed to decrypt.
                if (!t.isEmpty()) s = s.replace(t, "***");
            }
            // The regex removes any label.baseDom subdomain, and the plain replace then catches
            // the bare domain.
            if (baseDom != null) {
                // ينظف أي نطاق فرعي من النطاق الأساسي ثم النطاق نفسه
                s = s.replaceAll("[A-Za-z0-9-]+\\." + Pattern.quote(baseDom), "***")
                     .replace(baseDom, "***");
            }
        } catch (Throwable ignore) {}
        // If any step throws, the replacements made so far are kept and returned.
        return s;
    }
}
