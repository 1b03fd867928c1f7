/*
 * Builds the b0_2 that a0_2 reads through its d field when c() is called.
 */
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.Arrays;

public final class a0_2$a extends ce.k_2 implements be.a_2 {
    public final i0_2 val$t;

    public a0_2$a(i0_2 owner) {
        super(0);
        this.val$t = owner;
    }

    @Override
    public final Object c() {
        ArrayList initializerList = new ArrayList();
        ce.e_2 classReference = ce.s_2.a(b0_2.class);
        initializerList.add(new j1.d_2(ae.a_2.g(classReference)));
        j1.d_2[] initializers = (j1.d_2[]) initializerList.toArray(new j1.d_2[0]);
        j1.b_2 factory = new j1.b_2(Arrays.copyOf(initializers, initializers.length));
        // f0_2 receives the owner's h0_2 from J(), a j1.b_2 holding one j1.d_2 made for b0_2, and
        // either the owner's A() when it implements e_2 or j1.a_2.a_3.b otherwise; the fixed
        // string is passed along with b0_2.class.
        i0_2 owner = this.val$t;
        return (b0_2) new f0_2(owner.J(), factory, owner instanceof e_2 ? ((e_2) owner).A() : j1.a_2.a_3.b)
                .a(b0_2.class, "androidx.lifecycle.internal.SavedStateHandlesVM");
    }
}
