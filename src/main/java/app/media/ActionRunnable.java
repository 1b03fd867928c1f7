/*
 * Runs one of several unrelated actions on a single target object, chosen by the kind code given
 * at construction, so one Runnable class can be posted for each of them. Each branch casts target
 * to the type it expects, so a kind paired with the wrong target type fails with
 * ClassCastException when run. Kinds above 4 all take the final branch, which tears down a video
 * surface holder.
 */
package app.media;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;

import se.elvinix.tvlibrary.core.ui.SetupActivity;
import se.elvinix.tvlibrary.core.ui.vod.MovieCategoryRemoveFromAllListener;

import steering.SteeringController;

import video.VideoSurfaceHolder;

public final class ActionRunnable implements Runnable {

    /**
     * Selects the branch in run(): 0 to 4 pick a specific action, and any other value, negative
     * ones included, falls to the surface teardown.
     */
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((MediaHost.Callback) target).execute();
                return;
            case 1: {
                androidx.leanback.app.g_2 fragment = ((SetupActivity.StepFragment.SelectTask) target).outer;
                fragment.Z1(fragment.v0);
                return;
            }
            case 2:
                ((View) target).requestFocus();
                return;
            case 3:
                ((MovieCategoryRemoveFromAllListener) target).editor.M0().finish();
                return;
            case 4:
                ((SteeringController) target).update();
                return;
            default: {
                // Listeners are told before anything is released, and only when a Surface exists,
                // so they never see a released surface. Both fields are then nulled, so a second
                // run finds nothing to release and notifies no one.
                VideoSurfaceHolder videoSurfaceHolder = (VideoSurfaceHolder) target;
                Surface surface = videoSurfaceHolder.surface;
                if (surface != null) {
                    for (VideoSurfaceHolder.Listener listener : videoSurfaceHolder.listeners) {
                        listener.onSurfaceReleased();
                    }
                }
                SurfaceTexture surfaceTexture = videoSurfaceHolder.surfaceTexture;
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
                if (surface != null) {
                    surface.release();
                }
                videoSurfaceHolder.surfaceTexture = null;
                videoSurfaceHolder.surface = null;
                return;
            }
        }
    }
}
