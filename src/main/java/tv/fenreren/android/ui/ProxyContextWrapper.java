/*
 * Wraps a context, returns itself as the application context, and creates its own service objects
 * on first request. The "window" service is a WindowManager proxy backed by
 * WindowManagerProxyHandler and a weak, synchronized set of views. The "layout_inflater" service
 * is an inflater cloned into this wrapper. Every other name goes to the base context.
 */
package tv.fenreren.android.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.WindowManager;


import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class ProxyContextWrapper extends ContextWrapper {
   public LayoutInflater layoutInflater;
   public WindowManager windowManager;

   public ProxyContextWrapper(Context base) {
      super(base);
   }

   @Override
   public final Context getApplicationContext() {
      // Returning this means callers that ask for the application context still get these service
      // overrides.
      return this;
   }

   @Override
   public final Object getSystemService(String name) {
      if ("window".equals(name)) {
         if (this.windowManager == null) {
            WindowManager systemService = (WindowManager)super.getSystemService(name);
            // Weak keys let views in the set be garbage collected, and the synchronized wrapper
            // allows access from any thread.
            Set failedViews = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));
            this.windowManager = (WindowManager)Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                    new Class[]{WindowManager.class}, new WindowManagerProxyHandler(failedViews, systemService));
         }

         return this.windowManager;
      } else if ("layout_inflater".equals(name)) {
         if (this.layoutInflater == null) {
            // Cloning binds the inflater to this wrapper, so views it inflates get the wrapper as
            // their context.
            this.layoutInflater = ((LayoutInflater)super.getSystemService(name)).cloneInContext(this);
         }

         return this.layoutInflater;
      } else {
         return super.getSystemService(name);
      }
   }
}
