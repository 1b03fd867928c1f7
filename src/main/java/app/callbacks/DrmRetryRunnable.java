/*
 * Defers one call to e0 on owner, passing the event's a and b values and the stored mode. The
 * constructor accepts only an a_2 owner, so the cast in run holds.
 */
package app.callbacks;

public final class DrmRetryRunnable implements Runnable {
  public final androidx.media3.exoplayer.drm.a_2.a_3 event;
  public final Object owner;
  public final int mode;
  
  public DrmRetryRunnable(androidx.media3.exoplayer.drm.a_2.a_3 event,
      androidx.media3.exoplayer.drm.a_2 owner, int mode) {
    this.event = event;
    this.owner = owner;
    this.mode = mode;
  }
  
  @Override
  public final void run() {
    androidx.media3.exoplayer.drm.a_2.a_3 current = event;
    ((androidx.media3.exoplayer.drm.a_2) owner).e0(current.a, current.b, mode);
  }
}
