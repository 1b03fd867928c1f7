/*
 * One auto-scroll step for RTXWebView_all_today, run on the owner's handler. It moves down one
 * pixel and reposts itself after 100 ms until the visible bottom reaches the content height.
 */
package com.renvavo.spark195.MODS.web;

class RTXWebViewAllTodayTask implements Runnable {
    RTXWebView_all_today owner;

    RTXWebViewAllTodayTask(RTXWebView_all_today owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int currentScrollY = owner.getScrollY();
        int scrollViewHeight = owner.getHeight();
        // Content height is scaled to view pixels before the comparison; for example 2000 × 1.5 =
        // 3000.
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
