package app.dispatch;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

// Click listener that opens the announcement's "url" through the manager.
public final class LinkClickListener implements View.OnClickListener {
    public final int mode;
    public final AnnouncementManager host;
    public final Activity activity;
    public final JSONObject payload;

    public LinkClickListener(AnnouncementManager host, Activity activity,
            JSONObject payload, int mode) {
        this.mode = mode;
        this.host = host;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                // Modes behave the same; optString gives an empty string when url is absent.
                String url = payload.optString("url");
                host.openLink(activity, url);
                break;
            }
            default: {
                String url = payload.optString("url");
                host.openLink(activity, url);
                break;
            }
        }
    }
}
