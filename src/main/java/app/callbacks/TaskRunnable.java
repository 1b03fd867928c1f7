/*
 * Runnable that carries a target, an argument and a task type, and in run casts both operands to
 * what that type needs. Type 0 and any type above 3 forward to media objects. Type 1 runs a
 * runnable and routes its failure into a future, type 2 finishes a scheduled job, and type 3
 * updates the crash-report user id and queues a disk write.
 */
package app.callbacks;

import android.app.job.JobParameters;
import android.app.job.JobService;

import audiosink.TrackConfig;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import crashlytics.CrashReportClient;

import futures.TaskFuture;

import tasks.IndexedTask;

import usermeta.KeySanitizer;
import usermeta.UserMetadata;

import util.PlatformUtil;

// Runnable that runs one of several deferred tasks, chosen by taskType.
public final class TaskRunnable implements Runnable {

    public final int taskType;
    public final Object target;
    public final Object argument;

    public TaskRunnable(Object target, int taskType, Object argument) {
        this.taskType = taskType;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                androidx.media3.exoplayer.drm.a_2.a_3 entry = (androidx.media3.exoplayer.drm.a_2.a_3) this.target;
                ((androidx.media3.exoplayer.drm.a_2) this.argument).M(entry.a, entry.b);
                break;
            }
            case 1: {
                Runnable runnable = (Runnable) this.target;
                TaskFuture.FutureHolder holder = (TaskFuture.FutureHolder) this.argument;
                // Only Exception is caught; an Error thrown by the runnable still propagates out
                // of run.
                try {
                    runnable.run();
                } catch (Exception e) {
                    TaskFuture owner = holder.owner;
                    owner.setException(e);
                }
                break;
            }
            case 2: {
                JobService service = (JobInfoSchedulerService) this.target;
                JobParameters params = (JobParameters) this.argument;
                int serviceKind = JobInfoSchedulerService.s;
                // Passing false tells the JobService that the job does not need rescheduling.
                service.jobFinished(params, false);
                break;
            }
            case 3: {
                CrashReportClient client = (CrashReportClient) this.target;
                String value = (String) this.argument;
                UserMetadata metadata = client.metadataStore.userMetadata;
                metadata.getClass();
                // The raw value goes through KeySanitizer with 1024 before it is compared with the
                // stored id.
                String sanitized = KeySanitizer.sanitize(1024, value);
                // The comparison and the update happen under the userId lock, and two nulls count
                // as equal.
                synchronized (metadata.userId) {
                    String current = metadata.userId.getReference();
                    boolean same = (sanitized == null) ? (current == null) : sanitized.equals(current);
                    // An unchanged id returns from run at once, so no disk write is queued.
                    if (same) return;
                    metadata.userId.set(sanitized, true);
                }
                // Submitted after the lock is released; the task runs later on the disk worker,
                // not on this thread.
                metadata.workers.diskWorker.submit(new IndexedTask(3, metadata));
                break;
            }
            default: {
                androidx.media3.exoplayer.audio.b_2.a_2 listener = (androidx.media3.exoplayer.audio.b_2.a_2) this.target;
                TrackConfig event = (TrackConfig) this.argument;
                androidx.media3.exoplayer.audio.b_2 audioSink = listener.b;
                String tag = PlatformUtil.TAG;
                audioSink.B(event);
                break;
            }
        }
    }
}
