/*
 * Bundles four values and a mode so one object can serve two callbacks. dispatch(flag) passes the
 * bitmap, the flag, the action and the int to the detector's checkFrame. accept(listener) reports
 * a load start to a media source listener, using the dispatcher's window index and period id. The
 * caller's choice of method decides which role applies, so the constructor arguments must have the
 * types that method casts to.
 */
package tv.fenreren.android.livetv;

import android.graphics.Bitmap;

import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

public final class BitmapDispatch implements Consumer {
   public final int mode;
   public final Object source;
   public final Object payload;
   public final Object argument;
   public final int extra;

   public void dispatch(boolean flag) {
      switch (this.mode) {
         case 0:
            ((BlackScreenDetector)this.source)
               .checkFrame((Bitmap)this.payload, flag, (ActionRunnable)this.argument, this.extra);
            return;
         default:
            ((BlackScreenDetector)this.source)
               .checkFrame((Bitmap)this.payload, flag, (ActionRunnable)this.argument, this.extra);
            return;
      }
   }

   @Override
   public void accept(Object listener) {
      // The casts assume this object was built with an event dispatcher, load info and load data.
      // The extra value is passed as the last onLoadStarted argument.
      MediaSourceEventListener.EventDispatcher owner = (MediaSourceEventListener.EventDispatcher)this.source;
      LoadEventInfo info = (LoadEventInfo)this.payload;
      MediaLoadData data = (MediaLoadData)this.argument;
      ((MediaSourceEventListener)listener).onLoadStarted(owner.windowIndex, owner.mediaPeriodId, info, data, this.extra);
   }

   public BitmapDispatch(Object source, Object payload, Object argument, int extra, int mode) {
      super();
      this.mode = mode;
      this.source = source;
      this.payload = payload;
      this.argument = argument;
      this.extra = extra;
   }
}
