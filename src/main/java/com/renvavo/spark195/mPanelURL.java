/*
 * Mutable static strings shared across the app; load reads mApiUrl at call time, so reassigning it
 * changes later fetches.
 */
package com.renvavo.spark195;

public class mPanelURL {
    public static String mApiUrl          = "http://api.example/api/YOUR_ADMIN_TOKEN/portal/";
    public static String LaunchActivity      = "se.quanotec.sparkle.MainActivity";
    public static String Extra_packagename  = "flix.com.vision";
    public static String Extra_Launcher_activiy   = "com.renvavo.login.MOD.activity.splash";
}
