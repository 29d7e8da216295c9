package com.mivorio.dev704580.app868486;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page, 7.html, at the root of the
 * stream's host and port. The page's body is one line,
 * "current listeners,status,peak listeners,max listeners,unique listeners,bit rate,song title".
 * The server sends it only to browsers, hence the browser User-Agent. A failure is reported
 * with the stream's URL and its code: an address or answer that gives no status line
 * (ERROR_NO_STATUS), an HTTP error (ERROR_HTTP_STATUS), or a server not reached (ERROR_UNREADABLE).
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    public ShoutcastMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        Uri uri = Uri.parse(params[0]);
        if (uri.getScheme() == null || uri.getEncodedAuthority() == null)
            return failed(params[0], ERROR_NO_STATUS);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return failed(params[0], ERROR_HTTP_STATUS);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1 && out.size() < 16384)
                    out.write(buffer, 0, n);
            } finally {
                in.close();
            }
            ShoutcastMetadata metadata = parse(out.toString("UTF-8"));
            return metadata != ShoutcastMetadata.empty() ? metadata : failed(params[0], ERROR_NO_STATUS);
        } catch (IOException e) {
            e.printStackTrace();
            return failed(params[0], ERROR_UNREADABLE);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The song title may itself hold commas, so the line is split into seven fields at most.
     * A page without six numbers first gives ShoutcastMetadata.empty().
     */
    static ShoutcastMetadata parse(String html) {
        String text = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 6)
            return ShoutcastMetadata.empty();
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return ShoutcastMetadata.empty();
        }
        metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }
}
