package com.miritix.tatiana;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL. A track whose tags can't be read reports four nulls.
 */
public class RemoteInfoLoader extends MetadataLoader<String, String[]> {

    private final AssetInfoLoader.OnTaskCompleted listener;

    public RemoteInfoLoader(AssetInfoLoader.OnTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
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

    @Override
    protected void onPostExecute(String[] tags) {
        AssetInfoLoader.report(listener, tags);
    }
}
