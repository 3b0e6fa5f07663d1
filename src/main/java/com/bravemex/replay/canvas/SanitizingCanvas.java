/*
 * Hides text by drawing a dark filled rounded rectangle over the area the glyphs would cover,
 * instead of the glyphs themselves, and records that redaction happened.
 */
package com.bravemex.replay.canvas;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import timeline.Timeline;
import session.Session;
import sink.Sink;

public class SanitizingCanvas extends RecordingCanvas {
    /**
     * Parsed once when the class loads; the colour has no alpha digits, so it is fully opaque.
     */
    public static final int redactionColor = Color.parseColor("#252525");

    public SanitizingCanvas(Bitmap bitmap, Timeline timeline, Session session, Sink sink) {
        super(bitmap, timeline, session, sink);
    }

    @Override
    public final void drawRedactedText(String text, int x, int y, Paint paint) {
        encounteredRedactable = true;
        Rect bounds = new Rect();
        // Bounds are relative to the baseline origin, so top is usually negative: x=10, y=50 with
        // bounds (1, -12, 40, 3) gives a cover from (11, 38) to (50, 53).
        paint.getTextBounds(text, 0, text.length(), bounds);
        int width = bounds.width();
        int height = bounds.height();
        int finalX = x + bounds.left;
        int finalY = y + bounds.top;

        // Cover the text's bounds with a filled rounded rectangle.
        Paint fillPaint = new Paint();
        fillPaint.setColor(redactionColor);
        fillPaint.setStyle(Paint.Style.FILL);
        final float r = 5;
        drawRoundRect(finalX, finalY, finalX + width, finalY + height, r, r, fillPaint);
    }
}
