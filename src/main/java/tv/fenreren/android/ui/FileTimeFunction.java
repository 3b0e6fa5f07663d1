/*
 * Gives an object a long sort key: kind 0 reads a File's last-modified time, and any other kind
 * reads a SubtitleCue's start time in milliseconds.
 */
package tv.fenreren.android.ui;

import java.io.File;
import java.util.function.ToLongFunction;

public final class FileTimeFunction implements ToLongFunction {
   public final int kind;

   public FileTimeFunction(int kind) {
      this.kind = kind;
   }

   @Override
   public final long applyAsLong(Object value) {
      switch(this.kind) {
         case 0:
            return ((File)value).lastModified();
         default:
            return ((SubtitleCue)value).startMs;
      }
   }
}
