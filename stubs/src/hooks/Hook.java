// Stand-in for an unidentified SDK (not served): only the members the app calls.
package hooks;

import com.google.firebase.components.ComponentContainer;

/** Builds a component from the container it is registered in. */
public interface Hook {
    Object create(ComponentContainer container);
}
