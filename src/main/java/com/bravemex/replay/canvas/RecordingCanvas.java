/*
 * A Canvas subclass that reroutes drawing so most work ends in a few core overloads. The
 * char-array, CharSequence and String text overloads cut out their range and pass it, with
 * int-truncated coordinates, to drawRedactedText. A subclass such as SanitizingCanvas overrides
 * that method and sets the shared encounteredRedactable flag, which encounteredRedactableText
 * reads back. Convenience overloads for bitmaps, nine-patches, RGB colours, lines, points, round
 * rects, save flags and restoreToCount convert their arguments and delegate, so a change to a core
 * overload covers them too. Several operations only pass a message naming the exact overload to
 * BraveMexCore.a.
 */
package com.bravemex.replay.canvas;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RenderNode;
import android.graphics.fonts.Font;
import android.graphics.text.MeasuredText;

import timeline.Timeline;
import session.Session;
import sink.Sink;

import com.bravemex.core.BraveMexCore;

public class RecordingCanvas extends Canvas {

    /**
     * Starts false and is set to true by SanitizingCanvas.drawRedactedText; nothing here resets
     * it, so it stays true for the rest of the canvas's life once any text is redacted.
     */
    public boolean encounteredRedactable = false;
    /**
     * Only the bitmap reaches Canvas, which draws into it; that bitmap's pixels receive every call
     * forwarded to super.
     */
    public RecordingCanvas(Bitmap bitmap,
                              Timeline timeline,
                              Session session,
                              Sink sink) {
        super(bitmap);
    }

    /**
     * Read-only view of encounteredRedactable, for callers that need to know whether any text went
     * through drawRedactedText.
     */
    public boolean encounteredRedactableText() { return encounteredRedactable; }

    /**
     * Common target of the text overloads, which have already turned their arguments into the
     * exact string and integer baseline coordinates; overriding this one method changes how all of
     * them render.
     */
    public void drawRedactedText(String text, int x, int y, final Paint paint) {
        throw null;
    }

    @Override
    public void drawBitmap(final Bitmap bitmap, final float left, final float top, final Paint paint) {
        // Builds the destination from the bitmap's own size, e.g. a 100x50 bitmap at (10, 20)
        // gives (10, 20, 110, 70); the null source selects the whole bitmap.
        drawBitmap(bitmap, null, new RectF(left, top, bitmap.getWidth() + left, bitmap.getHeight() + top), paint);
    }

    @Override
    public void drawBitmap(final Bitmap bitmap, final Rect source, final RectF destination, final Paint paint) {
        Rect rect = new Rect();
        // Rounding each float edge to the nearest integer lets both float-based overloads end in
        // the Rect overload, so only that one needs real handling.
        destination.round(rect);
        drawBitmap(bitmap, source, rect, paint);
    }

    @Override
    public void drawBitmap(final Bitmap bitmap, final Rect source, final Rect destination, final Paint paint) {
        throw null;
    }

    @Override
    public void drawBitmap(final int[] colors, final int off, final int stride, final float x, final float y, final int width, final int height, final boolean hasAlpha, final Paint paint) {
        // The message spells out the full parameter list so the int and float coordinate variants
        // of this colour-array overload can be told apart; nothing is drawn.
        BraveMexCore.a("Unhandled operation: drawBitmap(int[], int, int, float, float, int, int, boolean, Paint)");
    }

    @Override
    public void drawBitmap(final int[] colors, final int off, final int stride, final int x, final int y, final int width, final int height, final boolean hasAlpha, final Paint paint) {
        BraveMexCore.a("Unhandled operation: drawBitmap(int[], int, int, int, int, int, int, boolean, Paint)");
    }

    @Override
    public void drawBitmap(final Bitmap bitmap, final Matrix matrix, final Paint paint) {
        // The matrix form is not turned into a destination rectangle, so it only reports the
        // overload and draws nothing.
        BraveMexCore.a("Unhandled operation: drawBitmap(Bitmap, Matrix, Paint)");
    }

