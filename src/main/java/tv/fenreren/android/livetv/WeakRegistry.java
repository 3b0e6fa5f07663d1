/*
 * Holds a single static WeakHashMap whose keys are held only weakly.
 */
package tv.fenreren.android.livetv;

import java.util.WeakHashMap;

public abstract class WeakRegistry {
   public static final WeakHashMap registry = new WeakHashMap();
}
