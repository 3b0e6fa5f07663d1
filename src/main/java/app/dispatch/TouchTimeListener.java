package app.dispatch;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

// On touch ACTION_UP, records the elapsed-realtime timestamp of the touch into the first slot of the shared array.
public final class TouchTimeListener implements View.OnTouchListener {
    public final long[] times;

    public TouchTimeListener(long[] times) {
        this.times = times;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Action 1 is ACTION_UP; returning false lets the view still handle the touch and click.
        if (motionEvent.getAction() == 1) {
            long time = SystemClock.elapsedRealtime();
            times[0] = time;
        }
        return false;
    }
}
