/*
 * Scrolls a list automatically while a touch stays near its top or bottom edge. onTouch turns the
 * touch position into a signed velocity per axis. When e() finds room to scroll, it starts the
 * runnable b_2, after the tap timeout the first time and at once for later starts in the same
 * gesture. Each run of b_2 ramps speed through a_3, turns the time since the last step into a
 * pixel delta, passes it to h_2.b with the list, then passes itself to p_2.b_2.m. Lifting or
 * cancelling the touch starts the ramp-down in d().
 */
package n0;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;

import java.util.WeakHashMap;

import l0.p_2;
import l0.y_2;

import m.r0;

public abstract class a_2 implements View.OnTouchListener {
    // Edge size relative to the view size, per axis
    public final float[] w;
    // Maximum edge size, per axis
    public final float[] x;
    // Velocity relative to the target size, per axis
    public final float[] A;
    // Minimum velocity, per axis
    public final float[] B;
    // Maximum velocity, per axis
    public final float[] C;
    public final AccelerateInterpolator t;
    /**
     * Timing state shared by onTouch, d() and the runnable.
     */
    public final a_3 s;
    public final r0 u;
    // Edge type; 1 keeps scrolling while the touch is outside the view
    public final int y;
    // Delay before the first scroll step
    public final int z;
    // Enabled
    public boolean H;
    // Scrolling is active
    public boolean G;
    // The scroll runnable was already started for this gesture
    public boolean D;
    // The animation has to be restarted on the next step
    public boolean E;
    // A cancel event has to be sent to the target
    public boolean F;
    public b_2 v;
    public static final int I = ViewConfiguration.getTapTimeout();

    public static final class a_3 {
        // Ramp-down duration chosen at stop
        public int i;
        // Ramp-up duration
        public int a;
        // Maximum ramp-down duration
        public int b;
        // Target velocity, horizontal and vertical
        public float c;
        public float d;
        // Start time
        public long e;
        // Stop time
        public long g;
        // Time of the last computed delta
        public long f;
        // Animated value at stop
        public float h;

        public a_3() {
            this.e = Long.MIN_VALUE;
            this.g = -1;
            this.f = 0;
        }

        /**
         * Ramp value: 0 before start, rising linearly to 0.5 over a ms, and after a stop rising
         * from 1-h to 1 over i ms. Example with a=500: 250 ms after start it gives 0.25; stopping
         * then sets h=0.25, so the value runs from 0.75 to 1.0.
         */
        public final float a(long currentTime) {
            if (currentTime < this.e) return 0.0F;
            long stopTime = this.g;
            if (stopTime < 0 || currentTime < stopTime) {
                return a_2.b((float) (currentTime - this.e) / this.a, 0, 1) * 0.5F;
            }
            float val = this.h;
            return (1.0F - val) + a_2.b((float) (currentTime - stopTime) / this.i, 0, 1) * val;
        }
    }

    /**
     * Clamps value into [min, max]; max is checked first, so it wins if min exceeds max.
     */
    public static float b(float value, float min, float max) {
        if (value > max) {
            return max;
        } else if (value < min) {
            return min;
        } else {
            return value;
        }
    }

    /**
     * Edge strength in [0,1]: 1 at the view boundary, falling to 0 at the inner side of the edge
     * zone; for example, edge 200 and distance 50 give 0.75. A negative distance (outside the
     * view) gives 1 only while scrolling is active and y is 1. A zero edge size gives 0.
     */
    public final float c(float distance, float edgeSize) {
        if (edgeSize == 0.0F) {
            return 0.0F;
        } else if ((this.y != 0 && this.y != 1) || distance >= edgeSize) {
            return (this.y == 2 && distance < 0.0F) ? distance / (-edgeSize) : 0.0F;
        } else if (distance >= 0.0F) {
            return 1.0F - (distance / edgeSize);
        } else if (this.G && this.y == 1) {
            return 1.0F;
        } else {
            return 0.0F;
        }
    }

