package app.bootstrap;

import app.proxy.PlaybackController;

import java.util.function.Predicate;

public final class ItemPredicate implements Predicate {
   public final int kind;
   public final Object target;

   public ItemPredicate(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   // and, negate and or are the standard Predicate defaults.

   // Kind 0 matches downloads by id; any other kind checks a URL against the controller.
   @Override
   public final boolean test(Object value) {
      // The casts follow kind: kind 0 needs DownloadSource values and target, any other kind needs
      // a String value and a PlaybackController target.
      switch(this.kind) {
      case 0:
         return ((DownloadSource)value).downloadId == ((DownloadSource)this.target).downloadId;
      default:
         return ((PlaybackController)this.target).isAllowedUrl((String)value);
      }
   }
}
