/*
 * A background task that stores the result of PortalClient.load in the shared SplashRTX.rtxrebrand
 * list and then hands control back to the UI thread.
 */
package com.renvavo.spark195.MODS.activity;

import com.calnetec.sparkle.PortalClient;

final class SplashLoader implements Runnable {

    private final SplashRTX activity;

    public SplashLoader(SplashRTX activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SplashRTX.rtxrebrand = PortalClient.load();
        // launchMain starts an activity and finishes this one, so it is posted to the UI thread
        // instead of running on this worker thread.
        activity.runOnUiThread(new SplashLauncher(activity));
    }
}
