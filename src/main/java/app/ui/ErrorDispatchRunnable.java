/*
 * Runs one of three error-related jobs by kind. Kind 0 shows an error message with a
 * permission-denied detail on the activity in argument. Kind 1 runs a task and completes a
 * SettableFuture with its outcome. Any other kind reports a playback error event to a playback
 * session.
 */
package app.ui;

import android.media.metrics.PlaybackErrorEvent;

import com.google.common.util.concurrent.SettableFuture;

import se.quanotec.sparkle.R;
import app.settings2.DeviceUtils;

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
                    androidx.fragment.app.FragmentActivity activity = (androidx.fragment.app.FragmentActivity) argument;
                    android.content.Context fragment = activity;
                    DeviceUtils.showMessage(activity, fragment.getString(R.string.notification_error),
                            fragment.getString(R.string.notification_permission_denied));
                    return;
                }
            case 1:
                {
                    Runnable task = (Runnable) payload;
                    SettableFuture<Object> holder = (SettableFuture<Object>) argument;
                    // Exceptions are moved into the future, so whoever waits on it sees the
                    // failure instead of it escaping on this thread; on success the future holds
                    // null. Throwables that are not Exceptions are not caught and leave the future
                    // incomplete.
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
                ((android.media.metrics.PlaybackSession) payload)
                        .reportPlaybackErrorEvent(event);
                return;
        }
    }
}
