/*
 * Its kind picks the work. Kind 0 treats target as a Context, throws IllegalStateException unless
 * run on the main thread, then starts an h8.b_2 with that context and a new Callback. Any other
 * kind calls f on field i of the target's enclosing instance.
 */
package app.wiring;

import android.content.Context;
import android.os.Looper;

public final class StartupRunnable implements Runnable {
  public final Object target;
  public final int kind;

  public StartupRunnable(final int kind, final Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    Object target = this.target;
    switch(kind) {
      case 0: {
        Context context = (Context)target;
        Callback callback = new Callback();
        n7.g_2 availability = h8.a_2.a;
        q7.m_2.h(context, "Context must not be null");
        if(Looper.getMainLooper() != Looper.myLooper()) {
          throw new IllegalStateException("Must be called on the UI thread");
        }

        new h8.b_2(context, callback).execute(new Void[0]);
        return;
      }
      default: {
        ((androidx.media3.exoplayer.video.b_2.a_2)target).this$0.i.f();
        return;
      }
    }
  }
}
