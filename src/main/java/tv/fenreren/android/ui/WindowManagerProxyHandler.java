/*
 * Handles every call on the WindowManager proxy built by ProxyContextWrapper and forwards it to
 * the real WindowManager. When addView fails with BadTokenException or InvalidDisplayException,
 * the view is recorded and the call returns normally. Later removeView, removeViewImmediate or
 * updateViewLayout calls on a recorded view are skipped, and a removal also forgets the view.
 * Other exceptions from the real manager are rethrown as their own type.
 */
package tv.fenreren.android.ui;

import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public final class WindowManagerProxyHandler implements InvocationHandler {
   // Views whose addView call failed; later remove/update calls on them are swallowed.
   public final Set addedViews;
   public final WindowManager windowManager;

   public WindowManagerProxyHandler(Set addedViews, WindowManager windowManager) {
      this.addedViews = addedViews;
      this.windowManager = windowManager;
   }

   @Override
   public final Object invoke(Object proxy, Method method, Object[] args) {
      try {
         WindowManager windowManager = this.windowManager;
         String name = method.getName();
         View view;
         // The view comes from the first argument, where addView, removeView and updateViewLayout
         // all take it.
         if (args != null && args.length > 0 && args[0] instanceof View) {
            view = (View)args[0];
         } else {
            view = null;
         }

         Set addedViews = this.addedViews;
         if (view != null && addedViews.contains(view) && (name.equals("removeView") || name.equals("removeViewImmediate") || name.equals("updateViewLayout"))) {
            // updateViewLayout keeps the record, so a later removal is still skipped.
            if (!name.equals("updateViewLayout")) {
               addedViews.remove(view);
            }

            return null;
         }

         try {
            Object result = method.invoke(windowManager, args);
            if (view != null && name.equals("addView")) {
               // A successful add clears any earlier failure record for the same view.
               addedViews.remove(view);
            }
            return result;
         } catch (InvocationTargetException e) {
            // Reflection wraps the real exception. Its cause is rethrown so callers see the
            // original type.
            Throwable cause = e.getCause();
            if (view == null || !name.equals("addView") || !(cause instanceof WindowManager.BadTokenException) && !(cause instanceof WindowManager.InvalidDisplayException)) {
               throw cause;
            }
            addedViews.add(view);
            return null;
         }
      } catch (Throwable thrown) {
         // Lets any throwable, checked ones included, leave invoke without being wrapped.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The unchecked cast to T makes the compiler accept throwing any Throwable. The return type
    * only lets the caller write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
