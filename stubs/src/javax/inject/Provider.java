// Stand-in for javax.inject (only on the test classpath here, not the app's): only the members the app calls.
package javax.inject;

public interface Provider<T> {
    T get();
}
