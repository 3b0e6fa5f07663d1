package d8;

import e8.g_2;

import tv.fenreren.android.livetv.FocusHelper;

public final class d_2 extends g_2 {
   /**
    * Passes the result through FocusHelper.checkResult before handing it back unchanged.
    */
   @Override
   public final Object m(Object result) {
      FocusHelper.checkResult(result);
      return result;
   }

   public d_2(c8.d_2 completion) {
      super(completion);
   }
}
