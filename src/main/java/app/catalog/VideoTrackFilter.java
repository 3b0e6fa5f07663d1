/*
 * Serves three roles from one boolean flag: as a codec selector it can limit video decoders to
 * hardware-accelerated ones, as a player listener event it reports the flag as a shuffle-mode or
 * skip-silence change depending on kind, and as a body handler it passes the flag to
 * BodyProcessor.
 */
package app.catalog;

import app.proxy.BodyHandler;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public final class VideoTrackFilter implements BodyHandler, ListenerSet.Event, MediaCodecSelector {
    public final int kind;
    public final boolean videoOnly;

    public VideoTrackFilter(int kind, boolean videoOnly) {
        this.kind = kind;
        this.videoOnly = videoOnly;
    }

    @Override
    public List getDecoderInfos(String mimeType, boolean secure, boolean tunneling) throws MediaCodecUtil.DecoderQueryException {
        // Copying the list lets decoders be removed without changing the list MediaCodecUtil
        // returned.
        ArrayList arrayList = new ArrayList(MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling));
        // Audio and other types are never filtered; a video type with no hardware decoder yields
        // an empty list.
        if (mimeType.startsWith("video/") && videoOnly) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                if (!((MediaCodecInfo) it.next()).hardwareAccelerated) {
                    it.remove();
                }
            }
        }
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            MediaCodecInfo info = (MediaCodecInfo) it2.next();
            String name = info.name;
            mimeType.replace('/', '_');
        }
        return arrayList;
    }

    @Override
    public void invoke(Object obj) {
        switch (this.kind) {
            case 1:
                ((Player.Listener) obj).onShuffleModeEnabledChanged(this.videoOnly);
                return;
            // Any kind other than 1 is reported as a skip-silence change.
            default:
                ((Player.Listener) obj).onSkipSilenceEnabledChanged(this.videoOnly);
                return;
        }
    }

    @Override
    public void handleBody(String body) throws IOException, JSONException {
        BodyProcessor.process(body, this.videoOnly);
    }
}
