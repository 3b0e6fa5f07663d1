package tv.fenreren.android.ui;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of a WebView: Robolectric's WebView provider refuses the focus (its requestFocus
 * answers false); this one takes it as a view group does, as a TV's WebView takes the remote's focus.
 */
@Implements(WebView.class)
public class WebViewHost extends ShadowWebView {
    @RealObject WebView real;

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return reflector(ViewGroupFocus.class, real).requestFocus(direction, previouslyFocusedRect);
    }

    @ForType(ViewGroup.class)
    interface ViewGroupFocus {
        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);
    }
}
