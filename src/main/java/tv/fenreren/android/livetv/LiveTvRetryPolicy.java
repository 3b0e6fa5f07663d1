/*
 * Load error policy for the live player that adjusts retries to the playback state of the host's
 * LiveTvActivity. After video has rendered or content has played, non-progressive streams get at
 * least 12 retries, and transient HTTP errors back off linearly. Strict mode, progressive live
 * streams and statuses 401, 403 and 458 stop retrying at once.
 */
package tv.fenreren.android.livetv;

import android.os.BaseBundle;

import java.io.IOException;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class LiveTvRetryPolicy extends DefaultLoadErrorHandlingPolicy {
    private static final long TIME_UNSET = -9223372036854775807L;
    public final RetryPolicyHost host;

    public LiveTvRetryPolicy(RetryPolicyHost host) {
        super(9);
        this.host = host;
    }

    @Override
    public final int getMinimumLoadableRetryCount(int trackType) {
        LiveTvActivity activity = host.activity;
        return (LiveTvActivity.access$getProgressiveLive(activity)
                || !LiveTvActivity.access$getRenderedVideo(activity) && !LiveTvActivity.access$getHasPlayedContent(activity))
                ? super.getMinimumLoadableRetryCount(trackType) : 12;
    }

    @Override
    public final long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        IOException e = (IOException) loadErrorInfo.exception;
        BaseBundle attributes = app.proxy.ProxyUtils.buildErrorBundle(e);
        // The status comes from the bundle built from the exception and is 0 when the bundle has
        // none.
        int httpCode = attributes.getInt("http_status", 0);
        RetryPolicyHost host = this.host;
        LiveTvActivity activity = host.activity;

        if (host.client.connectionFactory.strictMode
                || LiveTvActivity.access$getProgressiveLive(activity)
                || httpCode == 401
                || httpCode == 403
                || httpCode == 458) {
            // Returning TIME_UNSET tells the loader not to retry, so the error becomes final.
            return TIME_UNSET;
        }

        long defaultDelay = super.getRetryDelayMsFor(loadErrorInfo);

        // Because && binds tighter than ||, the default-delay condition applies only to status 0.
        // A status-less failure is therefore transient only when the default policy would itself
        // retry it.
        boolean isTransientHttp = httpCode == 408
                || httpCode == 429
                || httpCode >= 500
                && httpCode <= 599
                || httpCode == 0
                && defaultDelay != TIME_UNSET;

        if ((LiveTvActivity.access$getRenderedVideo(activity)
                || LiveTvActivity.access$getHasPlayedContent(activity))
                && isTransientHttp) {
            int attempts = loadErrorInfo.errorCount;
            if (attempts <= 12) {
                // The delay grows by 500 ms per error and caps at 5000 ms from the tenth error on;
                // for example, error 3 waits 1500 ms. From the 13th error there are no more
                // retries.
                return Math.min(5000L, attempts * 500L);
            }
            return TIME_UNSET;
        }
        // In any other case, the default delay is used only when the exception contains no
        // provider exception.
        if (ProviderFallbackInterceptor.findProviderException(e) == null) {
            return defaultDelay;
        }
        return TIME_UNSET;
    }
}
