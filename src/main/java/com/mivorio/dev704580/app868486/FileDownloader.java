package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A {@link IntentService} subclass for downloading files on a background thread. The progress of the download is
 * communicated with a local {@link android.content.Intent} broadcast (see {@link #ACTION_PROGRESS}) containing the
 * following extras:
 * <dl>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.FROM_URI} (String)</dt>
 *     <dd>The URI that was originally passed in via the {@code extra.FROM_URI} (see below)</dd>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.PROGRESS_BYTES} (long)</dt>
 *     <dd>The number of bytes downloaded thus far</dd>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.TOTAL_BYTES} (long)</dt>
 *     <dd>The total number of bytes of this file</dd>
 * </dl>
 * <p>
 * When the download starts ({@link #ACTION_DOWNLOADING}) and when it has finished ({@link #ACTION_DOWNLOADED}) a
 * broadcast is sent with the following extras:
 * <dl>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.FROM_URI} (String)</dt>
 *     <dd>The URI that was originally passed in via the {@code extra.FROM_URI} (see below)</dd>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.TO_PATH} (String)</dt>
 *     <dd>The absolute path to the downloaded file</dd>
 * </dl>
 * <p>
 * If an error occurs then an {@link android.content.Intent} broadcast is sent to the current application with the
 * following extras:
 * <dl>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.FROM_URI} (String, optional)</dt>
 *     <dd>The URI that was originally passed in via the {@code extra.FROM_URI} (see below)</dd>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE} (String)</dt>
 *     <dd>A human readable error message describing the error</dd>
 * </dl>
 * <p>
 * This service supports cancelling a download by sending it an {@link android.content.Intent} with action {@code
 * com.mivorio.dev704580.app868486.FileDownloader.action.CANCEL} and the following extras:
 * <dl>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.FROM_URI} (String, optional)</dt>
 *     <dd>The URI of the download that is being cancelled; if absent the current download is cancelled</dd>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.TIMESTAMP} (long, optional)</dt>
 *     <dd>The cancel request is ignored if it is older than the timestamp of the current download</dd>
 * </dl>
 * <p>
 * If the download is cancelled an {@link android.content.Intent} broadcast is sent to the current application with the
 * following extras:
 * <dl>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.FROM_URI} (String)</dt>
 *     <dd>The URI that was originally passed in via the {@code extra.FROM_URI} (see below)</dd>
 * </dl>
 * <p>
 * To start the download an {@link android.content.Intent} is sent to this service with the following extras:
 * <dl>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.FROM_URI} (String)</dt>
 *     <dd>The URI of the file to download</dd>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.TO_PATH} (String)</dt>
 *     <dd>The path to download the file to. If this is an existing directory then the filename is guessed from
 *     the URI</dd>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.TIMESTAMP} (long, optional)</dt>
 *     <dd>The time of the download request</dd>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.ACCEPT_HEADER} (String, optional)</dt>
 *     <dd>The MIME types to include in the {@code Accept} header</dd>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.UNACCEPTABLE_MIME_TYPES} (String list of MIME types,
 *     optional)</dt>
 *     <dd>The list of MIME types that are not accepted for the download</dd>
 *     <dt>{@code com.mivorio.dev704580.app868486.extra.OVERWRITE} (boolean, optional, defaults to true)</dt>
 *     <dd>Whether to overwrite an existing file of the same name</dd>
 * </dl>
 * <p>
 * Each broadcast also carries the extras of the {@link android.content.Intent} that triggered it.
 */
public class FileDownloader extends IntentService {

    /**
     * The name of the action that cancels this service.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev704580.app868486.FileDownloader.action.CANCEL";

    /**
     * The extra identifying the URI of the desired file.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev704580.app868486.extra.FROM_URI";

    /**
     * The extra identifying the path this file should be downloaded to.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev704580.app868486.extra.TO_PATH";

    /**
     * The extra identifying the accepted MIME types. The content types are used to specify the {@code Accept}
     * header.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev704580.app868486.extra.ACCEPT_HEADER";

    /**
     * The extra specifying the list of MIME types that are not accepted for the download.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev704580.app868486.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The extra specifying whether the download should be overwritten if the target file exists.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev704580.app868486.extra.OVERWRITE";

    /**
     * The extra specifying the number of bytes already downloaded.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev704580.app868486.extra.PROGRESS_BYTES";

    /**
     * The extra specifying the total number of bytes.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev704580.app868486.extra.TOTAL_BYTES";

    /**
     * The extra specifying the message for an error broadcast (see {@link #ACTION_ERROR}).
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE";

    /**
     * The action for a broadcast that indicates download progress.
     */
    public static final String ACTION_PROGRESS =
            "com.mivorio.dev704580.app868486.FileDownloader.broadcast.PROGRESS";

    /**
     * The action for a broadcast that indicates an error has occurred.
     */
    public static final String ACTION_ERROR = "com.mivorio.dev704580.app868486.FileDownloader.broadcast.ERROR";

    /**
     * The action for a broadcast that indicates the file is being downloaded.
     */
    public static final String ACTION_DOWNLOADING =
            "com.mivorio.dev704580.app868486.FileDownloader.broadcast.DOWNLOADING";

    /**
     * The action for a broadcast that indicates the file was successfully downloaded.
     */
    public static final String ACTION_DOWNLOADED =
            "com.mivorio.dev704580.app868486.FileDownloader.broadcast.DOWNLOADED";

