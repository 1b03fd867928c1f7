/*
 * Splash screen that loads the portal list off the UI thread and then either forwards to the main
 * launch activity or shows the unavailable screen. onCreate starts a SplashLoader thread, which
 * fills the static rtxrebrand and posts SplashLauncher, which in turn calls launchMain.
 */
package com.renvavo.spark195.MODS.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calnetec.sparkle.PanelGate;
import com.renvavo.spark195.MODS.itam.RTXArry;
import com.renvavo.spark195.mPanelURL;

import se.quanotec.sparkle.R;

public class SplashRTX extends Activity {
	/**
	 * Static and shared with RTX; it starts empty and is replaced by whatever PortalClient.load
	 * returns.
	 */
	public static RTXArry rtxrebrand = new RTXArry() ;


	public void launchMain() {
		// A null or empty list means no portal is available, so PanelGate shows its unavailable
		// screen instead of launching.
		if ((rtxrebrand != null) && (rtxrebrand.size() > 0)) {
			Intent source = getIntent();
			// Copying the incoming intent keeps its action, data and extras when it is redirected
			// to the launch activity.
			Intent intent = new Intent(source);
			intent.setClassName(getPackageName(), mPanelURL.LaunchActivity);
			startActivity(intent);
			finish();
		} else {
			PanelGate.unavailable(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences("Dex_Prefs", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("dont_show_dialog", true).apply();

		setContentView(R.layout.rtx_splash);

		new Thread(new SplashLoader(this)).start();
	}

}
