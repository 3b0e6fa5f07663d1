/*
 * Callback that receives the MediaItem a user selected.
 */
package tv.fenreren.android.ui;

import media.MediaItem;

public interface MediaSelectionListener {
    void onMediaSelected(MediaItem mediaItem);
}
