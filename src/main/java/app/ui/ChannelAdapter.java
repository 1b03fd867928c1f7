/*
 * Holds a kind tag set by whichever constructor is used, plus two static helpers. One helper adds
 * three ints to x8_2.B(value), and the other returns a new transaction holding one d operation.
 */
package app.ui;

import com.google.android.gms.internal.measurement.x8_2;

public final class ChannelAdapter implements
        fa.a_2.a_3, q1.p_2.a_2 {
    /**
     * Records which constructor ran: 1 for the no-argument one, 3 and 4 for the two callback ones.
     */
    public final int kind;
    public ChannelAdapter() {kind=1;}
    public static int combineHash(int value,int first,int second,int third) {
        // Plain int addition, so a total above Integer.MAX_VALUE wraps around silently.
        return x8_2.B(value)+first+second+third;
    }
    /**
     * Creates a transaction for the given manager holding a single fragment operation.
     */
    public static androidx.fragment.app.a_2 addFragment(androidx.fragment.app.k0_2 manager, int containerViewId, BackStackTag fragment, String tag,int command) {
        androidx.fragment.app.a_2 att = new androidx.fragment.app.a_2(manager);
        att.d(containerViewId, fragment, tag,command);
        return att;
    }
    public ChannelAdapter(w1.b_2.a_2 callback,int first,int second,boolean flag) {
        this.kind=3;
    }
    public ChannelAdapter(w1.b_2.a_2 callback,k2.m_2 extra) {this.kind=4;}
    /**
     * The argument must be a w1.b_2 or the cast throws; getClass on null input throws
     * NullPointerException.
     */
    public void b(Object arg) {
        w1.b_2 listener=(w1.b_2)arg;
        switch(this.kind) {
            case 3:
                listener.getClass();
                break;

            default:
                listener.getClass();
        }
    }
    public void c(fa.b_2 result) { }
}
