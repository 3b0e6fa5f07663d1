/*
 * Adapter for PosterGridView that takes its items from a MediaGridAdapter2 and draws each as a
 * cell: a poster, a title and a subtitle stacked vertically. Cells are built once and reused, and
 * their three children are found by index 0, 1 and 2, so the order in which they are added must
 * stay the same. Poster images are requested from PosterLoader on every bind. Cells are neither
 * focusable nor clickable, so focus and item clicks stay with the grid.
 */
package tv.fenreren.android.ui;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import media.ContentKind;
import media.MediaItem;
import tv.fenreren.android.MainActivity;

public final class MediaGridAdapter extends BaseAdapter {
    public final PosterGridView grid;
    public final MediaGridAdapter2 source;
    public final MainActivity activity;
    public final PosterLoader imageLoader;

    public MediaGridAdapter(PosterGridView posterGridView, MediaGridAdapter2 mediaGridAdapter2, MainActivity mainActivity, PosterLoader posterLoader) {
        this.grid = posterGridView;
        this.source = mediaGridAdapter2;
        this.activity = mainActivity;
        this.imageLoader = posterLoader;
    }

    @Override
    public final int getCount() {
        return this.source.items.size();
    }

    @Override
    public final Object getItem(int i) {
        return this.source.getItem(i);
    }

    @Override
    public final long getItemId(int i) {
        return this.source.getItemId(i);
    }

    @Override
    public final View getView(int i, View view, ViewGroup group) {
        LinearLayout layout;
        // A recycled LinearLayout is assumed to be a cell built below and is reused as it is.
        if (view instanceof LinearLayout) {
            layout = (LinearLayout) view;
        } else {
            // poster, title and subtitle stacked vertically
            MainActivity context = this.activity;
            layout = new LinearLayout(context);
            // Orientation 1 is VERTICAL.
            layout.setOrientation(1);
            layout.setPadding(ThemeUtils.dpToPx(context, 4.0F), ThemeUtils.dpToPx(context, 4.0F), ThemeUtils.dpToPx(context, 4.0F), ThemeUtils.dpToPx(context, 4.0F));
            layout.setBackground(ThemeUtils.createRoundedDrawable(ThemeUtils.colorSurface, 9.0F, context));
            ImageView posterView = new ImageView(context);
            posterView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // -1 is MATCH_PARENT; height 0 with weight 1 gives the poster all the height left
            // after the 48 dp title and 18 dp subtitle.
            layout.addView(posterView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
            TextView titleView = ThemeUtils.createBoldLabel(context, "", 14.0F);
            titleView.setMaxLines(3);
            if (Build.VERSION.SDK_INT >= 26) {
                // Auto-sizes the title from 10 to 14 in steps of 1; unit 2 is scaled pixels. This
                // only runs on API 26 and above.
                titleView.setAutoSizeTextTypeUniformWithConfiguration(10, 14, 1, 2);
            }
            // Gravity 17 is CENTER.
            titleView.setGravity(17);
            layout.addView(titleView, new LinearLayout.LayoutParams(-1, ThemeUtils.dpToPx(context, 48.0F)));
            TextView subtitleView = ThemeUtils.createTextView(context, "", 11.0F, ThemeUtils.colorAccentLight);
            subtitleView.setGravity(17);
            subtitleView.setSingleLine(true);
            layout.addView(subtitleView, new LinearLayout.LayoutParams(-1, ThemeUtils.dpToPx(context, 18.0F)));
        }
        // The cell height is reset on every bind, so recycled cells follow changes to
        // grid.columnSize.
        layout.setLayoutParams(new AbsListView.LayoutParams(-1, this.grid.columnSize));
        MediaItem item = this.source.getItem(i);
        ImageView poster = (ImageView) layout.getChildAt(0);
        String posterUrl = item.posterUrl;
        String title = item.title;
        // Called for recycled cells too, so the poster always follows the item now at this
        // position.
        this.imageLoader.load(poster, posterUrl);
        ((TextView) layout.getChildAt(1)).setText(title);
        TextView subtitle = (TextView) layout.getChildAt(2);
        subtitle.setText(item.getSubtitle());
        // 0 is VISIBLE and 8 is GONE; the subtitle shows only for movies but stays in the content
        // description.
        subtitle.setVisibility(item.kind == ContentKind.MOVIE ? 0 : 8);
        layout.setContentDescription(title + " " + item.getSubtitle());
        // Keeping the cell unfocusable and unclickable lets the grid handle selection and deliver
        // item clicks.
        layout.setFocusable(false);
        layout.setClickable(false);
        return layout;
    }
}
