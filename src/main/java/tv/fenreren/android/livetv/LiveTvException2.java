/*
 * An exception that also keeps the integer code it passes to its superclass in a public final
 * field.
 */
package tv.fenreren.android.livetv;

import app.proxy.HttpStatusException2;

public final class LiveTvException2 extends HttpStatusException2 {
   public final int code;

   public LiveTvException2(int code, String detail) {
      super(code, detail);
      this.code = code;
   }
}
