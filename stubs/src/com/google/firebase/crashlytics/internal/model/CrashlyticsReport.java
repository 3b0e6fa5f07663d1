// Stand-in for Firebase Crashlytics CrashlyticsReport (not served): only the nested types and members the
// app's encoders (session/*Encoder.java), session/ProcessDetails and SortComparator use. Plain value holders.
package com.google.firebase.crashlytics.internal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike these plain classes, the real report types are AutoValue classes made through builders
 * rather than public constructors.
 */
public abstract class CrashlyticsReport {

    /** A custom key/value pair attached to a report. */
    public static class CustomAttribute {
        private final String key;
        private final String value;

        public CustomAttribute(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public abstract static class Session {

        /** The device operating system as encoded by PlatformEncoder. */
        public static class OperatingSystem {
            private final int platform;
            private final String version;
            private final String buildVersion;
            private final boolean jailbroken;

            public OperatingSystem(int platform, String version, String buildVersion, boolean jailbroken) {
                this.platform = platform;
                this.version = version;
                this.buildVersion = buildVersion;
                this.jailbroken = jailbroken;
            }

            public int getPlatform() {
                return platform;
            }

            public String getVersion() {
                return version;
            }

            public String getBuildVersion() {
                return buildVersion;
            }

            public boolean isJailbroken() {
                return jailbroken;
            }
        }

        /** The user the session belongs to, as encoded by IdentifierEncoder. */
        public static class User {
            private final String identifier;

            public User(String identifier) {
                this.identifier = identifier;
            }

            public String getIdentifier() {
                return identifier;
            }
        }

        public abstract static class Event {

            /** The rollout assignments active for an event, as encoded by AssignmentsEncoder. */
            public static class RolloutsState {
                private final List rolloutAssignments;

                public RolloutsState(List rolloutAssignments) {
                    this.rolloutAssignments = new ArrayList(rolloutAssignments);
                }

                public List getRolloutAssignments() {
                    return rolloutAssignments;
                }
            }

            public abstract static class Application {

                /** Base of the app's session.ProcessDetails value class. */
                public abstract static class ProcessDetails {
                }
            }
        }
    }
}
