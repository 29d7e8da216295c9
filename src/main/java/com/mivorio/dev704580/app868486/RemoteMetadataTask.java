package com.mivorio.dev704580.app868486;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track over HTTP from its URL; a track that cannot be read is a
 * failure with its URL and ERROR_UNREADABLE.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return fromRetriever(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return failed(params[0], ERROR_UNREADABLE);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignore) {
            }
        }
    }
}