    /**
     * Signed velocity for one axis. The far-edge strength minus the near-edge strength is squared
     * by the default AccelerateInterpolator and scaled by A times the list size, then its
     * magnitude is clamped to [B, C]. Example at density 2: a touch at 50 in a 1000 px view and
     * list gives difference -0.75, value -0.5625 and base 1.0 px/ms. That is clamped up to the
     * 0.63 minimum, giving -0.63.
     */
    public final float a(int index, float coordinate, float size, float targetSize) {
        float relativeEdge = b(w[index] * size, 0, x[index]);
        float value = c(coordinate, relativeEdge);
        float difference = c(size - coordinate, relativeEdge) - value;
        AccelerateInterpolator accelerate = this.t;
        if (difference < 0.0F) {
            value = b(-accelerate.getInterpolation(-difference), -1.0F, 1.0F);
        } else if (difference > 0.0F) {
            value = b(accelerate.getInterpolation(difference), -1.0F, 1.0F);
        } else {
            value = 0.0F;
        }
        if (value == 0.0F) return 0.0F;
        float relativeVelocity = A[index];
        float minVelocity = B[index];
        float maxVelocity = C[index];
        float fromVelocity = relativeVelocity * targetSize;
        if (value > 0.0F) {
            return b(value * fromVelocity, minVelocity, maxVelocity);
        } else {
            return -b(-value * fromVelocity, minVelocity, maxVelocity);
        }
    }

    public final class b_2 implements Runnable {
        @Override
        public final void run() {
            r0 listView = a_2.this.u;
            a_3 scrollState = a_2.this.s;
            if (!a_2.this.G) {
                return;
            } else {
                // E marks a fresh start: the ramp restarts from zero, and f is set so the delta
                // check below passes.
                if (a_2.this.E) {
                    a_2.this.E = false;
                    scrollState.e = AnimationUtils.currentAnimationTimeMillis();
                    scrollState.g = -1;
                    scrollState.f = scrollState.e;
                    scrollState.h = 0.5f;
                }
                // Stops once the ramp-down after release has run its full i ms, or as soon as the
                // list cannot scroll further in the current direction.
                if (scrollState.g > 0 && AnimationUtils.currentAnimationTimeMillis() > scrollState.g + (long) scrollState.i || !a_2.this.e()) {
                    a_2.this.G = false;
                    return;
                }
                // On the first step of a gesture the list gets one synthetic ACTION_CANCEL, so its
                // own handling of the touch ends while auto-scrolling runs.
                if (a_2.this.F) {
                    a_2.this.F = false;
                    long now = SystemClock.uptimeMillis();
                    MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (scrollState.f == 0L) {
                    throw new RuntimeException("Cannot compute scroll delta before calling start()");
                }
                long currentTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                float value = scrollState.a(currentTimeMillis);
                // 4v-4v² maps the ramp to a speed factor: 0 at v=0, 1 at v=0.5 and back to 0 at
                // v=1. For example, v=0.25 or v=0.75 gives 0.75.
                float fraction = value * 4.0f + -4.0f * value * value;
                long curTime = currentTimeMillis - scrollState.f;
                scrollState.f = currentTimeMillis;
                // Pixels for this step are elapsed ms times the factor times the vertical velocity
                // in px/ms; the horizontal velocity c is not used. The int cast truncates, so 16
                // ms at 0.63 px/ms gives 10.08, which becomes 10.
                float contribution = (float) curTime * fraction * scrollState.d;
                h_2.b(((g_2) a_2.this).J, (int) contribution);
                WeakHashMap<View, y_2> animators = p_2.a;
                p_2.b_2.m(listView, this);
            }
        }
    }

