/*
 * Declares one Feature constant, built from a name and a number, and a one-element array that
 * holds only it.
 */
package com.google.android.gms.internal.base;

import o6.Feature;

public final class zaf {

    public static final Feature zaa = new Feature("CLIENT_TELEMETRY", 1L);

    public static final Feature[] zab = new Feature[]{
            zaa
    };
}
