/*
 * Does its work in onShow because the dialog's window decoration and buttons are available only
 * once the dialog is shown; the form values captured at construction are handed on unchanged.
 */
package tv.fenreren.android.livetv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;

import java.util.Calendar;

import tv.fenreren.android.ui.ThemeUtils;

/**
 * OnShowListener for a recording dialog.
 *
 * Applies a rounded background to the dialog window and wires the positive
 * button with the captured form values.
 */
public final class RecordingDialogShowListener implements DialogInterface.OnShowListener {

  public final AlertDialog    dialog;
  public final LiveTvActivity activity;
  public final String         programTitle;
  public final String         channelName;
  public final String         recordingName;
  public final Calendar       startDate;
  public final Calendar       endDate;

  public RecordingDialogShowListener(
      AlertDialog    dialog,
      String         programTitle,
      String         channelName,
      String         recordingName,
      Calendar       startDate,
      Calendar       endDate,
      LiveTvActivity activity
  ) {
    this.dialog        = dialog;
    this.activity      = activity;
    this.startDate     = startDate;
    this.endDate       = endDate;
    this.programTitle  = programTitle;
    this.channelName   = channelName;
    this.recordingName = recordingName;
  }

  @Override
  public final void onShow(DialogInterface iface) {
    int dialogBg = RecordingsActivity.DEFAULT_CODE;

    // getWindow can return null, so the background is applied only when a window exists.
    if (dialog.getWindow() != null) {
      android.view.Window window = dialog.getWindow();
      android.graphics.drawable.Drawable bg =
        ThemeUtils.createRoundedDrawable(ThemeUtils.colorSurface, 20.0F, activity);
      window.setBackgroundDrawable(bg);
    }
    // -1 is DialogInterface.BUTTON_POSITIVE. Setting the listener on the button itself replaces
    // the dialog's default handler, which would dismiss it, so whether the dialog closes is left
    // to RecordingClickListener.
    android.widget.Button button =
      dialog.getButton(-1);
    button.setOnClickListener(
        new RecordingClickListener(dialog, programTitle, channelName, recordingName, startDate, endDate, activity));
  }
}
