/*
 * Work is packed into three untyped slots plus a mode. Mode 0 forwards to the network-dialog
 * handler, mode 1 navigates to a media item, mode 2 applies the result of a platform version
 * check, and any other mode sends a PostHog event. The type of first, second and third depends on
 * the mode, so the creator must fill them in the order run() casts them. In mode 2 the new
 * revision and snapshot are compared with the stored ones to choose either a light episode reload
 * or a full content reset.
 */
package app.control;

import android.app.Dialog;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.LinkedHashMap;

import com.posthog.PostHog;
import app.catalog.PlaybackApi;
import media.ContentKind;
import media.MediaItem;
import tv.fenreren.android.MainActivity;

/** Runs one of several deferred actions, selected by mode. */
public final class DispatchTask implements Runnable {

    /**
     * Picks the branch in run(); any value other than 0, 1 and 2 takes the analytics path.
     */
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public DispatchTask(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final void run() {
        int mode = this.mode;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (mode) {
            case 0:
                MainActivity.onNetworkDialogOption((MainActivity) first, (Dialog) second, (TextView) third);
                return;
            case 1:
                MainActivity.navigateToMedia((MainActivity) first, (Screen) second, (MediaItem) third);
                return;
            case 2:
                RefreshTask holder = (RefreshTask) first;
                String revision = (String) second;
                String snapshot = (String) third;
                MainActivity activity = holder.activity;
                // The checking flag is cleared before the destroyed check, so it never stays set
                // even when the activity is gone.
                MainActivity.setPlatformChecking(activity,false);
                if(activity.isDestroyed()){
                    return;
                }
                // A null revision or snapshot means no new value arrived; it counts as unchanged
                // and is not stored.
                boolean exRevision = revision!=null && !revision.equals(MainActivity.getPlatformRevision(activity));
                boolean exSnapshot = snapshot!=null && !snapshot.equals(MainActivity.getPlatformSnapshot(activity));
                // exCode compares only the text before the first colon. For example, new "a:1"
                // against stored "a:2" makes exSnapshot true but exCode false. All three flags
                // read the stored values before the setters below replace them.
                boolean exCode = snapshot!=null && !snapshot.split(":",2)[0].equals(MainActivity.getPlatformSnapshot(activity).split(":",2)[0]);
                if(revision!=null){
                    MainActivity.setPlatformRevision(activity,revision);
                }
                if(snapshot!=null) {
                    MainActivity.setPlatformSnapshot(activity,snapshot);
                    MainActivity.setPlatformVersionChecked(activity, SystemClock.elapsedRealtime());
                }
                // The light path runs when neither the revision nor the snapshot prefix changed,
                // and either the UI is not marked dirty or no revision came back. Every other case
                // falls through to the full reset below.
                if(!exRevision && !exCode && (!MainActivity.isPlatformUiDirty(activity)||revision==null)){
                    if(exSnapshot) {
                        // Only the snapshot changed: drop cached catalog data and reload the
                        // episodes of a visible TV details page.
                        MainActivity.getCatalogRepository(activity).episodeCache.evictAll();
                        // Episodes are reloaded only for a TV details page shown on a resumed,
                        // visible dashboard with no player pane.
                        if(MainActivity.isStartupResumed(activity)&&MainActivity.isDashboardVisible(activity)&&
                                MainActivity.getPlayerPane(activity)==null&&MainActivity.getCurrentPage(activity)== Screen.DETAILS&&
                                MainActivity.getSelectedMedia(activity)!=null&& MainActivity.getSelectedMedia(activity).kind==ContentKind.TV){
                            MainActivity.getDetailGeneration(activity).incrementAndGet();
                            MainActivity.setEpisodesForId(activity,null);
                            MainActivity.clearEpisodesLoading(activity);
                            MainActivity.loadEpisodesFor(activity,MainActivity.getSelectedMedia(activity));
                        }
                    }
                    return;
                }
                // The dirty flag is set before any screen check. A later run that brings a
                // revision then still takes the reset path until the flag is cleared below, which
                // happens only when the dashboard can redraw now.
                MainActivity.setPlatformUiDirty(activity,true);
                MainActivity.getCatalogRepository(activity).episodeCache.evictAll();
                MainActivity.getContentLanguageOptions(activity).clear();
                // A visible section that already has content is kept and only flagged as updated.
                ContentKind visible = MainActivity.queryVisibleContentKind(activity);
                // A visible section is kept only when the revision is unchanged and that section
                // is a picker or already has browse items. A revision change therefore resets both
                // MOVIE and TV.
                boolean keepPopulated = !exRevision && visible!=null&&
                        (MainActivity.isContentPicker(activity,visible)||
                                !(visible==ContentKind.MOVIE?MainActivity.getBrowseMovies(activity):MainActivity.getBrowseShows(activity)).isEmpty());
                for(ContentKind kind:new ContentKind[]{ContentKind.MOVIE,ContentKind.TV}){
                    if(keepPopulated&&kind==visible){
                        MainActivity.getContentUpdatesAvailable(activity)[MainActivity.contentSlotOf(activity,kind)]=true;
                    } else {
                        MainActivity.forwardResetContent(activity,kind);
                    }
                }
                // Redrawing waits while startup has not resumed, the dashboard is hidden, or a
                // streaming or downloaded player is open; the dirty flag stays set for a later
                // pass.
                if(!MainActivity.isStartupResumed(activity)||!MainActivity.isDashboardVisible(activity)||
                        MainActivity.getPlayerPane(activity)!=null||
                        MainActivity.getDownloadedPlayer(activity)!=null){
                    return;
                }
                MainActivity.setPlatformUiDirty(activity,false);
                ContentKind currentKind = MainActivity.queryVisibleContentKind(activity);
                // A kept section only shows its refresh marker, and a reset section is
                // re-rendered. A details page reloads if PlaybackApi.hasProviders is true and
                // otherwise navigates home. The HOME, FAVORITES, SEARCH and LIBRARY pages
                // re-render.
                if(currentKind!=null){
                    if(keepPopulated){
                        if(MainActivity.getVisibleContentRefresh(activity)!=null){
                            MainActivity.getVisibleContentRefresh(activity).setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        MainActivity.forwardRenderBrowse(activity,currentKind);
                    }
                } else if(MainActivity.getCurrentPage(activity)==Screen.DETAILS&&MainActivity.getSelectedMedia(activity)!=null){
                    if(PlaybackApi.hasProviders(MainActivity.getSelectedMedia(activity))){
                        MainActivity.setEpisodesForId(activity,"");
                        MainActivity.clearEpisodesLoading(activity);
                        MainActivity.getDetailGeneration(activity).incrementAndGet();
                        MainActivity.loadDetailsFor(activity,MainActivity.getSelectedMedia(activity));
                        if(MainActivity.getSelectedMedia(activity).kind==ContentKind.TV) {
                            MainActivity.loadEpisodesFor(activity,MainActivity.getSelectedMedia(activity));
                        }
                    } else {
                        MainActivity.forwardNavigate(activity,Screen.HOME);
                    }
                } else if(MainActivity.getCurrentPage(activity)==Screen.HOME||MainActivity.getCurrentPage(activity)==Screen.FAVORITES||
                        MainActivity.getCurrentPage(activity)==Screen.SEARCH||MainActivity.getCurrentPage(activity)==Screen.LIBRARY){
                    MainActivity.renderActivePage(activity);
                }
                return;
            default:
                // The captured name is "playback_" + eventName when promptType is "playback", else
                // "prompt_" + eventName. For example, ("alert", "shown") captures "prompt_shown"
                // with the map as its properties.
                String promptType = (String) first;
                String eventName = (String) second;
                LinkedHashMap bundle = (LinkedHashMap) third;
                PostHog.Companion.capture(
                        (promptType.equals("playback") ? "playback_" : "prompt_").concat(eventName),
                        null,
                        bundle,
                        null,
                        null,
                        null,
                        null);
                return;
        }
    }
}
