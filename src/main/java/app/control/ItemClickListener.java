/*
 * Click listener in which kind chooses between forwarding a grid click to MainActivity and
 * wrapping another listener.
 */
package app.control;

import android.view.View;
import android.widget.AdapterView;

import telemetry.ActivationToken;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.ui.MediaGridAdapter2;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public ItemClickListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onItemClick(AdapterView parent, android.view.View view, int position, long id) {
        int kind = this.kind;
        Object primary = this.first;
        Object secondary = this.second;
        switch (kind) {
            // first must be a MainActivity and second a MediaGridAdapter2.
            case 0:
                MainActivity.onGridItemClicked((MainActivity) primary, (MediaGridAdapter2) secondary, parent, view, position, id);
                break;
            default:
                // Any other kind needs an ActivationToken and a delegate listener.
                ActivationToken token = (ActivationToken) primary;
                AdapterView.OnItemClickListener listener = (AdapterView.OnItemClickListener) secondary;
                // Incremented before delegating, so code reading the token during the wrapped
                // click sees the new activation id.
                token.activationId += 1L;
                listener.onItemClick(parent, view, position, id);
                break;
        }
    }
}
