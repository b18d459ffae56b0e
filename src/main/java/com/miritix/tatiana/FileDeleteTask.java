/*
 * doInBackground ANDs the result of each delete into one flag, and onPostExecute passes it to the
 * callback when one was given.
 */
package com.miritix.tatiana;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files away from the UI thread and reports on it whether every one went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;

        for (String path : paths) {
            // The &= still tries every path after a failure. A missing file counts as a failure,
            // and an empty path list gives true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleteResult(result);
        }
    }
}
