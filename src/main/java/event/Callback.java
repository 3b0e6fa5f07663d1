package event;

import com.google.firebase.inject.Provider;

/**
 * Receives {@link Provider}s.
 */
public interface Callback {
	/**
	 * Called once per event delivered to this receiver; the event's type and payload are defined
	 * by the Provider.
	 */
	void dispatch(Provider event);
}
