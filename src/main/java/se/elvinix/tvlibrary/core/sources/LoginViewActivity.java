/*
 * Hosts the login layout full screen and treats pressing back as a failed login: it sends a local
 * WEBLOGIN_ERROR broadcast before finishing, so a receiver for that action learns the login was
 * abandoned.
 */
package se.elvinix.tvlibrary.core.sources;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.FullscreenActivity;

import se.quanotec.sparkle.R;

public class LoginViewActivity extends FullscreenActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loginview);
    }

    @Override
    public void onBackPressed()
    {
        // Report the login as failed
        Intent loginErrorIntent = new Intent("se.elvinix.intent.WEBLOGIN_ERROR");
        LocalBroadcastManager.getInstance(this).sendBroadcast(loginErrorIntent);

        finish();
    }
}
