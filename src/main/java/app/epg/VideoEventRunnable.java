package app.epg;

/**
 * media3's own video-event dispatch, split from ActionTask (the merged class): it uses media3
 * internals, so this file stays out of the build; the real media3 does this.
 */
public final class VideoEventRunnable implements Runnable {
    public final Object target;
    public final Object arg;

    public VideoEventRunnable(Object target, Object arg) {
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        Object arg = this.arg;
        Object target = this.target;
        switch (0) {
            default: {
                androidx.media3.exoplayer.video.i_2.a_2 eventDispatcher = (androidx.media3.exoplayer.video.i_2.a_2) target;
                String msg = (String) arg;
                androidx.media3.exoplayer.video.i_2 helper = eventDispatcher.b;
                String utilConstant = q1.o0_2.a_6;
                helper.i(msg);
                return;
            }
        }
    }
}
