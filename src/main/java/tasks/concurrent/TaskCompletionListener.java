/*
 * Passes the outcome of a finished Operation on to a CompletionSource: an exception resumes it
 * with a wrapped failure, a cancellation cancels it, and anything else resumes it with the task
 * result.
 */
package tasks.concurrent;

import async.CompletionCallback;
import async.Operation;

import completion.CompletionSource;

import result.ResultUtils;

public final class TaskCompletionListener<TResult> implements CompletionCallback {
    public final CompletionSource completionSource;

    public TaskCompletionListener(CompletionSource completionSource) {
        this.completionSource = completionSource;
    }

    @Override
    public final void onComplete(Operation task) {
        Exception e = task.getException();
        CompletionSource completionSource = this.completionSource;

        // The exception is checked before the cancel state, so a task that is canceled and also
        // carries an exception is reported as a failure.
        if (e == null) {
            if (task.isCanceled()) {
                completionSource.cancel(null);
            } else {
                completionSource.resume(task.getResult());
            }
        } else {
            completionSource.resume(ResultUtils.failure(e));
        }
    }
}
