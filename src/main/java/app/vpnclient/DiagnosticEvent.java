package app.vpnclient;

import java.util.Map;
import java.util.Objects;

/**
 * Immutable value holder for one diagnostic record; every field is final and set once in the
 * constructor, and equality covers all thirteen fields.
 */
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
        // The metadata map is stored as passed, so a caller that later mutates that map changes
        // this event's equality and hash.
        this.metadata = metadata;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DiagnosticEvent that)) return false;
        // Reference fields are compared null-tolerantly here, so two events with matching nulls
        // are equal.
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
        // Unlike equals, this dereferences every String and the map directly, so any null
        // reference field makes hashCode throw NullPointerException; keep all of them non-null
        // before putting events in hash-based collections.
        int result = eventId.hashCode();
        result = 31 * result + deviceId.hashCode();
        result = 31 * result + Long.hashCode(occurredAt);
        result = 31 * result + appVersion.hashCode();
        result = 31 * result + stage.hashCode();
        result = 31 * result + event.hashCode();
        result = 31 * result + reason.hashCode();
        result = 31 * result + detail.hashCode();
        result = 31 * result + serverId.hashCode();
        result = 31 * result + attempt;
        result = 31 * result + networkType.hashCode();
        result = 31 * result + batteryLevel;
        result = 31 * result + metadata.hashCode();
        return result;
    }

    /**
     * Prints every field including detail and metadata verbatim, so anything placed there appears
     * wherever this string is logged.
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
