package com.mivorio.dev704580.app868486;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL into a file over HTTP. The body goes to a ".part" file beside the target,
 * which is renamed to the target only once complete, so an error or a cancel leaves no partial
 * target behind.
 */
public final class DownloadHelper {

    /**
     * Told the total size, then the bytes downloaded so far at every progress step (and at the
     * end). onProgress returns true to cancel the transfer.
     */
    public interface ProgressCallback {
        int getProgressStep();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long downloadedBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Throws IOException for a failed connection, an HTTP status other than 2xx, a content type
     * listed in unacceptableTypes or a file that cannot be written. A cancel returns normally
     * without the target; the caller checks its own cancel flag.
     */
    public static void download(String fromUri, File target, String acceptHeader,
                Collection<String> unacceptableTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + fromUri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableTypes != null) {
                String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableTypes) {
                    if (type.equals(unacceptable.toLowerCase(Locale.US)))
                        throw new IOException("Unacceptable content type " + type + " " + fromUri);
                }
            }
            long total = connection.getContentLength();
            if (callback != null)
                callback.setTotalBytes(total > 0 ? total : 0);

            File partial = new File(target.getPath() + ".part");
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null)
                parent.mkdirs();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long nextReport = callback != null ? callback.getProgressStep() : Long.MAX_VALUE;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    if (callback != null && downloaded >= nextReport) {
                        nextReport = downloaded + callback.getProgressStep();
                        if (callback.onProgress(downloaded)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                if (!cancelled && callback != null)
                    cancelled = callback.onProgress(downloaded);
            } catch (IOException e) {
                out.close();
                partial.delete();
                throw e;
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                partial.delete();
                return;
            }
            if (target.exists())
                target.delete();
            if (!partial.renameTo(target)) {
                partial.delete();
                throw new IOException("Unable to write " + target.getPath());
            }
        } finally {
            connection.disconnect();
        }
    }
}
