/*
 * Answers whether a MIME type has any decoder flagged secure and memoizes the answer in a static
 * concurrent map. A null type instead asks whether any of the five listed video types qualifies.
 */
package app.playback;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Iterator;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

/** Caches, per MIME type, whether any listed decoder is {@code secure}; a failed lookup counts as supported. */
public abstract class CodecSupport {
    public static final ConcurrentHashMap supportCache = new ConcurrentHashMap();

    public static boolean isAnyVideoTypeSupported() {
        String[] types = new String[]{"video/avc", "video/hevc", "video/mpeg2", "video/x-vnd.on2.vp9", "video/av01"};
        for (int i = 0; i < types.length; i++) {
            if (isMimeTypeSupported(types[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMimeTypeSupported(String mimeType) {
        if (mimeType == null) {
            return isAnyVideoTypeSupported();
        }
        Boolean cached = (Boolean) supportCache.get(mimeType);
        if (cached != null) {
            return cached;
        }
        // Starts true so that a query that throws leaves the answer true, and that answer is
        // cached like any other.
        boolean supported = true;
        try {
            Iterator it = MediaCodecUtil.getDecoderInfos(mimeType, false, false).iterator();
            while (true) {
                // An exhausted list, including an empty one, means no secure decoder was found;
                // the first secure decoder ends the scan with true.
                if (!it.hasNext()) {
                    supported = false;
                    break;
                } else if (((MediaCodecInfo) it.next()).secure) {
                    break;
                }
            }
        } catch (Exception | LinkageError e) {
        }
        supportCache.put(mimeType, supported);
        return supported;
    }
}
