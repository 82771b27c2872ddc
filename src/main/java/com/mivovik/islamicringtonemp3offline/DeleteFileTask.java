/*
 * Runs one file deletion on a background thread and hands the outcome back through a callback.
 */
package com.mivovik.islamicringtonemp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the UI thread, then tells its callback on the
 * UI thread whether the file was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told whether the file was deleted.
     */
    public interface DeleteCallback {

        void onResult(boolean success);
    }

    private final DeleteCallback callback;


    public DeleteFileTask(final DeleteCallback callback) {
        this.callback = callback;
    }


    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; File.delete returns false, without throwing, when the file
        // is missing or cannot be removed.
        return new File(paths[0]).delete();
    }


    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onResult(success);
    }
}
