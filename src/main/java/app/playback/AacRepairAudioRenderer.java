/*
 * Wraps the audio renderer's render step and, for a narrow class of AAC decode failures, releases
 * the codec and rethrows the failure flagged as recoverable instead of passing the original
 * exception through. The gate checks the exception's error code and format, the decoder name and
 * its cause chain. It also checks two counters, lastRepairTime and repairAttempts, which last as
 * long as the renderer and limit repairs to MAX_REPAIR_ATTEMPTS, spaced at least
 * MIN_REPAIR_INTERVAL_MS apart. Any other exception is rethrown unchanged.
 */
package app.playback;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

/**
 * Recreates a failed c2.android.aac.decoder when AAC decoding fails with a codec error
 * that is not recoverable: at most twice, and at most once a minute.
 */
public final class AacRepairAudioRenderer extends MediaCodecAudioRenderer {
    private static final String TAG = "FenreRenAudioRepair";
    private static final String ANDROID_AAC_DECODER = "c2.android.aac.decoder";
    private static final long MIN_REPAIR_INTERVAL_MS = 60_000L;
    private static final int MAX_REPAIR_ATTEMPTS = 2;

    /**
     * -1 means no repair has happened yet, which lets the first qualifying failure through
     * regardless of the interval.
     */
    public long lastRepairTime = -1L;
    public int repairAttempts;

    public AacRepairAudioRenderer(Context context, MediaCodecAdapter.Factory eventDispatcher, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler, AudioRendererEventListener eventListener, DefaultAudioSink audioSink) {
        super(context, eventDispatcher, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink);
    }

    @Override
    public final void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        try {
            super.render(positionUs, elapsedRealtimeUs);
        } catch (ExoPlaybackException e) {
            long now = SystemClock.elapsedRealtime();
            // With repairs at elapsed times 0 and 30,000 ms, the second is refused because 30,000
            // is under 60,000; one at 60,000 passes, and once repairAttempts reaches 2 no later
            // failure qualifies.
            if (e.errorCode == 4003
                    && e.rendererFormat != null
                    && "audio/mp4a-latm".equals(e.rendererFormat.sampleMimeType)
                    && repairAttempts < MAX_REPAIR_ATTEMPTS
                    && (lastRepairTime < 0L || now - lastRepairTime >= MIN_REPAIR_INTERVAL_MS)
                    && e.getCause() instanceof MediaCodecDecoderException) {
                MediaCodecDecoderException decoderException = (MediaCodecDecoderException) e.getCause();
                // A CodecException that reports itself recoverable is left to the normal path; any
                // other cause, including a missing one, lets the repair proceed.
                boolean recoverableHardwareFailure =
                        decoderException.getCause() instanceof MediaCodec.CodecException
                                && ((MediaCodec.CodecException) decoderException.getCause()).isRecoverable();
                if (!recoverableHardwareFailure
                        && decoderException.codecInfo != null
                        && ANDROID_AAC_DECODER.equals(decoderException.codecInfo.name)) {
                    lastRepairTime = now;
                    repairAttempts++;
                    // The codec is released before rethrowing, so the failed decoder instance is
                    // discarded. The new exception keeps the original cause, format and error
                    // code, with the recoverable argument set to true.
                    releaseCodec();
                    Log.w(TAG, "Recreating failed Android AAC decoder; attempt=" + repairAttempts);
                    throw createRendererException(e.getCause(), e.rendererFormat, true, e.errorCode);
                }
            }
            throw e;
        }
    }
}
