/*
 * Fetches the update policy text and downloads the APK it names into app-private storage, resuming
 * a partial file across attempts. A file is kept only when its SHA-256, package name, version and
 * signer set match the policy and the installed app. downloadUpdate first reuses a verified
 * finished file, then checks a fingerprint stored beside the partial file to decide whether
 * resuming is valid. It then loops over HTTP attempts opened by openDownloadConnection and bounded
 * by checkDownloadTimeouts, and runs verifyApk before renaming the partial file into place. Status
 * and progress go to the handler of the UpdateActivity held by the caller's MultiTypeHolder, and
 * the remaining static methods are small platform helpers.
 */
package app.updater;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.webkit.WebView;

import app.bridge.MultiTypeHolder;
import common.DownloadClock;
import app.diagnostics.DiagnosticsManager;
import app.diagnostics.UiCallbackTask;
import reporting.DiagnosticsHelper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenreren.android.updates.UpdateActivity;

/**
 * Holds only static members. The partial download is files/app-update/update.part with
 * update.part.meta beside it, and the finished APK is update.apk in the same directory.
 */
public abstract class UpdateDownloader {
    private static final String FILE_DIRECTORY = "app-update";
    /**
     * Same name as FILE_DIRECTORY, but findCompletedDownload resolves it under the cache
     * directory, not the files directory.
     */
    private static final String LEGACY_FILE_DIRECTORY = "app-update";
    private static final String UPDATE_FILE = "update.apk";
    private static final String PART_FILE = "update.part";
    private static final String META_FILE = "update.part.meta";
    private static final int BUFFER_SIZE = 65536;
    /**
     * Caps the declared size, the Content-Range total and the streamed byte count: 150 × 1024 ×
     * 1024 = 157,286,400 bytes.
     */
    private static final long MAX_APP_SIZE = 150L * 1024L * 1024L;
    /**
     * Both limits are compared against SystemClock.elapsedRealtime stamps kept in a DownloadClock.
     */
    private static final long TOTAL_TIMEOUT_MS = 30L * 60L * 1000L;
    private static final long STALL_TIMEOUT_MS = 2L * 60L * 1000L;
    /**
     * Applied per connection and cast to int milliseconds for HttpURLConnection.
     */
    private static final long CONNECT_TIMEOUT_MS = 7_000L;
    private static final long READ_TIMEOUT_MS = 10_000L;
    /**
     * With a 64 KiB buffer, a progress update is posted after roughly every four full reads
     * (262,144 bytes).
     */
    private static final long PROGRESS_INTERVAL_BYTES = 256L * 1024L;
    private static final int MAX_DOWNLOAD_ATTEMPTS = 8;
    /**
     * Consecutive failed attempts that add no bytes to the partial file; reaching this count stops
     * retrying even if attempts remain.
     */
    private static final int NO_PROGRESS_LIMIT = 3;
    private static final int MAX_POLICY_BYTES = 64 * 1024;
    private static final int NETWORK_CHANGED_PROGRESS = 4;
    private static final String UPDATE_POLICY_URL = "https://files.example/updates/android/";

    // Identifies which update a partial download belongs to.
    public static String buildFingerprint(Context context, UpdatePolicy policy) {
        // Newline separators keep the fields apart, and the hash is lower-cased so a policy that
        // only changes hex case keeps the same fingerprint.
        return context.getPackageName() + "\n" + policy.latestVersionCode + "\n"
                + policy.sha256.toLowerCase(Locale.ROOT) + "\n" + policy.apkUrl;
    }

    public static void checkDownloadTimeouts(DownloadClock clock) throws UpdateException {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes. The
        // total limit is tested first, so a download over 30 minutes reports download_time_limit
        // even if it is also stalled.
        long now = SystemClock.elapsedRealtime();
        String reason;
        if (now - clock.startRealtime >= TOTAL_TIMEOUT_MS) {
            reason = "download_time_limit";
        } else if (now - clock.lastProgressRealtime >= STALL_TIMEOUT_MS) {
            reason = "download_stalled";
        } else {
            reason = null;
        }
        if (reason != null) {
            throw new UpdateException(reason);
        }
    }

