package app.playback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import x0.o_2;
import x0.s_2;
import x0.u_2;
import x0.x_2;

/** Codec selector that, when hardwareOnlyVideo is set, drops video decoders without flag {@code h}. */
public final class HardwareOnlyCodecSelector implements s_2 {
    public volatile boolean hardwareOnlyVideo;

    @Override
    public final List a(String mimeType, boolean mediaCrypto, boolean tunneling) throws u_2 {
        // Copied into a new list so removals do not touch the list returned by the lookup.
        ArrayList infos = new ArrayList(x_2.d(mimeType, mediaCrypto, tunneling));
        // Only video types are filtered; audio and others always keep every decoder.
        if (hardwareOnlyVideo && mimeType.startsWith("video/")) {
            Iterator it = infos.iterator();
            while (it.hasNext()) {
                if (!((o_2) it.next()).h) {
                    it.remove();
                }
            }
        }
        return infos;
    }
}
