package u0;

import android.content.SharedPreferences;

import ce.j_2;

import java.util.Set;

/** Pairs SharedPreferences with a set of keys. */
public final class e_2 {
    public final SharedPreferences a;
    public final Set<String> b;

    /**
     * Only prefs is checked; keys is stored as given, without a check or copy.
     */
    public e_2(SharedPreferences prefs, Set<String> keys) {
        j_2.e(prefs, "prefs");
        a = prefs;
        this.b = keys;
    }
}
