package app.catalog;

import app.proxy.BodyHandler;

import c0.r0_2;

import x0.o_2;
import x0.s_2;
import x0.u_2;
import x0.x_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public final class VideoTrackFilter implements BodyHandler, f0.m, s_2 {
    public final int kind;
    public final boolean videoOnly;

    public VideoTrackFilter(int kind, boolean videoOnly) {
        this.kind = kind;
        this.videoOnly = videoOnly;
    }

    @Override
    public List a(String mimeType, boolean secure, boolean tunneling) throws u_2 {
        ArrayList arrayList = new ArrayList(x_2.d(mimeType, secure, tunneling));
        // When videoOnly is set, video codecs whose h flag is false are dropped.
        if (mimeType.startsWith("video/") && videoOnly) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                if (!((o_2) it.next()).h) {
                    it.remove();
                }
            }
        }
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            o_2 info = (o_2) it2.next();
            String name = info.a;
            mimeType.replace('/', '_');
        }
        return arrayList;
    }

    @Override
    public void c(Object obj) {
        switch (this.kind) {
            case 1:
                ((r0_2) obj).onShuffleModeEnabledChanged(this.videoOnly);
                return;
            default:
                ((r0_2) obj).onSkipSilenceEnabledChanged(this.videoOnly);
                return;
        }
    }

    @Override
    public void handleBody(String body) throws IOException, JSONException {
        // videoOnly is passed through as the processing flag.
        BodyProcessor.process(body, this.videoOnly);
    }
}
