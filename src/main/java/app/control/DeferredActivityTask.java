/*
 * A Runnable that captures the arguments of a content-language step in MainActivity and replays
 * them later into one of two static methods. The constructor used sets the mode. The mode then
 * decides how the shared fields requestedCodes and extra are cast back in run(): mode 0 calls
 * applyContentLanguageCheck, and mode 1 calls forwardContentLanguagePicker.
 */
package app.control;

import com.google.common.collect.ImmutableSet;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import media.ContentKind;
import tv.fenreren.android.MainActivity;

public final class DeferredActivityTask implements Runnable {
    /**
     * Only the constructors set this: 0 for the ImmutableSet.Builder form and 1 for the ArrayList
     * form.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * A TextView in mode 0 and a Runnable in mode 1; the cast in run() depends on that pairing.
     */
    public final Object extra;
    public final boolean isPreload;
    public final ContentKind kind;
    public final EditText message;
    public final ListView progress;
    /**
     * An ImmutableSet.Builder in mode 0 and an ArrayList in mode 1. Passing the wrong kind for the
     * mode fails with a ClassCastException when run() executes.
     */
    public final Object requestedCodes;
    public final List[] sourceChecks;
    public final long timestamp;

    /**
     * The mode 0 form takes the ContentKind before the timestamp, the reverse of the mode 1
     * constructor, so the two overloads differ in argument order as well as in type.
     */
    public DeferredActivityTask(MainActivity activity, ContentKind contentKind, long timestamp, List[] sourceChecks, ImmutableSet.Builder immutableSetBuilder, boolean isPreload, EditText editText, ListView listView, TextView textView) {
        this.mode = 0;
        this.activity = activity;
        this.kind = contentKind;
        this.timestamp = timestamp;
        this.sourceChecks = sourceChecks;
        this.requestedCodes = immutableSetBuilder;
        this.isPreload = isPreload;
        this.message = editText;
        this.progress = listView;
        this.extra = textView;
    }

    public DeferredActivityTask(MainActivity activity, long timestamp, ContentKind contentKind, ArrayList arrayList, List[] sourceChecks, Runnable runnable, boolean isPreload, EditText editText, ListView listView) {
        this.mode = 1;
        this.activity = activity;
        this.timestamp = timestamp;
        this.kind = contentKind;
        this.requestedCodes = arrayList;
        this.sourceChecks = sourceChecks;
        this.extra = runnable;
        this.isPreload = isPreload;
        this.message = editText;
        this.progress = listView;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.applyContentLanguageCheck(this.activity, this.kind, this.timestamp, this.sourceChecks, (ImmutableSet.Builder) this.requestedCodes, this.isPreload, this.message, this.progress, (TextView) this.extra);
                return;
            default:
                MainActivity.forwardContentLanguagePicker(this.activity, this.timestamp, this.kind, (ArrayList) this.requestedCodes, this.sourceChecks, (Runnable) this.extra, this.isPreload, this.message, this.progress);
                return;
        }
    }
}
