/*
 * Shows a TV-style settings screen that lists third-party licenses and opens a dialog with a
 * license's full text when one is clicked. The activity places a LicensesFragment in its
 * container. That fragment starts a LicenseListFragment for the first screen and for each nested
 * screen, passing the preference XML and a root key through arguments. LicenseListFragment reads
 * those arguments to pick what to inflate, and on a click maps the preference key to a raw text
 * resource, reads it whole and hands the text to LicenseTextDialog.
 */
package se.elvinix.tvlibrary.core.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.io.InputStream;
import java.util.Scanner;

import app.settings.BaseActivity;
import fragments.LicenseTextDialog;
import se.quanotec.sparkle.R;

public class LicensesActivity extends BaseActivity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_licenses);

		LicensesFragment fragment = new LicensesFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Replace, unlike add, removes any fragment already in the container, so a recreated
		// activity whose old fragment was restored still ends up with one licenses fragment, not
		// two stacked ones.
		fragmentTransaction.replace(R.id.settings_licenses, fragment, null);
		fragmentTransaction.commit();
	}

	/**
	 * A fragment to hold preferences.
	 */
	public static class LicensesFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat {
		/**
		 * Show the initial preference screen.
		 */
		@Override
		public final void onPreferenceStartInitialScreen() {
			Fragment listFragment = new LicenseListFragment();
			Bundle listArguments = new Bundle();
			listArguments.putInt("preferenceResource", R.xml.settings_licenses);
			// A null root tells onCreatePreferences to inflate the whole resource instead of one
			// sub-screen.
			listArguments.putString("root", null);
			listFragment.setArguments(listArguments);
			startPreferenceFragment(listFragment);
		}

		/**
		 * Handle the opening of a preference.
		 */
		@Override
		public final boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat preferenceFragment, PreferenceScreen preferenceScreen) {
			/*
			 * Open the preference in a separate fragment.
			 */
			Fragment listFragment = new LicenseListFragment();
			Bundle listArguments = new Bundle();
			listArguments.putInt("preferenceResource", R.xml.settings_licenses);
			// The clicked screen's key becomes the root, so the new fragment inflates the same XML
			// but shows only that screen's subtree.
			listArguments.putString("root", preferenceScreen.getKey());
			listFragment.setArguments(listArguments);
			startPreferenceFragment(listFragment);
			// Returning true marks the navigation as handled here.
			return true;
		}

		/**
		 * A fragment listing the licenses.
		 */
		public static class LicenseListFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {
			/**
			 * Show the license text of a clicked license preference.
			 */
			@Override
			public final boolean onPreferenceTreeClick(Preference preference) {
				InputStream licenseStream;
				// Each known key maps to one raw resource, and the keys must match the XML
				// exactly, including the hyphen in "license_smbj-rpc". Any other key leaves the
				// stream null and falls through to the default click handling.
				if (preference.getKey().equals("license_exoplayer")) {
					licenseStream = getResources().openRawResource(R.raw.exoplayer_license);
				} else if (preference.getKey().equals("license_ffmpeg")) {
					licenseStream = getResources().openRawResource(R.raw.ffmpeg_license);
				} else if (preference.getKey().equals("license_glide")) {
					licenseStream = getResources().openRawResource(R.raw.glide_license);
				} else if (preference.getKey().equals("license_gson")) {
					licenseStream = getResources().openRawResource(R.raw.gson_license);
				} else if (preference.getKey().equals("license_okhttp")) {
					licenseStream = getResources().openRawResource(R.raw.okhttp_license);
				} else if (preference.getKey().equals("license_okhttp_digest")) {
					licenseStream = getResources().openRawResource(R.raw.okhttp_digest_license);
				} else if (preference.getKey().equals("license_simplexml")) {
					licenseStream = getResources().openRawResource(R.raw.simplexml_license);
				} else if (preference.getKey().equals("license_smbj")) {
					licenseStream = getResources().openRawResource(R.raw.smbj_license);
				} else if (preference.getKey().equals("license_smbj-rpc")) {
					licenseStream = getResources().openRawResource(R.raw.smbj_rpc_license);
				} else {
					licenseStream = null;
				}

				String licenseText;
				if (licenseStream != null) {
					// Read the whole stream as a single token
					licenseText = new Scanner(licenseStream, "UTF-8").useDelimiter("\\A").next();
				} else {
					licenseText = null;
				}

				if (licenseText != null) {
					LicenseTextDialog dialog = new LicenseTextDialog();
					Bundle dialogArguments = new Bundle();
					dialogArguments.putString("LICENSE_TEXT", licenseText);
					dialog.setArguments(dialogArguments);
					// The dialog is shown through the manager that holds this list fragment.
					dialog.show(getParentFragmentManager(), null);
					return true;
				}
				return super.onPreferenceTreeClick(preference);
			}

			/**
			 * Load the preferences given by the fragment arguments.
			 */
			@Override
			public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
				// Both values come from the bundle that LicensesFragment always sets, so the
				// rootKey parameter is not used.
				String root = getArguments().getString("root", null);
				int preferenceResource = getArguments().getInt("preferenceResource");
				if (root == null) {
					// With no root the whole XML is added. With a root, setPreferencesFromResource
					// shows only the screen whose key equals it.
					addPreferencesFromResource(preferenceResource);
				} else {
					setPreferencesFromResource(preferenceResource, root);
				}

				// The lookup returns null when the shown subtree does not contain this entry,
				// hence the check.
				Preference exoPlayerPreference = findPreference("license_exoplayer");
				if (exoPlayerPreference != null) {
					exoPlayerPreference.setSummary("1.11.1");
				}
			}
		}
	}
}
