/*
 * Activity whose whole content is an RTXWebView_top_today, which loads and auto-scrolls its page
 * on creation.
 */
package com.renvavo.spark195.MODS.web;

import android.app.Activity;
import android.os.Bundle;

public class Top_Sport_Today extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new RTXWebView_top_today(this));
    }
}
