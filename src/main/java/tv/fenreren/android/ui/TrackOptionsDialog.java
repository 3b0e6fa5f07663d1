/*
 * Shows a native dialog that lists the subtitle, quality or audio options reported by a script in
 * the player WebView, and sends commands back to it. Under the name FenreRenOptions the
 * constructor sets up either a web message listener plus a document-start copy of
 * player_options.js, or, where WebView lacks those features, a JavaScript interface reached
 * through evaluateJavascript. A "ready" message supplies the token that later "state" messages and
 * every outgoing command carry. show opens the dialog and requests options, handleMessage rebuilds
 * the list from each state, and destroy tears it all down.
 */
package tv.fenreren.android.ui;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;

/** Native subtitle/quality/audio options from the TV player. */
public final class TrackOptionsDialog {
    public final MainActivity activity;
    public final WebView webView;
    public final PlayerTask listener;
    public final ConnectionInfo playerHost;
    public final boolean legacyBridge;
    public final String playerOptionsScript;
    /**
     * Token from the latest ready message; empty before one arrives and after destroy.
     */
    public String token = "";
    /**
     * Reply channel for the listener bridge; it stays null in legacy mode.
     */
    public JavaScriptReplyProxy channel;
    public AlertDialog dialog;
    public AlertDialog alternateDialog;
    public ArrayAdapter<String> adapter;
    public ListView listView;
    public TextView statusView;
    /**
     * With both qualityMode and audioMode false, the dialog shows subtitles.
     */
    public boolean qualityMode;
    public boolean audioMode;
    /**
     * Set by show so that focus is moved once, on the first state that brings entries.
     */
    public boolean pendingFocus;
    public boolean destroyed;
    /**
     * getItemId maps adapter positions onto these lists, so they must match what the adapter
     * shows.
     */
    public JSONArray items = new JSONArray();
    public JSONArray languages = new JSONArray();

