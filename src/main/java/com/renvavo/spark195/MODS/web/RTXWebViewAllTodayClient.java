/*
 * WebViewClient for RTXWebView_all_today that starts the owner's auto-scroll each time a page
 * finishes loading; scrollToBottom ignores the call while a loop is already running.
 */
package com.renvavo.spark195.MODS.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class RTXWebViewAllTodayClient extends WebViewClient {

    RTXWebView_all_today  owner;

    RTXWebViewAllTodayClient(RTXWebView_all_today owner) {
        this.owner = owner;
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        owner.scrollToBottom();
    }
}
