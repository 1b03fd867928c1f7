package com.renvavo.NewUI.web;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvavo.NewUI.mNewPanel;

/**
 * WebView that starts loading the ads page from every constructor and fades the page in once it
 * has loaded.
 */
public class RTXAdsView extends WebView {
    /**
     * Built once when the class loads, from mNewPanel.mnewPnale.
     */
    public static final String DEFAULT_URL = mNewPanel.mnewPnale + "api/adview.php";
    public boolean isScrolling = false;


    public RTXAdsView(Context context) {
        super(context);
        init();
    }

    public RTXAdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RTXAdsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {

        // A one-second fade from fully transparent to opaque. The same animation instance is
        // restarted each time any page finishes loading.
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(1000); // Set the duration of the animation in milliseconds

        // Transparent background, rendered on a hardware layer
        setBackgroundColor(Color.TRANSPARENT);
        setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // Enable JavaScript
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Fade the page in once it has loaded
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Start the fade-in animation when the page finishes loading

                view.startAnimation(fadeIn);
            }
        });

        // Load the ads page
        loadUrl(DEFAULT_URL);
    }

}
