package tv.fenreren.android.livetv;

import android.view.PixelCopy;

/**
 * kind picks the callback target type; kinds 0 and 1 both report to a CaptureResult.
 */
public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final int kind;
    public final Object target;

    public PixelCopyListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        switch (kind) {
            case 0:
                ((CaptureResult) target).apply(result == PixelCopy.SUCCESS);
                break;
            case 1:
                ((CaptureResult) target).apply(result == PixelCopy.SUCCESS);
                break;
            default:
                ((BitmapDispatch) target).deliver(result == PixelCopy.SUCCESS);
                break;
        }
    }
}
