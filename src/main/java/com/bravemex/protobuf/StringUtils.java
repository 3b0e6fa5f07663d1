package com.bravemex.protobuf;

import android.content.Context;

/**
 * The install campaign sent with announcement requests: the stored original campaign, else the
 * new install identity, else "internal_camp01"; "" when none is usable.
 */
public final class StringUtils {
    private StringUtils() {}

    /**
     * Read through the shared state (TransportBridge's reader), which also stores the chosen
     * campaign as "advertiser_original_campaign" when it held none; "" if the state is unusable.
     */
    public static String getCampaign(Context context) {
        Object campaign = app.control.SupportUtils.updateSharedState(context, new eventstore.TransportBridge(20));
        // A null result becomes "". A non-String result would fail the cast.
        return campaign == null ? "" : (String) campaign;
    }
}
