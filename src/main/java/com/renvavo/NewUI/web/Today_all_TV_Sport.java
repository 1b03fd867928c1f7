/*
 * AppCompatActivity subclass whose only work is inflating one fixed layout resource during
 * onCreate.
 */
package com.renvavo.NewUI.web;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import se.quanotec.sparkle.R;

public class Today_all_TV_Sport extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accessibility_custom_action_3);
    }
}
