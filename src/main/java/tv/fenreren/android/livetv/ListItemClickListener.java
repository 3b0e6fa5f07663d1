/*
 * Turns a grid tap into a navigation call on the activity held by holder.directory. Mode 0 opens
 * the category at that position from the browser's categoryIds; any other mode opens the country
 * code at that position from its channels list.
 */
package tv.fenreren.android.livetv;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ListItemClickListener implements AdapterView.OnItemClickListener {
  public final int mode;
  public final LiveTvBrowser owner;
  public final RecordingStore holder;

  public ListItemClickListener(LiveTvBrowser owner, RecordingStore holder, int mode) {
    this.mode    = mode;
    this.owner   = owner;
    this.holder  = holder;
  }

  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id) {
    switch (mode) {
      case 0: {
        ArrayList<String> categoryIds = this.owner.categoryIds;
        // Positions at or past the current list size are ignored rather than indexing out of
        // range.
        if (
          position < categoryIds.size()
        ) {
          String id2
            = (String)
              categoryIds.get(
                position
              );
          LiveTvActivity.openCategoryNow(
            (LiveTvActivity) this.holder.directory,
            id2
          );
        }
        break;
      }
      default: {
        ArrayList<String> channels = this.owner.channels;
        if (
          position < channels.size()
        ) {
          String code = (String) channels.get(position);
          LiveTvActivity.invokeOpenCountry(
            (LiveTvActivity) this.holder.directory,
            code
          );
        }
        break;
      }
    }
  }
}
