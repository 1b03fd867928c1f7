package com.renvavo.spark195.MODS.web;

/**
 * Holds its view so that the natively implemented run can act on it.
 */
class RTXWebViewScrollTask implements Runnable {
    RTXWebView owner;

    RTXWebViewScrollTask(RTXWebView owner) {
        this.owner = owner;
    }

    @Override
    public native void run();
}
