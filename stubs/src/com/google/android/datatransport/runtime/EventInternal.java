// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** One stored event: transport name, encoded payload, wall and uptime millis, metadata. */
public abstract class EventInternal {
    public abstract String getTransportName();

    public abstract Integer getCode();

    public abstract EncodedPayload getEncodedPayload();

    public abstract long getEventMillis();

    public abstract long getUptimeMillis();

    public abstract Map<String, String> getAutoMetadata();

    public final String get(String key) {
        String value = getAutoMetadata().get(key);
        return value == null ? "" : value;
    }

    public final int getInteger(String key) {
        String value = getAutoMetadata().get(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public final Map<String, String> getMetadata() {
        return Collections.unmodifiableMap(getAutoMetadata());
    }

    public Builder toBuilder() {
        return builder().setTransportName(getTransportName()).setCode(getCode())
                .setEncodedPayload(getEncodedPayload()).setEventMillis(getEventMillis())
                .setUptimeMillis(getUptimeMillis()).setAutoMetadata(new HashMap<>(getAutoMetadata()));
    }

    public static Builder builder() {
        return new Builder().setAutoMetadata(new HashMap<>());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EventInternal)) {
            return false;
        }
        EventInternal that = (EventInternal) o;
        return getTransportName().equals(that.getTransportName())
                && java.util.Objects.equals(getCode(), that.getCode())
                && getEncodedPayload().equals(that.getEncodedPayload())
                && getEventMillis() == that.getEventMillis() && getUptimeMillis() == that.getUptimeMillis()
                && getAutoMetadata().equals(that.getAutoMetadata());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(getTransportName(), getCode(), getEncodedPayload(), getEventMillis(),
                getUptimeMillis(), getAutoMetadata());
    }

    @Override
    public String toString() {
        return "EventInternal{transportName=" + getTransportName() + ", eventMillis=" + getEventMillis()
                + ", metadata=" + getAutoMetadata() + "}";
    }

    public static final class Builder {
        private String transportName;
        private Integer code;
        private EncodedPayload encodedPayload;
        private long eventMillis;
        private long uptimeMillis;
        private Map<String, String> autoMetadata;

        public Builder setTransportName(String value) {
            transportName = value;
            return this;
        }

        public Builder setCode(Integer value) {
            code = value;
            return this;
        }

        public Builder setEncodedPayload(EncodedPayload value) {
            encodedPayload = value;
            return this;
        }

        public Builder setEventMillis(long value) {
            eventMillis = value;
            return this;
        }

        public Builder setUptimeMillis(long value) {
            uptimeMillis = value;
            return this;
        }

        public Builder setAutoMetadata(Map<String, String> value) {
            autoMetadata = value;
            return this;
        }

        public Builder addMetadata(String key, String value) {
            autoMetadata.put(key, value);
            return this;
        }

        public Builder addMetadata(String key, int value) {
            return addMetadata(key, String.valueOf(value));
        }

        public Builder addMetadata(String key, long value) {
            return addMetadata(key, String.valueOf(value));
        }

        public EventInternal build() {
            // Only the name and payload are checked. Unset event and uptime millis stay 0 in this
            // stub, while the library's builder throws when they are missing.
            if (transportName == null || encodedPayload == null) {
                throw new IllegalStateException("Missing required properties: transportName encodedPayload");
            }
            String name = transportName;
            Integer c = code;
            EncodedPayload payload = encodedPayload;
            long wall = eventMillis;
            long uptime = uptimeMillis;
            Map<String, String> metadata = new HashMap<>(autoMetadata);
            return new EventInternal() {
                @Override
                public String getTransportName() {
                    return name;
                }

                @Override
                public Integer getCode() {
                    return c;
                }

                @Override
                public EncodedPayload getEncodedPayload() {
                    return payload;
                }

                @Override
                public long getEventMillis() {
                    return wall;
                }

                @Override
                public long getUptimeMillis() {
                    return uptime;
                }

                @Override
                public Map<String, String> getAutoMetadata() {
                    return metadata;
                }
            };
        }
    }
}
