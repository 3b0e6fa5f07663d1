/*
 * Assembles the renderer list in a fixed order: one video renderer, one audio renderer, a text
 * renderer, two metadata renderers, a camera-motion renderer and an image renderer. The
 * constructor detects the device once, but buildRenderers reads the mutable flags and codec
 * selector on every call, so they must be set before the player requests renderers. The video and
 * audio slots are first filled with stock renderers. Under isPixel10 or enableAudioFallback, those
 * stock renderers are swapped in place for the subclasses, which keeps the slot order.
 */
package app.playback;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Locale;

import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.image.BitmapFactoryImageDecoder;
import androidx.media3.exoplayer.image.ImageRenderer;
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.metadata.MetadataRenderer;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.exoplayer.video.spherical.CameraMotionRenderer;

/**
 * Builds the player's renderers. On Pixel 10 devices the video renderer is replaced by a
 * {@link CodecReuseVideoRenderer}; when enableAudioFallback is set the audio renderer is
 * replaced by an {@link AacRepairAudioRenderer}.
 */
public final class PlayerRenderersFactory implements RenderersFactory {
    public final Context context;
    /**
     * One codec adapter factory instance is shared by every video and audio renderer this factory
     * builds.
     */
    public final DefaultMediaCodecAdapterFactory bandwidthMeter;
    public final long allowedVideoJoiningTimeMs = 5000L;
    /**
     * Used only for the first video builder's late-threshold setting.
     */
    public final long startPositionUs = -9_223_372_036_854_775_807L;
    /**
     * Computed from Build fields at construction and fixed for the life of the factory.
     */
    public final boolean isPixel10;

    public boolean enableDecoderFallback;
    /**
     * The constructor never sets this, so it starts false and the audio repair renderer is used
     * only after a caller sets it.
     */
    public boolean enableAudioFallback;
    public MediaCodecSelector mediaCodecSelector;

