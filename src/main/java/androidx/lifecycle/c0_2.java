/*
 * Queues l_2 events on a Handler so that each one reaches l_2.f at most once and in call order.
 */
package androidx.lifecycle;

import android.os.Handler;

public final class c0_2 {
    public a_2 c;
    public final l_2 a;
    public final Handler b;

    public c0_2(n_2 owner) {
        this.a = new l_2(owner);
        // The no-argument Handler binds to the Looper of the constructing thread, so the
        // constructor must run on a thread that has one.
        this.b = new Handler();
    }

    public final void a(f_2.a_2 event) {
        // Running the still-pending dispatch first keeps events in order, and when the Handler
        // later runs that same object, u is already true, so it does nothing.
        a_2 pending = this.c;
        if (pending != null) {
            pending.run();
        }
        a_2 dispatch = new a_2(this.a, event);
        this.c = dispatch;
        this.b.postAtFrontOfQueue(dispatch);
    }

    public static final class a_2 implements Runnable {
        public boolean u;
        public final l_2 s;
        public final f_2.a_2 t;

        public a_2(l_2 registry, f_2.a_2 event) {
            ce.j_2.e(registry, "registry");
            ce.j_2.e(event, "event");
            this.s = registry;
            this.t = event;
        }

        @Override
        public final void run() {
            // dispatches the event only once
            if (!u) {
                s.f(t);
                u = true;
            }
        }
    }
}
