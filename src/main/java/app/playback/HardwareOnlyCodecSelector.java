/*
 * Supplies the decoder list that MediaCodecUtil reports and, when hardwareOnlyVideo is set,
 * filters it down to hardware-accelerated decoders for video MIME types; audio and other types
 * pass through unfiltered.
 */
package app.playback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

/** Codec selector that, when hardwareOnlyVideo is set, drops video decoders that are not {@code hardwareAccelerated}. */
public final class HardwareOnlyCodecSelector implements MediaCodecSelector {
    /**
     * Volatile so a change made on another thread is seen by the next query.
     */
    public volatile boolean hardwareOnlyVideo;

    @Override
    public final List getDecoderInfos(String mimeType, boolean mediaCrypto, boolean tunneling) throws MediaCodecUtil.DecoderQueryException {
        // Filtering removes elements from this copy, not from the list MediaCodecUtil returned.
        ArrayList infos = new ArrayList(MediaCodecUtil.getDecoderInfos(mimeType, mediaCrypto, tunneling));
        if (hardwareOnlyVideo && mimeType.startsWith("video/")) {
            Iterator it = infos.iterator();
            while (it.hasNext()) {
                if (!((MediaCodecInfo) it.next()).hardwareAccelerated) {
                    it.remove();
                }
            }
        }
        return infos;
    }
}
