package com.bravemex.protobuf;

import android.content.Context;

/**
 * The install campaign sent with announcement requests: the stored original campaign, else the
 * new install identity, else "internal_camp01"; "" when none is usable.
 */
public final class StringUtils {
    private StringUtils() {}

    public static String getCampaign(Context context) {
        throw new UnsupportedOperationException("not yet: Device prompts, home launcher, announcements");
    }
}
