// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport;

/** A payload to send, with its priority. */
public abstract class Event<T> {
    public abstract Integer getCode();

    public abstract T getPayload();

    public abstract Priority getPriority();

    public static <T> Event<T> ofData(T payload) {
        return create(null, payload, Priority.DEFAULT);
    }

    public static <T> Event<T> ofTelemetry(T payload) {
        return create(null, payload, Priority.VERY_LOW);
    }

    public static <T> Event<T> ofUrgent(T payload) {
        return create(null, payload, Priority.HIGHEST);
    }

    private static <T> Event<T> create(Integer code, T payload, Priority priority) {
        return new Event<T>() {
            @Override
            public Integer getCode() {
                return code;
            }

            @Override
            public T getPayload() {
                return payload;
            }

            @Override
            public Priority getPriority() {
                return priority;
            }
        };
    }
}