    /**
     * The class-level lock lets only one caller at a time touch update.part and its metadata. Any
     * thrown exception reaches the caller unchanged through rethrow.
     */
    public static synchronized File downloadUpdate(Context context, UpdatePolicy policy, MultiTypeHolder baseHolder) {
        try {
            // A finished APK that still verifies for this policy is returned without any network
            // access.
            File completed = findCompletedDownload(context, policy);
            if (completed != null) {
                return completed;
            }
            File directory = new File(context.getFilesDir(), FILE_DIRECTORY);
            if (!directory.exists() && !directory.mkdirs()) {
                throw new CacheSaveException(new IOException("Cannot prepare download"));
            }
            File part = new File(directory, PART_FILE);
            File meta = new File(directory, META_FILE);
            File finalFile = getUpdateFile(context);
            // A partial file that already hashes to the expected value is complete, so it is
            // verified and promoted without reconnecting.
            if (part.isFile()
                    && part.length() > 0L
                    && part.length() <= MAX_APP_SIZE
                    && verifySha256(part, policy.sha256)) {
                ((UpdateActivity) baseHolder.target).handler.post(new UpdateStatusRunnable(baseHolder, 0));
                try {
                    // verifyApk hashes the file again and also checks package, version and
                    // signers. A rejection deletes both the data and its metadata so the next call
                    // starts fresh.
                    verifyApk(context, part, policy);
                } catch (SecurityException security) {
                    part.delete();
                    meta.delete();
                    throw security;
                }
                // Clears any older cached APK first so the rename has a free target.
                if (finalFile.exists() && !finalFile.delete()) {
                    throw new CacheSaveException(new IOException("Cannot replace cached update"));
                }
                if (!part.renameTo(finalFile)) {
                    throw new CacheSaveException(new IOException("Cannot finish download"));
                }
                meta.delete();
                return finalFile;
            }

            String fingerprint = buildFingerprint(context, policy);
            // Stays empty when the metadata is missing, unreadable or over 16,384 bytes, because
            // the catch below swallows the IOException.
            String stored = "";
            if (meta.isFile()) {
                try (FileInputStream input = new FileInputStream(meta);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4_096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() + read > 16_384) {
                            throw new IOException("Invalid partial metadata");
                        }
                        output.write(buffer, 0, read);
                    }
                    stored = output.toString("UTF-8");
                } catch (IOException ignored) {
                }
            }
            // An empty or mismatched stored value means the bytes on disk belong to another
            // package, version, hash or URL, so they are discarded rather than resumed.
            if (!fingerprint.equals(stored) || part.length() > MAX_APP_SIZE) {
                part.delete();
                meta.delete();
            }
            // Written before any new bytes arrive, so data appended in this run is tagged with the
            // current update's fingerprint.
            writeMetadata(meta, fingerprint);

