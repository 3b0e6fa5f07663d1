/*
 * Holds one recording entry and converts it to and from JSON. A new instance gets a random UUID
 * id, empty strings and state "scheduled". isScheduled and isRecording compare state by exact
 * string.
 */
package tv.fenreren.android.livetv;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Recording {
   public String id;
   public String name;
   public String group;
   public String key;
   public String state;
   public String detail;
   public long startTime;
   public long endTime;
   public long byteCount;
   public long durationMillis;

   public Recording() {
      this.id = UUID.randomUUID().toString();
      this.name = "";
      this.group = "";
      this.key = "";
      this.state = "scheduled";
      this.detail = "";
   }

   public final JSONObject toJson() throws JSONException {
      // The keys start, end, bytes and duration differ from the field names, and fromJson reads
      // the same keys, so both must change together.
      return new JSONObject().put("id", id).put("name", name).put("group", group).put("key", key).put("state", state).put("detail", detail).put("start", startTime).put("end", endTime).put("bytes", byteCount).put("duration", durationMillis);
   }

   /**
    * optString and optLong give "" and 0 for missing keys, so a missing id or state overwrites the
    * constructor defaults: the id becomes "", and neither state check is true.
    */
   public static Recording fromJson(JSONObject json) {
      Recording r = new Recording();
      r.id = json.optString("id");
      r.name = json.optString("name");
      r.group = json.optString("group");
      r.key = json.optString("key");
      r.state = json.optString("state");
      r.detail = json.optString("detail");
      r.startTime = json.optLong("start");
      r.endTime = json.optLong("end");
      r.byteCount = json.optLong("bytes");
      r.durationMillis = json.optLong("duration");
      return r;
   }

   public final boolean isScheduled() {
      return state.equals("scheduled");
   }

   public final boolean isRecording() {
      return state.equals("recording");
   }
}
