package com.mivorio.dev704580.app868486;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor, which it closes; an asset that cannot
 * be read is a failure with ERROR_UNREADABLE (and no URL).
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return fromRetriever(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return failed(null, ERROR_UNREADABLE);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignore) {
            }
            try {
                afd.close();
            } catch (IOException ignore) {
            }
        }
    }
}
