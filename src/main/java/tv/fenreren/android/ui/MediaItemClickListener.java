/*
 * Turns a click on a grid item into a media selection. It looks up the item at the clicked
 * position in the adapter and passes it to MainActivity.onMediaSelected. The clicked view and id
 * are ignored, so the position must index the same adapter the grid shows.
 */
package tv.fenreren.android.ui;

import android.view.View;
import android.widget.AdapterView;

import media.MediaItem;
import tv.fenreren.android.MainActivity;

public final class MediaItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final MediaGridAdapter2 adapter;

    public MediaItemClickListener(MainActivity mainActivity, MediaGridAdapter2 mediaGridAdapter2) {
        this.activity = mainActivity;
        this.adapter = mediaGridAdapter2;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaItem item = this.adapter.getItem(position);
        this.activity.onMediaSelected(item);
    }
}