    public TrackOptionsDialog(MainActivity activity, WebView webView, PlayerTask listener,
                       ConnectionInfo playerHost) {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;
        this.playerHost = playerHost;
        // The legacy bridge is used if either feature is missing, because the listener path needs
        // both.
        legacyBridge = !WebViewFeature.isFeatureSupported(
            "WEB_MESSAGE_LISTENER") ||
            !WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT");
        if (legacyBridge)
            webView.addJavascriptInterface(new WebMessageBridge(this), "FenreRenOptions");
        else WebViewCompat.addWebMessageListener(webView, "FenreRenOptions",
            Collections.singleton("*"), new PlayerCallbacks(1, this));
        // The script is read in full on both bridges, but only the listener path injects it here.
        // A missing asset makes construction fail.
        try (InputStream script =
                 activity.getAssets().open("player_options.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int length; (length = script.read(buffer)) != -1;)
                out.write(buffer, 0, length);
            playerOptionsScript = out.toString("UTF-8");
            if (!legacyBridge) WebViewCompat.addDocumentStartJavaScript(webView,
                playerOptionsScript, Collections.singleton("*"));
        } catch (IOException missing) {
            throw new IllegalStateException("Missing TV player options", missing);
        }
    }

    public final void handleMessage(String json, JavaScriptReplyProxy messageChannel) {
        // Ignores everything after destroy, and any null message or one over 100000 characters. A
        // token must be 1 to 32 lowercase letters or digits.
        if (destroyed || json == null || json.length() > 100000) return;
        try {
            JSONObject message = new JSONObject(json);
            String receivedToken = message.getString("token");
            if (!receivedToken.matches("[a-z0-9]{1,32}")) return;
            // A ready message replaces the token and, on the listener bridge, the channel. If the
            // dialog is already open, open is re-sent under the new token.
            if ("ready".equals(message.optString("kind"))) {
                if (!legacyBridge) this.channel = messageChannel;
                token = receivedToken;
                if (dialog != null) sendCommand("open", null);
                return;
            }
            if (!receivedToken.equals(token) ||
                !"state".equals(message.optString("kind"))) return;
            // Other modes count only while the dialog is open and the mode matches the current
            // one.
            String mode = message.optString("mode");
            // Audio states update the audio button even with no dialog open. It shows only for
            // more than one item and more than one alternate language (defaulting to the item
            // count), so 3 items with alternateLanguages 1 hide it.
            if ("audio".equals(mode)) {
                JSONArray audioItems = message.optJSONArray("items");
                boolean available = audioItems != null &&
                    audioItems.length() > 1 && message.optInt("alternateLanguages",
                    audioItems.length()) > 1;
                playerHost.owner.audioEnabled = available;
                View audioButton = playerHost.owner.audioButton;
                if (audioButton != null) {
                    audioButton.setVisibility(available ? View.VISIBLE : View.GONE);
                    if (available) playerHost.owner.showControls();
                }
                if (dialog == null || !audioMode) return;
            } else if (dialog == null || !mode.equals(qualityMode ? "quality" :
                       audioMode ? "audio" : "subtitles")) return;
            // A state without open set to true dismisses the dialog.
            if (!message.optBoolean("open")) {
                dialog.dismiss();
                return;
            }
            JSONArray received = message.optJSONArray("items");
            JSONArray receivedLanguages =
                message.optJSONArray("languages");
            // If either list is missing, holds over 150 items or 200 languages, or has a bad
            // entry, the whole state is ignored, so the adapter is never half-updated.
            if (received == null || receivedLanguages == null ||
                received.length() > 150 || receivedLanguages.length() > 200 ||
                !isValidEntries(received) ||
                !isValidEntries(receivedLanguages)) return;
            // The selected id is read before the lists are replaced, because getItemId resolves
            // positions against them.
            String selectedId = listView.getSelectedItemPosition() >= 0 ?
                getItemId(listView.getSelectedItemPosition()) : "";
            items = received;
            languages = receivedLanguages;
            ArrayList<String> entries = new ArrayList<>();
            // The language row takes position 0 when languages exist, which is why getItemId
            // shifts positions by one.
            if (languages.length() > 0)
                entries.add(activity.getString(R.string.tv_subtitle_language));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String label;
                if (item.optBoolean("off")) {
                    label = activity.getString(R.string.tv_subtitle_off);
                } else {
                    String rawLabel = item.optString("label");
                    label = rawLabel.substring(0, Math.min(200, rawLabel.length()));
                }
                entries.add((item.optBoolean("selected") ? "✓  " : "") +
                    label);
            }
            String status = message.optString("status");
            status = status.substring(0, Math.min(200, status.length()));
            // The fallback text appears only when there is no status and no entries, and an empty
            // status hides the view.
            if (status.isEmpty() && entries.isEmpty()) status = activity.getString(
                qualityMode ? R.string.player_quality_unavailable :
                audioMode ? R.string.player_audio_unavailable :
                R.string.tv_subtitle_empty);
            statusView.setText(status);
            statusView.setVisibility(statusView.getText().length() == 0 ?
                View.GONE : View.VISIBLE);
            adapter.clear();
            adapter.addAll(entries);
            adapter.notifyDataSetChanged();
            // Focus moves only for the first non-empty list after show, and only on TV devices.
            if (pendingFocus && !entries.isEmpty()) {
                pendingFocus = false;
                if (device.TvUtils.isTvDevice(activity))
                    listView.post(new DispatchRunnable(1, this));
            }
            // Keeps the cursor on the same option id even if positions shift.
            for (int i = 0; i < entries.size(); i++)
                if (getItemId(i).equals(selectedId)) {
                    listView.setSelection(i);
                    break;
                }
        } catch (JSONException | IllegalStateException ignored) {
        }
    }

