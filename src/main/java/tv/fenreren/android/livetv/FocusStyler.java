/*
 * One focus listener serves two kinds of view, chosen by kind, and the two object fields change
 * meaning with it. Kind 0 restyles a tab Button in LiveTvActivity. Any other kind swaps the
 * selector of a ListView owned by a LiveTvBrowser.
 */
package tv.fenreren.android.livetv;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import tv.fenreren.android.ui.ThemeUtils;

public final class FocusStyler implements View.OnFocusChangeListener {

    public FocusStyler(int kind, KeyEvent.Callback activity, Object state) {
        this.kind = kind;
        this.state = state;
        this.activity = activity;
    }

    /**
     * A value of 0 expects state to be a Button and activity a LiveTvActivity. Any other value
     * expects a LiveTvBrowser and a ListView, or the casts fail.
     */
    public final int kind;
    public final Object state;
    public final KeyEvent.Callback activity;

    @Override
    public final void onFocusChange(View view, boolean focused) {
        switch (kind) {
            case 0: {
                Button tab = (Button) state;
                LiveTvActivity host = (LiveTvActivity) activity;
                tab.setTextColor(focused ? Color.BLACK : Color.WHITE);
                tab.setBackground(ThemeUtils.createRoundedDrawable(focused ? ThemeUtils.colorAccent : 0x9920313B, 28.0f, host));
                break;
            }
            default: {
                LiveTvBrowser host = (LiveTvBrowser) state;
                ListView list = (ListView) activity;
                // Unfocused lists get a transparent selector so no row appears selected, and
                // invalidate redraws the list with the new selector.
                list.setSelector(focused ? ThemeUtils.createOutlinedDrawable(0x223CFF66, ThemeUtils.colorAccent, 8.0f, 2.0f, host.activity) : new ColorDrawable(android.graphics.Color.TRANSPARENT));
                list.invalidate();
            }
        }
    }

    /** The shared focus style for a view, e.g. a focused button grows to 106 %. */
    public static void applyFocus(View view, boolean focused) {
        FocusHelper.applyFocus(view, focused);
    }
}
