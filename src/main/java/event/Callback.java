package event;

/**
 * Receives {@link Event}s.
 */
public interface Callback {
	/**
	 * Called once per event delivered to this receiver; the event's type and payload are defined
	 * by Event.
	 */
	void dispatch(Event event);
}
