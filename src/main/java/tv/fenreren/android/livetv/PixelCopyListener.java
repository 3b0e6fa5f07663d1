/*
 * Converts a PixelCopy result code into a success flag and passes it to the target. Every code
 * other than SUCCESS becomes false, and a target that is not a ThumbnailUpdate fails the cast when
 * the copy finishes.
 */
package tv.fenreren.android.livetv;

import android.view.PixelCopy;

/**
 * kind picks the callback target type; every kind reports to a ThumbnailUpdate (FrameGrabber passes kind 2).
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
                ((ThumbnailUpdate) target).apply(result == PixelCopy.SUCCESS);
                break;
            case 1:
                ((ThumbnailUpdate) target).apply(result == PixelCopy.SUCCESS);
                break;
            default:
                ((ThumbnailUpdate) target).apply(result == PixelCopy.SUCCESS);
                break;
        }
    }
}
