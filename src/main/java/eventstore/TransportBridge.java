/*
 * One class implements several unrelated callback interfaces; the kind chosen at construction
 * selects behaviour in apply and create, while the other instance methods ignore it. Static
 * helpers read or write a window's display cutout mode and cast objects to ApplicationExitInfo or
 * RoleManager. The working paths load transport contexts that still have stored events, snapshot a
 * player's mapped items, fill in an advertiser campaign in JSON, validate a provider's account
 * JSON, create transport factories and check install IDs.
 */
package eventstore;

import android.app.ApplicationExitInfo;
import android.app.role.RoleManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.WindowManager;

import app.control.InstallationId;
import app.control.JsonValueReader;
import app.control.StringFilter;

import capture.PixelCopyListener;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.util.PriorityMapping;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import com.google.firebase.datatransport.TransportRegistrar;
import com.bravemex.protobuf.TextChecks;

import com.google.firebase.components.ComponentContainer;

import hooks.Hook;

import java.io.IOException;
import java.util.ArrayList;

import media.MappingFunction;

import monitor.PictureMonitor;

import org.json.JSONException;
import org.json.JSONObject;

import player.PlayerImpl;

import registry.Tasks;

import search.SearchRetryTask;
import search.SearchTask;

import tv.fenreren.android.livetv.PlaylistHandler;
import tv.fenreren.android.livetv.PlaylistLimitReader;
import tv.fenreren.android.livetv.XtreamUtils;

public final class TransportBridge implements SQLiteEventStore.Function, PixelCopyListener, PlaylistHandler, PictureMonitor, Hook, JsonValueReader, StringFilter, SearchRetryTask {

    public final int kind;

    public TransportBridge(int kind) {
        this.kind = kind;
    }

    /**
     * Reads the layoutInDisplayCutoutMode field of the given window layout parameters directly, as
     * setCutoutMode writes it.
     */
    public static int getCutoutMode(WindowManager.LayoutParams layoutParams) {
        return layoutParams.layoutInDisplayCutoutMode;
    }

    public static ApplicationExitInfo asExitInfo(Object obj) {
        return (ApplicationExitInfo) obj;
    }

    public static RoleManager asRoleManager(Object obj) {
        return (RoleManager) obj;
    }

    public static void setCutoutMode(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

    /** The names VodPlayerPane and DvrFullscreenWindow call: the same as getCutoutMode/setCutoutMode. */
    public static int getLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams) {
        return getCutoutMode(layoutParams);
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
        setCutoutMode(layoutParams, layoutInDisplayCutoutMode);
    }

    public static Class roleManagerClass() {
        return RoleManager.class;
    }

    @Override
    public boolean isEnabled(int first, int second, int third, int fourth, int fifth) {
        // Always false, whatever the five arguments.
        return false;
    }

    @Override
    public Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                {
                    // Joining with events and selecting DISTINCT returns each context that has at
                    // least one stored event exactly once.
                    Cursor cursor = ((SQLiteDatabase) obj)
                            .rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            new String[0]);
                    ArrayList list;
                    try {
                        list = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            TransportContext.Builder builder = TransportContext.builder();
                            builder.setBackendName(cursor.getString(1));
                            builder.setPriority(PriorityMapping.valueOf(cursor.getInt(2)));
                            String extras = cursor.getString(3);
                            // Extras are stored as Base64 text and decoded with flag 0,
                            // Base64.DEFAULT; a null column stays null.
                            builder.setExtras(extras == null ? null : Base64.decode(extras, 0));
                            list.add(builder.build());
                        }
                    } finally {
                        // Closing in finally frees the cursor even when a row fails to convert.
                        cursor.close();
                    }
                    return list;
                }
            default:
                {
                    PlayerImpl player = (PlayerImpl) obj;
                    player.prepare();
                    // copyOf turns the lazy Lists.transform view into a fixed snapshot, so later
                    // changes to state.items do not reach the caller.
                    return ImmutableList.copyOf(Lists.transform(player.state.items, new MappingFunction(3)));
                }
        }
    }

    @Override
    public Object parse(JSONObject object) throws JSONException {
        // Missing fields read as empty strings, so absent and blank values take the same path.
        String campaign = object.optString("advertiser_original_campaign", "");
        String identity = object.optString("advertiser_new_identity", "");
        // The campaign is the original one if it passes TextChecks.hasText, else the new identity
        // if that passes, else the literal internal_camp01.
        if (!TextChecks.hasText(campaign)) {
            if (TextChecks.hasText(identity)) {
                campaign = identity;
            } else {
                campaign = "internal_camp01";
                if (!TextChecks.hasText("internal_camp01")) {
                    campaign = "";
                }
            }
        }
        // Write-back happens only for a non-empty choice when the original field lacks text, so a
        // chosen identity or fallback is also stored under advertiser_original_campaign.
        if (!campaign.isEmpty() && !TextChecks.hasText(object.optString("advertiser_original_campaign", ""))) {
            object.put("advertiser_original_campaign", campaign);
        }
        return campaign;
    }

    @Override
    public void handle(PlaylistLimitReader source, String tag) throws IOException {
        // The source must hold a single JSON object; beginObject fails on anything else.
        JsonReader reader = new JsonReader(source);
        reader.beginObject();
        // An authorized, active "user_info" entry sets the flag; a later failing one clears it again.
        entries: while (true) {
            int active = 0;
            while (reader.hasNext()) {
                // Only top-level names are inspected; every other value, nested objects included,
                // is skipped whole.
                if (!reader.nextName().equals("user_info")) {
                    reader.skipValue();
                    continue;
                }
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                reader.beginObject();
                String auth = "";
                String status = "";
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("auth")) {
                        // A missing auth or status key keeps the empty default, which fails the
                        // check below.
                        auth = XtreamUtils.readStringValue(reader);
                        continue;
                    }
                    if (key.equals("status")) {
                        status = XtreamUtils.readStringValue(reader);
                        continue;
                    }
                    reader.skipValue();
                }
                reader.endObject();
                // auth must be exactly 1 and status Active in any letter case; for example auth 1
                // with status ACTIVE passes, while auth 0 fails.
                if (!auth.equals("1") || !status.equalsIgnoreCase("Active")) {
                    // The labelled continue restarts the outer loop partway through the object, so
                    // reading resumes at the next top-level name.
                    continue entries;
                }
                active = 1;
            }
            reader.endObject();
            // Any content after the top-level object ends in an IOException.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Trailing provider data");
            }
            // An object with no passing user_info entry, or with none at all, is rejected.
            if (active == 0) {
                throw new IOException("Provider account unavailable");
            }
            return;
        }
    }

    @Override
    public void prefetch() {
        SearchTask task = Tasks.DEFAULT;
    }

    @Override
    public Object create(ComponentContainer container) {
        switch (this.kind) {
            case 13:
                // Kinds 13 and 14 pick the default and backend transport factories; every other
                // kind builds the plain transport factory.
                return TransportRegistrar.createDefaultTransportFactory(container);
            case 14:
                return TransportRegistrar.createBackendTransportFactory(container);
            default:
                return TransportRegistrar.createTransportFactory(container);
        }
    }

    @Override
    public boolean accepts(String value) {
        // Acceptance is exactly InstallationId.isValidInstallId for the value.
        return InstallationId.isValidInstallId(value);
    }
}
