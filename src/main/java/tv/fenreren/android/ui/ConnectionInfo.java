/*
 * Holds a reference to a player pane and has no behavior of its own.
 */
package tv.fenreren.android.ui;

public final class ConnectionInfo {
    public final VodPlayerPane owner;

    public ConnectionInfo(VodPlayerPane owner) {
        this.owner = owner;
    }
}
