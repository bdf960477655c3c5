/*
 * Draws one of eleven line icons (types 0 to 10) on a 24×24 grid scaled to the view's size. The
 * type is fixed when the view is built, and the colour can be changed later. onDraw delegates to
 * drawIcon. drawIcon resets the shared Paint and Path, then runs the one switch branch that
 * matches the type.
 */
package com.fenrovex.m500;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * أيقونات خطّية مرسومة على Canvas بشبكة 24×24 تتحجّم مع حجم العرض.
 */
public class IconView extends View {

    // الأنواع
    public static final int POWER  = 0;
    public static final int SHIELD = 1;
    public static final int UP     = 2;
    public static final int DOWN   = 3;
    public static final int CHART  = 4;
    public static final int CAL    = 5;
    public static final int GLOBE  = 6;
    public static final int DOC    = 7;
    public static final int KEY    = 8;
    public static final int BOLT   = 9;
    public static final int LOCK   = 10;

    /**
     * Selects the switch branch in drawIcon; a value outside 0 to 10 matches no case, so the view
     * stays blank.
     */
    final int type;
    int color;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();

    public IconView(Context c, int type, int color) {
        super(c);
        this.type = type;
        this.color = color;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Compares first so that setting the same colour again does not schedule a redraw.
     */
    public void setColor(int c) {
        if (c != color) { color = c; invalidate(); }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception thrown while drawing is swallowed, so a failing icon leaves the view empty
        // instead of breaking the draw pass.
        try { drawIcon(canvas); } catch (Throwable ignored) {}
    }

    void drawIcon(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The shorter side sets the scale, for example 48×72 pixels gives s = 2. The 24-unit grid
        // then fills a 48×48 square at the top-left, with no centring.
        float s = Math.min(w, h) / 24f;
        canvas.scale(s, s);
        // Colour, width and style are set again on every draw because CHART widens the stroke and
        // BOLT switches to fill; without this, later draws would inherit those values.
        paint.setColor(color);
        paint.setStrokeWidth(2f);
        paint.setStyle(Paint.Style.STROKE);
        // The Path field is reused across draws and branches, so leftover segments must be cleared
        // first.
        path.reset();
        switch (type) {
            case POWER:
                // حلقة مفتوحة من الأعلى + خط العمود
                canvas.drawArc(4.5f, 5.5f, 19.5f, 20.5f, -60, 300, false, paint);
                canvas.drawLine(12, 3, 12, 12, paint);
                break;
            case SHIELD:
                path.moveTo(12, 3); path.lineTo(19, 6); path.lineTo(19, 12);
                path.cubicTo(19, 16.5f, 16, 19.5f, 12, 21);
                path.cubicTo(8, 19.5f, 5, 16.5f, 5, 12);
                path.lineTo(5, 6); path.close();
                canvas.drawPath(path, paint);
                // Cleared so the closed outline is not drawn twice and the tick mark stays an open
                // three-point line.
                path.reset();
                path.moveTo(9, 12); path.lineTo(11, 14); path.lineTo(15, 10);
                canvas.drawPath(path, paint);
                break;
            case UP:
                canvas.drawLine(12, 19, 12, 5, paint);
                path.moveTo(6, 11); path.lineTo(12, 5); path.lineTo(18, 11);
                canvas.drawPath(path, paint);
                break;
            case DOWN:
                canvas.drawLine(12, 5, 12, 19, paint);
                path.moveTo(6, 13); path.lineTo(12, 19); path.lineTo(18, 13);
                canvas.drawPath(path, paint);
                break;
            case CHART:
                // ثلاثة أعمدة بأطوال متفاوتة
                paint.setStrokeWidth(2.6f);
                canvas.drawLine(6, 20, 6, 13, paint);
                canvas.drawLine(12, 20, 12, 5, paint);
                canvas.drawLine(18, 20, 18, 10, paint);
                break;
            case CAL:
                canvas.drawRoundRect(4, 5, 20, 20, 3, 3, paint);
                canvas.drawLine(4, 10, 20, 10, paint);
                canvas.drawLine(8, 3, 8, 7, paint);
                canvas.drawLine(16, 3, 16, 7, paint);
                break;
            case GLOBE:
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawLine(3, 12, 21, 12, paint);
                // A narrow oval inside the radius-9 circle (3 to 21) acts as a meridian next to
                // the equator line.
                canvas.drawOval(8, 3, 16, 21, paint);
                break;
            case DOC:
                canvas.drawRoundRect(5, 3, 19, 21, 2.5f, 2.5f, paint);
                canvas.drawLine(8.5f, 9, 15.5f, 9, paint);
                canvas.drawLine(8.5f, 13, 15.5f, 13, paint);
                canvas.drawLine(8.5f, 17, 12.5f, 17, paint);
                break;
            case KEY:
                canvas.drawCircle(8, 12, 3.5f, paint);
                canvas.drawLine(11.5f, 12, 21, 12, paint);
                canvas.drawLine(17, 12, 17, 15, paint);
                canvas.drawLine(20, 12, 20, 14.5f, paint);
                break;
            case BOLT:
                // The bolt is filled as well as stroked, with a thin 1-unit edge so the filled
                // shape keeps its size.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(1f);
                path.moveTo(13, 2); path.lineTo(5, 13); path.lineTo(11, 13);
                path.lineTo(10, 22); path.lineTo(19, 10); path.lineTo(13, 10); path.close();
                canvas.drawPath(path, paint);
                break;
            case LOCK:
                canvas.drawRoundRect(5, 11, 19, 21, 3, 3, paint);
                // Start 180, sweep 180 covers the upper half (through 270), forming the shackle.
                // Its legs then run from y 8 down to the body's top edge at 11.
                canvas.drawArc(8, 4, 16, 12, 180, 180, false, paint);
                canvas.drawLine(8, 8, 8, 11, paint);
                canvas.drawLine(16, 8, 16, 11, paint);
                break;
        }
    }
}
