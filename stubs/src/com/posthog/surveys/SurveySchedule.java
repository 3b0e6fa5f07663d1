// Stand-in for PostHog's SurveySchedule enum: it is absent from the served PostHog core 5.2.0 jar
// (checked with unzip/javap: no class of that name in com.posthog.surveys, so nothing clashes).
// Only the members survey/SurveyEnumMapper calls, shaped like the jar's other survey enums.
package com.posthog.surveys;

/** How often a survey may be shown. */
public enum SurveySchedule {
    ONCE("once"),
    RECURRING("recurring"),
    ALWAYS("always");

    public static final Companion Companion = new Companion();

    private final String value;

    SurveySchedule(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    public static final class Companion {
        private Companion() {
        }

        /** The schedule with that value, or null for an unknown one. */
        public final SurveySchedule fromValue(String value) {
            for (SurveySchedule schedule : SurveySchedule.values()) {
                if (schedule.value.equals(value)) {
                    return schedule;
                }
            }
            return null;
        }

        /** The serialized form of a schedule (its value); static, so it works on any reference. */
        public static String a(SurveySchedule schedule) {
            return schedule == null ? null : schedule.value;
        }
    }
}
