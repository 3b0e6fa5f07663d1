// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime;

import android.util.Base64;

import com.google.android.datatransport.Priority;

import java.util.Arrays;

/** Where events go: a backend name, optional extras and a priority. Equal by value. */
public abstract class TransportContext {
    public abstract String getBackendName();

    public abstract byte[] getExtras();

    public abstract Priority getPriority();

    public static Builder builder() {
        return new Builder.Impl();
    }

    public TransportContext withPriority(Priority priority) {
        return builder().setBackendName(getBackendName()).setExtras(getExtras()).setPriority(priority).build();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TransportContext)) {
            return false;
        }
        TransportContext that = (TransportContext) o;
        return getBackendName().equals(that.getBackendName()) && Arrays.equals(getExtras(), that.getExtras())
                && getPriority() == that.getPriority();
    }

    @Override
    public int hashCode() {
        return ((getBackendName().hashCode() * 1000003) ^ Arrays.hashCode(getExtras())) * 1000003
                ^ getPriority().hashCode();
    }

    @Override
    public String toString() {
        byte[] extras = getExtras();
        return "TransportContext(" + getBackendName() + ", " + getPriority() + ", "
                + (extras == null ? "" : Base64.encodeToString(extras, Base64.NO_WRAP)) + ")";
    }

    public abstract static class Builder {
        public abstract Builder setBackendName(String name);

        public abstract Builder setExtras(byte[] extras);

        public abstract Builder setPriority(Priority priority);

        public abstract TransportContext build();

        static final class Impl extends Builder {
            private String backendName;
            private byte[] extras;
            private Priority priority;

            @Override
            public Builder setBackendName(String name) {
                if (name == null) {
                    throw new NullPointerException("Null backendName");
                }
                backendName = name;
                return this;
            }

            @Override
            public Builder setExtras(byte[] value) {
                extras = value;
                return this;
            }

            @Override
            public Builder setPriority(Priority value) {
                if (value == null) {
                    throw new NullPointerException("Null priority");
                }
                priority = value;
                return this;
            }

            @Override
            public TransportContext build() {
                if (backendName == null || priority == null) {
                    throw new IllegalStateException("Missing required properties: backendName priority");
                }
                String name = backendName;
                byte[] bytes = extras;
                Priority p = priority;
                return new TransportContext() {
                    @Override
                    public String getBackendName() {
                        return name;
                    }

                    @Override
                    public byte[] getExtras() {
                        return bytes;
                    }

                    @Override
                    public Priority getPriority() {
                        return p;
                    }
                };
            }
        }
    }
}
