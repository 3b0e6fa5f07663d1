// Stand-in for the WireGuard Android library (not served): only the members the app calls.
package com.wireguard.android.backend;

/** A named tunnel the backend brings up and down; told each state change. */
public interface Tunnel {
    enum State {
        DOWN, TOGGLE, UP;

        public static State of(boolean running) {
            return running ? UP : DOWN;
        }
    }

    String getName();

    void onStateChange(State newState);
}
