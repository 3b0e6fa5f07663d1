// Stand-in for an unidentified SDK's type (the SDK's JSON serializer, by its caller DispatchRunnable
// kinds 8/9), under the name its caller uses: only the members called. No caller edited.
package j7;

import com.google.gson.Gson;

import java.io.Writer;
import java.lang.reflect.Type;

/** Writes SDK values as JSON through Gson, e.g. a.g(subscription, type, writer). */
public final class m1_2 {
    public final Encoder a = new Encoder(new Gson());

    /** The Gson wrapper the serializer holds. */
    public static final class Encoder {
        private final Gson gson;

        public Encoder(Gson gson) {
            this.gson = gson;
        }

        /** Writes value as JSON of the given type to writer. */
        public void g(Object value, Type type, Writer writer) {
            gson.toJson(value, type, writer);
        }
    }
}