    @Override
    public void drawBitmapMesh(final Bitmap bitmap, final int meshWidth, final int meshHeight, final float[] verts, final int vertOffset, final int[] colors, final int colorOffset, final Paint paint) {
        BraveMexCore.a("Unhandled operation: drawBitmapMesh(Bitmap, int, int, float[], int, int[], int, Paint)");
    }

    @Override
    public void drawArc(final RectF oval, final float startAngle, final float sweepAngle, final boolean useCenter, final Paint paint) {
        throw null;
    }

    @Override
    public void drawArc(final float left, final float top, final float right, final float bottom, final float startAngle, final float sweepAngle, final boolean useCenter, final Paint paint) {
        throw null;
    }
    
    @Override
    public void drawCircle(final float x, final float y, final float radius, final Paint paint) {
        throw null;
    }

    @Override
    public void drawColor(final int color) {
        throw null;
    }

    @Override
    public void drawColor(final int color, final PorterDuff.Mode mode) {
        throw null;
    }

    @Override
    public void drawColor(final int color, final BlendMode mode) {
        throw null;
    }

    @Override
    public void drawColor(final long color) {
        throw null;
    }

    @Override
    public void drawColor(final long color, final BlendMode mode) {
        throw null;
    }

    @Override
    public void drawARGB(final int a, final int r, final int g, final int b) {
        throw null;
    }

    @Override
    public void drawRGB(final int r, final int g, final int b) {
        // Color.rgb yields an opaque ARGB int, so this ends in drawColor(int) like an explicit
        // fully opaque colour would.
        drawColor(Color.rgb(r, g, b));
    }

    @Override
    public void drawLine(final float startX, final float startY, final float stopX, final float stopY, final Paint paint) {
        throw null;
    }

    @Override
    public void drawLines(final float[] pts, final int offset, final int count, final Paint paint) {
        throw null;
    }

    @Override
    public void drawLines(final float[] pts, final Paint paint) {
        // Uses the whole array: offset 0 and count pts.length, where count is in floats, four per
        // line segment.
        drawLines(pts, 0, pts.length, paint);
    }

    @Override
    public void drawOval(final RectF oval, final Paint paint) {
        throw null;
    }

    @Override
    public void drawOval(final float left, final float top, final float right, final float bottom, final Paint paint) {
        throw null;
    }

    @Override
    public void drawPaint(final Paint paint) {
        throw null;
    }

    @Override
    public void drawPatch(final NinePatch patch, final Rect dst, final Paint paint) {
        patch.getBitmap();
        throw null;
    }

    @Override
    public void drawPatch(final NinePatch patch, final RectF dst, final Paint paint) {
        final Rect r = new Rect();
        // Rounds to integer edges the same way as the RectF bitmap overload, then shares the Rect
        // path.
        dst.round(r);
        drawPatch(patch, r, paint);
    }

    @Override
    public void drawPath(final Path path, final Paint paint) {
        throw null;
    }

    @Override
    public void drawPicture(final Picture picture) {
        throw null;
    }

    @Override
    public void drawPoint(final float x, final float y, final Paint paint) {
        throw null;
    }

    @Override
    public void drawPoints(final float[] pts, final int offset, final int count, final Paint paint) {
        throw null;
    }

    @Override
    public void drawPoints(final float[] pts, final Paint paint) {
        // Uses the whole array like drawLines, with two floats per point.
        drawPoints(pts, 0, pts.length, paint);
    }

    @Override
    public void drawPosText(final char[] text, final int index, final int count, final float[] pos, final Paint paint) {
        // Positioned text is reported, not drawn, so it never reaches drawRedactedText and does
        // not set the flag.
        BraveMexCore.a("Unhandled operation: drawPosText(char[], int, int, float[], Paint)");
    }

    @Override
    public void drawPosText(final String text, final float[] pos, final Paint paint) {
        BraveMexCore.a("Unhandled operation: drawPosText(String, float[], Paint)");
    }

    @Override
    public void drawRect(final Rect r, final Paint paint) {
        throw null;
    }

