package d8;

import c8.i_2;

import tv.fenreren.android.livetv.FocusHelper;

public final class e_2 extends e8.c_2 {
   /**
    * Same as d_2: the result is checked by FocusHelper and then returned as is.
    */
   @Override
   public final Object m(Object result) {
      FocusHelper.checkResult(result);
      return result;
   }

   public e_2(c8.d_2 completion, i_2 context) {
      super(completion, context);
   }
}
