/*
 * Drives a scripted web login inside a WebView, configured by the host activity's launch extras:
 * user agent, start and finish URLs, form field ids with values, and links and elements to click.
 * On every finished page load it injects JavaScript that fills the fields, clicks a matching
 * anchor for each link and clicks each element id, then checks the page against the finish URL; a
 * match schedules a DispatchRunnable 15 seconds later. Missing required extras, or 60 seconds
 * passing while the activity is still alive, end the login with a local WEBLOGIN_ERROR broadcast
 * and finish the activity.
 */
package se.elvinix.tvlibrary.core.sources;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.DispatchRunnable;

import java.util.LinkedHashMap;
import java.util.Map;

public class LoginViewFragment extends Fragment
{
    private static final String loggerTag = LoginViewFragment.class.getName();

    /**
     * Used only for the delayed dispatch after the finish URL; the 60-second timeout in onCreate
     * is posted on a separate Handler, so clearing this one leaves the timeout pending.
     */
    public final Handler handler = new Handler();
    public String userAgent;
    public String startUrl;
    public String finishUrl;
    /**
     * Filled from either a single-string extra or a string-array extra under the same key; the
     * single string is checked first and wins, and the field stays null when neither exists.
     */
    public String[] linkUrlClicks;
    public String[] elementIdClicks;
    public String usernameId;
    public String usernameValue;
    public String passwordId;
    public String passwordValue;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Close the login after a timeout
        final Activity hostActivity = requireActivity();
        // Nothing cancels this timeout, so it fires 60 seconds after creation even once the finish
        // page was reached; isDestroyed and isAdded keep it from acting on a closed activity or a
        // detached fragment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Close activity if it hasn't closed already
                if(!hostActivity.isDestroyed() && isAdded())
                {
                    Intent loginErrorIntent = new Intent("se.elvinix.intent.WEBLOGIN_ERROR");
                    LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(loginErrorIntent);

                    Log.d(loggerTag, "Autoclosing activity");
                    hostActivity.finish();
                }
            }
        }, 60_000);

        Intent launchIntent = requireActivity().getIntent();
        if(launchIntent != null)
        {
            userAgent = launchIntent.getStringExtra("weblogin_user_agent");
            startUrl = launchIntent.getStringExtra("weblogin_start_url");
            finishUrl = launchIntent.getStringExtra("weblogin_finish_url");
            if(launchIntent.getStringExtra("weblogin_link_url_click") != null)
            {
                linkUrlClicks = new String[]{launchIntent.getStringExtra("weblogin_link_url_click")};
            } else if(launchIntent.getStringArrayExtra("weblogin_link_url_click") != null)
            {
                linkUrlClicks = launchIntent.getStringArrayExtra("weblogin_link_url_click");
            }
            if(launchIntent.getStringExtra("weblogin_element_id_click") != null)
            {
                elementIdClicks = new String[]{launchIntent.getStringExtra("weblogin_element_id_click")};
            } else if(launchIntent.getStringArrayExtra("weblogin_element_id_click") != null)
            {
                elementIdClicks = launchIntent.getStringArrayExtra("weblogin_element_id_click");
            }
            usernameId = launchIntent.getStringExtra("weblogin_username_id");
            usernameValue = launchIntent.getStringExtra("weblogin_username_value");
            passwordId = launchIntent.getStringExtra("weblogin_password_id");
            passwordValue = launchIntent.getStringExtra("weblogin_password_value");
        }

        // Stop if invalid arguments
        if(userAgent == null || startUrl == null || finishUrl == null)
        {
            // Only userAgent, startUrl and finishUrl are required; field ids, values and click
            // lists may all be absent.
            Intent loginErrorIntent = new Intent("se.elvinix.intent.WEBLOGIN_ERROR");
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(loginErrorIntent);

            requireActivity().finish();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity activity = requireActivity();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        WebView webView = new WebView(activity);
        // Accept cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // setAcceptCookie and setAcceptFileSchemeCookies act on the process-wide cookie store,
        // while third-party cookies are enabled for this WebView only.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        CookieManager.setAcceptFileSchemeCookies(true);
        // user agent
        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Passing true also clears cached files on disk, so each login starts without cached
        // pages.
        webView.clearCache(true);
        // Handle alerts
        webView.setWebChromeClient(new WebChromeClient());
        webView.setLayoutParams(lp);
        // Act on finished page loads
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Perform click and login on page elements
                StringBuilder stringBuilder;
                String element;

                // Insertion order puts the username before the password; if both ids are equal,
                // the password value replaces the username value and only one assignment is
                // generated.
                Map<String, String> elementIds = new LinkedHashMap<>();
                // login
                if(usernameId != null && usernameValue != null)
                {
                    elementIds.put(usernameId, usernameValue);
                }
                if(passwordId != null && passwordValue != null)
                {
                    elementIds.put(passwordId, passwordValue);
                }
                // Combine alot of javascript into a function and execute it - doing it this way thou reduce number of javascript calls
                stringBuilder = new StringBuilder();
                for(Map.Entry<String, String> entry : elementIds.entrySet())
                {
                    // Each field is clicked before its value is set, and skipped when the id is
                    // absent from the page.
                    element = "if(document.getElementById('%1$s') != null) {" +
                            "   document.getElementById('%1$s').click();" +
                            "   document.getElementById('%1$s').value = '%2$s';" +
                            "}";
                    // Escape the value for a single-quoted javascript string
                    String escapedValue = entry.getValue().replace("\\", "\\\\").replace("'", "\\'");
                    // Backslashes are doubled before quotes are escaped, otherwise the backslash
                    // added in front of a quote would itself be doubled; for example a'b\ becomes
                    // a\'b\\.
                    stringBuilder.append(String.format(element, entry.getKey(), escapedValue));
                }
                if(stringBuilder.length() > 0)
                {
                    // Each group of snippets runs as one anonymous function, so a page load makes
                    // at most three evaluateJavascript calls, in the order fields, anchors,
                    // element clicks; the empty callbacks ignore the returned value.
                    String function = "(function() { " + stringBuilder + " return true; })();";
                    view.evaluateJavascript(function, new ValueCallback<String>()
                    {
                        @Override
                        public void onReceiveValue(String ignoredValue)
                        {
                        }
                    });
                }

                // Click anchor
                stringBuilder = new StringBuilder();
                for(String linkUrlClick : linkUrlClicks != null ? linkUrlClicks : new String[0])
                {
                    // Only the first anchor whose href equals the given value exactly is clicked.
                    String anchor = "if(document.querySelectorAll(\"a[href='%1$s']\").length > 0) {" +
                            "   document.querySelectorAll(\"a[href='%1$s']\")[0].click();" +
                            "}";
                    stringBuilder.append(String.format(anchor, linkUrlClick));
                }
                if(stringBuilder.length() > 0)
                {
                    String function = "(function() { " + stringBuilder + " return true; })();";
                    view.evaluateJavascript(function, new ValueCallback<String>()
                    {
                        @Override
                        public void onReceiveValue(String ignoredValue)
                        {
                        }
                    });
                }

                // Click elements
                stringBuilder = new StringBuilder();
                for(String elementIdClick : elementIdClicks != null ? elementIdClicks : new String[0])
                {
                    element = "if(document.getElementById('%1$s') != null) {" +
                            "   document.getElementById('%1$s').click();" +
                            "}";
                    stringBuilder.append(String.format(element, elementIdClick));
                }
                if(stringBuilder.length() > 0)
                {
                    String function = "(function() { " + stringBuilder + " return true; })();";
                    view.evaluateJavascript(function, new ValueCallback<String>()
                    {
                        @Override
                        public void onReceiveValue(String ignoredValue)
                        {
                        }
                    });
                }

                // Try to detect when we're finished
                if((finishUrl.contains("*") && url.startsWith(finishUrl.replace("*", ""))) || url.equals(finishUrl))
                {
                    // A finishUrl containing * matches any URL starting with finishUrl stripped of
                    // every *, so abc* matches abcdef; without * the URL must be equal. Clearing
                    // pending callbacks first means repeated finish-page loads restart the delay
                    // rather than queueing several dispatches.
                    handler.removeCallbacksAndMessages(null);
                    // Continue after 15 seconds
                    handler.postDelayed(new DispatchRunnable(webView, 5, activity), 15_000);
                }
            }
        });

        // Go to login-url
        webView.loadUrl(startUrl);
        return webView;
    }
}
