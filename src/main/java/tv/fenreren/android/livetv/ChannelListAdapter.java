/*
 * Adapter for a list of Channel objects in which each row shows the channel name above its cleaned
 * group name, plus a star button. The adapter, the clicked channel, the shared backing list and
 * the title view are all handed to the star's click listener, so that listener can change the same
 * list this adapter reads from. Item ids are simply list positions.
 */
package tv.fenreren.android.livetv;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.callbacks.DialogActionClickListener;
import tv.fenreren.android.R;
import tv.fenreren.android.ui.ThemeUtils;

public final class ChannelListAdapter extends BaseAdapter {
            public final LiveTvActivity activity;
            public final ArrayList items;
            public final TextView titleView;

            public ChannelListAdapter(LiveTvActivity activity, ArrayList items, TextView titleView) {
                this.activity = activity;
                this.items = items;
                this.titleView = titleView;
            }

            @Override
            public final int getCount() {
                return items.size();
            }

            @Override
            public final Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public final long getItemId(int position) {
                // Positions double as ids, so an id stays tied to a channel only while the list
                // order is unchanged.
                return position;
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                // A new row is built on every call and convertView is not used, so no state
                // carries over from a previously shown channel.
                final ArrayList items = this.items;
                final LiveTvActivity activity = this.activity;
                Channel channel = (Channel) items.get(position);
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                ThemeUtils.setPaddingDp(8.0F, 8.0F, row);
                TextView label = ThemeUtils.createTextView(activity,
                        channel.name + "\n" + ChannelIndex.cleanGroupName(channel.group), 16, ThemeUtils.colorTextPrimary);
                // Width 0 with weight 1 lets the label take all the width the star leaves free; -2
                // is WRAP_CONTENT for the height.
                row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                TextView star = ThemeUtils.createBoldLabel(activity, "★", 26);
                star.setTextColor(ThemeUtils.colorAccent);
                star.setGravity(Gravity.CENTER);
                // With focus disabled, D-pad navigation never lands on the star itself; it can
                // still react to clicks.
                star.setFocusable(false);
                // The spoken description names the channel title, while the visible label uses
                // channel.name.
                star.setContentDescription(activity.getString(R.string.remove_channel_favorite, channel.title));
                // Mode 2 selects the listener's behaviour for this star; it gets the adapter,
                // channel, backing list and title view.
                star.setOnClickListener(new DialogActionClickListener(this, channel, items, titleView, 2));
                // A 48 dp square, converted to pixels for this activity's display, gives the star
                // a fixed touch area.
                LinearLayout.LayoutParams starLp = new LinearLayout.LayoutParams(LiveTvActivity.toDp(activity, 48),
                        LiveTvActivity.toDp(activity, 48));
                row.addView(star, starLp);
                return row;
            }
        }
