package state;

import base.BaseState;

/**
 * Adds a mutable time value to BaseState.
 */
public final class TimedState extends BaseState {

    public long time;

    public TimedState(int value) {
        super(value);
    }
}
