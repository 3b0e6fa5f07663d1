// Stand-in for Play services Status (not served): only the constructor MultiParcelCreator uses (case 26).
package com.google.android.gms.common.api;

import android.app.PendingIntent;

import connection.ActionInfo;

/**
 * Not Parcelable here, unlike Play services' Status.
 */
public final class Status {
    public final int statusCode;
    public final String statusMessage;
    public final PendingIntent pendingIntent;
    /** The nested connection result (field 4). */
    public final ActionInfo connectionResult;

    public Status(int statusCode, String statusMessage, PendingIntent pendingIntent, ActionInfo connectionResult) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.pendingIntent = pendingIntent;
        this.connectionResult = connectionResult;
    }
}
