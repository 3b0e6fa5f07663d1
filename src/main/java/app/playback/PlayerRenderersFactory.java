package app.playback;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Locale;

import m0.v_2;

import o0.b0_2;
import o0.e0_2;
import o0.u_2;

import x0.s_2;

/**
 * Builds the player's renderers. On Pixel 10 devices the video renderer is replaced by a
 * {@link CodecReuseVideoRenderer}; when enableAudioFallback is set the audio renderer is
 * replaced by an {@link AacRepairAudioRenderer}.
 */
public final class PlayerRenderersFactory {
    public final Context context;
    public final b2.e_2 bandwidthMeter;
    public final long allowedVideoJoiningTimeMs = 5000L;
    /**
     * Passed to the first video builder as its start position; the replacement builder does not
     * receive it.
     */
    public final long startPositionUs = -9_223_372_036_854_775_807L;
    public final boolean isPixel10;

    public boolean enableDecoderFallback;
    public boolean enableAudioFallback;
    public s_2 mediaCodecSelector;

    public PlayerRenderersFactory(Context context) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Matches "Pixel 10" exactly or with a space-separated suffix, ignoring case and
        // surrounding spaces; "Pixel 10a" does not match.
        boolean pixel = "google".equalsIgnoreCase(manufacturer)
                && model != null
                && (model.trim().toLowerCase(Locale.ROOT).equals("pixel 10")
                || model.trim().toLowerCase(Locale.ROOT).startsWith("pixel 10 "));
        this.context = context;
        this.bandwidthMeter = new b2.e_2(context);
        this.mediaCodecSelector = s_2.t;
        this.isPixel10 = pixel;
        this.enableDecoderFallback = true;
    }

    public m0.f_2[] buildRenderers(Handler eventHandler, v_2 videoRendererEventListener, v_2 audioRendererEventListener, v_2 textRendererOutput, v_2 metadataRendererOutput) {
        ArrayList list = new ArrayList();
        s_2 mediaCodecSelector =this.mediaCodecSelector;
        boolean enableDecoderFallback = this.enableDecoderFallback;
        Context context = this.context;
        int extensionRendererIndex2 = list.size();
        long allowedVideoJoiningTimeMs = this.allowedVideoJoiningTimeMs;
        b2.e_2 bandwidthMeter = this.bandwidthMeter;
        h1.i_2 videoBuilder = new h1.i_2(context);
        videoBuilder.d = bandwidthMeter;
        videoBuilder.c = mediaCodecSelector;
        videoBuilder.e = allowedVideoJoiningTimeMs;
        videoBuilder.f = enableDecoderFallback;
        videoBuilder.g = eventHandler;
        videoBuilder.h = videoRendererEventListener;
        videoBuilder.i = 50;
        videoBuilder.j = startPositionUs;
        // The builder may be built only once, and handler and listener must be both set or both
        // null.
        f0.b_2.k(!videoBuilder.b);
        Handler builderHandler = videoBuilder.g;
        f0.b_2.k(builderHandler == null && videoBuilder.h == null || builderHandler != null && videoBuilder.h != null);
        videoBuilder.b = true;
        h1.k_2 videoRenderer = new h1.k_2(videoBuilder);
        list.add(videoRenderer);
        // Only exact base video renderers are swapped, so subclasses already in the list are left
        // alone; the replacement gets the same settings apart from the start position.
        if (isPixel10) {
            int videoRendererIndex = extensionRendererIndex2;
            while (videoRendererIndex < list.size()) {
                m0.f_2 renderer = (m0.f_2) list.get(videoRendererIndex);
                if (renderer.getClass() == h1.k_2.class) {
                    h1.i_2 reuseBuilder = new h1.i_2(context);
                    reuseBuilder.d = bandwidthMeter;
                    reuseBuilder.c = mediaCodecSelector;
                    reuseBuilder.e = allowedVideoJoiningTimeMs;
                    reuseBuilder.f = enableDecoderFallback;
                    reuseBuilder.g = eventHandler;
                    reuseBuilder.h = videoRendererEventListener;
                    reuseBuilder.i = 50;
                    h1.k_2 replacement = new CodecReuseVideoRenderer(reuseBuilder);
                    list.set(videoRendererIndex, replacement);
                }
                videoRendererIndex++;
            }
        }

        // On API 34+ builds lacking Context#getDeviceId the audio sink is built without a context.
        b0_2 audioSink;
        // Before API 34 the context-based sink is always used without probing.
        boolean contextDeviceIdAvailable = true;
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                // Reflection decides availability at run time, since the SDK level alone does not
                // show whether the method exists.
                Context.class.getMethod("getDeviceId");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                contextDeviceIdAvailable = false;
            }
        }
        // The same sink instance is shared by the base audio renderer and any replacement; only
        // one of them stays in the list.
        audioSink = contextDeviceIdAvailable ? new u_2(context).a() : new u_2().a();

        s_2 mediaCodecSelector2 = this.mediaCodecSelector;
        boolean enableDecoderFallback2 = this.enableDecoderFallback;
        Context context2 = this.context;
        int extensionRendererIndex3 = list.size();
        b2.e_2 bandwidthMeter2 = this.bandwidthMeter;
        e0_2 audioRenderer = new e0_2(context2, bandwidthMeter2, mediaCodecSelector2, enableDecoderFallback2, eventHandler, audioRendererEventListener, audioSink);
        list.add(audioRenderer);
        // Scanning starts at the audio renderer's index, so the video renderer is never
        // considered.
        if (this.enableAudioFallback) {
        while (extensionRendererIndex3 < list.size()) {
                m0.f_2 renderer2 = (m0.f_2) list.get(extensionRendererIndex3);
                if (renderer2.getClass() == e0_2.class) {
                    e0_2 repairRenderer = new AacRepairAudioRenderer(
                            context2,
                            this.bandwidthMeter,
                            mediaCodecSelector2,
                            enableDecoderFallback2,
                            eventHandler,
                            audioRendererEventListener,
                            audioSink
                    );
                    list.set(extensionRendererIndex3, repairRenderer);
                }
                extensionRendererIndex3++;
            }
        }
        // Text and metadata renderers post to the event handler's looper, so eventHandler must not
        // be null.
        list.add(new d1.f_2(textRendererOutput, eventHandler.getLooper()));
        list.add(new y0.b_2(metadataRendererOutput, eventHandler.getLooper()));
        // The metadata renderer is added twice, both with the same output.
        list.add(new y0.b_2(metadataRendererOutput, eventHandler.getLooper()));
        list.add(new i1.b_2());
        list.add(new w0.f_2(new l3.k_2(this.context, 2)));
        m0.f_2[] renderers = (m0.f_2[]) list.toArray(new m0.f_2[0]);
        return renderers;
    }
}
