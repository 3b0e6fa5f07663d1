/*
 * Stores the user's chosen app language in shared preferences and applies it either through the
 * Android 13+ per-app locale service or by wrapping contexts with a locale configuration.
 * Supported tags are read once from an XML locale resource, always starting with "en", and cached.
 * Every stored or read tag is checked against that list and falls back to "en". setLanguage
 * records the choice, tries the system service, and recreates the activity when no system change
 * was issued; a local-only flag remembers a service failure so getSelectedLanguage then trusts
 * only the stored value, which wrapContext turns into a configuration context.
 */
package app.language;

import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;

public abstract class AppLanguage {
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String KEY_LOCAL_ONLY = "local_only";
    private static final String KEY_SELECTED = "selected";
    private static final String PREFERENCE_NAME = "app_language_v1";
    /**
     * Maps a language tag to its label; shared across threads, so putIfAbsent keeps the first
     * value stored for a tag.
     */
    public static final ConcurrentHashMap displayNameCache = new ConcurrentHashMap();
    public static FutureTask pendingLoad;
    public static List supportedLocales;

    public static boolean isLanguageSelected(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, 0).contains(KEY_SELECTED);
    }

    /**
     * Builds a label in the language itself and appends the English name when they differ, e.g.
     * "de" gives "Deutsch — German" while "en" gives just "English".
     */
    public static String getDisplayName(String tag) {
        String str = (String) displayNameCache.get(tag);
        if (str != null) {
            return str;
        }
        Locale forLanguageTag = Locale.forLanguageTag(tag);
        String displayName = forLanguageTag.getDisplayName(forLanguageTag);
        String displayName2 = forLanguageTag.getDisplayName(Locale.ENGLISH);
        if (!displayName.equalsIgnoreCase(displayName2)) {
            displayName = displayName + " — " + displayName2;
        }
        displayNameCache.putIfAbsent(tag, displayName);
        return displayName;
    }

    public static void setLanguage(MainActivity activity, String tag) {
        // Set when the system applies the new locales itself; otherwise the activity is recreated here.
        boolean appliedBySystem = false;
        // Unknown tags are replaced by the default, so only listed languages are ever stored.
        if (!getSupportedLanguages(activity).contains(tag)) {
            tag = DEFAULT_LANGUAGE;
        }
        SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFERENCE_NAME, 0);
        sharedPreferences.edit().putString(KEY_SELECTED, tag).apply();
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                LocaleManager store = activity.getSystemService(LocaleManager.class);
                // Non-default choices list English second as a fallback, e.g. "fr" becomes
                // "fr,en"; English alone stays "en".
                LocaleList forLanguageTags = LocaleList.forLanguageTags(tag.equals(DEFAULT_LANGUAGE) ? DEFAULT_LANGUAGE : tag + "," + DEFAULT_LANGUAGE);
                // When the service is missing or already holds this exact list, no system change
                // follows, so the activity is recreated below instead.
                if (store == null || forLanguageTags.equals(store.getApplicationLocales())) {
                    appliedBySystem = false;
                } else {
                    store.setApplicationLocales(forLanguageTags);
                    appliedBySystem = true;
                }
                // Cleared after a successful call so later reads consult the service again.
                sharedPreferences.edit().putBoolean(KEY_LOCAL_ONLY, false).apply();
            } catch (RuntimeException | LinkageError error) {
                // Remember that the system locale service failed, so only the stored selection is used.
                sharedPreferences.edit().putBoolean(KEY_LOCAL_ONLY, true).apply();
                Log.w("ViewDeck", "Using local app language", error);
            }
        }
        if (!appliedBySystem) {
            activity.recreate();
        }
    }

    public static String getSelectedLanguage(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, 0);
        String string = sharedPreferences.getString(KEY_SELECTED, DEFAULT_LANGUAGE);
        // The service is consulted only after a choice was stored, on API 33+, and unless the last
        // service call failed; its first locale then overrides the stored tag.
        if (isLanguageSelected(context) && Build.VERSION.SDK_INT >= 33 && !context.getSharedPreferences(PREFERENCE_NAME, 0).getBoolean(KEY_LOCAL_ONLY, false)) {
            try {
                LocaleManager store = context.getSystemService(LocaleManager.class);
                if (store != null && !store.getApplicationLocales().isEmpty()) {
                    string = store.getApplicationLocales().get(0).toLanguageTag();
                }
            } catch (RuntimeException | LinkageError error) {
                Log.w("ViewDeck", "System language service unavailable", error);
            }
        }
        List<String> supportedLanguages = getSupportedLanguages(context);
        // A service tag that is not listed, e.g. "fr-CA" when only "fr" is listed, falls back to
        // English rather than to a near match.
        return supportedLanguages.contains(string) ? string : DEFAULT_LANGUAGE;
    }

    /**
     * Synchronized so the list is built once; later calls return the cached list whatever context
     * is passed.
     */
    public static synchronized List getSupportedLanguages(Context context) {
        if (supportedLocales == null) {
            // The linked set keeps resource order and drops duplicates, with the default always
            // first.
            LinkedHashSet linkedHashSet = new LinkedHashSet();
            linkedHashSet.add(DEFAULT_LANGUAGE);
            try (XmlResourceParser xml = context.getResources().getXml(R.xml.locales_config)) {
                int eventType = xml.getEventType();
                while (true) {
                    // 1 and 2 are the XmlPullParser END_DOCUMENT and START_TAG events; only locale
                    // start tags carrying an android:name attribute add a tag.
                    if (eventType == 1) {
                        break;
                    } else if (eventType == 2 && "locale".equals(xml.getName())) {
                        String attributeValue = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                        if (attributeValue != null) {
                            linkedHashSet.add(attributeValue);
                        }
                        eventType = xml.next();
                    } else {
                        eventType = xml.next();
                    }
                }
            } catch (Exception e) {
                // Keep the languages read so far.
            }
            // Published read-only, so callers cannot change the cached list.
            supportedLocales = Collections.unmodifiableList(new ArrayList(linkedHashSet));
        }
        return supportedLocales;
    }

    public static Context wrapContext(Context context) {
        Locale forLanguageTag = Locale.forLanguageTag(getSelectedLanguage(context));
        // Also changes the process-wide default locale, which affects formatting outside this
        // context too.
        Locale.setDefault(forLanguageTag);
        Configuration configuration = new Configuration();
        if (Build.VERSION.SDK_INT >= 24) {
            // English gets a single-entry list; other languages list English second so missing
            // strings resolve in English.
            if (DEFAULT_LANGUAGE.equals(forLanguageTag.getLanguage())) {
                configuration.setLocales(new LocaleList(new Locale[]{Locale.ENGLISH}));
            } else {
                configuration.setLocales(new LocaleList(new Locale[]{forLanguageTag, Locale.ENGLISH}));
            }
        } else {
            // Older platforms take one locale with no fallback list.
            configuration.setLocale(forLanguageTag);
        }
        // Makes right-to-left languages flip the layout direction.
        configuration.setLayoutDirection(forLanguageTag);
        return context.createConfigurationContext(configuration);
    }
}
