// Stand-in for Fabric's AsyncTask (io.fabric.sdk.android.services.concurrency): Android's own AsyncTask does the
// same job (doInBackground on a worker thread, onPreExecute/onPostExecute/onCancelled on the main thread,
// execute(), getStatus(), cancel(boolean), Status).
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
