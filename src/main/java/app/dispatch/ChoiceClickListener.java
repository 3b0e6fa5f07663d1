package app.dispatch;

import android.app.Dialog;
import android.view.View;

import org.json.JSONObject;

// Dismiss/accept click listener for announcement dialogs: marks clicked, tracks the event, and dismisses the dialog.
public final class ChoiceClickListener implements View.OnClickListener {
    public final int mode;
    public final boolean[] clicked;
    public final JSONObject payload;
    public final Dialog dialog;

    public ChoiceClickListener(AnnouncementManager host, boolean[] clicked, JSONObject payload,
            Dialog dialog, int mode) {
        this.mode = mode;
        this.clicked = clicked;
        this.dialog = dialog;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 and 2 track dismissed and modes 1 and other values track accepted; all set
        // clicked before dismiss so the dismiss listener does not track again.
        switch (mode) {
            case 0: {
                // Must be set before dismiss, since dismiss triggers the dismiss listener, which
                // reads this flag.
                clicked[0] = true;
                AnnouncementManager.trackEvent("dismissed", payload);
                dialog.dismiss();
                break;
            }
            case 1: {
                clicked[0] = true;
                AnnouncementManager.trackEvent("accepted", payload);
                dialog.dismiss();
                break;
            }
            case 2: {
                clicked[0] = true;
                AnnouncementManager.trackEvent("dismissed", payload);
                dialog.dismiss();
                break;
            }
            default: {
                clicked[0] = true;
                AnnouncementManager.trackEvent("accepted", payload);
                dialog.dismiss();
                break;
            }
        }
    }
}