    /** Checks that every entry has a valid option id and a bounded label. */
    public static boolean isValidEntries(JSONArray entries) {
        // An empty array passes. An id must be "c" followed by 1 to 10 digits, e.g. "c12", and a
        // missing label counts as empty.
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null || !entry.optString("id").matches("c[0-9]{1,10}") ||
                entry.optString("label").length() > 200) return false;
        }
        return true;
    }

    public final void show(boolean quality) {
        // Does nothing while a dialog exists. audioMode is cleared here, so show opens only
        // quality or subtitle options, with empty lists until a state arrives.
        if (destroyed || dialog != null) return;
        qualityMode = quality;
        audioMode = false;
        pendingFocus = true;
        items = new JSONArray();
        languages = new JSONArray();
        openDialog();
    }

    public final void openDialog() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        ThemeUtils.setPaddingDp(20f, 12f, content);
        statusView = ThemeUtils.createTextView(activity,
            activity.getString(qualityMode ? R.string.player_quality_loading :
                audioMode ? R.string.player_audio_loading :
                    R.string.tv_subtitle_loading),
            16f, ThemeUtils.colorTextPrimary);
        content.addView(statusView);
        listView = new ListView(activity);
        listView.setTag("tv-subtitle-options");
        listView.setFocusable(true);
        adapter = new ArrayAdapter<>(activity,
            android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        content.addView(listView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            ThemeUtils.dpToPx(activity, 260f)));
        dialog = new AlertDialog.Builder(activity)
            .setTitle(qualityMode ? R.string.player_quality :
                audioMode ? R.string.player_audio : R.string.tv_subtitles)
            .setView(content)
            .setNegativeButton(R.string.back, null)
            .create();
        dialog.setOnDismissListener(new DialogDismissListener(this, 0));
        listView.setOnItemClickListener(new TrackPickerItemListener(this));
        dialog.show();
        listView.requestFocus();
        // On the listener bridge nothing can be sent until a ready message supplies the channel,
        // and that ready message then re-sends open. Legacy sends at once with whatever token is
        // held.
        if (channel == null && !legacyBridge) {
            statusView.setText(qualityMode ?
                R.string.player_quality_not_ready :
                audioMode ? R.string.player_audio_not_ready :
                    R.string.tv_subtitle_not_ready);
        } else {
            sendCommand("open", null);
        }
    }

    /**
     * Setting destroyed and clearing channel and token stops both handleMessage and sendCommand;
     * later calls return at once.
     */
    public final void destroy() {
        if (destroyed) return;
        destroyed = true;
        channel = null;
        token = "";
        if (alternateDialog != null) {
            alternateDialog.dismiss();
            alternateDialog = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * With languages present, position 0 gives "language" and position 2 gives the id of items[1].
     * A position with no item gives an empty string.
     */
    public final String getItemId(int position) {
        if (languages.length() > 0) {
            if (position == 0) return "language";
            position -= 1;
        }
        JSONObject item = items.optJSONObject(position);
        return item == null ? "" : item.optString("id");
    }

    public final void sendCommand(String action, String id) {
        // Nothing is sent after destroy, or on the listener bridge before a channel exists.
        if ((channel == null && !legacyBridge) || destroyed) return;
        try {
            JSONObject command = new JSONObject()
                .put("token", token)
                .put("action", action)
                .put("mode", qualityMode ? "quality" :
                    audioMode ? "audio" : "subtitles");
            if (id != null) command.put("id", id);
            // In legacy mode the JSON is quoted as a JavaScript string literal and passed as data
            // to window.FenreRenOptions.onmessage if the page defines it, so both paths deliver a
            // string. Errors are dropped.
            if (legacyBridge) webView.evaluateJavascript(
                "window.FenreRenOptions && window.FenreRenOptions.onmessage && "
                    + "window.FenreRenOptions.onmessage({data:"
                    + JSONObject.quote(command.toString()) + "})", null);
            else channel.postMessage(command.toString());
        } catch (JSONException | RuntimeException ex) {
        }
    }
}
