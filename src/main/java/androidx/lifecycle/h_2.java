/*
 * Holds a process-wide AtomicBoolean that starts false. Its callback subclass passes each created
 * activity to v_2.a_2.b.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

public final class h_2 {
    public static final AtomicBoolean a = new AtomicBoolean(false);

    public static final class a_2 extends c_2 {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            ce.j_2.e(activity, "activity");
            // The value read from v_2.t is discarded.
            int ignored = v_2.t;
            v_2.a_2.b(activity);
        }
    }
}
