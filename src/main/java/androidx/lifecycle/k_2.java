/*
 * Supplies an l_2 through G0(); b_2's callbacks receive a k_2 owner.
 */
package androidx.lifecycle;

public interface k_2 {
    l_2 G0();
}