    /**
     * The action for a broadcast that indicates the download was cancelled.
     */
    public static final String ACTION_CANCELLED =
            "com.mivorio.dev704580.app868486.FileDownloader.broadcast.CANCELLED";

    /**
     * These three fields are written on the main thread in onStartCommand and read on the
     * IntentService worker thread, so they are volatile to keep writes visible across threads.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * This listener is replaced for every download, so a cancel only reaches the transfer that is
     * currently running.
     */
    ProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // This flags both the service and the active listener, so a running transfer sees the
        // cancel at its next progress callback.
        cancelled = true;

        // Notify listener to stop
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    /**
     * Cancels are handled here, on the main thread, because onHandleIntent takes queued intents
     * one at a time and would only reach a cancel after the current download ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra("com.mivorio.dev704580.app868486.extra.TIMESTAMP", 0);

                boolean matched = true;
                // A timestamp of 0 means it is absent on either side, and then no ordering check
                // is made. For example, a cancel stamped 1000 against a current download stamped
                // 1500 is ignored.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                    matched = false;

                // A cancel with no URI stops whatever is running. Otherwise the URI must be
                // non-empty, equal the current download's URI, and not be older than that
                // download.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matched)) {

                    cancelled = true;

                    // Notify listener to stop
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // This reports the URI of the download being stopped, not the URI from the
                    // cancel request.
                    broadcastCancelled(this.fromUri, intent);

                    stopSelf();
                }
            }
        }

        // Every intent, cancel intents included, is still handed on, so IntentService queues it
        // for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final long timestamp = intent.getLongExtra("com.mivorio.dev704580.app868486.extra.TIMESTAMP", 0);
        // The URI and timestamp are stored before validation so that cancel requests arriving
        // during this download can match it.
        this.fromUri = fromUri;
        this.timestamp = timestamp;
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Without a source or a target, nothing is downloaded and only an error broadcast is sent.
        if (fromUri == null || toPath == null) {
            final String errorMessage = getString(R.string.error_invalid_parameters);
            broadcastError(this.fromUri, errorMessage, intent);
            return;
        }

        final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
        // This is checked before the result so that a cancelled transfer never produces a
        // DOWNLOADED broadcast, even when a target file was returned.
        if (cancelled) {
            broadcastCancelled(this.fromUri, intent);
            return;
        }

        // A null result means an error broadcast has already been sent.
        if (file != null) {
            final String path = file.getAbsolutePath();

            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(ACTION_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, path);

            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * This returns the target file after a successful download, or the existing file when
     * overwrite is false. It returns null after broadcasting an IOException. It throws
     * IllegalArgumentException when a directory path yields no filename.
     */
    private File downloadFile(final String fromUri, String toPath, final String acceptHeader,
                Collection<String> unacceptableTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File target = new File(toPath);

        // When the target is a directory, the filename is guessed from fromUri.
        if (target.isDirectory()) {
            // Infer filename
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            target = new File(target, filename);
        }

        // Check if file exists
        if (overwrite || !target.exists()) {
            // Keep Wi-Fi awake while downloading
            final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL,
                        "Brightleaf-FileDownloader");
            try {
                if (wifiLock != null) {
                    // With reference counting off, the single release in the finally block frees
                    // the lock no matter how often acquire ran.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If the platform refuses the lock, the download still proceeds, just
                        // without Wi-Fi held awake.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String toPath2 = target.getAbsolutePath();

                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(ACTION_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    downloadingIntent.putExtras(intent.getExtras());
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, toPath2);

                broadcastManager.sendBroadcast(downloadingIntent);

                // Download
                progressListener = new ProgressListener(fromUri, new Intent(intent));

                DownloadHelper.download(fromUri, target, acceptHeader, unacceptableTypes, progressListener);
                return target;
            } catch (IOException e) {
                e.printStackTrace();

                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // Release the Wi-Fi lock
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
            return null;
        } else {
            // Consider download complete
            return target;
        }
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(ACTION_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            cancelledIntent.putExtras(intent.getExtras());
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            errorIntent.putExtras(intent.getExtras());
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * This receives size and progress reports during a download and turns them into PROGRESS
     * broadcasts. Its cancelled flag is set from the service and handed back from every onProgress
     * call.
     */
    final class ProgressListener implements DownloadHelper.ProgressCallback {

        private String url;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressListener(String url, Intent originalIntent) {
            this.url = url;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressStep() {
            // 5% of total size, at least 2 MiB
            double min = 0.05 * totalBytes;
            // The step is 5% of the total, but never below 2 MiB. A 100 MiB file gives 5 MiB
            // steps. A 10 MiB file, or a total that was never set (0), gives 2 MiB. Past
            // Integer.MAX_VALUE the int cast saturates.
            return Math.max((int) min, 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                final String url = this.url;
                final long totalBytes = this.totalBytes;

                // Refresh
                final Intent progressIntent = new Intent();
                progressIntent.setAction(ACTION_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    progressIntent.putExtras(originalIntent.getExtras());
                progressIntent.putExtra(EXTRA_FROM_URI, url);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                // This stays 0 if setTotalBytes was never called.
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                broadcastManager.sendBroadcast(progressIntent);
            }

            // Once cancelled, no further progress broadcasts are sent, but the flag is still
            // returned on every call.
            return cancelled;
        }
    }
}
