package com.renvavo.spark195.MODS.web;

/**
 * Runnable bound to one RTXWebView_top_today; its run body is native.
 */
class RTXWebViewTopTodayTask implements Runnable {
    RTXWebView_top_today owner;

    RTXWebViewTopTodayTask(RTXWebView_top_today owner) {
        this.owner = owner;
    }

    @Override
    public native void run();
}
