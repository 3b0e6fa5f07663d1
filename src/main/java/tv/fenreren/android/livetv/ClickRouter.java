/*
 * Routes a view click to one of three actions picked by the kind given at construction: kinds 0
 * and 1 pass the view and target to DvrPlayerActivity handlers, and any other kind runs the target
 * as a RecordingAction.
 */
package tv.fenreren.android.livetv;

import android.view.View;

// Click listener shared by several screens; the kind tag selects the action.
public final class ClickRouter implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickRouter(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        Object obj = this.target;
        // The target is cast according to the kind, so pairing a kind with the wrong target type
        // fails with ClassCastException only when the view is clicked.
        if (i == 0) {
            DvrPlayerActivity.onVideoClicked((DvrPlayerActivity) obj, view);
        } else if (i == 1) {
            DvrPlayerActivity.onControlsClicked((DvrPlayerActivity) obj, view);
        } else {
            RecordingAction action = (RecordingAction) obj;
            int i2 = RecordingsActivity.DEFAULT_CODE;
            action.run();
        }
    }
}
