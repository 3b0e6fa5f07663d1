/*
 * Feeds a ListView from the activity's row list, turning each ChannelEntry into a view chosen by
 * its type code. Rows are read through LiveTvActivity.getRows on every call, so the activity owns
 * the list and the adapter keeps no copy; after the list changes, the usual adapter change
 * notification is needed for the count and the views to line up. getView hands each row to the
 * activity's guide renderer when a guide is present, otherwise to its TV-device renderer on TV
 * devices, and only otherwise builds phone views here. Section, picker and PPV rows are built
 * fresh on each call, while source and channel rows reuse convertView.
 */
package tv.fenreren.android.livetv;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import device.TvUtils;
import telemetry.NavigationTracker;
import tv.fenreren.android.R;
import tv.fenreren.android.ui.ThemeUtils;

/** List adapter backing the section, picker, channel and PPV rows. */
public final class LiveTvListAdapter extends BaseAdapter {
  /**
   * These codes are also the view-type ids returned by getItemViewType, and isEnabled depends on
   * their order: every code from TYPE_SOURCE upward counts as selectable.
   */
  private static final int TYPE_SECTION = 0;
  private static final int TYPE_PICKER = 1;
  private static final int TYPE_SOURCE = 2;
  private static final int TYPE_CHANNEL = 3;
  private static final int TYPE_PPV = 4;

  public final LiveTvActivity activity;

  public LiveTvListAdapter(LiveTvActivity activity) {
    this.activity = activity;
  }

  @Override
  public int getCount() {
    return LiveTvActivity.getRows(activity).size();
  }

  @Override
  public Object getItem(int position) {
    // An out-of-range position gives null instead of throwing, unlike getItemViewType, isEnabled
    // and getView, which index the list directly.
    return ((position >= 0) && (position < LiveTvActivity.getRows(activity).size()))
        ? LiveTvActivity.getRows(activity).get(position)
        : null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return 6;
  }

  @Override
  public int getItemViewType(int position) {
    return LiveTvActivity.getRows(activity).get(position).type;
  }

