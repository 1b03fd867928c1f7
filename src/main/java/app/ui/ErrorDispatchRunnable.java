package app.ui;

import android.media.metrics.PlaybackErrorEvent;

import execution.ListenableTask$Runner;
import futures.ResultFuture;
import metrics.MetricsReporter;

import se.elvinix.tvlibrary.core.ui.PathSelectorActivity$PathListFragment$PermissionCallback;
import se.quanotec.sparkle.R;
import app.settings2.DeviceUtils;

/**
 * kind picks the job and decides the types of payload and argument. Any kind above 1 is treated as
 * a playback-error report.
 */
public final class ErrorDispatchRunnable implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object argument;

    public ErrorDispatchRunnable(Object payload, int kind, Object argument) {
        this.kind = kind;
        this.payload = payload;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    PathSelectorActivity$PathListFragment$PermissionCallback callback =
                            (PathSelectorActivity$PathListFragment$PermissionCallback) payload;
                    androidx.fragment.app.FragmentActivity activity = (androidx.fragment.app.FragmentActivity) argument;
                    androidx.fragment.app.Fragment fragment = callback.this$0;
                    DeviceUtils.showMessage(activity, fragment.getString(R.string.notification_error),
                            fragment.getString(R.string.notification_permission_denied));
                    return;
                }
            case 1:
                {
                    Runnable task = (Runnable) payload;
                    ResultFuture holder = ((ListenableTask$Runner) argument).this$0;
                    // The future is settled exactly once: with null when the task returns, or with
                    // the exception it threw. Errors that are not Exceptions escape and leave it
                    // unset.
                    try {
                        task.run();
                        holder.set(null);
                    } catch (Exception ex) {
                        holder.setException(ex);
                    }
                    return;
                }
            default:
                PlaybackErrorEvent event = (PlaybackErrorEvent) argument;
                ((MetricsReporter) payload)
                        .playbackSession.reportPlaybackErrorEvent(event);
                return;
        }
    }
}
