package tv.fenreren.android.livetv;

/**
 * Only the decoder name is forwarded to the activity; every other player event is ignored.
 */
public final class LiveTvEventListener implements n0.b_2 {
    public final LiveTvActivity activity;

    public LiveTvEventListener(LiveTvActivity activity) { this.activity = activity; }

    @Override public final void onPlayerError(c0.n0_2 error) {}
    @Override public final void onVideoSizeChanged(c0.d2_2 size) {}
    @Override public final void g(int type, long value, n0.a_2 event) {}
    @Override public final void h(c0.t0_2 tracks, la.a_2 selection) {}
    @Override public final void d(int type, long value) {}
    @Override public final void e(c0.s_2 format) {}
    @Override public final void b(m0.g_2 counters) {}
    @Override public final void a(String decoderName) { LiveTvActivity.setPlatformDecoderName(activity, decoderName); }
    @Override public final void onPositionDiscontinuity(int reason) {}
    @Override public final void c(b1.c0_2 load) {}
    @Override public final void f(n0.a_2 event, b1.c0_2 load) {}
}
