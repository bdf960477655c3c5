/*
 * Keeps daily upload and download byte totals in the "usage" SharedPreferences, each day stored
 * under a "d_yyyy-MM-dd" key as an "up,down" string. flush adds how much an engine's counters grew
 * since the last flush to today's bucket, then drops old days. today adds that not-yet-flushed
 * growth on top of the stored value, and history lists every stored day plus today. init must run
 * first, because the other public methods return early or empty while ctx is null. The static cur,
 * lastUp and lastDown hold the counter values already counted for one engine.
 */
package com.fenrovex.m500;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Persists data-usage (bytes per day) across runs. Deltas are accumulated from
 * the live {@link TunEngine} counters into day-keyed buckets stored in
 * SharedPreferences.
 */
public class Usage {
    static Context ctx;
    static TunEngine cur;
    static long lastUp, lastDown;

    public static synchronized void init(Context c) {
        if (ctx == null) ctx = c.getApplicationContext();
    }

    static SharedPreferences prefs() {
        return ctx.getSharedPreferences("usage", Context.MODE_PRIVATE);
    }

    static String key(long ms) {
        // Locale.US keeps the date digits ASCII and zero-padded, so string order of keys matches
        // date order.
        return "d_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
    }

    /** "up,down" for a day -> long[]{up,down} */
    static long[] read(SharedPreferences sp, String k) {
        String s = sp.getString(k, "");
        if (s.isEmpty()) return new long[]{0, 0};
        // A malformed or single-field value yields {0, 0} instead of throwing.
        try { String[] a = s.split(","); return new long[]{Long.parseLong(a[0]), Long.parseLong(a[1])}; }
        catch (Throwable t) { return new long[]{0, 0}; }
    }

    /** Accumulate the delta of the given engine into today's bucket. */
    public static synchronized void flush(TunEngine e) {
        if (ctx == null || e == null) return;
        // A new engine's counters start at zero, so the baseline resets; an engine already at
        // upBytes 500 adds all 500.
        if (e != cur) { cur = e; lastUp = 0; lastDown = 0; }
        long u = e.upBytes.get(), d = e.downBytes.get();
        long du = u - lastUp, dd = d - lastDown;
        // With no growth, nothing is written; a counter that did not grow adds zero through
        // Math.max below.
        if (du <= 0 && dd <= 0) return;
        lastUp = u; lastDown = d;
        SharedPreferences sp = prefs();
        String k = key(System.currentTimeMillis());
        long[] v = read(sp, k);
        sp.edit().putString(k, (v[0] + Math.max(0, du)) + "," + (v[1] + Math.max(0, dd))).apply();
        prune(sp);
    }

    /** Today's bytes including the engine's not-yet-flushed delta. */
    public static synchronized long[] today(TunEngine e) {
        if (ctx == null) return new long[]{0, 0};
        SharedPreferences sp = prefs();
        long[] v = read(sp, key(System.currentTimeMillis()));
        if (e != null) {
            long u = e.upBytes.get(), d = e.downBytes.get();
            // The baseline applies only to the engine flush last saw; for any other engine, all of
            // its bytes count as unflushed.
            if (e == cur) { u -= lastUp; d -= lastDown; }
            v[0] += Math.max(0, u);
            v[1] += Math.max(0, d);
        }
        return v;
    }

    static void prune(SharedPreferences sp) {
        // keep the last 29 days
        String oldest = key(System.currentTimeMillis() - 29L * 24 * 3600 * 1000);
        SharedPreferences.Editor ed = null;
        for (String k : sp.getAll().keySet()) {
            // Comparing keys as strings is date order here: with oldest 29 days back, today and
            // the 29 days before it are kept.
            if (k.startsWith("d_") && k.compareTo(oldest) < 0) {
                if (ed == null) ed = sp.edit();
                ed.remove(k);
            }
        }
        if (ed != null) ed.apply();
    }

    /** Returns rows [date("yyyy-MM-dd"), upBytes, downBytes], newest first, through today. */
    public static synchronized List<String[]> history(TunEngine e) {
        List<String[]> out = new ArrayList<String[]>();
        if (ctx == null) return out;
        SharedPreferences sp = prefs();
        prune(sp);
        String todayK = key(System.currentTimeMillis());
        TreeSet<String> keys = new TreeSet<String>(Collections.reverseOrder());
        for (String k : sp.getAll().keySet()) if (k.startsWith("d_")) keys.add(k);
        keys.add(todayK); // always show today even with no traffic yet
        for (String k : keys) {
            // Today's row comes from today(e), so it includes bytes not yet flushed.
            long[] v = k.equals(todayK) ? today(e) : read(sp, k);
            out.add(new String[]{k.substring(2), "" + v[0], "" + v[1]});
        }
        return out;
    }
}
