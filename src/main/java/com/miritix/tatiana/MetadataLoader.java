package com.miritix.tatiana;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * The common base of the track-info loaders, so a screen can hold and cancel any of them. A
 * cancelled loader reports nothing.
 */
public abstract class MetadataLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Title, album, artist and year of the track that source sets as the retriever's data
     * source; null when they can't be read.
     */
    protected static String[] readTags(Consumer<MediaMetadataRetriever> source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            source.accept(retriever);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
