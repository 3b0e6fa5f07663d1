/*
 * Runs one of two startup jobs picked by taskType: type 0 loads the saved embed host into
 * EmbedHostSettings, any other type builds the list of app languages with their labels.
 * startHostLookup wraps a type 0 task in a FutureTask on a background thread.
 */
package app.catalog;

import android.content.Context;
import android.content.SharedPreferences;

import app.language.AppLanguage;
import app.language.DisplayNameComparator;
import app.language.LocaleSnapshot;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class StartupTask implements Callable {
    public final int taskType;
    public final Context context;

    public StartupTask(Context context, int taskType) {
        this.taskType = taskType;
        this.context = context;
    }

    @Override
    public final Object call() {
        String host;
        switch (this.taskType) {
            case 0:
                // The same preferences file that resolveEmbedUrl later writes through the stored
                // prefs reference.
                SharedPreferences sharedPreferences = this.context.getSharedPreferences("embed_provider", 0);
                try {
                    host = EmbedHostSettings.normalizeHost(sharedPreferences.getString("host", "vidsrc.ir"));
                } catch (Exception unused) {
                    // A stored host that fails validation falls back to the default.
                    host = "vidsrc.ir";
                }
                synchronized (EmbedHostSettings.lock) {
                    // Publishing prefs under the lock means any later network result is also
                    // saved.
                    EmbedHostSettings.prefs = sharedPreferences;
                    // A host fetched from the network takes precedence over the stored one
                    if (EmbedHostSettings.hostUpdatedAt == 0) {
                        EmbedHostSettings.embedHost = host;
                    }
                }
                return null;
            default:
                Context context = this.context;
                ConcurrentHashMap cache = AppLanguage.displayNameCache;
                ArrayList languages = new ArrayList(AppLanguage.getSupportedLanguages(context));
                HashMap englishNames = new HashMap();
                Iterator it = languages.iterator();
                while (it.hasNext()) {
                    String tag = (String) it.next();
                    try {
                        englishNames.put(tag, Locale.forLanguageTag(tag).getDisplayName(Locale.ENGLISH));
                        // Its result is discarded; labels are read from displayNameCache
                        // afterwards.
                        AppLanguage.getDisplayName(tag);
                    } catch (RuntimeException | LinkageError unused2) {
                        // A tag whose names cannot be computed is shown and sorted by the tag
                        // itself.
                        englishNames.put(tag, tag);
                        cache.put(tag, tag);
                    }
                }
                languages.remove("en");
                Collections.sort(languages, new DisplayNameComparator(0, englishNames));
                // English is removed before sorting and put back first, so it leads the list even
                // if it was not among the supported languages.
                languages.add(0, "en");
                String[] labels = new String[languages.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = (String) cache.get((String) languages.get(i));
                }
                return new LocaleSnapshot(Collections.unmodifiableList(languages), labels);
        }
    }
}
