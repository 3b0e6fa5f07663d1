/*
 * Captures every argument to MainActivity.renderLanguagePicker at construction, so the render can
 * be handed to anything that runs a Runnable and happen later with those same values.
 */
package app.control;

import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.livetv.TextRowAdapter;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final ArrayList items;
    public final TextRowAdapter model;
    public final int position;
    public final EditText searchView;
    public final TextView titleView;
    /**
     * An array of lists shared by reference, so any change the renderer makes to its elements is
     * seen by every other holder of the same array.
     */
    public final List[] visibleRef;

    public MainActivityRunnable(MainActivity activity, ArrayList items,
                                TextRowAdapter model, EditText searchView,
                                List[] visibleRef, int position,
                                TextView titleView) {
        this.activity = activity;
        this.items = items;
        this.model = model;
        this.searchView = searchView;
        this.visibleRef = visibleRef;
        this.position = position;
        this.titleView = titleView;
    }

    @Override
    public final void run() {
        // The arguments are passed in the constructor's order, which puts visibleRef before
        // position.
        MainActivity.renderLanguagePicker(this.activity, this.items, this.model,
                this.searchView, this.visibleRef, this.position, this.titleView);
    }
}
