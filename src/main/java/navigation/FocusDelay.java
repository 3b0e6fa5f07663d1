package navigation;

/**
 * The "next episode" action handed to a VodPlayerPane; null when there is no next episode, so the
 * pane shows no "next" button.
 */
public interface FocusDelay extends Runnable {
}
