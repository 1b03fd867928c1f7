/*
 * Binds the auto-scroller to one list, kept in J for the scroll steps and bounds checks in a_2.
 */
package n0;

import m.r0;

public final class g_2 extends a_2 {
    public final r0 J;

    public g_2(r0 listView) {
        super(listView);
        this.J = listView;
    }
}
