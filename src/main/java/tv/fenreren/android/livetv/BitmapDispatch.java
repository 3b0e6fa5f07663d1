package tv.fenreren.android.livetv;

import android.graphics.Bitmap;

import b1.c0_2;
import b1.n0_2;
import b1.o0_2;
import b1.x_2;
import f0.h_2;

/**
 * One class serves two callbacks. dispatch forwards a frame check and accept forwards a listener
 * event.
 */
public final class BitmapDispatch implements h_2 {
   public final int mode;
   public final Object source;
   public final Object payload;
   public final Object argument;
   public final int extra;

   /**
    * Both modes currently do the same check.
    */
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
      n0_2 owner = (n0_2)this.source;
      x_2 info = (x_2)this.payload;
      c0_2 data = (c0_2)this.argument;
      ((o0_2)listener).e(owner.a, owner.b, info, data, this.extra);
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
