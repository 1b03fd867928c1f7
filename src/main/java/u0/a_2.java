/*
 * Returns from c the SharedPreferences file named u, opened from context t with mode 0, which is
 * Context.MODE_PRIVATE. Each call opens it again, and the result passes through j_2.d before being
 * returned.
 */
package u0;

import android.content.Context;
import android.content.SharedPreferences;

import ce.j_2;
import ce.k_2;

/** Lambda wrapper for SharedPreferences access. */
public final class a_2 extends k_2 implements be.a_2 {
    public final Context t;
    public final String u;

    public a_2(Context context, String name) {
        super(0);
        t = context;
        u = name;
    }

    @Override
    public final Object c() {
        String name = this.u;
        SharedPreferences sharedPreferences = t.getSharedPreferences(name, 0);
        j_2.d(sharedPreferences, "context.getSharedPrefere\u2026me, Context.MODE_PRIVATE)");
        return sharedPreferences;
    }
}
