package com.renvavo.spark195.MODS.web;

import android.app.Activity;
import android.os.Bundle;

/**
 * Back handling is native, and doubleBackToExitPressedOnce is kept as its state.
 */
public class Sports_Listing extends Activity {
    private boolean doubleBackToExitPressedOnce;

    native void _lambda$onBackPressed$0$com_renvavo_spark195_MODS_web_Sports_Listing();

    @Override
    public native void onBackPressed();

    public Sports_Listing() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code, so the view gets its one-argument constructor and no XML attributes.
        this.setContentView(new RTXWebView(this));
    }
}
