/*
 * Activity with no behaviour of its own beyond inflating one fixed layout resource when it is
 * created.
 */
package com.renvavo.NewUI.web;

import android.app.Activity;
import android.os.Bundle;

import se.quanotec.sparkle.R;

public class Sports_Listing extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accessibility_custom_action_29);
    }
}