    public a_2(r0 host) {
        this.s = new a_3();
        this.t = new AccelerateInterpolator();
        this.w = new float[2];
        this.x = new float[2];
        this.A = new float[2];
        this.B = new float[2];
        this.C = new float[2];
        this.u = host;
        // Velocities are in pixels per millisecond. At density 2 the maximum is (int)(3150.5)/1000
        // = 3.15 and the minimum is (int)(630.5)/1000 = 0.63.
        float density = Resources.getSystem().getDisplayMetrics().density;
        C[1] = ((int) (1575.0f * density + 0.5f)) / 1000.0f;
        C[0] = ((int) (1575.0f * density + 0.5f)) / 1000.0f;
        B[1] = ((int) (315.0f * density + 0.5f)) / 1000.0f;
        B[0] = ((int) (315.0f * density + 0.5f)) / 1000.0f;
        y = 1;
        x[1] = Float.MAX_VALUE;
        x[0] = Float.MAX_VALUE;
        w[1] = 0.2f;
        w[0] = 0.2f;
        A[1] = 0.001f;
        A[0] = 0.001f;
        z = I;
        s.b = 500;
        s.a = 500;
    }

    /**
     * Begins the ramp-down on release. If the runnable has not run since starting (E still set),
     * scrolling is simply cancelled. Otherwise the ramp-down lasts as long as scrolling has run,
     * capped at b: release after 200 ms gives 200 ms, after 900 ms gives 500 ms.
     */
    public final void d() {
        if (E) {
            G = false;
            return;
        }
        a_3 state = s;
        long now = AnimationUtils.currentAnimationTimeMillis();
        int elapsed = (int) (now - state.e);
        int maxDuration = state.b;
        int duration = 0;
        if (elapsed > maxDuration) {
            duration = maxDuration;
        } else if (elapsed >= 0) {
            duration = elapsed;
        }
        state.i = duration;
        state.h = state.a(now);
        state.g = now;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Does nothing while H is false. Every path returns false, so the view still receives the
        // event.
        if (!H) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                d();
                break;
            // DOWN falls through to MOVE on purpose: it arms the one-time cancel and makes the
            // first start of this gesture wait for the delay.
            case MotionEvent.ACTION_DOWN:
                F = true;
                D = false;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float dx = a(0, x, view.getWidth(), u.getWidth());
                float y = event.getY();
                float dy = a(1, y, view.getHeight(), u.getHeight());
                a_3 scrollState = s;
                scrollState.c = dx;
                scrollState.d = dy;
                // Starting is checked only while not already scrolling; later moves just update
                // the velocities that running steps read.
                if (!G && e()) {
                    if (v == null) {
                        v = new b_2();
                    }
                    G = true;
                    E = true;
                    // The delay z is the tap timeout, so a quick tap at the edge never scrolls:
                    // d() then sees E still set and clears G before the step runs.
                    if (D || z <= 0) {
                        v.run();
                    } else {
                        r0 listView2 = u;
                        b_2 r = v;
                        WeakHashMap<View, y_2> animators = p_2.a;
                        p_2.b_2.n(listView2, r, (long) z);
                    }
                    D = true;
                    break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Tells whether the list can scroll in the direction of the vertical velocity. d/|d| gives 1
     * or -1, and NaN for zero velocity, which the int cast turns into 0, meaning no scroll. Down
     * is blocked when the last item is visible and its bottom fits in the list; up is blocked when
     * item 0 is shown with its top at or below the list top. An empty list never scrolls.
     */
    public final boolean e() {
        a_3 state = s;
        int vertDir = (int) (state.d / Math.abs(state.d));
        Math.abs(state.c);
        if (vertDir != 0) {
            // The cast requires this instance to be a g_2.
            r0 list = ((g_2) this).J;
            int length = list.getCount();
            if (length == 0) return false;
            int size = list.getChildCount();
            int first = list.getFirstVisiblePosition();
            if (vertDir > 0) {
                if (first + size >= length && list.getChildAt(size - 1).getBottom() <= list.getHeight())
                    return false;
            } else {
                if (vertDir >= 0) return false;
                if (first <= 0 && list.getChildAt(0).getTop() >= 0) return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
