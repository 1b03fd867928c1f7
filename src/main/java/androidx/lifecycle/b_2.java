/*
 * Extends j_2 with six callbacks, four of which receive a k_2 owner.
 */
package androidx.lifecycle;

public interface b_2 extends j_2 {
    void a(k_2 owner);

    void c();

    void e();

    void onDestroy(k_2 owner);

    void onStart(k_2 owner);

    void onStop(k_2 owner);
}
