/*
 * Runs off the main thread on the descriptor given to execute: readTags is handed a setup that
 * points the retriever at the asset's byte range (its file descriptor, start offset and length),
 * and the resulting array, or four nulls, reaches the listener as title, album, artist and year.
 */
package com.miritix.tatiana;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset. A file whose tags can't be read reports four nulls.
 */
public class AssetInfoLoader extends MetadataLoader<AssetFileDescriptor, String[]> {

    public interface OnTaskCompleted {
        void onTaskCompleted(String title, String album, String artist, String year);
    }

    private final OnTaskCompleted listener;

    public AssetInfoLoader(OnTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, and try-with-resources closes it once readTags
        // returns.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            return readTags(retriever -> retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }

    static void report(OnTaskCompleted listener, String[] tags) {
        // A null array becomes four nulls, so the listener is called on every path.
        if (tags == null) {
            tags = new String[4];
        }
        listener.onTaskCompleted(tags[0], tags[1], tags[2], tags[3]);
    }
}
