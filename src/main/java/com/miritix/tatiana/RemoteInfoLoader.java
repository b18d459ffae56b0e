package com.miritix.tatiana;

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
        return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(String[] tags) {
        AssetInfoLoader.report(listener, tags);
    }
}
