/*
 * Declares a single Feature constant and an array that holds only that one constant.
 */
package com.google.android.gms.internal.base;

import o6.Feature;

public final class zav
{
   public static final Feature zaa = new Feature("moduleinstall", 7L);

   public static final Feature[] zab = new Feature[] { zaa};
}
