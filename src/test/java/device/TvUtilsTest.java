package device;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J5: on a TV, clickable views become D-pad targets and first focus skips text fields. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "television")
public class TvUtilsTest {
    @Test
    public void tvMakesClickablesFocusableAndFocusesFirstButton() {
        // Clears the cached answer so this run reads the television qualifier again.
        TvUtils.isTelevision = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        EditText search = new EditText(activity);
        TextView card = new TextView(activity);
        card.setOnClickListener(v -> { });
        // Clickable but not focusable: makeFocusable has to make it a D-pad target.
        card.setFocusable(false);
        Button play = new Button(activity);
        // The text field comes first, so first focus has to skip it and land on the card.
        root.addView(search);
        root.addView(card);
        root.addView(play);
        activity.setContentView(root);
        assertTrue(TvUtils.isTvDevice(activity));
        TvUtils.makeFocusable(root);
        assertTrue(card.isFocusable());
        assertTrue(TvUtils.requestFirstFocus(root));
        assertTrue(card.isFocused());
        assertFalse(search.isFocused());
    }
}
