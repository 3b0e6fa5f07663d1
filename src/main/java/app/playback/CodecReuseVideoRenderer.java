package app.playback;

import c0.s_2;

import java.util.Arrays;

import x0.o_2;

/**
 * For Google's AVC decoders, refuses codec reuse unless both AVC formats agree in the compared
 * fields and initialization data and the base evaluation's result is 3.
 */
public final class CodecReuseVideoRenderer extends h1.k_2 {
    public CodecReuseVideoRenderer(h1.i_2 builder) {
        super(builder);
    }

    @Override
    public final m0.h_2 C(o_2 codecInfo, s_2 oldFormat, s_2 newFormat) {
        String name = codecInfo.a;
        m0.h_2 result = super.C(codecInfo, oldFormat, newFormat);
        // A result of 0 already refuses reuse, so it is returned unchanged.
        if (result.d != 0
                && ("c2.google.avc.decoder".equals(name)
                || "c2.google.avc.decoder.secure".equals(name))
                && "video/avc".equals(oldFormat.n)
                && "video/avc".equals(newFormat.n)
                && (oldFormat.u != newFormat.u
                || oldFormat.v != newFormat.v
                || !java.util.Objects.equals(oldFormat.k, newFormat.k)
                || oldFormat.q.size() != newFormat.q.size()
                || !initializationDataEquals(oldFormat, newFormat)
                || result.d != 3)) {
            // Keeps the original's first field and downgrades to 0 with reason 2.
            return new m0.h_2(result.a, oldFormat, newFormat, 0, 2);
        }

        return result;
    }

    private static boolean initializationDataEquals(s_2 oldFormat, s_2 newFormat) {
        // Relies on the caller having checked equal list sizes first, or the new format's list
        // could run out.
        for (int i = 0; i < oldFormat.q.size(); i++) {
            if (!Arrays.equals((byte[]) oldFormat.q.get(i), (byte[]) newFormat.q.get(i))) {
                return false;
            }
        }
        return true;
    }
}
