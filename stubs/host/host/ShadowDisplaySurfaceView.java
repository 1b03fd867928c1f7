// Stand-in for a device's display compositor behind SurfaceView, which Robolectric lacks (its
// SurfaceView never gets a surface). As on a device, a SurfaceView attached to a window gets a
// surface: its holder's callbacks hear surfaceCreated and surfaceChanged, and getSurface answers it.
// Registered in robolectric.properties, so the start command and the tests have it.
package host;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView real;
    private final DisplayHolder holder = new DisplayHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        holder.surface = new Surface(new SurfaceTexture(false));
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, holder.getRequestedFormat(), Math.max(1, real.getWidth()), Math.max(1, real.getHeight()));
        }
    }

    static final class DisplayHolder extends FakeSurfaceHolder {
        Surface surface;

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
