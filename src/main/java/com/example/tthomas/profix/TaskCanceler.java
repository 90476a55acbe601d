package com.example.tthomas.profix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Timeout for one AsyncTask. Screens post it with Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS
 * when they execute the task and mostly never remove it, so run() does nothing once the task has
 * finished.
 */
public class TaskCanceler implements Runnable
{
    private final AsyncTask<?, ?, ?> task;
    /**
     * True once the task has been called off; the screens always start with false.
     */
    private boolean isCanceled;
    private final Activity activity;
    /**
     * Run after the task was cancelled, if given (callers pass null).
     */
    private final Runnable onTimeout;
    private final ProgressDialog pd;

    public TaskCanceler(AsyncTask<?, ?, ?> task, boolean isCanceled, Activity activity, Runnable onTimeout, ProgressDialog pd)
    {
        this.task = task;
        this.isCanceled = isCanceled;
        this.activity = activity;
        this.onTimeout = onTimeout;
        this.pd = pd;
    }

    @Override
    public void run()
    {
        if (isCanceled || task == null || task.getStatus() == AsyncTask.Status.FINISHED || task.isCancelled())
        {
            return;
        }

        isCanceled = true;
        task.cancel(true);

        // A cancelled task skips onPostExecute, so its dialog would stay up. The dialog's window
        // is gone with a finished or destroyed (recreated) activity.
        if (pd != null && pd.isShowing() && (activity == null || !activity.isFinishing() && !activity.isDestroyed()))
        {
            pd.dismiss();
        }

        if (onTimeout != null)
        {
            onTimeout.run();
        }
    }
}
