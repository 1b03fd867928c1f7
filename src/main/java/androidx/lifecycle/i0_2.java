/*
 * Supplies the h0_2 that a0_2$a passes to f0_2.
 */
package androidx.lifecycle;

public interface i0_2 {
    h0_2 J();
}
