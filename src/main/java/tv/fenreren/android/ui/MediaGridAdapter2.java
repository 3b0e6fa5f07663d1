/*
 * Adapter that feeds MediaItem objects to a grid and shows each one as a MovieCardView. setItems
 * replaces the whole list and notifies the grid. getView reuses a recycled card when the grid
 * offers one and rebinds it to the item at that position.
 */
package tv.fenreren.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import device.TvUtils;
import media.MediaItem;
import tv.fenreren.android.MainActivity;

public final class MediaGridAdapter2 extends BaseAdapter {
    public final ArrayList items = new ArrayList<>();
    public final MainActivity activity;
    public final PosterLoader owner;
    public final MainActivity context;

    public MediaGridAdapter2(MainActivity activity, PosterLoader owner, MainActivity context) {
        this.activity = activity;
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final MediaItem getItem(int position) {
        return (MediaItem) items.get(position);
    }

    public final void setItems(List movies) {
        ArrayList items = this.items;
        items.clear();
        items.addAll(movies);
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final long getItemId(int position) {
        // Ids come from the hash of the item's id string, not from the position.
        return ((MediaItem) items.get(position)).id.hashCode();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A convert view of any other type is ignored, and a new card is built that fills the
        // width and wraps its height.
        boolean convertIsCard = convertView instanceof MovieCardView;
        MainActivity mainActivity = activity;
        MovieCardView card;
        if (convertIsCard) {
            card = (MovieCardView) convertView;
        } else {
            card = new MovieCardView(mainActivity, owner, context);
            card.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        }
        card.bind(getItem(position));
        // On TV devices the card itself takes neither focus nor clicks.
        if (TvUtils.isTvDevice(mainActivity)) {
            card.setFocusable(false);
            card.setClickable(false);
        }
        return card;
    }
}
