/*
 * Restyles a view when its focus changes, choosing the view and colours by kind. Kind 0 outlines a
 * movie card and adds the shared focus effect, 1 recolours a button in the preview activity, and
 * any other kind recolours a watch-history label. Each branch switches to the accent colour on
 * focus and back to a theme colour when focus leaves.
 */
package tv.fenreren.android.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tv.fenreren.android.livetv.FocusHelper;

public final class FocusHighlightListener3 implements View.OnFocusChangeListener {
    public final int kind;
    public final KeyEvent.Callback callback;
    public final Object extra;

    public FocusHighlightListener3(int kind, KeyEvent.Callback callback, Object extra) {
        this.kind = kind;
        this.callback = callback;
        this.extra = extra;
    }

    @Override
    public void onFocusChange(View v, boolean focused) {
        if (kind == 0) {
            MovieCardView view = (MovieCardView) callback;
            Context context = (Context) extra;
            // Focus also raises the outline stroke from 1 to 2, and the corner radius stays at 12.
            view.setBackground(ThemeUtils.createOutlinedDrawable(ThemeUtils.colorSurface, focused ? ThemeUtils.colorAccent : -13617620, 12.0f, focused ? 2.0f : 1.0f, context));
            FocusHelper.applyFocusEffect(v, focused);
            return;
        }
        if (kind == 1) {
            MoviePreviewActivity activity = (MoviePreviewActivity) callback;
            Button button = (Button) extra;
            button.setTextColor(focused ? -16777216 : ThemeUtils.colorTextPrimary);
            button.setBackground(ThemeUtils.createRoundedDrawable(focused ? ThemeUtils.colorAccent : ThemeUtils.colorSurface, 8.0f, activity));
            return;
        }
        WatchHistoryView view = (WatchHistoryView) callback;
        TextView label = (TextView) extra;
        label.setTextColor(focused ? -16777216 : ThemeUtils.colorTextSecondary);
        // The label uses a corner radius of 22, while the button uses 8.
        label.setBackground(ThemeUtils.createRoundedDrawable(focused ? ThemeUtils.colorAccent : 1141905956, 22.0f, view.getContext()));
    }
}
