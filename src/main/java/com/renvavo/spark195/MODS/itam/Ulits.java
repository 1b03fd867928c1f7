/*
 * Holds a single static entry point, openextra, which takes a Context and is implemented in native
 * code.
 */
package com.renvavo.spark195.MODS.itam;

import android.content.Context;

public class Ulits  {

    public static native void openextra(Context context);
}
