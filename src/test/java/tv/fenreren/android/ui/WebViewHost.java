package tv.fenreren.android.ui;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of a WebView: Robolectric's WebView provider keeps it 0x0 (setFrame is left to the
 * provider) and refuses the focus (requestFocus answers false, findFocus null); this one takes its frame and
 * the focus as a view group does, as a TV's WebView fills its place and takes the remote's focus.
 */
@Implements(WebView.class)
public class WebViewHost extends ShadowWebView {
    /**
     * The WebView this shadow stands for; the reflector calls below run on this object, not on a
     * copy.
     */
    @RealObject WebView real;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // @Direct runs View's own setFrame on the real WebView, so it gets the bounds it is laid
        // out to: setFrame(0, 0, 960, 540) leaves it 960 wide and 540 high.
        return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // ViewGroup's code, not WebView's override, so the view takes the focus or gives it to a
        // child by its descendant focusability.
        return reflector(ViewGroupFocus.class, real).requestFocus(direction, previouslyFocusedRect);
    }

    @Implementation
    public View findFocus() {
        return reflector(ViewGroupFocus.class, real).findFocus();
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @ForType(ViewGroup.class)
    interface ViewGroupFocus {
        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);

        @Direct
        View findFocus();
    }
}
