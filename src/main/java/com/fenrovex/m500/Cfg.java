package com.fenrovex.m500;

/**
 * مركز إعدادات المظهر والنصوص.
 * (الألوان بصيغة 0xAARRGGBB : FF = معتم بالكامل، 55 ≈ 33%، 88 ≈ 53%، 99 ≈ 60%)
 */
public class Cfg {

    // ===== ألوان الواجهة =====
    public static final int BG = 0xFF070B14;   // لون الخلفية
    public static final int C1 = 0xFF00E5A0;   // لون 1
    public static final int C2 = 0xFF00B8D4;   // لون 2
    public static final int C3 = 0xFF34E8B0;   // لون 3

    // ===== الإيموجي والنصوص =====
    public static final String EMOJI     = "💉⚡";
    public static final String TITLE     = "Tito Vpn 🚀⚡";
    public static final String SUBTITLE  = "Payload + Proxy + SSH على الموبايل كله";
    public static final String SIGN      = "تم عمل هذا التطبيق بواسطة كريم سالم";

    // ===== خيارات =====
    public static final boolean SHOW_TLS = false;           // إظهار خيار TLS
    public static final int     LOCK_MODE = 0;

    // ===== مصطلح داخلي مُموّه =====
    static final int[] sniCodes = {59,17,1,65,30,61,4,28,7,56,10,8,94,20,48,11};
    public static String sni() {
        int[] c = sniCodes; char[] o = new char[c.length];
        // Java gives + higher precedence than ^, so each code is XORed with ((i*7)%31)+90; for
        // example, i=0 uses 90 and i=5 uses 35%31+90 = 94.
        for (int i = 0; i < c.length; i++) o[i] = (char)(c[i] ^ ((i*7)%31) + 90);
        return new String(o);
    }
    /** ينقّي أي نص من المصطلح الداخلي ومن الإعدادات المخفية. */
    public static String clean(String s) {
        // The sni() token is replaced before Presets.mask runs. A null input gives "" rather than
        // throwing.
        return s == null ? "" : Presets.mask(s.replace(sni(), "***"));
    }
}
