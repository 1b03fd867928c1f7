/*
 * Activity with no behaviour of its own beyond inflating one fixed layout resource when it is
 * created.
 */
package com.renvavo.NewUI;

import android.app.Activity;
import android.os.Bundle;

import se.quanotec.sparkle.R;

public class AddAccount extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accessibility_custom_action_23);
    }
}
