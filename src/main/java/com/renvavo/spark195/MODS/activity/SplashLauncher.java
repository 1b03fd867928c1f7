/*
 * Runnable that SplashLoader posts back to the UI thread; running it calls launchMain on the
 * stored splash activity.
 */
package com.renvavo.spark195.MODS.activity;

final class SplashLauncher implements Runnable {
    private final SplashRTX activity;

    public SplashLauncher(SplashRTX activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.launchMain();
    }
}
