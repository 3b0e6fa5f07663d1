// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.util.PriorityMapping;

/**
 * The alarm that uploads one context's events. The intent's data carries the query parameters
 * "backendName", "priority" and optional "extras" (Base64); the extra "attemptNumber" is an int.
 */
public class AlarmManagerSchedulerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String backendName = data.getQueryParameter("backendName");
        String extras = data.getQueryParameter("extras");
        String priority = data.getQueryParameter("priority");
        int attemptNumber = intent.getExtras() == null ? 1 : intent.getExtras().getInt("attemptNumber");
        TransportRuntime.initialize(context);
        TransportContext.Builder builder = TransportContext.builder().setBackendName(backendName)
                .setPriority(PriorityMapping.valueOf(priority == null ? 0 : Integer.parseInt(priority)));
        if (extras != null) {
            builder.setExtras(Base64.decode(extras, Base64.DEFAULT));
        }
        TransportRuntime.getInstance().getUploader().upload(builder.build(), attemptNumber, () -> { });
    }
}
