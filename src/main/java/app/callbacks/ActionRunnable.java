/*
 * Runs one deferred action on a target, with kind choosing the action and the type the target is
 * cast to. Kind 0 calls d(null) on a DRM session. Kind 1 works on the fragment that owns a setup
 * step action. Kind 2 passes the target to a static helper in the RTSP package. Any other kind
 * refreshes a movie grid adapter across all of its categories.
 */
package app.callbacks;

import androidx.media3.exoplayer.drm.DefaultDrmSession;

import se.elvinix.tvlibrary.core.ui.SetupActivity;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;

public final class ActionRunnable implements Runnable {
  public final int kind;
  public final Object target;
  
  public ActionRunnable(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
  
  @Override
  public final void run() {
    switch (kind) {
    case 0: {
      DefaultDrmSession session = (DefaultDrmSession) target;
      session.d(null);
      break;
    }
    case 1: {
      SetupActivity.SetupStepFragment.StepAction action = (SetupActivity.SetupStepFragment.StepAction) target;
      androidx.leanback.app.g_2 stepFragment = action.owner;
      stepFragment.N1(stepFragment.I1(101L));
      break;
    }
    case 2: {
      androidx.media3.exoplayer.rtsp.f_2.b((androidx.media3.exoplayer.rtsp.f_2) target);
      break;
    }
    // Every kind other than 0 to 2 lands here, so the target must be a MovieGridFragment or the
    // cast throws ClassCastException.
    default: {
      MovieBrowseFragment.CategoryRowAdapter adapter =
          ((MovieBrowseFragment.MovieGridFragment) target).adapter;
      adapter.b(0, adapter.categories.size());
      break;
    }
    }
  }
}
