package app.playback;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import m0.v_2;

import o0.b0_2;
import o0.e0_2;

import x0.n_2;

/**
 * Recreates a failed c2.android.aac.decoder when AAC decoding fails with a codec error
 * that is not recoverable: at most twice, and at most once a minute.
 */
public final class AacRepairAudioRenderer extends e0_2 {
    private static final String TAG = "FenreRenAudioRepair";
    private static final String ANDROID_AAC_DECODER = "c2.android.aac.decoder";
    private static final long MIN_REPAIR_INTERVAL_MS = 60_000L;
    private static final int MAX_REPAIR_ATTEMPTS = 2;

    public long lastRepairTime = -1L;
    public int repairAttempts;

    public AacRepairAudioRenderer(Context context, x0.k_2 eventDispatcher, x0.s_2 mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler, v_2 eventListener, b0_2 audioSink) {
        super(context, eventDispatcher, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink);
    }

    @Override
    public final void w(long positionUs, long elapsedRealtimeUs) throws m0.m {
        try {
            super.w(positionUs, elapsedRealtimeUs);
        } catch (m0.m e) {
            long now = SystemClock.elapsedRealtime();
            // Repair needs error code 4003 on AAC, under two attempts, at least 60 s since the
            // last one, and a decoder exception as cause.
            if (e.u == 4003
                    && e.z != null
                    && "audio/mp4a-latm".equals(e.z.n)
                    && repairAttempts < MAX_REPAIR_ATTEMPTS
                    && (lastRepairTime < 0L || now - lastRepairTime >= MIN_REPAIR_INTERVAL_MS)
                    && e.getCause() instanceof n_2) {
                n_2 decoderException = (n_2) e.getCause();
                // A recoverable CodecException is left to the normal error path.
                boolean recoverableHardwareFailure =
                        decoderException.getCause() instanceof MediaCodec.CodecException
                                && ((MediaCodec.CodecException) decoderException.getCause()).isRecoverable();
                // Only the Android software AAC decoder is recreated; other decoders rethrow
                // unchanged.
                if (!recoverableHardwareFailure
                        && decoderException.u != null
                        && ANDROID_AAC_DECODER.equals(decoderException.u.a)) {
                    lastRepairTime = now;
                    repairAttempts++;
                    // Codec release happens before the new exception is thrown, so the next
                    // attempt sets up a fresh decoder.
                    i0();
                    Log.w(TAG, "Recreating failed Android AAC decoder; attempt=" + repairAttempts);
                    // Rethrows a wrapped exception with the flag set to true in place of the
                    // original.
                    throw f(e.getCause(), e.z, true, e.u);
                }
            }
            throw e;
        }
    }
}
