/*
 * a() writes a Bundle that merges state kept in c with the current state of every y_2 in the map
 * of the b0_2 that d yields.
 */
package androidx.lifecycle;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;

public final class a0_2 implements androidx.savedstate.a_2.b_2 {
    public boolean b;
    public Bundle c;
    public final androidx.savedstate.a_2 a;
    public final nd.l_2 d;

    public a0_2(androidx.savedstate.a_2 savedStateRegistry, i0_2 owner) {
        ce.j_2.e(savedStateRegistry, "savedStateRegistry");
        this.a = savedStateRegistry;
        // d wraps an a0_2$a built for this owner, and a() takes the b0_2 from it through
        // getValue().
        this.d = new nd.l_2(new a0_2$a(owner));
    }

    @Override
    public final Bundle a() {
        Bundle bundle = new Bundle();
        Bundle restoredState = this.c;
        if (restoredState != null) {
            // Restored entries go in first, so a live entry under the same key replaces them. Live
            // states equal to Bundle.EMPTY are left out, which lets an older restored entry under
            // that key survive.
            bundle.putAll(restoredState);
        }
        Iterator it = ((b0_2) this.d.getValue()).c.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            Bundle state = ((y_2) entry.getValue()).e.a();
            if (!state.equals(Bundle.EMPTY)) {
                bundle.putBundle(key, state);
            }
        }
        this.b = false;
        return bundle;
    }

}