    @Override
    public void drawRect(final RectF rect, final Paint paint) {
        throw null;
    }

    @Override
    public void drawRect(final float left, final float top, final float right, final float bottom, final Paint paint) {
        throw null;
    }

    @Override
    public void drawRenderNode(final RenderNode renderNode) {
    }

    @Override
    public void drawRoundRect(final RectF rect, final float rx, final float ry, final Paint paint) {
        // Unpacks the rectangle so the float overload is the single place round rects are handled;
        // SanitizingCanvas draws its cover through that overload as well.
        drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, rx, ry, paint);
    }

    @Override
    public void drawRoundRect(final float left, final float top, final float right, final float bottom, final float rx, final float ry, final Paint paint) {
        throw null;
    }

    @Override
    public void drawDoubleRoundRect(final RectF outer, final float[] outerRadii, final RectF inner, final float[] innerRadii, final Paint paint) {
        throw null;
    }

    @Override
    public void drawDoubleRoundRect(final RectF outer, final float outerRx, final float outerRy, final RectF inner, final float innerRx, final float innerRy, final Paint paint) {
        throw null;
    }

    @Override
    public void drawGlyphs(final int[] glyphIds, final int glyphIdOffset, final float[] positions, final int positionOffset, final int glyphCount, final Font font, final Paint paint) {
        // Glyph runs carry ids rather than characters, so they are reported instead of being
        // routed through drawRedactedText.
        BraveMexCore.a("Unhandled operation: drawGlyphs(int[], int, float[], int, int, Font, Paint)");
    }

    @Override
    public void drawText(final char[] text, int index, int count, float x, float y, Paint paint) {
        // Copies the whole array, then keeps [index, index + count); e.g. index 2 and count 3 keep
        // characters 2, 3 and 4, and a range past the end throws StringIndexOutOfBoundsException.
        // The float coordinates are cast, which truncates toward zero, so 10.9 becomes 10.
        final String ss = String.copyValueOf(text);
        final String s = ss.substring(index, count + index);
        drawRedactedText(s, (int) x, (int) y, paint);
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        // end is exclusive, as in subSequence, so start == end passes an empty string on.
        final String s = text.subSequence(start, end).toString();
        drawRedactedText(s, (int) x, (int) y, paint);
    }

    @Override
    public void drawText(final String text, final float x, final float y, final Paint paint) {
        drawRedactedText(text, (int) x, (int) y, paint);
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        // Same [start, end) slice as the CharSequence overload, taken directly from the String.
        drawRedactedText(text.substring(start, end), (int) x, (int) y, paint);
    }

    @Override
    public void drawTextRun(final char[] text, final int index, final int count, final int contextIndex, final int contextCount, final float x, final float y, final boolean isRtl, final Paint paint) {
        // Only the run itself is copied; the context range and isRtl affect shaping in Canvas but
        // are not passed on here.
        final String s = String.copyValueOf(text, index, count);
        drawRedactedText(s, (int) x, (int) y, paint);
    }

    @Override
    public void drawTextRun(final CharSequence text, final int start, final int end, final int contextStart, final int contextEnd, final float x, final float y, final boolean isRtl, final Paint paint) {
        final String s = text.subSequence(start, end).toString();
        drawRedactedText(s, (int) x, (int) y, paint);
    }

    @Override
    public void drawTextRun(MeasuredText text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
    }

    @Override
    public void drawTextOnPath(final char[] text, final int index, final int count, final Path path, final float hOffset, final float vOffset, final Paint paint) {
        // Text on a path is reported, not redacted, so it does not set the flag.
        BraveMexCore.a("Unhandled operation: drawTextOnPath(char[], int, int, Path, float, float, Paint)");
    }

    @Override
    public void drawTextOnPath(final String text, final Path path, final float hOffset, final float vOffset, final Paint paint) {
        BraveMexCore.a("Unhandled operation: drawTextOnPath(String, Path, float, float, Paint)");
    }

    @Override
    public void drawVertices(final VertexMode mode, final int vertexCount, final float[] verts, final int vertOffset, final float[] texs, final int texOffset, final int[] colors, final int colorOffset, final short[] indices, final int indexOffset, final int indexCount, final Paint paint) {
        BraveMexCore.a("Unhandled operation: drawVertices(VertexMode, int, float[], int, float[], int, int[], int, short[], int, int, Paint)");
    }

    @Override
    public int save() {
        throw null;
    }

    @Override
    public int save(int saveFlags) {
        // The flags are dropped, so every save goes through the no-argument overload.
        return save();
    }

    @Override
    public int saveLayer(RectF bounds, Paint paint) {
        // These layer overloads forward unchanged to Canvas, so their save count comes from super.
        return super.saveLayer(bounds, paint);
    }

    @Override
    public int saveLayer(RectF bounds, Paint paint, int saveFlags) {
        return super.saveLayer(bounds, paint, saveFlags);
    }

    @Override
    public int saveLayer(float left, float top, float right, float bottom, Paint paint) {
        return super.saveLayer(left, top, right, bottom, paint);
    }

    @Override
    public int saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags) {
        throw null;
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha) {
        return super.saveLayerAlpha(bounds, alpha);
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) {
        return super.saveLayerAlpha(bounds, alpha, saveFlags);
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha) {
        return super.saveLayerAlpha(left, top, right, bottom, alpha);
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags) {
        throw null;
    }

    @Override
    public void restoreToCount(final int saveCount) {
        // Pops one level at a time through this class's restore() so an override of it sees every
        // pop; if saveCount is already at or above the current count the loop does nothing, e.g.
        // count 5 to target 3 calls restore twice.
        while (getSaveCount() > saveCount) {
            restore();
        }
    }

    @Override
    public void restore() {
        throw null;
    }

    @Override
    public void rotate(final float degrees) {
        throw null;
    }

    @Override
    public void scale(final float sx, final float sy) {
        throw null;
    }

    @Override
    public void concat(final Matrix matrix) {
        // A null matrix skips the copy and goes straight to super.concat.
        if (matrix != null) {
            // getValues fills nine floats in row-major order, scale and skew first and the
            // perspective row last.
            float[] result = new float[9];
            matrix.getValues(result);
            throw null;
        }

        super.concat(matrix);
    }

    @Override
    public void skew(final float sx, final float sy) {
        throw null;
    }

    @Override
    public void translate(final float dx, final float dy) {
        // A zero translation changes nothing.
        if (dx == 0 && dy == 0) {
            return;
        }

        throw null;
    }

    @Override
    public void setMatrix(final Matrix matrix) {
        // As in concat, a null matrix goes straight to super.setMatrix.
        if (matrix != null) {
            float[] result = new float[9];
            matrix.getValues(result);
            throw null;
        }

        super.setMatrix(matrix);
    }

    @Override
    public boolean clipRect(RectF rect, Region.Op op) {
        throw null;
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        throw null;
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        throw null;
    }

    @Override
    public boolean clipRect(final RectF rect) {
        throw null;
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        throw null;
    }

    @Override
    public boolean clipRect(Rect rect, Region.Op op) {
        throw null;
    }

    @Override
    public boolean clipRect(Rect rect) {
        throw null;
    }

    @Override
    public boolean clipOutRect(int left, int top, int right, int bottom) {
        throw null;
    }

    @Override
    public boolean clipOutRect(float left, float top, float right, float bottom) {
        throw null;
    }

    @Override
    public boolean clipOutRect(RectF rect) {
        throw null;
    }

    @Override
    public boolean clipOutRect(Rect rect) {
        throw null;
    }

    @Override
    public boolean clipPath(Path path, Region.Op op) {
        throw null;
    }

    @Override
    public boolean clipPath(Path path) {
        // Path clips without an explicit Region.Op, including clip-out, are forwarded to Canvas
        // unchanged.
        return super.clipPath(path);
    }

    @Override
    public boolean clipOutPath(Path path) {
        return super.clipOutPath(path);
    }
}
