package tv.fenreren.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.callback.MediaHelper;
import app.control.SupportUtils;

/**
 * J26: the native player's build (720p at 3.5 Mbps, 360p at 1.2 Mbps on a low-end device whose
 * software decoding asked for it) and its player view (a TextureView surface where asked for).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativePlayerBuildTest {
    @Test
    public void capsAndSurface() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExoPlayer player = MediaHelper.createPlayer(activity, true, null);
        TrackSelectionParameters caps = player.getTrackSelectionParameters();
        assertEquals(1280, caps.maxVideoWidth);
        assertEquals(720, caps.maxVideoHeight);
        assertEquals(3_500_000, caps.maxVideoBitrate);
        player.release();
        // A low-RAM device: the software decoder takes the 360p cap once asked to, the hardware one never.
        Shadows.shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        activity.getSharedPreferences("vod_decoder_preference_v1", 0).edit().putBoolean("low_quality_required", true).apply();
        player = MediaHelper.createPlayer(activity, true, null);
        assertEquals(360, player.getTrackSelectionParameters().maxVideoHeight);
        assertEquals(1_200_000, player.getTrackSelectionParameters().maxVideoBitrate);
        player.release();
        player = MediaHelper.createPlayer(activity, false, null);
        assertEquals(720, player.getTrackSelectionParameters().maxVideoHeight);
        player.release();
        // The view draws into a TextureView when asked (API 21/22 devices), else its default surface.
        FrameLayout parent = new FrameLayout(activity);
        PlayerView texture = SupportUtils.inflatePlayerView(activity, parent, true);
        assertTrue(texture.getVideoSurfaceView() instanceof TextureView);
        PlayerView surface = SupportUtils.inflatePlayerView(activity, parent, false);
        assertTrue(surface.getVideoSurfaceView() instanceof android.view.SurfaceView);
    }
}
