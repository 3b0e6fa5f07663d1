package tv.fenreren.android.livetv;

import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fetches the live streams of one Xtream category ({@code streamsUrl}&category_id=id) and offers
 * its channels to {@code queue} (waiting while it is full, until cancelled). The first failure is
 * kept in {@code failure}; the latch counts down in every case.
 */
public final class CategoryFetchTask implements Runnable {
    public final PlaylistCancelTracker token;
    public final String categoryId;
    public final String categoryName;
    public final String streamsUrl;
    public final String baseUrl;
    public final ArrayBlockingQueue queue;
    public final AtomicReference<Exception> failure;
    public final CountDownLatch latch;

    public CategoryFetchTask(PlaylistCancelTracker token, String categoryId, String categoryName, String streamsUrl,
                             String baseUrl, ArrayBlockingQueue queue, AtomicReference<Exception> failure,
                             CountDownLatch latch) {
        this.token = token;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.streamsUrl = streamsUrl;
        this.baseUrl = baseUrl;
        this.queue = queue;
        this.failure = failure;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            LinkedHashMap<String, String> category = new LinkedHashMap<>();
            category.put(categoryId, categoryName);
            // PlaylistTask's channel role offers each channel to the queue, checking the token
            // while it waits.
            PlaylistTask sink = new PlaylistTask(3, queue, token);
            // The category id is URL-encoded before it is joined, so an id such as "a&b" cannot
            // add a parameter. streamsUrl must already carry a query string, because "&" is
            // appended.
            session.ParcelReader.fetchJson(streamsUrl + "&category_id=" + XtreamUtils.urlEncode(categoryId), token,
                    true, true, (reader, url) -> XtreamUtils.parseLiveStreams(baseUrl, reader, category, token, sink, true));
        } catch (Exception e) {
            // The first failure among the tasks that share this reference is kept. Later failures
            // are dropped.
            failure.compareAndSet(null, e);
        } finally {
            // This runs in finally, so a thread waiting on the latch is released after a failure
            // or a cancellation too.
            latch.countDown();
        }
    }
}
