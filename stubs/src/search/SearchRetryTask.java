// Stand-in for an unidentified SDK (not served): only the members the app calls.
package search;

/** A marker the app implements (TransportBridge); it declares no members the app uses. */
public interface SearchRetryTask {
}
