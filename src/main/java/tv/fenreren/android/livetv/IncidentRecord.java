/*
 * Builds an incident from JSON. incident_id and outcome are required, since getString throws
 * JSONException when they are missing, and lease becomes null or a PlaybackLease stamped with
 * receivedAtNanos.
 */
package tv.fenreren.android.livetv;

import org.json.JSONException;
import org.json.JSONObject;

public final class IncidentRecord {
   public final String incidentId;
   public final String outcome;
   public final PlaybackLease lease;

   public IncidentRecord(JSONObject json, long receivedAtNanos) throws JSONException {
      this.incidentId = json.getString("incident_id");
      this.outcome = json.getString("outcome");
      this.lease = json.isNull("lease") ? null : new PlaybackLease(json.getJSONObject("lease"), receivedAtNanos);
   }
}
