/*
 * Does nothing when run; the constructor ignores its listener.
 */
package app.playback;

public final class EmptyTask implements Runnable {
    public EmptyTask(ca.d_2 listener) { }
    @Override
    public void run() { }
}
