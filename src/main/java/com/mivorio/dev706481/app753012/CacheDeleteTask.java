/*
 * Runs File.delete on every path passed to execute() on a background thread, then hands the
 * combined result to the callback on the UI thread.
 */
package com.mivorio.dev706481.app753012;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the UI thread and reports on it whether all of them went. */
public class CacheDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public CacheDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