  @Override
  public boolean isEnabled(int position) {
    // Section and picker rows are never selectable, while source and PPV rows are. Channel rows
    // are selectable only when TitleFilter accepts the name, and getView fades rows with the same
    // test, so the two checks must stay in step.
    ChannelEntry entry = LiveTvActivity.getRows(activity).get(position);
    return entry.type >= TYPE_SOURCE
        && (entry.type != TYPE_CHANNEL || TitleFilter.isPlayableTitle(entry.name));
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Returned because section and picker rows are disabled; ListView then asks isEnabled row by
    // row.
    return false;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ChannelEntry entry = LiveTvActivity.getRows(activity).get(position);
    // Guide mode takes precedence over the TV-device layout, and both paths return before any of
    // the phone layouts below are built.
    if (LiveTvActivity.getGuide(activity) != null) {
      return LiveTvActivity.guideRowFor(activity, entry, position, convertView);
    }
    if (TvUtils.isTvDevice(activity)) {
      return LiveTvActivity.bridgeTvRow(activity, entry, convertView);
    }
    int type = entry.type;
    Object item = entry.channel;
    String meta = entry.url;
    String label = entry.name;
    // The PPV card holds a badge, a three-line text column with weight 1 that takes the leftover
    // width, and a trailing chevron; the entry's url is shown as the third line.
    if (type == TYPE_PPV) {
      LinearLayout ppv = new LinearLayout(activity);
      ppv.setGravity(Gravity.CENTER_VERTICAL);
      ThemeUtils.setPaddingDp(12, 12, ppv);
      ppv.setBackground(ThemeUtils.createOutlinedDrawable(
          ThemeUtils.colorSurface, ThemeUtils.colorAccent, 16, 1,
          activity));
      ImageView badge = new ImageView(activity);
      badge.setImageResource(R.drawable.live_tv_ppv);
      badge.setContentDescription(
          activity.getString(R.string.live_tv_ppv_title));
      ppv.addView(badge, new LinearLayout.LayoutParams(
          LiveTvActivity.toDp(activity, 102), LiveTvActivity.toDp(activity, 82)));
      LinearLayout ppvText = new LinearLayout(activity);
      ppvText.setOrientation(LinearLayout.VERTICAL);
      ThemeUtils.setPaddingDp(12, 0, ppvText);
      ppvText.addView(ThemeUtils.createBoldLabel(activity, "PPV", 28));
      ppvText.addView(ThemeUtils.createTextView(
          activity, activity.getString(R.string.live_tv_ppv_subtitle),
          14, ThemeUtils.colorTextPrimary));
      ppvText.addView(ThemeUtils.createTextView(
          activity, meta, 12, ThemeUtils.colorTextSecondary));
      ppv.addView(ppvText, new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      ppv.addView(ThemeUtils.createTextView(
          activity, "\u203A", 26, ThemeUtils.colorAccent));
      return ppv;
    }
    // Section headers are bare bold labels with no click handling, which matches isEnabled
    // reporting them as disabled.
    if (type == TYPE_SECTION) {
      TextView header = ThemeUtils.createBoldLabel(activity,
          label,
          19);
      ThemeUtils.setPaddingDp(4, 16, header);
      return header;
    }
    if (type == TYPE_PICKER) {
      // Two tiles per row, three on wide screens; missing tiles become spacers.
      LinearLayout row = new LinearLayout(activity);
      ThemeUtils.setPaddingDp(0, 5, row);
      @SuppressWarnings("unchecked")
      List<CountryGroup> pickerTiles = (List<CountryGroup>) item;
      // Example: screenWidthDp 700 gives 3 columns, so with two tiles the pass at c = 2 adds an
      // empty spacer with the same weight 1, and the real tiles keep a third of the width each
      // instead of stretching to half.
      int pickerColumns = activity.getResources().getConfiguration()
          .screenWidthDp >= 650 ? 3 : 2;
      for (int c = 0; c < pickerColumns; c++) {
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            0, LiveTvActivity.toDp(activity, 151), 1);
        cp.setMargins(LiveTvActivity.toDp(activity, 4), 0, LiveTvActivity.toDp(activity, 4), 0);
        if (c >= pickerTiles.size()) {
          View spacer = new View(activity);
          row.addView(spacer, cp);
          continue;
        }
        CountryGroup tile = pickerTiles.get(c);
        LinearLayout button = new LinearLayout(activity);
        button.setOrientation(LinearLayout.VERTICAL);
        ThemeUtils.setPaddingDp(14, 10, button);
        button.setBackground(ThemeUtils.createRoundedDrawable(
            ThemeUtils.colorSurface, 16, activity));
        // The spoken description joins the country name and its channel label, the same two texts
        // the tile shows.
        button.setContentDescription(
            ChannelIndex.countryName(activity, tile.code) + ", " + LiveTvActivity.getChannelLabel(
                activity,
                tile.groups));
        button.setFocusable(true);
        button.addView(ThemeUtils.createTextView(
            activity, tile.flag, 36, ThemeUtils.colorTextPrimary),
            new LinearLayout.LayoutParams(-1, LiveTvActivity.toDp(activity, 47)));
        TextView name = ThemeUtils.createBoldLabel(activity,
            ChannelIndex.countryName(activity, tile.code),
            16);
        name.setMaxLines(2);
        button.addView(name, new LinearLayout.LayoutParams(
            -1, 0, 1));
        button.addView(ThemeUtils.createTextView(
            activity, LiveTvActivity.getChannelLabel(activity, tile.groups) + "  \u203A",
            12, ThemeUtils.colorTextSecondary));
        // A country with no groups is still shown and still gets the activation listener, but it
        // is dimmed to 0.45 alpha.
        button.setAlpha(tile.groups.isEmpty() ? 0.45f : 1f);
        NavigationTracker.setActivationListener(button,
            new ClickDispatcher(2, this, tile));
        row.addView(button, cp);
      }
      return row;
    }
    // ListView passes back a convertView of the same view type, so a recycled LinearLayout is
    // expected to have this layout: child 0 is the image, child 1 the text column (title,
    // subtitle), and child 2 the trailing glyph.
    LinearLayout row = convertView instanceof LinearLayout
        ? (LinearLayout) convertView : null;
    if (row == null) {
      row = new LinearLayout(activity);
      row.setGravity(Gravity.CENTER_VERTICAL);
      ThemeUtils.setPaddingDp(12, 12, row);
      ImageView img = new ImageView(activity);
      img.setScaleType(ImageView.ScaleType.FIT_CENTER);
      row.addView(img,
          new LinearLayout.LayoutParams(LiveTvActivity.toDp(activity, 64), LiveTvActivity.toDp(activity, 54)));
      LinearLayout col = new LinearLayout(activity);
      col.setOrientation(LinearLayout.VERTICAL);
      ThemeUtils.setPaddingDp(12, 0, col);
      TextView title = ThemeUtils.createBoldLabel(activity, "",
          16);
      title.setMaxLines(2);
      col.addView(title);
      TextView sub = ThemeUtils.createTextView(activity, "", 12,
          ThemeUtils.colorTextSecondary);
      sub.setMaxLines(1);
      col.addView(sub);
      row.addView(col,
          new LinearLayout.LayoutParams(0,
              ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      row.addView(ThemeUtils.createTextView(activity, "", 22,
          ThemeUtils.colorAccent));
    }
    ImageView img = (ImageView) row.getChildAt(0);
    LinearLayout col = (LinearLayout) row.getChildAt(1);
    ((TextView) col.getChildAt(0)).setText(label);
    ((TextView) col.getChildAt(1)).setText(meta);
    // Channel rows rejected by the title filter are faded and disabled.
    boolean playable = type != TYPE_CHANNEL || TitleFilter.isPlayableTitle(label);
    row.setAlpha(playable ? 1f : 0.5f);
    row.setEnabled(playable);
    ((TextView) row.getChildAt(2)).setText(
        !playable ? "" : (type == TYPE_CHANNEL ? "\u25B6" : "\u203A"));
    // Every bound value is set again on each call because a recycled row may still carry another
    // entry's state; for example, a non-channel row must hide the image that an earlier channel
    // row made visible.
    if (type == TYPE_CHANNEL) {
      Channel channel = (Channel) item;
      img.setVisibility(View.VISIBLE);
      LiveTvActivity.getPosters().load(img, channel.logo);
      // When there is no logo, the stock play icon is set after the load call and serves as the
      // placeholder.
      if (channel.logo.isEmpty()) {
        img.setImageResource(android.R.drawable.ic_media_play);
      }
      // The channel whose key equals the activity's selected key is drawn on the higher surface
      // colour.
      row.setBackground(ThemeUtils.createRoundedDrawable(
          channel.key.equals(LiveTvActivity.getSelectedKey(activity))
          ? ThemeUtils.colorSurfaceHigh
          : ThemeUtils.colorSurface,
          12, activity));
    } else {
      img.setVisibility(View.GONE);
      row.setBackground(ThemeUtils.createRoundedDrawable(
          ThemeUtils.colorSurface, 12, activity));
    }
    return row;
  }
}
