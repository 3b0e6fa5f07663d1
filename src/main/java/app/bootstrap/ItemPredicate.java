package app.bootstrap;

import j$.util.function.Predicate$_CC;

import app.proxy.PlaybackController;

import java.util.function.Predicate;

public final class ItemPredicate implements Predicate {
   public final int kind;
   public final Object target;

   public ItemPredicate(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * The switch on kind has no cases, so these always fall back to the standard Predicate
    * defaults.
    */
   public Predicate and(Predicate other) {
      switch(this.kind) {
      }

      return Predicate$_CC.$default$and(this, other);
   }

   public Predicate negate() {
      switch(this.kind) {
      }

      return Predicate$_CC.$default$negate(this);
   }

   public Predicate or(Predicate other) {
      switch(this.kind) {
      }

      return Predicate$_CC.$default$or(this, other);
   }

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
