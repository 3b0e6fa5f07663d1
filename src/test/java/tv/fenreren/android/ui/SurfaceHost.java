package tv.fenreren.android.ui;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView: Robolectric's holder has no Surface at all (getSurface() is
 * null, where a device gives one); this one hands out a valid 1280x720 Surface, as a TV's compositor would:
 * the producer end of a buffer queue (an ImageReader's), valid under native graphics (the runner) and legacy
 * graphics alike, where a Surface over {@code new SurfaceTexture(0)} has no native object under native graphics.
 */
@Implements(SurfaceView.class)
public class SurfaceHost extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /**
     * The TV's video decoder beside its surfaces: H.264 (Baseline, up to 1080p) in software;
     * Robolectric's codec copies its input.
     */
    public static void addH264Decoder() {
        android.media.MediaFormat avc = new android.media.MediaFormat();
        avc.setString(android.media.MediaFormat.KEY_MIME, "video/avc");
        avc.setInteger("width", 16);
        avc.setInteger("max-width", 1920);
        avc.setInteger("height", 16);
        avc.setInteger("max-height", 1080);
        android.media.MediaCodecInfo.CodecProfileLevel baseline = new android.media.MediaCodecInfo.CodecProfileLevel();
        baseline.profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.avc.decoder").setIsSoftwareOnly(true).setIsHardwareAccelerated(false)
                .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[] {baseline})
                        .setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("c2.android.avc.decoder",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    /**
     * Robolectric's native graphics look their NIO buffer classes up (java/nio/ShortBuffer, ...) once per JVM, at the
     * first native call that touches a buffer, through one shared JNIEnv slot: when two threads make that first call
     * together (a poster's worker and the main thread), the lookup runs on the other thread's JNIEnv, fails and
     * aborts the JVM (exit 134). One buffer copied here, on the test's thread before the activity starts its
     * workers, makes the lookup happen there alone (a plain Java copy under legacy graphics).
     */
    public static void loadNativeBuffers() {
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    static final class Holder extends FakeSurfaceHolder {
        final ImageReader queue = ImageReader.newInstance(1280, 720, PixelFormat.RGBA_8888, 2);
        final Surface surface = queue.getSurface();

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public android.graphics.Rect getSurfaceFrame() {
            return new android.graphics.Rect(0, 0, 1280, 720);
        }
    }
}
