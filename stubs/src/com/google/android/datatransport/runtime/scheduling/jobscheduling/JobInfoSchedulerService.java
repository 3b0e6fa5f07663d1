// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import android.util.Base64;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.util.PriorityMapping;

/**
 * The job that uploads one context's events. Its extras: "backendName", "priority" (int),
 * "attemptNumber" (int) and optional "extras" (Base64).
 */
public class JobInfoSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle bundle = params.getExtras();
        String backendName = bundle.getString("backendName");
        String extras = bundle.getString("extras");
        int priority = bundle.getInt("priority");
        int attemptNumber = bundle.getInt("attemptNumber");
        TransportRuntime.initialize(getApplicationContext());
        TransportContext.Builder builder = TransportContext.builder().setBackendName(backendName)
                .setPriority(PriorityMapping.valueOf(priority));
        if (extras != null) {
            builder.setExtras(Base64.decode(extras, Base64.DEFAULT));
        }
        TransportRuntime.getInstance().getUploader().upload(builder.build(), attemptNumber,
                () -> jobFinished(params, false));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
