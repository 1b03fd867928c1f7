/*
 * Abstract class implementing ie.c0_2 that adds no members of its own.
 */
package androidx.lifecycle;

public abstract class g_2 implements ie.c0_2 {}
