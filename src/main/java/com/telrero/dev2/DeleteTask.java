package com.telrero.dev2;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports on the main thread whether it was deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onFinished(boolean success);
	}
	
	private final Callback callback;
	
	public DeleteTask(Callback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		callback.onFinished(success);
	}
}
