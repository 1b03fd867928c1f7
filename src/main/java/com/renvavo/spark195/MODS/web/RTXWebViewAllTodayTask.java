package com.renvavo.spark195.MODS.web;

/**
 * Runnable bound to one RTXWebView_all_today; its run body is native.
 */
class RTXWebViewAllTodayTask implements Runnable {
    RTXWebView_all_today owner;

    RTXWebViewAllTodayTask(RTXWebView_all_today owner) {
        this.owner = owner;
    }

    @Override
    public native void run();
}
