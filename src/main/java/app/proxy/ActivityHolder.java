/*
 * Carries one deferred call for later execution, where the constructor used fixes a kind tag from
 * 0 to 3 and run() dispatches on it. Each constructor stores its arguments in the same untyped
 * fields, and run() casts them back to the types of that constructor, so the fields only make
 * sense together with kind. Kinds 1, 2 and 3 forward straight to static methods on LiveTvActivity
 * or MainActivity. Kind 0 first checks that the playback controller still has the same engine,
 * session and route-switch count before it schedules a retry.
 */
package app.proxy;

import app.catalog.LabeledItem;
import media.ContentKind;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.livetv.CategoryGroups;
import tv.fenreren.android.livetv.ChannelIndex;
import tv.fenreren.android.livetv.ChannelSection;
import tv.fenreren.android.livetv.LiveTvActivity;
import tv.fenreren.android.livetv.PlaylistCancelTracker;

public final class ActivityHolder implements Runnable {

    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Object context;
    public final int index;
    public final long position;

    /**
     * Kind 0: run() compares slot 0 of the payload array with controller.engine by reference, and
     * compares index with the session's route-switch count at run time.
     */
    public ActivityHolder(PlaybackController owner, LocalProxyServer[] payload, VodSession context, int index, String host, long position) {
        this.kind = 0;
        this.owner = owner;
        this.payload = payload;
        this.context = context;
        this.index = index;
        this.position = position;
    }

    public ActivityHolder(MainActivity owner, int index, long position, LabeledItem payload, ContentKind context) {
        this.kind = 3;
        this.owner = owner;
        this.index = index;
        this.position = position;
        this.payload = payload;
        this.context = context;
    }

    public ActivityHolder(LiveTvActivity owner, int index, CategoryGroups payload, ChannelIndex context, long position) {
        this.kind = 1;
        this.owner = owner;
        this.index = index;
        this.payload = payload;
        this.context = context;
        this.position = position;
    }

    public ActivityHolder(LiveTvActivity owner, PlaylistCancelTracker payload, ChannelSection context, int index, long position) {
        this.kind = 2;
        this.owner = owner;
        this.payload = payload;
        this.context = context;
        this.index = index;
        this.position = position;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // 0 is the playback retry, 1 goes to loadChannelsWith, 2 goes to invokeLoadFastSection,
        // and any other value, which here can only be 3, goes to onItemLoaded.
        if (kind != 0) {
            if (kind != 1) {
                if (kind != 2) {
                    MainActivity.onItemLoaded((MainActivity) this.owner, this.index, this.position, (LabeledItem) this.payload, (ContentKind) this.context);
                } else {
                    LiveTvActivity.invokeLoadFastSection((LiveTvActivity) this.owner, (PlaylistCancelTracker) this.payload, (ChannelSection) this.context, this.index, this.position);
                }
            } else {
                LiveTvActivity.loadChannelsWith((LiveTvActivity) this.owner, this.index, (CategoryGroups) this.payload, (ChannelIndex) this.context, this.position);
            }
        } else {
            PlaybackController controller = (PlaybackController) this.owner;
            // Stale task: the controller was released or its engine object was replaced after this
            // task was built, so the retry is dropped without any effect.
            if (controller.released || controller.engine != ((LocalProxyServer[]) this.payload)[0]) {
                return;
            }

            VodSession routeState = controller.routeState;
            // The session must be the same object and its switch count unchanged, e.g. captured
            // index 2 while getRouteSwitches() now reports 3 means the route moved on and the
            // retry is skipped.
            if (routeState != (VodSession) this.context || routeState.getRouteSwitches() != this.index) {
                return;
            }

            controller.scheduleRetry(this.position);
        }
    }
}
