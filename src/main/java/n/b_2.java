/*
 * Keeps one lazily created shared instance, built with double-checked locking on the volatile
 * field b. p passes a runnable to the post method of an object built from the main Looper. That
 * object is created on first use under a lock, so concurrent first calls build it once.
 */
package n;

import android.os.Looper;

public final class b_2 extends af.b_2 {
    public static volatile b_2 b;
    public static final a_2 c = new a_2();

    public final c_2 a = new c_2();

    public b_2() {
        super(0);
    }

    public static b_2 o() {
        if (b != null) {
            return b;
        }
        synchronized (b_2.class) {
            if (b == null) {
                b = new b_2();
            }
        }
        return b;
    }

    public final void p(Runnable runnable) {
        final c_2 holder = this.a;
        // The main-thread handler is created lazily on first use
        if (holder.c == null) {
            synchronized (holder.a) {
                if (holder.c == null) {
                    holder.c = c_2.o(Looper.getMainLooper());
                }
            }
        }
        holder.c.post(runnable);
    }
}
