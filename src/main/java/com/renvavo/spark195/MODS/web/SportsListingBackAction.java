/*
 * Runnable that holds a Sports_Listing activity; its run body is implemented in native code.
 */
package com.renvavo.spark195.MODS.web;

public final class SportsListingBackAction implements Runnable {
    public Sports_Listing activity;

    public SportsListingBackAction(Sports_Listing activity) {
        this.activity = activity;
    }

    @Override
    public final native void run();
}
