package tv.fenreren.android.livetv;

import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Guide chip actions. Kind 6 opens the category id in {@code value} (e.g. "12", or "*" for all
 * channels); kind 7 scrolls the chip in {@code value} to the middle of the category row.
 */
public final class GuideAction implements Runnable {
    public final int kind;
    public final LiveTvBrowser browser;
    public final Object value;

    public GuideAction(int kind, LiveTvBrowser browser, Object value) {
        this.kind = kind;
        this.browser = browser;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 6) {
            LiveTvActivity.openCategoryNow((LiveTvActivity) browser.navigator.directory, (String) value);
            return;
        }
        // Any kind other than 6 must carry the chip View in value.
        View chip = (View) value;
        HorizontalScrollView scroll = browser.categoryScroll;
        // The chip is centred by subtracting half the free width from its left edge. For example,
        // a chip at 900 that is 200 wide in a 1000-wide row scrolls to 500. Near the start the
        // position is clamped to 0.
        scroll.smoothScrollTo(Math.max(0, chip.getLeft() - (scroll.getWidth() - chip.getWidth()) / 2), 0);
    }
}