    public PlayerRenderersFactory(Context context) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Manufacturer is compared ignoring case; the model is trimmed and lower-cased, so "Pixel
        // 10" and "pixel 10 pro" match, while "Pixel 100" does not because the prefix requires a
        // trailing space.
        boolean pixel = "google".equalsIgnoreCase(manufacturer)
                && model != null
                && (model.trim().toLowerCase(Locale.ROOT).equals("pixel 10")
                || model.trim().toLowerCase(Locale.ROOT).startsWith("pixel 10 "));
        this.context = context;
        this.bandwidthMeter = new DefaultMediaCodecAdapterFactory(context);
        this.mediaCodecSelector = MediaCodecSelector.DEFAULT;
        this.isPixel10 = pixel;
        this.enableDecoderFallback = true;
    }

    /** The Media3 entry point: ExoPlayer.Builder(context, this) asks for the renderers here. */
    @Override
    public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener, AudioRendererEventListener audioRendererEventListener, TextOutput textRendererOutput, MetadataOutput metadataRendererOutput) {
        return buildRenderers(eventHandler, videoRendererEventListener, audioRendererEventListener, textRendererOutput, metadataRendererOutput);
    }

    public BaseRenderer[] buildRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener, AudioRendererEventListener audioRendererEventListener, TextOutput textRendererOutput, MetadataOutput metadataRendererOutput) {
        ArrayList list = new ArrayList();
        MediaCodecSelector mediaCodecSelector =this.mediaCodecSelector;
        boolean enableDecoderFallback = this.enableDecoderFallback;
        Context context = this.context;
        // Records the index where the video renderer will land, so the replacement loop only
        // inspects renderers added after this point, here just one.
        int extensionRendererIndex2 = list.size();
        long allowedVideoJoiningTimeMs = this.allowedVideoJoiningTimeMs;
        DefaultMediaCodecAdapterFactory bandwidthMeter = this.bandwidthMeter;
        MediaCodecVideoRenderer.Builder videoBuilder = new MediaCodecVideoRenderer.Builder(context);
        videoBuilder.setCodecAdapterFactory(bandwidthMeter);
        videoBuilder.setMediaCodecSelector(mediaCodecSelector);
        videoBuilder.setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs);
        videoBuilder.setEnableDecoderFallback(enableDecoderFallback);
        videoBuilder.setEventHandler(eventHandler);
        videoBuilder.setEventListener(videoRendererEventListener);
        videoBuilder.setMaxDroppedFramesToNotify(50);
        // The replacement builder below repeats every other setting but not this one.
        videoBuilder.experimentalSetLateThresholdToDropDecoderInputUs(startPositionUs);
        MediaCodecVideoRenderer videoRenderer = videoBuilder.build();
        list.add(videoRenderer);
        if (isPixel10) {
            int videoRendererIndex = extensionRendererIndex2;
            while (videoRendererIndex < list.size()) {
                BaseRenderer renderer = (BaseRenderer) list.get(videoRendererIndex);
                // The comparison is on the exact class, so only a plain MediaCodecVideoRenderer is
                // swapped and a subclass would be left in place.
                if (renderer.getClass() == MediaCodecVideoRenderer.class) {
                    MediaCodecVideoRenderer.Builder reuseBuilder = new MediaCodecVideoRenderer.Builder(context);
                    reuseBuilder.setCodecAdapterFactory(bandwidthMeter);
                    reuseBuilder.setMediaCodecSelector(mediaCodecSelector);
                    reuseBuilder.setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs);
                    reuseBuilder.setEnableDecoderFallback(enableDecoderFallback);
                    reuseBuilder.setEventHandler(eventHandler);
                    reuseBuilder.setEventListener(videoRendererEventListener);
                    reuseBuilder.setMaxDroppedFramesToNotify(50);
                    MediaCodecVideoRenderer replacement = new CodecReuseVideoRenderer(reuseBuilder);
                    // set() keeps the index, so the video renderer stays first in the list.
                    list.set(videoRendererIndex, replacement);
                }
                videoRendererIndex++;
            }
        }

        // On API 34+ builds lacking Context#getDeviceId the audio sink is built without a context.
        DefaultAudioSink audioSink;
        boolean contextDeviceIdAvailable = true;
        // Below API 34 the method lookup is skipped and the context-based sink builder is used.
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                Context.class.getMethod("getDeviceId");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                contextDeviceIdAvailable = false;
            }
        }
        // This one sink is passed to the stock audio renderer and then to its replacement; the
        // swap discards the stock renderer, so only one of them stays in the list.
        audioSink = contextDeviceIdAvailable ? new DefaultAudioSink.Builder(context).build() : new DefaultAudioSink.Builder().build();

        MediaCodecSelector mediaCodecSelector2 = this.mediaCodecSelector;
        boolean enableDecoderFallback2 = this.enableDecoderFallback;
        Context context2 = this.context;
        // Uses the same index capture as the video step, covering only the audio renderer added
        // next.
        int extensionRendererIndex3 = list.size();
        DefaultMediaCodecAdapterFactory bandwidthMeter2 = this.bandwidthMeter;
        MediaCodecAudioRenderer audioRenderer = new MediaCodecAudioRenderer(context2, bandwidthMeter2, mediaCodecSelector2, enableDecoderFallback2, eventHandler, audioRendererEventListener, audioSink);
        list.add(audioRenderer);
        if (this.enableAudioFallback) {
        while (extensionRendererIndex3 < list.size()) {
                BaseRenderer renderer2 = (BaseRenderer) list.get(extensionRendererIndex3);
                // Matches on the exact class, as for video; the repair renderer gets the same
                // arguments as the stock one, since this.bandwidthMeter is the same object as
                // bandwidthMeter2.
                if (renderer2.getClass() == MediaCodecAudioRenderer.class) {
                    MediaCodecAudioRenderer repairRenderer = new AacRepairAudioRenderer(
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
        // The text and metadata renderers deliver output on eventHandler's looper, so eventHandler
        // must not be null here.
        list.add(new TextRenderer(textRendererOutput, eventHandler.getLooper()));
        list.add(new MetadataRenderer(metadataRendererOutput, eventHandler.getLooper()));
        list.add(new MetadataRenderer(metadataRendererOutput, eventHandler.getLooper()));
        list.add(new CameraMotionRenderer());
        list.add(new ImageRenderer(new BitmapFactoryImageDecoder.Factory(this.context), null));
        // Passing a typed zero-length array makes toArray return a BaseRenderer[], which is what
        // makes the cast valid.
        BaseRenderer[] renderers = (BaseRenderer[]) list.toArray(new BaseRenderer[0]);
        return renderers;
    }
}
