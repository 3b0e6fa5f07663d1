package tv.fenreren.android.livetv;

import android.os.SystemClock;

/**
 * kind 0 renews the lease; any other kind saves recording usage.
 */
public final class DvrServiceTask implements Runnable {
    public final int kind;
    public final o4.v3_2 service;

    public DvrServiceTask(o4.v3_2 service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Renew the recording lease
                o4.v3_2 service = this.service;
                try {
                    PlaybackLease lease = ((DvrService) service.x).session;
                    if (lease != null) {
                        // A stopped service keeps its current lease without sending a heartbeat.
                        if (!((DvrService) service.x).stopped) {
                            ((DvrService) service.x).session = ((DvrService) service.x).backgroundSource.sendHeartbeat(lease, "heartbeat", ((DvrService) service.x).channelName, ((DvrService) service.x).channelGroup, null, null);
                        }
                    }
                } catch (Exception e) {
                    ((DvrService) service.x).statusText = "Recording connection needs recovery";
                    // A failed heartbeat shuts the service down only once the lease has expired;
                    // before that it only updates the status.
                    if (((DvrService) service.x).session != null && SystemClock.elapsedRealtime() >= ((DvrService) service.x).session.expiresAtMillis) {
                        ((DvrService) service.x).timedOut = true;
                        ((DvrService) service.x).shutdown();
                    }
                }
                break;
            }
            default: {
                // Store the current size and duration of the recording
                o4.v3_2 service = this.service;
                // Locks on the service so the usage read and the store update happen together.
                synchronized ((DvrService) service.x) {
                    if (((DvrService) service.x).capture != null && !((DvrService) service.x).recordingKey.isEmpty()) {
                        Recording rec = ((DvrService) service.x).recordingStore.find(((DvrService) service.x).recordingKey);
                        if (rec != null) {
                            try {
                                long[] usage = ((DvrService) service.x).capture.measureUsage();
                                rec.byteCount = usage[0];
                                rec.durationSeconds = usage[1];
                                ((DvrService) service.x).recordingStore.update(rec);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
