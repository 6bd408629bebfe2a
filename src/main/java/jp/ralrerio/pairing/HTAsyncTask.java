/*
 * Lets several AsyncTask subclasses share one callback, reporting each finished task's result
 * together with the integer tag given at construction.
 */
package jp.ralrerio.pairing;

import android.os.AsyncTask;

/**
 * Helps onPostExecute call back to functions identified with a tag
 */
public abstract class HTAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	protected AsyncTaskCallback callback;
	protected int tag;

	public HTAsyncTask(AsyncTaskCallback callback, int tag) {
		this.callback = callback;
		this.tag = tag;
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		// The flag passed is always true, and callback must be non-null.
		callback.onTaskEnd(true, tag, result);
	}

	public interface AsyncTaskCallback {
		void onTaskEnd(boolean result, int tag, Object data);
	}

}
