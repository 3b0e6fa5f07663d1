/*
 * Draws a circular pointer over a WebView at cursorX/cursorY, but only while the WebView has focus
 * and showCursor is set. The view takes no focus, clicks or accessibility role, so input still
 * goes to the WebView. Resizing keeps the pointer inside the view, and detaching cancels the
 * pending hideRunnable.
 */
package tv.fenreren.android.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;

import tv.fenreren.android.MainActivity;

public final class CursorView extends View {
    public final WebView webView;

    public final Paint paint = new Paint(1);

    public float cursorX = -1f;

    public float cursorY = -1f;

    public boolean showCursor;

    public final DispatchRunnable hideRunnable = new DispatchRunnable(7, this);

    public CursorView(MainActivity activity, WebView webView) {
        super(activity);
        this.webView = webView;
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(2);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (webView.hasFocus() && showCursor) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            paint.setColor(0xFF10130F);
            // The wide dark ring is drawn first and the thinner accent ring over it on the same
            // circle, so the accent stroke gets a dark outline. The small filled dot then reuses
            // the accent color.
            canvas.drawCircle(cursorX, cursorY, 12, paint);
            paint.setStrokeWidth(2);
            paint.setColor(ThemeUtils.colorAccent);
            canvas.drawCircle(cursorX, cursorY, 12, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cursorX, cursorY, 3, paint);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A negative value means no position yet, so the first layout centers the pointer, e.g.
        // width 1920 gives 960. Later resizes clamp it to w - 2, so x 2000 in a 1920-wide view
        // becomes 1918.
        cursorX = cursorX < 0 ? w / 2f : Math.min(cursorX, w - 2);
        cursorY = cursorY < 0 ? h / 2f : Math.min(cursorY, h - 2);
    }
}
