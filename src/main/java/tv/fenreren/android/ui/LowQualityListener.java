package tv.fenreren.android.ui;

import android.content.Context;

/**
 * Lowers video quality once when the count reported to d() grows too fast; the other callbacks do
 * nothing.
 */
public final class LowQualityListener implements n0.b_2 {
    public final boolean checkEnabled;
    public final e1.r_2 trackController;
    public final Context context;
    public boolean lowQualityApplied;

    public LowQualityListener(boolean initialLowQualityApplied, boolean enabled, e1.r_2 trackController, Context context) {
        checkEnabled = enabled;
        this.trackController = trackController;
        this.context = context;
        lowQualityApplied = initialLowQualityApplied;
    }

    @Override
    public final void a(String name) {
    }

    @Override
    public final void b(m0.g_2 counters) {
    }

    @Override
    public final void c(b1.c0_2 format) {
    }

    // Limits video size and bitrate once the rate reaches five per second over at least one second.
    @Override
    public final void d(int count, long elapsedMs) {
        // Integer rate per second; 30 over 2000 ms gives 15. Zero or negative inputs give 0 so
        // nothing divides by zero.
        long ratePerSecond = elapsedMs <= 0L || count <= 0 ? 0L : count * 1000L / elapsedMs;
        // Acts at most once per listener, and only after at least 1 s and 20 counts so short
        // bursts are ignored.
        if (!checkEnabled || lowQualityApplied || elapsedMs < 1000L || count < 20 || ratePerSecond < 5L) {
            return;
        }
        lowQualityApplied = true;
        e1.r_2 trackController = this.trackController;
        e1.k_2 current = trackController.f();
        e1.j_2 builder = new e1.j_2(current);
        // Caps the selection at 640x360 and 1,200,000 bit/s.
        builder.a = 640;
        builder.b = 360;
        builder.d = 1_200_000;
        trackController.k(new e1.k_2(builder));
        // The flag is saved so later sessions can start with low quality.
        android.content.SharedPreferences prefs = context.getSharedPreferences("vod_decoder_preference_v1", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("low_quality_required", true).apply();
    }

    @Override
    public final void e(c0.s_2 format) {
        String id = format.k;
        String container = format.n;
        if (container != null) {
            container.replace('/', '_');
        }
    }

    @Override
    public final void f(n0.a_2 eventTime, b1.c0_2 format) {
    }

    @Override
    public final void g(int count, long elapsedMs, n0.a_2 eventTime) {
    }

    @Override
    public final void h(c0.t0_2 player, la.a_2 events) {
    }

    @Override
    public final void onPlayerError(c0.n0_2 error) {
    }

    @Override
    public final void onPositionDiscontinuity(int reason) {
    }

    @Override
    public final void onVideoSizeChanged(c0.d2_2 videoSize) {
    }
}
