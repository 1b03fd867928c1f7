package app.epg;

/**
 * The library callbacks split from ActionHandler (the merged class): a play-services task
 * continuation and a media3 listener event. They use those libraries' internals, so this file
 * stays out of the build.
 */
public final class ActionHandlerCallbacks implements
        tasks.TaskContinuation, events.ListenerDispatcher.Callback {
    public final int type;
    public final Object target;

    @Override
    public final void invoke(Object listener) {
        // No callback is made for this event.
    }

    /**
     * The incoming result is not read; the task continues with whatever the target callable
     * returns.
     */
    @Override
    public final Object apply(tasks.TaskResult result) {
        return (tasks.TaskResult) ((concurrent.ResultCallable) this.target).call();
    }

    public ActionHandlerCallbacks(androidx.media3.exoplayer.analytics.PlaybackAnalytics.EventInfo eventInfo, Object target, long timestamp) {
        this.type = 5;
        this.target = target;
    }
}
