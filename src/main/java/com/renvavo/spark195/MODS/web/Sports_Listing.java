package com.renvavo.spark195.MODS.web;

import android.app.Activity;
import android.os.Bundle;

/**
 * Back leaves the page (the NewUI copy's behaviour); doubleBackToExitPressedOnce and the lambda
 * belong to a back handling whose body is in libRTXApp, which is absent, so they stay unused.
 */
public class Sports_Listing extends Activity {
    private boolean doubleBackToExitPressedOnce;

    native void _lambda$onBackPressed$0$com_renvavo_spark195_MODS_web_Sports_Listing();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public Sports_Listing() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code, so the view gets its one-argument constructor and no XML attributes.
        this.setContentView(new RTXWebView(this));
    }
}
