/*
 * Routes a click to one of three actions chosen by kind, with target and argument cast to the
 * types that action needs. Kind 0 wakes a DVR player and runs a task, kind 1 handles a guide row,
 * and any other kind opens a country.
 */
package tv.fenreren.android.livetv;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;
    public ClickDispatcher(int kind, Object target, Object argument) { this.kind = kind; this.target = target; this.argument = argument; }
    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                DvrPlayerActivity.wakeAndRun((DvrPlayerActivity) this.target, (Runnable) this.argument, view);
                return;
            case 1:
                LiveTvActivity.guideRowClick((LiveTvActivity) this.target, (Channel) this.argument, view);
                return;
            default:
                LiveTvListAdapter channelListAdapter = (LiveTvListAdapter) this.target;
                CountryGroup countryGroup = (CountryGroup) this.argument;
                // A country with no groups is ignored, so clicking an empty country row does
                // nothing.
                if (!countryGroup.groups.isEmpty()) {
                    LiveTvActivity.invokeOpenCountry(channelListAdapter.activity, countryGroup.code);
                    return;
                }
                return;
        }
    }
}
