package app.language;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.control.SupportUtils;
import tv.fenreren.android.MainActivity;

/** J4 language choice with its "en" fallback, and J15 genre labels in the chosen language. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLanguageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetLocale() {
        // Locale's default is process-wide, so it is put back to English after every test.
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void unknownStoredLanguageFallsBackToEnglish() {
        // This writes straight into AppLanguage's store. "xx" is no supported code, so the getter
        // has to fall back.
        app.getSharedPreferences("app_language_v1", 0).edit().putString("selected", "xx").putBoolean("local_only", true).commit();
        assertEquals("en", AppLanguage.getSelectedLanguage(app));
        assertEquals("Deutsch \u2014 German", AppLanguage.getDisplayName("de"));
        Context english = AppLanguage.wrapContext(app);
        // With English chosen, the labels come back as given, separator included.
        assertEquals("Comedy \u2022 Crime", SupportUtils.localizeGenres(english, "Comedy \u2022 Crime"));
    }

    @Test
    public void choosingGermanTranslatesGenreLabels() {
        // The activity is only built, not set up. setLanguage just needs an instance.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        AppLanguage.setLanguage(activity, "de");
        assertEquals("de", AppLanguage.getSelectedLanguage(app));
        Context german = AppLanguage.wrapContext(app);
        assertEquals("Kom\u00f6die \u2022 Krimi \u2022 Science-Fiction", SupportUtils.localizeGenres(german, "Comedy \u2022 Crime \u2022 Sci-Fi"));
        assertEquals("FILM", SupportUtils.translateGenre(german, "MOVIE"));
        // Unknown labels pass through unchanged, null becomes "".
        assertEquals("Polka", SupportUtils.translateGenre(german, "Polka"));
        assertEquals("", SupportUtils.translateGenre(german, null));
        // An unsupported code lands on "en", not on the "de" chosen before it.
        AppLanguage.setLanguage(activity, "xx");
        assertEquals("en", AppLanguage.getSelectedLanguage(app));
    }
}
