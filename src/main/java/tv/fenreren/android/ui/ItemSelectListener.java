/*
 * Callback through which a view reports the MediaItem the user picked.
 */
package tv.fenreren.android.ui;

import media.MediaItem;

public interface ItemSelectListener {
   void onItemSelected(MediaItem item);
}
