/*
 * ConstraintLayout subclass that can be built from code or inflated from XML; each of its three
 * constructors only forwards to the matching superclass constructor.
 */
package com.renvavo.spark195.MODS.itam;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CustomConstraintLayout extends ConstraintLayout {
    /**
     * Implemented in native code, not in Java.
     */
    private native void init();

    public CustomConstraintLayout(Context context) {
        super(context);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
