/*
 * Narrows the base renderer's codec-reuse decision for the decoders named c2.google.avc.decoder
 * and c2.google.avc.decoder.secure. When both formats are video/avc and the base result is
 * non-zero, a change in width, height, codecs string or initialization data, or a base result
 * other than 3, turns the answer into result 0 with discard flags 2. Other decoders, other MIME
 * types and base results of 0 are returned as computed.
 */
package app.playback;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;

import java.util.Arrays;

/**
 * For Google's AVC decoders, refuses codec reuse unless both AVC formats agree in the compared
 * fields and initialization data and the base evaluation's result is 3.
 */
public final class CodecReuseVideoRenderer extends MediaCodecVideoRenderer {
    public CodecReuseVideoRenderer(MediaCodecVideoRenderer.Builder builder) {
        super(builder);
    }

    @Override
    public final DecoderReuseEvaluation canReuseCodec(MediaCodecInfo codecInfo, Format oldFormat, Format newFormat) {
        String name = codecInfo.name;
        DecoderReuseEvaluation result = super.canReuseCodec(codecInfo, oldFormat, newFormat);
        // Example: a switch from 1920x1080 to 1280x720 on c2.google.avc.decoder is refused even
        // when the base evaluation allowed reuse. Identical dimensions, codecs and initialization
        // bytes with base result 3 keep the base evaluation.
        if (result.result != 0
                && ("c2.google.avc.decoder".equals(name)
                || "c2.google.avc.decoder.secure".equals(name))
                && "video/avc".equals(oldFormat.sampleMimeType)
                && "video/avc".equals(newFormat.sampleMimeType)
                && (oldFormat.width != newFormat.width
                || oldFormat.height != newFormat.height
                || !java.util.Objects.equals(oldFormat.codecs, newFormat.codecs)
                || oldFormat.initializationData.size() != newFormat.initializationData.size()
                || !initializationDataEquals(oldFormat, newFormat)
                || result.result != 3)) {
            return new DecoderReuseEvaluation(result.decoderName, oldFormat, newFormat, 0, 2);
        }

        return result;
    }

    /**
     * The || chain above only reaches this loop when both lists have the same length, so indexing
     * newFormat by old indices stays in range; byte arrays are compared by content.
     */
    private static boolean initializationDataEquals(Format oldFormat, Format newFormat) {
        for (int i = 0; i < oldFormat.initializationData.size(); i++) {
            if (!Arrays.equals(oldFormat.initializationData.get(i), newFormat.initializationData.get(i))) {
                return false;
            }
        }
        return true;
    }
}
