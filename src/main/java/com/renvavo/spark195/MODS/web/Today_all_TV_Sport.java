/*
 * Activity whose whole content is an RTXWebView_all_today, which loads and auto-scrolls its page
 * as soon as it is created.
 */
package com.renvavo.spark195.MODS.web;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Today_all_TV_Sport extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(new RTXWebView_all_today(this));
    }
}
