/*
 * Lets the user edit the email, password and linked devices used for account sharing, shown as a
 * preference fragment inside this activity. Each onResume shows a loading dialog, installs a load
 * callback on accountManager and connects a BillingManager wired to that same manager. The load
 * callback fills email, password and devices and rebuilds the fragment's device rows. Deleting a
 * device through the action mode drops it from devices and records its key in removedDevices. The
 * Next menu item submits the edited values, the loaded values and the removed keys together.
 */
package se.elvinix.tvlibrary.core.ui.mobile;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;

import billing.BillingManager;
import billing.DeviceListListener;
import billing.DeviceSharingManager;

import app.settings2.DeviceUtils;

import devices.DeviceClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import se.quanotec.sparkle.R;

public class ShareAccountSetupActivity extends AppCompatActivity {

    private static final String TAG = ShareAccountSetupActivity.class.getName();

    /**
     * Starting index when scanning the share_device_N keys in refreshDevicePreferences, since
     * those keys are numbered from zero.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Serves both the load (through listCallback) and the submit, so the same instance carries
     * state between them.
     */
    public final DeviceSharingManager accountManager = new DeviceSharingManager();
    /**
     * Credentials as last loaded, not as edited; they stay null until onLoaded receives non-null
     * credentials.
     */
    public String email;
    public String password;
    /**
     * Keys of devices deleted since the last load; cleared on every load and sent with each
     * submit.
     */
    public final ArrayList<String> removedDevices = new ArrayList<>();
    /**
     * Null until the first load; keyed by the same string that the action mode tag carries.
     */
    public Map<String, DeviceSharingManager.Device> devices;

    /**
     * Cleared by ActionModeCallback when the action mode is destroyed.
     */
    public ActionMode actionMode;
    public final ActionModeCallback actionModeCallback = new ActionModeCallback();

