/*
 * Supplies a j1.c_2, which a0_2$a uses only when the owner implements e_2.
 */
package androidx.lifecycle;

public interface e_2 {
    j1.c_2 A();
}
