/*
 * WebView that loads a sport page from the configured API base URL. Once a page has loaded, it
 * scrolls down one pixel every 100 ms until the visible bottom reaches the end of the content.
 * init installs a WebViewClient whose onPageFinished calls scrollToBottom, so each finished page
 * load restarts scrolling if scrolling has stopped. isScrolling keeps loops from stacking, and
 * stopScrolling clears the handler's queued steps.
 */
package com.renvavo.NewUI.web;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvavo.sparkletv.Config.mConfig;

public class RTXWebView extends WebView {
    public static final String DEFAULT_URL = mConfig.mApiUrl + "api/sport.php";
    public boolean isScrolling = false;
    public Handler handler;

    public RTXWebView(Context context) {
        super(context);
        init();
    }

    public RTXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RTXWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Start scrolling when the page finishes loading
                scrollToBottom();
            }
        });
        // Transparent background, rendered on a hardware layer
        setBackgroundColor(Color.TRANSPARENT);
        setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // Enable JavaScript
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Load the sport page
        loadUrl(DEFAULT_URL);
    }

    public void scrollToBottom() {
        if (!isScrolling) {
            // Created on the calling thread, which is the UI thread when onPageFinished triggers
            // it. Later steps are posted through this handler so that stopScrolling can remove
            // them.
            handler = new Handler();
            isScrolling = true;
            // The first step is posted through the view's own postDelayed; only the steps after it
            // go through handler.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    int currentScrollY = getScrollY();
                    int scrollViewHeight = getHeight();
                    // getContentHeight is in CSS pixels, and multiplying by getScale converts it
                    // to view pixels that compare with getScrollY and getHeight. For example, 2000
                    // at scale 1.5 gives 3000.
                    int contentHeight = (int) (getContentHeight() * getScale());

                    // Example: a scrollY of 2500 plus a height of 500 equals 3000, which is not
                    // below 3000, so the loop ends and clears isScrolling.
                    if (currentScrollY + scrollViewHeight < contentHeight) {

                        scrollBy(0, 1);
                        handler.postDelayed(this, 100);
                    } else {
                        // Stop scrolling when reaching the end of the content
                        isScrolling = false;
                    }
                }
            }, 100);
        }
    }

    public void stopScrolling() {
        if (isScrolling) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            isScrolling = false;
        }
    }
}
