package com.miritix.tatiana;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common base of the track-info loaders, so a screen can hold and cancel any of them. A
 * cancelled loader reports nothing.
 */
public abstract class MetadataLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Title, album, artist and year, as the retriever's data source holds them.
     */
    protected static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }
}
