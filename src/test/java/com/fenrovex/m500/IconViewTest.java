/*
 * Draws every IconView type onto a Canvas subclass that only counts shape calls, then checks each
 * type's shape count and that the paint keeps the given colour.
 */
package com.fenrovex.m500;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconViewTest {
    /** Counts the shapes drawn on it. */
    static class Shapes extends Canvas {
        /**
         * Incremented once by each of the shape methods below.
         */
        int n;
        @Override public void drawArc(float l, float t, float r, float b, float s, float w, boolean c, Paint p) { n++; }
        @Override public void drawLine(float a, float b, float c, float d, Paint p) { n++; }
        @Override public void drawPath(Path path, Paint p) { n++; }
        @Override public void drawRoundRect(float l, float t, float r, float b, float x, float y, Paint p) { n++; }
        @Override public void drawCircle(float x, float y, float r, Paint p) { n++; }
        @Override public void drawOval(float l, float t, float r, float b, Paint p) { n++; }
    }

    @Test public void drawsEachOfTheElevenIcons() {
        // Expected shape counts for types 0 to 10; the loop also tries type 11 and expects it to
        // draw nothing.
        int[] shapes = {2, 2, 2, 2, 3, 4, 3, 4, 4, 1, 4};
        for (int type = 0; type <= 11; type++) {
            Shapes c = new Shapes();
            IconView v = new IconView(RuntimeEnvironment.getApplication(), type, Cfg.C1);
            // Gives the view a 48 × 48 size before drawing.
            v.layout(0, 0, 48, 48);
            v.drawIcon(c);
            assertEquals("icon " + type, type < 11 ? shapes[type] : 0, c.n);
            assertEquals(Cfg.C1, v.paint.getColor());
        }
    }
}
