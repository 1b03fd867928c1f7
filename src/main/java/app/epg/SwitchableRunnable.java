/*
 * The kind code picks the action. Kind 0 clears a guide fragment's back-key handler and then stops
 * the guide, and any other kind calls e() on its VideoSink.a_2 target. Because clearing comes
 * first, stopGuide runs with no back-key handler set.
 */
package app.epg;

import androidx.media3.exoplayer.video.VideoSink;

public final class SwitchableRunnable implements Runnable {

    /*
        0: ProgramGuideFragment
        1: VideoSink.a_2
     */
    public final int kind;
    public final Object target;

    public SwitchableRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                ProgramGuideFragment parent = (ProgramGuideFragment)target;
                parent.backKeyHandler = null;
                parent.stopGuide();
                break;
            default:
                VideoSink.a_2 sink = (VideoSink.a_2)target;
                sink.e();
        }
    }
}
