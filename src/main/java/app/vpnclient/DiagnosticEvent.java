/*
 * Immutable value holder for one diagnostic record: who reported it and when, at which stage and
 * attempt, the event, reason and detail, the server, network type, battery level and a
 * string-to-string metadata map. The constructor copies each argument straight into a public final
 * field with no checks, so nulls pass through unchanged. equals, hashCode and toString all cover
 * the same thirteen fields in the same order, and equals compares reference fields
 * null-tolerantly.
 */
package app.vpnclient;

import java.util.Map;
import java.util.Objects;

public final class DiagnosticEvent {
    public final String eventId;
    public final String deviceId;
    public final long occurredAt;
    public final String appVersion;
    public final String stage;
    public final String event;
    public final String reason;
    public final String detail;
    public final String serverId;
    public final int attempt;
    public final String networkType;
    public final int batteryLevel;
    /**
     * The map is stored by reference, not copied, so later changes made through the caller's
     * reference show through this field and change equals and hashCode results.
     */
    public final Map<String, String> metadata;

    public DiagnosticEvent(
            String eventId,
            String deviceId,
            long occurredAt,
            String appVersion,
            String stage,
            String event,
            String reason,
            String detail,
            String serverId,
            int attempt,
            String networkType,
            int batteryLevel,
            Map<String, String> metadata
    ) {
        this.eventId = eventId;
        this.deviceId = deviceId;
        this.occurredAt = occurredAt;
        this.appVersion = appVersion;
        this.stage = stage;
        this.event = event;
        this.reason = reason;
        this.detail = detail;
        this.serverId = serverId;
        this.attempt = attempt;
        this.networkType = networkType;
        this.batteryLevel = batteryLevel;
        this.metadata = metadata;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        // The pattern match rejects null and other types and binds that in one step, so two events
        // are equal only when every field matches, with a null field equal only to null.
        if (!(o instanceof DiagnosticEvent that)) return false;
        return Objects.equals(eventId, that.eventId) &&
               Objects.equals(deviceId, that.deviceId) &&
               occurredAt == that.occurredAt &&
               Objects.equals(appVersion, that.appVersion) &&
               Objects.equals(stage, that.stage) &&
               Objects.equals(event, that.event) &&
               Objects.equals(reason, that.reason) &&
               Objects.equals(detail, that.detail) &&
               Objects.equals(serverId, that.serverId) &&
               attempt == that.attempt &&
               Objects.equals(networkType, that.networkType) &&
               batteryLevel == that.batteryLevel &&
               Objects.equals(metadata, that.metadata);
    }

    @Override public int hashCode() {
        // Like equals, reference fields are hashed null-tolerantly, so a null field hashes
        // to zero.
        int result = Objects.hashCode(eventId);
        result = 31 * result + Objects.hashCode(deviceId);
        // Long.hashCode folds the 64-bit timestamp into an int by XORing its high and low halves;
        // for example an occurredAt of 1 contributes 1.
        result = 31 * result + Long.hashCode(occurredAt);
        result = 31 * result + Objects.hashCode(appVersion);
        result = 31 * result + Objects.hashCode(stage);
        result = 31 * result + Objects.hashCode(event);
        result = 31 * result + Objects.hashCode(reason);
        result = 31 * result + Objects.hashCode(detail);
        result = 31 * result + Objects.hashCode(serverId);
        result = 31 * result + attempt;
        result = 31 * result + Objects.hashCode(networkType);
        result = 31 * result + batteryLevel;
        result = 31 * result + Objects.hashCode(metadata);
        return result;
    }

    /**
     * Prints every field in declaration order, including the whole metadata map, with null fields
     * shown as the word null.
     */
    @Override public String toString() {
        return "DiagnosticEvent(" +
               "eventId=" + eventId + ", " +
               "deviceId=" + deviceId + ", " +
               "occurredAt=" + occurredAt + ", " +
               "appVersion=" + appVersion + ", " +
               "stage=" + stage + ", " +
               "event=" + event + ", " +
               "reason=" + reason + ", " +
               "detail=" + detail + ", " +
               "serverId=" + serverId + ", " +
               "attempt=" + attempt + ", " +
               "networkType=" + networkType + ", " +
               "batteryLevel=" + batteryLevel + ", " +
               "metadata=" + metadata + ")";
    }
}
