/*
 * Intercepts D-pad keys in the live TV browser to move focus between its panels. In mode 0, Down
 * jumps to the country grid. In any other mode, Right jumps to the channel list, and Up at the top
 * of the category list jumps to the view-all button.
 */
package tv.fenreren.android.livetv;

import android.view.KeyEvent;
import android.view.View;

public final class DpadKeyListener implements View.OnKeyListener {
    public final int mode;
    public final LiveTvBrowser owner;

    public DpadKeyListener(LiveTvBrowser owner, int i) {
        this.mode = i;
        this.owner = owner;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent event) {
        boolean z;
        int i2 = this.mode;
        LiveTvBrowser liveTvBrowser = this.owner;
        switch (i2) {
            case 0:
                // Key code 20 is DPAD_DOWN. Focus moves only on ACTION_DOWN, but the key is
                // consumed on both press and release, so the default focus search never handles
                // it.
                if (i == 20) {
                    if (event.getAction() == 0) {
                        liveTvBrowser.countryGrid.requestFocus();
                    }
                    z = true;
                } else {
                    z = false;
                }
                return z;
            default:
                z = true;
                // Key code 22 is DPAD_RIGHT; it is consumed on press and release, and focus moves
                // only on press.
                if (i == 22) {
                    if (event.getAction() == 0) {
                        liveTvBrowser.focusChannelList();
                    }
                } else if (i == 19 && liveTvBrowser.categoryList.getSelectedItemPosition() <= 0) {
                    if (event.getAction() == 0) {
                        liveTvBrowser.viewAllButton.requestFocus();
                    }
                } else {
                    z = false;
                }
                return z;
        }
    }
}
