package app.control;

/**
 * The host's close callback handed to a VodPlayerPane: run() when the pane finished, e.g. after
 * the back button or the end of playback.
 */
public interface PlayerListener extends Runnable {
}