    /**
     * Keeps the onResume dialog so a later resume can dismiss it before showing a new one.
     */
    private AlertDialog loadingDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mobile_activity_share_account);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replacing keeps a single fragment in the container, which every later lookup by
        // container id casts to ShareAccountSetupFragment.
        transaction.replace(R.id.mobile_activity_share_account_container, new ShareAccountSetupFragment(), null);
        transaction.commit();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mobile_share_account, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up button behaves like the back button.
            onBackPressed();
            return false;
        } else if (item.getItemId() == R.id.action_next) {
            Preference preference;
            ShareAccountSetupFragment preferenceFragment = (ShareAccountSetupFragment)getSupportFragmentManager().findFragmentById(R.id.mobile_activity_share_account_container);
            preference = (EditTextPreference)preferenceFragment.findPreference("share_email");
            String email = preference != null ? ((EditTextPreference)preference).getText() != null ? ((EditTextPreference)preference).getText().trim() : null : null;
            preference = (EditTextPreference)preferenceFragment.findPreference("share_password");
            String password = preference != null ? ((EditTextPreference)preference).getText() != null ? ((EditTextPreference)preference).getText().trim() : null : null;

            // Non-cancelable loading dialog with a transparent window; each submit callback below
            // dismisses it before doing anything else.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ShareAccountSetupActivity.this);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setView(R.layout.mobile_dialog_loading);
            final AlertDialog dialog = dialogBuilder.create();
            Window window = dialog.getWindow();
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            window.setBackgroundDrawable(colorDrawable);
            dialog.show();

            // The loaded credentials are captured so the manager gets both the new values and the
            // previous ones.
            String currentEmail = this.email;
            String currentPassword = this.password;

            accountManager.submit(
                    email,
                    currentEmail,
                    password,
                    currentPassword,
                    removedDevices,
                    new DeviceSharingManager.AccountSetupListener() {
                        @Override
                        public final void onSuccess() {
                            dialog.dismiss();
                            startActivity(new Intent(ShareAccountSetupActivity.this, ShareAccountFinishedActivity.class));
                        }

                        @Override
                        public final void onValidationError(long verificationError) {
                            dialog.dismiss();
                            // Codes 1, 2 and 3 each show their matching message; any other code is
                            // only logged, so the user sees nothing once the dialog closes.
                            if (verificationError == 1L)
                            {
                                DeviceUtils.showMessage(ShareAccountSetupActivity.this, getString(R.string.share_account_setup_error_missing_details), null);
                            }
                            else if (verificationError == 2L)
                            {
                                DeviceUtils.showMessage(ShareAccountSetupActivity.this, getString(R.string.share_account_setup_error_invalid_email), null);
                            }
                            else if (verificationError == 3L)
                            {
                                DeviceUtils.showMessage(ShareAccountSetupActivity.this, getString(R.string.share_account_setup_error_password_too_short), null);
                            }
                            else
                            {
                                Log.w(TAG, "Unhandled verification error: " + verificationError);
                            }
                        }

                        @Override
                        public final void onError(long error) {
                            dialog.dismiss();
                            // The error code travels as a long extra under "error_key".
                            Intent errorActivity = new Intent(ShareAccountSetupActivity.this, ShareAccountErrorActivity.class);
                            errorActivity.putExtra("error_key", error);
                            startActivity(errorActivity);
                        }
                    }
            );
        }
        // Reached for Next as well, so the return value always comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Without this, each resume would stack another non-cancelable dialog on top of the
        // previous one.
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ShareAccountSetupActivity.this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(R.layout.mobile_dialog_loading);
        final AlertDialog dialog = dialogBuilder.create();
        loadingDialog = dialog;
        Window window = dialog.getWindow();
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        window.setBackgroundDrawable(colorDrawable);
        dialog.show();

        // Replaced on every resume, so each callback dismisses the dialog created in the same
        // resume.
        accountManager.listCallback = new DeviceSharingManager.LoadListener() {
            @Override
            public final void onLoaded(DeviceSharingManager.Credentials credentials, HashMap<String, DeviceSharingManager.Device> devices) {
                dialog.dismiss();

                // Null credentials leave any email and password from an earlier load in place.
                if (credentials != null)
                {
                    email = credentials.getEmail();
                    password = credentials.getPassword();
                }
                ShareAccountSetupActivity.this.devices = devices;
                // The device map is replaced and pending deletions are dropped, so removals apply
                // only to the freshly loaded list.
                removedDevices.clear();

                ShareAccountSetupFragment preferenceFragment = (ShareAccountSetupFragment)getSupportFragmentManager().findFragmentById(R.id.mobile_activity_share_account_container);

                EditTextPreference emailPreference = (EditTextPreference)preferenceFragment.findPreference("share_email");
                if (emailPreference != null)
                {
                    emailPreference.setText(email);
                    // With no stored email, the summary falls back to the input description
                    // instead of showing blank.
                    emailPreference.setSummary((email != null) ? email : getString(R.string.share_account_setup_input_email_description));
                }

                EditTextPreference passwordPreference = (EditTextPreference)preferenceFragment.findPreference("share_password");
                if (passwordPreference != null)
                {
                    // Only the summary changes: the stored password is never put into the field,
                    // so submit reads whatever the field holds and passes the loaded password
                    // separately.
                    passwordPreference.setSummary((password != null) ? getString(R.string.share_account_setup_input_password_mask) : getString(R.string.share_account_setup_input_password_description));
                }

                refreshDevicePreferences(ShareAccountSetupActivity.this);
            }

            @Override
            public final void onError(long error) {
                dialog.dismiss();
                Intent errorActivity = new Intent(ShareAccountSetupActivity.this, ShareAccountErrorActivity.class);
                errorActivity.putExtra("error_key", error);
                startActivity(errorActivity);
            }
        };

        // A new BillingManager is built on each resume; it is set up after listCallback so the
        // account manager already holds this resume's callback and dialog when connect runs.
        BillingManager billingManager = new BillingManager();
        billingManager.listener = new DeviceListListener(this.accountManager, billingManager);
        billingManager.connect(this);
    }

    /**
     * Contextual action bar for a single device row; its tag is expected to hold that device's
     * key.
     */
    public class ActionModeCallback implements ActionMode.Callback
    {
        @Override
        public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.mobile_share_account_actions, menu);
            // True makes the action mode start with the inflated delete action.
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // False reports that the menu was not changed.
            return false;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.action_delete)
            {
                Object actionModeTag = actionMode.getTag();
                // Any tag that is not a String makes the action mode finish without deleting
                // anything.
                if (actionModeTag instanceof String)
                {
                    if (devices != null)
                    {
                        devices.remove(actionModeTag.toString());
                    }
                    // The key is recorded even if no device map is loaded yet, so the submit still
                    // reports it.
                    removedDevices.add(actionMode.getTag().toString());
                    // Rebuilding renumbers the remaining rows, so the row keys stay contiguous
                    // from zero.
                    refreshDevicePreferences(ShareAccountSetupActivity.this);
                }
                // Finishing triggers onDestroyActionMode, which clears the activity's actionMode
                // reference.
                actionMode.finish();
                return true;
            }
            return false;
        }

        @Override
        public final void onDestroyActionMode(ActionMode actionMode) {
            ShareAccountSetupActivity.this.actionMode = null;
        }
    }

    /**
     * Rebuilds the device rows in two passes: it removes share_device_0, share_device_1 and so on
     * until the first missing key, then adds one row per map entry, numbered from zero. With three
     * old rows and two devices left, keys 0 to 2 are removed (the scan stops at 3) and keys 0 and
     * 1 are added as "#1" and "#2". The removal scan stops at the first gap, so rows must be
     * numbered contiguously.
     */
    public static void refreshDevicePreferences(ShareAccountSetupActivity activity)
    {
        ShareAccountSetupFragment preferenceFragment = (ShareAccountSetupFragment)activity.getSupportFragmentManager().findFragmentById(R.id.mobile_activity_share_account_container);
        PreferenceScreen preferenceScreen = preferenceFragment.getPreferenceScreen();
        if (preferenceScreen != null)
        {
            // Remove previous devices
            int previousDevice = DEFAULT_VALUE;
            while (true)
            {
                String key = String.format(Locale.getDefault(), "share_device_%d", previousDevice);
                Preference previousPreference = preferenceScreen.findPreference(key);
                if (previousPreference == null)
                {
                    break;
                }

                preferenceScreen.removePreference(previousPreference);

                // Refresh
                PreferenceGroupAdapter adapter = preferenceFragment.getListView() != null ? (PreferenceGroupAdapter) preferenceFragment.getListView().getAdapter() : null;
                if (adapter != null)
                {
                    adapter.onPreferenceHierarchyChange(previousPreference);
                }
                previousDevice++;
            }

            // With no device map, the screen keeps no device rows after the removal pass.
            if (activity.devices != null)
            {
                int deviceIndex = 0;
                Iterator<Map.Entry<String, DeviceSharingManager.Device>> iterator = activity.devices.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry<String, DeviceSharingManager.Device> device = iterator.next();
                    // Titles count from 1 while keys count from 0, so key share_device_0 is titled
                    // "#1".
                    String title = String.format(Locale.getDefault(), "%s #%d", activity.getString(R.string.share_account_setup_input_device), deviceIndex + 1);
                    Preference preference = new Preference(activity);
                    preference.setKey(String.format(Locale.getDefault(), "share_device_%d", deviceIndex));
                    preference.setTitle(title);
                    preference.setSummary(device.getValue().name);
                    if (!preference.isIconSpaceReserved())
                    {
                        // Reserving icon space lines the text of added rows up with rows that have
                        // icons.
                        preference.setIconSpaceReserved(true);
                    }
                    // The click listener gets the row title and the map entry, so it knows which
                    // device the row stands for.
                    preference.setOnPreferenceClickListener(new DeviceClickListener(activity, title, device));
                    preferenceScreen.addPreference(preference);
                    deviceIndex++;
                }
            }
        }
    }

    /**
     * Loads the setup screen from XML; the email summary shows the typed value and the password
     * summary only shows a mask.
     */
    public static class ShareAccountSetupFragment extends PreferenceFragmentCompat
    {
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.mobile_share_account_setup);
            EditTextPreference preference = (EditTextPreference)findPreference("share_email");
            if (preference != null)
            {
                preference.setOnPreferenceChangeListener(new SummaryChangeListener());
            }
            preference = (EditTextPreference)findPreference("share_password");
            if (preference != null)
            {
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public final boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The typed password is never shown; any accepted change just switches the
                        // summary to the mask.
                        preference.setSummary(getString(R.string.share_account_setup_input_password_mask));
                        return true;
                    }
                });
            }
        }
    }
}