            ((UpdateActivity) baseHolder.target).handler.post(new UpdateStatusRunnable(baseHolder, 1));
            DownloadClock clock = new DownloadClock(0);
            // Both stamps start together, so the stall timer first measures time from the start
            // until the first byte arrives.
            clock.startRealtime = SystemClock.elapsedRealtime();
            clock.lastProgressRealtime = clock.startRealtime;
            // checksumResets allows one full restart after a hash mismatch. noProgressAttempts
            // counts failures that left the partial file no longer than before.
            int checksumResets = 0;
            int noProgressAttempts = 0;
            IOException lastFailure = null;
            for (int attempt = 0; attempt < MAX_DOWNLOAD_ATTEMPTS; attempt++) {
                // Checked before each attempt so a cancelled thread does not open another
                // connection.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Update cancelled");
                }
                checkDownloadTimeouts(clock);
                // The resume offset is the current partial length, for example 1,000 bytes yields
                // a Range request of bytes=1000-.
                long start = part.isFile() ? part.length() : 0L;
                long attemptStart = start;
                HttpURLConnection connection = null;
                try {
                    connection = openDownloadConnection(start, policy.apkUrl);
                    int code = connection.getResponseCode();
                    long end = -1L;
                    long total = -1L;
                    // Reset so that a full 200 response rewrites the file from byte 0 instead of
                    // appending to stale bytes.
                    start = 0L;
                    if (code == HttpURLConnection.HTTP_PARTIAL) {
                        String range = connection.getHeaderField("Content-Range");
                        // For example, "bytes 1000-4999/5000" gives start 1000, end 4999 and total
                        // 5000.
                        Matcher matcher = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
                                .matcher(range == null ? "" : range);
                        if (!matcher.matches()) {
                            throw new InvalidRangeException();
                        }
                        try {
                            start = Long.parseLong(matcher.group(1));
                            end = Long.parseLong(matcher.group(2));
                            total = Long.parseLong(matcher.group(3));
                        } catch (NumberFormatException ignored) {
                            throw new InvalidRangeException();
                        }
                        // The server must resume exactly at the requested offset and describe a
                        // well-formed range whose total fits the size cap.
                        if (start != attemptStart || end < start || total <= end || total > MAX_APP_SIZE) {
                            throw new InvalidRangeException();
                        }
                    } else {
                        // Without a parsable Content-Length, total stays -1 and the final length
                        // check is skipped.
                        String value = connection.getHeaderField("Content-Length");
                        if (value != null) {
                            try {
                                total = Long.parseLong(value);
                            } catch (NumberFormatException ignored) {
                                total = -1L;
                            }
                        }
                    }
                    if (total > MAX_APP_SIZE) {
                        throw new UpdateException("download_size_limit");
                    }
                    if (attempt > 0) {
                        ((UpdateActivity) baseHolder.target).handler.post(new UpdateStatusRunnable(baseHolder, 1));
                    }
                    ((UpdateActivity) baseHolder.target).handler.post(
                            new DownloadProgressRunnable(baseHolder, total, start));
                    // Counts from the confirmed offset, so the size checks and progress apply to
                    // the whole file, not just this response.
                    long downloaded = start;
                    try (InputStream input = connection.getInputStream()) {
                        FileOutputStream opened;
                        try {
                            // Appends only when a 206 confirmed a nonzero start. Otherwise the
                            // file is truncated.
                            opened = new FileOutputStream(part, start > 0);
                        } catch (IOException failure) {
                            throw new CacheSaveException(failure);
                        }
                        try (FileOutputStream output = opened) {
                            byte[] buffer = new byte[BUFFER_SIZE];
                            int read;
                            long lastProgress = downloaded;
                            while ((read = input.read(buffer)) != -1) {
                                if (Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedIOException("Update cancelled");
                                }
                                // Runs on every read, so a trickle that never stalls still hits
                                // the 30-minute total limit.
                                checkDownloadTimeouts(clock);
                                downloaded += read;
                                if (downloaded > MAX_APP_SIZE) {
                                    throw new UpdateException("download_size_limit");
                                }
                                try {
                                    output.write(buffer, 0, read);
                                } catch (IOException failure) {
                                    throw new CacheSaveException(failure);
                                }
                                long now = SystemClock.elapsedRealtime();
                                // Only reads that delivered bytes refresh the stall timer.
                                if (read > 0) {
                                    clock.lastProgressRealtime = now;
                                }
                                if (downloaded - lastProgress >= PROGRESS_INTERVAL_BYTES) {
                                    ((UpdateActivity) baseHolder.target).handler.post(
                                            new DownloadProgressRunnable(baseHolder, total, downloaded));
                                    lastProgress = downloaded;
                                }
                            }
                            try {
                                // Forces the bytes to storage before the length checks and
                                // verification, so a resume after a crash sees written data.
                                output.getFD().sync();
                            } catch (IOException failure) {
                                throw new CacheSaveException(failure);
                            }
                        }
                    }
                    // With end 4999, exactly 5,000 bytes must be on disk: more means the server
                    // sent past its range, fewer means the stream ended early.
                    if (code == HttpURLConnection.HTTP_PARTIAL && downloaded > end + 1) {
                        throw new InvalidRangeException();
                    }
                    if (code == HttpURLConnection.HTTP_PARTIAL && downloaded < end + 1) {
                        throw new EOFException("Update range interrupted");
                    }
                    // Also catches a 200 response whose body is shorter or longer than its
                    // Content-Length.
                    if (total >= 0 && downloaded != total) {
                        throw new EOFException("Update transfer incomplete");
                    }

                    ((UpdateActivity) baseHolder.target).handler.post(new UpdateStatusRunnable(baseHolder, 0));
                    try {
                        // Only a verified file is promoted. The catch below decides whether a
                        // rejected file earns a restart.
                        verifyApk(context, part, policy);
                    } catch (UpdateSecurityException security) {
                        part.delete();
                        meta.delete();
                        // Only the first checksum mismatch, with at least one attempt left, is
                        // retried. Package, version, debuggable and signer failures end the
                        // download immediately.
                        if (!"checksum_mismatch".equals(security.policy) || checksumResets != 0
                                || attempt + 1 >= MAX_DOWNLOAD_ATTEMPTS) {
                            throw security;
                        }
                        checksumResets++;
                        // A restart that received bytes clears the no-progress count so it does
                        // not cut the next attempt short.
                        if (downloaded > start) {
                            noProgressAttempts = 0;
                        }
                        // The metadata was just deleted, so it is rewritten; the next attempt then
                        // finds a matching fingerprint and downloads from byte 0.
                        writeMetadata(meta, fingerprint);
                        ((UpdateActivity) baseHolder.target).handler.post(
                                new UiCallbackTask(attempt + 1, NETWORK_CHANGED_PROGRESS, baseHolder));
                        // Skips the backoff sleep and diagnostics, moving straight to the next
                        // attempt.
                        continue;
                    }
                    if (finalFile.exists() && !finalFile.delete()) {
                        throw new CacheSaveException(new IOException("Cannot replace cached update"));
                    }
                    if (!part.renameTo(finalFile)) {
                        throw new CacheSaveException(new IOException("Cannot finish download"));
                    }
                    meta.delete();
                    return finalFile;
                } catch (IOException failure) {
                    // A bad range or a 416 response means the stored offset cannot be resumed, so
                    // the partial file is removed and the next attempt requests the whole file.
                    if (failure instanceof InvalidRangeException) {
                        part.delete();
                    } else if ((failure instanceof HttpStatusException
                            && ((HttpStatusException) failure).code == 416)) {
                        part.delete();
                    }
                    // Cancellation, UpdateException (time, stall or size limits) and
                    // CacheSaveException (local storage errors) are not retried.
                    if (Thread.currentThread().isInterrupted()
                            || failure instanceof UpdateException || failure instanceof CacheSaveException) {
                        throw failure;
                    }
                    // Compares the partial length with start, which by now is the offset confirmed
                    // by the response (0 after a 200) or the requested offset if no response code
                    // was read.
                    if (part.length() > start) {
                        noProgressAttempts = 0;
                    } else {
                        noProgressAttempts++;
                    }
                    int nextAttempt = attempt + 1;
                    // No-progress counts 0 or 1 wait 1 s and a count of 2 waits 2 s. A third
                    // no-progress failure or the eighth attempt yields -1, which rethrows.
                    long backoff = nextAttempt < MAX_DOWNLOAD_ATTEMPTS && noProgressAttempts < NO_PROGRESS_LIMIT
                            ? (noProgressAttempts <= 1 ? 1_000L : 2_000L)
                            : -1L;
                    lastFailure = failure;
                    try {
                        // Each failed attempt is recorded with its next attempt number and current
                        // partial size, including the final failure, before any rethrow.
                        JSONObject data = DiagnosticsHelper.buildTransferEvent(context, part, failure)
                                .put("stage", "retry")
                                .put("name", DiagnosticsHelper.exceptionName(failure))
                                .put("attempt", nextAttempt)
                                .put("bytes", part.length());
                        DiagnosticsManager.recordCriticalEvent("update_transfer", data);
                    } catch (JSONException ignored) {
                    }
                    if (backoff < 0) {
                        throw failure;
                    }
                    // Releases the socket before sleeping; clearing the reference keeps the
                    // finally block from disconnecting twice.
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }
                    ((UpdateActivity) baseHolder.target).handler.post(
                            new UiCallbackTask(nextAttempt, NETWORK_CHANGED_PROGRESS, baseHolder));
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag that Thread.sleep cleared, so callers can
                        // still see the cancellation.
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Update cancelled");
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            // Rethrows the most recent failure when the loop runs out of attempts.
            throw lastFailure == null ? new IOException("Update transfer failed") : lastFailure;
        } catch (Exception error) {
            // Catches every exception and rethrows it unchanged, letting checked exceptions leave
            // a method that declares none.
            throw rethrow(error);
        }
    }

    public static String fetchUpdatePolicy(Context context) throws IOException, URISyntaxException {
        // The millisecond query parameter gives each check a distinct URL. With start 0,
        // openDownloadConnection returns only on a 200 response.
        HttpURLConnection connection = openDownloadConnection(0L, UPDATE_POLICY_URL
                + context.getPackageName() + ".json?check=" + System.currentTimeMillis());
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4_096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Rejects the body once it would exceed 64 KiB, before the excess is buffered.
                if (output.size() + read > MAX_POLICY_BYTES) {
                    throw new IOException("Update policy too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public static int getIconResId(Object icon) {
        // Parameters are typed Object and cast to android.graphics.drawable.Icon; any other
        // argument throws ClassCastException.
        return ((Icon) icon).getResId();
    }

    public static String getIconResPackage(Object icon) {
        return ((Icon) icon).getResPackage();
    }

    /**
     * Thin delegates to DisplayCutout; callers supply a non-null cutout.
     */
    public static int getSafeInsetBottom(DisplayCutout cutout) {
        return cutout.getSafeInsetBottom();
    }

    public static int getSafeInsetLeft(DisplayCutout cutout) {
        return cutout.getSafeInsetLeft();
    }

    public static int getSafeInsetRight(DisplayCutout cutout) {
        return cutout.getSafeInsetRight();
    }

    public static int getSafeInsetTop(DisplayCutout cutout) {
        return cutout.getSafeInsetTop();
    }

    public static int getIconType(Object icon) {
        return ((Icon) icon).getType();
    }

    public static Uri getIconUri(Object icon) {
        return ((Icon) icon).getUri();
    }

    public static ClassLoader getWebViewClassLoader() {
        // Delegates to WebView's static accessor.
        return WebView.getWebViewClassLoader();
    }

    /** Same as {@link #isPopdroidProcess(Context)}, under the name the crash-report keys use. */
    public static boolean isSdkProcess(Context context) {
        return isPopdroidProcess(context);
    }

    public static boolean isPopdroidProcess(Context context) {
        // True only in the process whose name is the package name followed by ":popdroid".
        return getProcessName().equals(context.getPackageName() + ":popdroid");
    }

    public static boolean verifySha256(File file, String expected) throws IOException, NoSuchAlgorithmException {
        // The hex comparison ignores case, so an upper- or lower-case expected value both match.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte item : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString().equalsIgnoreCase(expected);
    }

    public static String getProcessName() {
        // Application.getProcessName exists from API 28 (P), so only older releases fall through
        // to /proc.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        // Older releases: the process name is the first NUL-terminated entry of the command line.
        try (FileInputStream input = new FileInputStream("/proc/self/cmdline")) {
            // Reads at most 256 bytes in one call; a longer name is cut at that length.
            byte[] buffer = new byte[256];
            int read = input.read(buffer);
            int length = 0;
            // Stops at the first NUL, or at the bytes read. If read is -1 the loop does not run
            // and the method throws.
            while (length < read && buffer[length] != 0) {
                length++;
            }
            if (length > 0) {
                return new String(buffer, 0, length, StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {
        }
        throw new IllegalStateException("Cannot identify application process");
    }

    public static File findCompletedDownload(Context context, UpdatePolicy policy)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // A finished file that fails verification is deleted, so a stale or foreign APK is not
        // offered again.
        File finalFile = getUpdateFile(context);
        if (finalFile.exists()) {
            try {
                verifyApk(context, finalFile, policy);
                return finalFile;
            } catch (SecurityException ignored) {
                finalFile.delete();
            }
        }
        // Checks the older location under the cache directory and moves a verified copy into the
        // files directory.
        File legacy = new File(context.getCacheDir(), LEGACY_FILE_DIRECTORY + "/" + UPDATE_FILE);
        if (legacy.exists()) {
            try {
                verifyApk(context, legacy, policy);
                File directory = finalFile.getParentFile();
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new CacheSaveException(new IOException("Cannot prepare download"));
                }
                // If the rename fails, the method falls through and returns null, so the caller
                // downloads again.
                if (legacy.renameTo(finalFile)) {
                    return finalFile;
                }
            } catch (SecurityException ignored) {
            }
        }
        return null;
    }

    public static HttpURLConnection openDownloadConnection(long start, String initialUrl)
            throws IOException, URISyntaxException {
        String currentUrl = initialUrl;
        // redirects counts followed hops. At the sixth non-final response the loop throws, so at
        // most five redirects are followed.
        for (int redirects = 0; ; redirects++) {
            // Every URL, including each resolved redirect target, passes through
            // UpdatePolicy.parseTrustedUrl before a connection is opened.
            URL url = UpdatePolicy.parseTrustedUrl(currentUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are handled by hand so each hop can be re-parsed and the Range header
            // resent.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout((int) CONNECT_TIMEOUT_MS);
            connection.setReadTimeout((int) READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            // Identity encoding keeps the received bytes equal to the file bytes, so Range offsets
            // and Content-Length match what is written to disk.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            connection.setRequestProperty(
                    "User-Agent",
                    "Acme-Android-Updater/1");
            connection.setRequestProperty("Cache-Control", "no-cache");
            boolean keepConnection = false;
            try {
                int code = connection.getResponseCode();
                // 206 is accepted only for a ranged request; callers still check Content-Range
                // themselves.
                if (code == HttpURLConnection.HTTP_OK
                        || (start > 0 && code == HttpURLConnection.HTTP_PARTIAL)) {
                    keepConnection = true;
                    return connection;
                }
                // Non-redirect codes, such as 416 for an unsatisfiable range, are raised as
                // HttpStatusException carrying the code.
                if (redirects >= 5 || (code != HttpURLConnection.HTTP_MOVED_PERM
                        && code != HttpURLConnection.HTTP_MOVED_TEMP
                        && code != HttpURLConnection.HTTP_SEE_OTHER
                        && code != 307 && code != 308)) {
                    throw new HttpStatusException(code);
                }
                String location = connection.getHeaderField("Location");
                if (location == null) {
                    throw new IOException("Missing download redirect");
                }
                // A relative Location header is resolved against the URL that produced the
                // redirect.
                currentUrl = UpdatePolicy.parseTrustedUrl(
                        new URL(connection.getURL(), location).toString()).toString();
            } finally {
                // Every path except a successful return releases the connection, including
                // redirects and exceptions.
                if (!keepConnection) {
                    connection.disconnect();
                }
            }
        }
    }

    public static File getUpdateFile(Context context) {
        // Shared by downloadUpdate and findCompletedDownload so both use the same finished-file
        // location.
        return new File(context.getFilesDir(), FILE_DIRECTORY + "/" + UPDATE_FILE);
    }

    /** Same as {@link #getCutoutInsets(Activity, boolean)}, under the name the player panes use. */
    public static Rect getDisplayCutoutRect(Activity activity, boolean useCutout) {
        return getCutoutInsets(activity, useCutout);
    }

    public static Rect getCutoutInsets(Activity activity, boolean useCutout) {
        // Returns an all-zero Rect when cutouts are off, before API 28, when no root insets are
        // attached yet, or when there is no cutout.
        Rect insets = new Rect();
        if (useCutout && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = windowInsets == null ? null : windowInsets.getDisplayCutout();
            if (cutout != null) {
                insets.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(),
                        cutout.getSafeInsetBottom());
            }
        }
        return insets;
    }

    public static void setNoSemanticAction(Notification.Action.Builder builder) {
        // 0 is the platform's SEMANTIC_ACTION_NONE value.
        builder.setSemanticAction(0);
    }

    @SuppressWarnings("deprecation")
    public static HashSet<String> getSignerCertificates(PackageInfo packageInfo) {
        Signature[] signatures = null;
        // From API 28, signingInfo gives the current signers; the deprecated signatures field is
        // the fallback when that yields nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        }
        if (signatures == null || signatures.length == 0) {
            signatures = packageInfo.signatures;
        }
        HashSet<String> result = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                // Comparing signers as a set of strings ignores order and duplicates.
                result.add(signature.toCharsString());
            }
        }
        return result;
    }

    public static void verifyApk(Context context, File file, UpdatePolicy policy)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // The hash is checked before any PackageManager parsing, so a mismatched file fails with
        // checksum_mismatch, which downloadUpdate may retry once.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte item : digest.digest()) {
            hex.append(String.format(java.util.Locale.ROOT, "%02x", item & 0xff));
        }
        if (!hex.toString().equalsIgnoreCase(policy.sha256)) {
            throw new UpdateSecurityException("checksum_mismatch");
        }

        PackageManager packageManager = context.getPackageManager();
        // Both flags are requested from API 28 so getSignerCertificates can use signingInfo or
        // fall back to signatures.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
        // Parses the archive without installing it. A file that is not a readable APK returns null
        // and fails as invalid_apk.
        PackageInfo downloaded = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo current = packageManager.getPackageInfo(context.getPackageName(), flags);
        if (downloaded == null) {
            throw new UpdateSecurityException("invalid_apk");
        }
        if (!current.packageName.equals(downloaded.packageName)) {
            throw new UpdateSecurityException("package_mismatch");
        }

        long downloadedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloaded.getLongVersionCode()
                : downloaded.versionCode;
        long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? current.getLongVersionCode()
                : current.versionCode;
        // The version must equal the policy and exceed the installed one: installed 41 with policy
        // 42 accepts 42 and rejects 41 or 43.
        if (downloadedVersion != policy.latestVersionCode || downloadedVersion <= installedVersion) {
            throw new UpdateSecurityException("version_mismatch");
        }
        // A missing applicationInfo is treated the same as a debuggable build.
        if (downloaded.applicationInfo == null
                || (downloaded.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            throw new UpdateSecurityException("debuggable_apk");
        }

        HashSet<String> downloadedSigners = getSignerCertificates(downloaded);
        HashSet<String> currentSigners = getSignerCertificates(current);
        // An empty set on either side is rejected before comparing, so two unreadable signer lists
        // never count as equal.
        if (downloadedSigners.isEmpty() || currentSigners.isEmpty()) {
            throw new UpdateSecurityException("signer_unavailable");
        }
        // The downloaded APK must have exactly the installed app's signer set.
        if (!downloadedSigners.equals(currentSigners)) {
            throw new UpdateSecurityException("signer_mismatch");
        }
    }

    public static void writeMetadata(File meta, String value) throws IOException {
        FileOutputStream opened;
        try {
            // Overwrites rather than appends, so the file holds only the latest fingerprint. Open,
            // write and sync failures surface as CacheSaveException.
            opened = new FileOutputStream(meta, false);
        } catch (IOException failure) {
            throw new CacheSaveException(failure);
        }
        try (FileOutputStream output = opened) {
            try {
                output.write(value.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            } catch (IOException failure) {
                throw new CacheSaveException(failure);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original exception is thrown unchanged
        // and the return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
