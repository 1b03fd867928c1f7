/*
 * Two exit paths for an activity after panel loading: retry restarts the app's SplashRTX activity
 * by class name and closes the current one, while unavailable shows a dialog whose Retry recreates
 * the activity and whose Exit finishes it.
 */
package com.calnetec.sparkle;

public final class PanelGate {
    public static void retry(android.app.Activity activity) {
        android.content.Intent intent = new android.content.Intent();
        // The class is named within the app's own package, so it must be declared in the manifest
        // or startActivity throws.
        intent.setClassName(activity.getPackageName(), "com.renvavo.spark195.MODS.activity.SplashRTX");
        activity.startActivity(intent);
        activity.finish();
    }

    public static void unavailable(final android.app.Activity activity) {
        // With setCancelable(false), back-press and outside taps can't dismiss the dialog, so the
        // user must pick one of the two buttons.
        new android.app.AlertDialog.Builder(activity)
                .setTitle("Panel unavailable")
                .setMessage("Cannot load DNS entries from the external panel. Check your connection and panel settings, then retry.")
                .setCancelable(false)
                .setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        activity.recreate();
                    }
                })
                .setNegativeButton("Exit", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
