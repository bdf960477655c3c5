/*
 * Checks Usage, which keeps daily up and down byte totals as "up,down" strings in the "usage"
 * SharedPreferences under Usage.key(time). Statics are reset and Usage is initialised before each
 * test. The two engines are never run; only their counters are used.
 */
package com.fenrovex.m500;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    static final long DAY = 24L * 3600 * 1000;
    final TunEngine a = new TunEngine(null, null), b = new TunEngine(null, null);

    @Before public void fresh() {
        SshServiceTest.resetStatics();
        Usage.init(RuntimeEnvironment.getApplication());
    }

    static String key(long daysAgo) { return Usage.key(System.currentTimeMillis() - daysAgo * DAY); }

    /**
     * today counts an engine's bytes not yet flushed. Flushing a stores 100,200; after up becomes
     * 150, only the new 50 is pending. Repeated flushes add nothing. b's 5 down bytes give 150,205
     * in total.
     */
    @Test public void flushAddsOnlyNewBytesAndTodayCountsThePending() {
        a.upBytes.set(100);
        a.downBytes.set(200);
        assertArrayEquals(new long[]{100, 200}, Usage.today(a));
        Usage.flush(a);
        a.upBytes.set(150);
        assertArrayEquals(new long[]{150, 200}, Usage.today(a));
        Usage.flush(a);
        Usage.flush(a);
        b.downBytes.set(5); // a new engine starts from zero
        Usage.flush(b);
        assertArrayEquals(new long[]{150, 205}, Usage.today(null));
        assertEquals("150,205", Usage.prefs().getString(key(0), null));
    }

    /**
     * The day 30 back is deleted and day 29 is kept. The unparsable day-3 value reads as 0,0, and
     * a key of another form is left alone. Today's row comes first, labelled by its key without
     * the first two characters.
     */
    @Test public void historyKeepsTwentyNineDaysNewestFirst() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("usage", Context.MODE_PRIVATE);
        sp.edit().putString(key(30), "1,1").putString(key(29), "7,8").putString(key(3), "bad").putString("other", "x").commit();
        List<String[]> h = Usage.history(null);
        assertEquals(3, h.size());
        assertEquals(key(0).substring(2), h.get(0)[0]);
        assertArrayEquals(new String[]{key(3).substring(2), "0", "0"}, h.get(1));
        assertArrayEquals(new String[]{key(29).substring(2), "7", "8"}, h.get(2));
        assertFalse(sp.contains(key(30)));
        assertTrue(sp.contains("other"));
    }
}
