/*
 * One auto-scroll step for RTXWebView, run on the owner's handler. It moves down one pixel and
 * reposts itself after 100 ms until the visible bottom reaches the content height.
 */
package com.renvavo.spark195.MODS.web;

class RTXWebViewScrollTask implements Runnable {
    RTXWebView owner;

    RTXWebViewScrollTask(RTXWebView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int currentScrollY = owner.getScrollY();
        int scrollViewHeight = owner.getHeight();
        // Scaled to view pixels so that it compares with scrollY and height; for example 2000 ×
        // 1.5 = 3000.
        int contentHeight = (int) (owner.getContentHeight() * owner.getScale());

        if (currentScrollY + scrollViewHeight < contentHeight) {
            owner.scrollBy(0, 1);
            owner.handler.postDelayed(this, 100);
        } else {
            // Stop scrolling when reaching the end of the content
            owner.isScrolling = false;
        }
    }
}
