package tv.fenreren.android.livetv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J45: channel titles that are decoration or placeholders are hidden from the guide. */
public class TitleFilterTest {
    @Test
    public void hidesDecorationAndPlaceholderTitles() {
        assertTrue(TitleFilter.isPlayableTitle("BBC One HD"));
        assertFalse(TitleFilter.isPlayableTitle("=== NEWS ==="));
        // Placeholder text still matches with a no-break space and extra spaces around it.
        assertFalse(TitleFilter.isPlayableTitle("  no\u00a0event   streaming "));
        // An ideographic space alone counts as blank.
        assertFalse(TitleFilter.isPlayableTitle("\u3000 "));
        // Null is rejected, not thrown on.
        assertFalse(TitleFilter.isPlayableTitle(null));
    }
}
