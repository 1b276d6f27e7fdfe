/*
 * doInBackground runs on an AsyncTask worker thread, and its result goes to onPostExecute on the
 * main thread, which hands it to the callback.
 */
package com.JalneZo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it was
 * deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean pSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback pCallback) {
        callback = pCallback;
    }

    @Override
    protected Boolean doInBackground(String... pPaths) {
        // Only the first path is used; File.delete returns false for a missing file or a non-empty
        // directory instead of throwing.
        return new File(pPaths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean pDeleted) {
        callback.onComplete(pDeleted);
    }
}
