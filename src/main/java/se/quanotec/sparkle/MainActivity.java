/*
 * Hosts the main screen in one of two layouts chosen by the stored mode. Mode 1 builds a
 * NavigationFragment in app_mode_container, and other modes put an EpgPlaybackFragment tagged
 * tv_fragment into player_fragment_container. onCreate reads settings and upgrades preferences,
 * onStart sends unsupported devices to IncompatibleDeviceActivity, and onResume runs a
 * BillingManager check whose callbacks call startSync with the sync id, or with 0 on failure.
 * startSync builds or keeps the fragment, then broadcasts sync tasks to TaskReceiver. The
 * sync_internal extra on the activity's own intent records which sync id the current fragment was
 * built for, and the navigation_action extra and the intent data are each consumed once.
 */
package se.quanotec.sparkle;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import config.ConfigManager;
import app.epg.EpgPlaybackFragment;
import app.epg.NavigationFragment;
import app.epg.RunOnMainThread;
import app.settings2.DeviceUtils;
import app.settings2.ToastHelper;
import app.settings2.UpdateManager;
import platform.PlatformUtils;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.tvrating.TvRatingManager;

import billing.BillingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.elvinix.tvlibrary.core.ui.SetupActivity;
import se.elvinix.utils.LibUtils;

@SuppressWarnings("Convert2Diamond")
public class MainActivity extends KeyNavigationActivity
{
	/**
	 * Created in onCreate; startSync, onBackPressed and onResume read it, so they rely on onCreate
	 * having run first.
	 */
	public TvSettings settings;
	/**
	 * Read once in onCreate; onResume compares it with the current setting to detect a mode
	 * change.
	 */
	public int appMode;

	/**
	 * Loaded from synchronization_on_app_start in onCreate and cleared by the first startSync that
	 * gets past the state-saved check, so the forced sync is sent at most once per instance.
	 */
	public boolean syncOnStart;

	public final Handler handler2 = new Handler();
	/**
	 * Null when no exit confirmation is pending, true for 2000 ms after the first back press; the
	 * Boolean type lets null mean not pending.
	 */
	public Boolean closeConfirmPending;

	/**
	 * Registered in the constructor because result launchers must be registered before the
	 * activity is started; the callback finishes only on RESULT_OK with the action
	 * dialog_result_yes.
	 */
	public final ActivityResultLauncher<Intent> exitDialogLauncher;

	public MainActivity()
	{
		super();

		StartActivityForResult contract = new StartActivityForResult();
		exitDialogLauncher = registerForActivityResult(contract, o ->
		{
			// Exit when the user chooses "Yes"
			ActivityResult result = o;
			// A cancelled dialog, or a result without data, leaves the activity open.
			if (result == null || result.getData() == null || result.getResultCode() != RESULT_OK)
				return;

			if (result.getData().getAction() != null && result.getData().getAction().equals("dialog_result_yes"))
				finish();
		});
	}

	/**
	 * Enter-type keys count as navigation only while the TV fragment's guide is hidden, and return
	 * false while the guide is shown; without a TV fragment, or for other keys, the base class
	 * decides.
	 */
	@Override
	public boolean isNavigationKey(KeyEvent event)
	{
		// Let the TV fragment decide on enter keys
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
			event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)
		{
			EpgPlaybackFragment fragment = findTvFragment();
			if (fragment != null)
				return !fragment.isGuideVisible();
		}

		return super.isNavigationKey(event);
	}

	/**
	 * Two-press exit: the first press shows a toast, sets closeConfirmPending and returns false,
	 * and a second press within 2000 ms returns true. The delayed runnable resets the flag to
	 * null, so a later press starts over; presses at 0 ms and 1500 ms exit, while presses at 0 ms
	 * and 2500 ms each show the toast.
	 */
	public boolean confirmBackExit()
	{
		// Asks for confirmation before exiting by pressing the back button

		// Request to confirm closing the application
		if (closeConfirmPending == null)
		{
			ToastHelper.show(this, getString(R.string.notification_validate_closing), null, false, true);

			closeConfirmPending = true;
			handler2.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					closeConfirmPending = null;
				}
			}, 2000);

			return false;
		}

		return true;
	}

	/**
	 * Checks the activity's own fragment manager first, then the child manager of each top-level
	 * fragment, so a tv_fragment nested one level down is found; returns null if neither level has
	 * an EpgPlaybackFragment under that tag.
	 */
	public EpgPlaybackFragment findTvFragment()
	{
		// Find the TV fragment, also inside child fragments

		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.findFragmentByTag("tv_fragment") instanceof EpgPlaybackFragment)
			return (EpgPlaybackFragment) fragmentManager.findFragmentByTag("tv_fragment");

		for (Fragment pagerFragment : getSupportFragmentManager().getFragments())
		{
			if (pagerFragment.getChildFragmentManager().findFragmentByTag("tv_fragment") instanceof EpgPlaybackFragment)
				return (EpgPlaybackFragment) pagerFragment.getChildFragmentManager().findFragmentByTag("tv_fragment");
		}

		return null;
	}

	/**
	 * Maps a navigation_action extra to a section index; for example, 102 gives 3 and 106 gives 1,
	 * while an unknown code or a missing extra gives the default 2.
	 */
	public int getNavigationSection()
	{
		if (getIntent().hasExtra("navigation_action"))
		{
			int action = getIntent().getIntExtra("navigation_action", 0);
			// The extra is removed even for unknown codes, so a second call returns 2 unless
			// onNewIntent has stored a new action.
			getIntent().removeExtra("navigation_action");

			switch (action)
			{
				case 101:
					return 4;
				case 102:
					return 3;
				case 103:
					return 5;
				case 104:
					return 6;
				case 105:
					return 7;
				case 106:
					return 1;
			}
		}

		// Return the default section
		return 2;
	}

	/**
	 * Brings the fragments in line with the sync id, then sends sync broadcasts. Called off the
	 * main thread, it posts a RunOnMainThread built from this activity and the id to the main
	 * looper, because fragment transactions must run on the main thread.
	 */
	public void startSync(int syncInternal)
	{
		Context context = this;

		// Continue on the UI thread
		if (!Thread.currentThread().equals(Looper.getMainLooper().getThread()))
		{
			new Handler(Looper.getMainLooper()).post(new RunOnMainThread(this, syncInternal));
			// Returning here leaves all the work, including the broadcasts, to the posted call.
			return;
		}

		// Launch the setup wizard if no data sources have been set up
		if (settings.getSourceIds(true).size() == 0)
			startActivity(new Intent(this, SetupActivity.class));

		// Skip the fragment changes when the fragment manager does not accept them
		if (getSupportFragmentManager().isStateSaved())
			return;

		if (appMode == 1)
		{
			// Add a new navigation fragment unless one already exists for the same sync id

			if (getSupportFragmentManager().getFragments().isEmpty() || syncInternal != getIntent().getIntExtra("sync_internal", 0))
			{
				// The id is stored first, so a later call with the same id and existing fragments
				// skips the rebuild.
				getIntent().putExtra("sync_internal", syncInternal);

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction br = fm.beginTransaction();

				// The intent data is read and cleared, so the playback URI reaches one fragment
				// only and is not replayed on the next rebuild.
				Uri playbackUri = getIntent() != null && getIntent().getData() != null ? getIntent().getData() : null;
				if (playbackUri != null)
					getIntent().setData(null);
				// This also consumes navigation_action, so the start section travels in the
				// fragment arguments instead of through selectMenuItem.
				int selectedItem = getNavigationSection();

				Bundle fragmentBundle = new Bundle(); fragmentBundle.putInt("sync_internal", syncInternal);
				if (playbackUri != null)
					fragmentBundle.putString("playback_uri", playbackUri.toString());
				fragmentBundle.putInt("start_item", selectedItem);

				NavigationFragment fragment = new NavigationFragment();
				fragment.setArguments(fragmentBundle);

				br.replace(R.id.app_mode_container, fragment, null);

				// The replace is not added to the back stack, which keeps getBackStackEntryCount
				// at 0 for the exit checks in onBackPressed.
				br.commitAllowingStateLoss();
			}
			else if (getIntent().hasExtra("navigation_action"))
			{
				// Select the requested navigation menu item
				if (!getSupportFragmentManager().getFragments().isEmpty() && getSupportFragmentManager().getFragments().get(0) instanceof NavigationFragment)
					((NavigationFragment)getSupportFragmentManager().getFragments().get(0)).selectMenuItem(getNavigationSection());
			}
		}
		else
		{
			// Replace the player fragment unless one already exists for the same sync id

			FragmentManager fm = getSupportFragmentManager();
			// In this branch the existing player is kept only when findTvFragment finds one and
			// the id matches the stored sync_internal.
			if (findTvFragment() == null || syncInternal != getIntent().getIntExtra("sync_internal", 0))
			{
				getIntent().putExtra("sync_internal", syncInternal);

				FragmentTransaction br = fm.beginTransaction();

				Uri playbackUri = getIntent() != null && getIntent().getData() != null ? getIntent().getData() : null;
				if (playbackUri != null)
					getIntent().setData(null);

				// The tv_fragment tag is what findTvFragment, and through it isNavigationKey and
				// onBackPressed, looks up.
				br.replace(R.id.player_fragment_container,
					EpgPlaybackFragment.newInstance(syncInternal, playbackUri),
					"tv_fragment");

				br.commitAllowingStateLoss();
			}
		}

		if (syncOnStart)
		{
			// Start synchronization on application start
			int runningAction = settings.preferences.getInt("epg_running_action", -1);
			// Any stored value other than the default -1 skips the forced sync.
			if (runningAction == -1)
			{
				Intent syncIntent = new Intent(context, TaskReceiver.class);
				syncIntent.putExtra("sync_force_sync", true);
				syncIntent.putExtra("sync_clear_cache", true);
				syncIntent.putExtra("sync_internal", syncInternal);
				syncIntent.setAction("se.elvinix.intent.TASK_START_EPG_SYNC");
				sendBroadcast(syncIntent);
			}

			// Cleared even when the sync was skipped, so a later resume never forces it.
			syncOnStart = false;
		}

		// Update the synchronization schedule
		Intent syncIntent = new Intent(getApplication(), TaskReceiver.class);
		// The schedule update goes out on every call that gets this far, which includes each
		// resume on a compatible device.
		syncIntent.putExtra("sync_internal", syncInternal);
		syncIntent.setAction("se.elvinix.intent.TASK_UPDATE_SYNC");
		sendBroadcast(syncIntent);
	}

	/**
	 * Button 1 carries the value dialog_result_yes, which the exitDialogLauncher callback compares
	 * with the result intent's action before finishing.
	 */
	public void showExitDialog()
	{
		Intent intent = new Intent(this, DialogActivity.class);

		intent.putExtra("dialog_description", getString(R.string.dialog_exit, DeviceUtils.getAppName(this, false)));
		intent.putExtra("dialog_button_1_text", getString(R.string.dialog_exit_ok));
		intent.putExtra("dialog_button_1_value", "dialog_result_yes");
		intent.putExtra("dialog_button_2_text", getString(R.string.dialog_exit_cancel));
		intent.putExtra("dialog_button_2_value", "dialog_result_no");

		exitDialogLauncher.launch(intent);
	}

	/**
	 * Order matters: a touch-mode press first hides visible player controls and goes no further.
	 * Only after that, in mode 1 with an empty back stack, does the validate-closing setting
	 * apply: 1 opens the exit dialog, 2 uses the two-press toast, and any other value falls
	 * through to the default back handling.
	 */
	@Override
	public void onBackPressed()
	{
		// Hide the controls first when they are shown in touch mode

		EpgPlaybackFragment fragment = findTvFragment();
		if (fragment != null && fragment.getView() != null)
		{
			if (fragment.getView().isInTouchMode() && fragment.controlsVisible)
			{
				fragment.onControlsVisibilityChanged(true);
				return;
			}
		}

		if (appMode == 1 && getSupportFragmentManager().getBackStackEntryCount() == 0)
		{
			// Confirm the exit when leaving the last screen, if enabled

			int validateClosing = settings.getValidateClosing();
			if (validateClosing == 1)
			{
				showExitDialog();
				return;
			}
			else if (validateClosing == 2 && !confirmBackExit())
				return;
		}

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// settings is created before anything reads it; the layout chosen below provides the
		// container that startSync later fills.
		super.onCreate(savedInstanceState);

		settings = new TvSettings(this);
		appMode = settings.getMode();

		syncOnStart = settings.preferences.getBoolean("synchronization_on_app_start", false);

		if (appMode == 1)
			setContentView(R.layout.app_mode);
		else
			setContentView(R.layout.player_layout);

		ConfigManager config = ConfigManager.getInstance(this);
		config.enabled = false;

		// Upgrade the preferences from the stored to the installed version
		int storedVersion = settings.preferences.getInt("version", 0);
		Context appContext = settings.context;
		// installedVersion stays 0 if the package lookup fails, and upgradePreferences still runs
		// with that value.
		int installedVersion = 0;
		try
		{
			installedVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException ignored)
		{
		}
		settings.upgradePreferences(storedVersion, installedVersion);

		settings.logDeviceInfo();

		// Clear blocked ratings
		TvRatingManager.getInstance().blockedRatings.clear();

		// Remove an outdated update package
		if (!DeviceUtils.isPermissionGranted(this))
		{
			// Locking on UpdateManager.class keeps this cleanup from overlapping other code that
			// locks on the same class.
			synchronized (UpdateManager.class)
			{
				try
				{
					File file = new File(getFilesDir(), "update.apk");
					// Only a file whose last change is older than maxUpdateAge is deleted; a newer
					// one is kept.
					if (file.exists() && file.lastModified() < System.currentTimeMillis() - UpdateManager.maxUpdateAge)
						file.delete();
				}
				catch (Exception ex)
				{
					// Errors are logged and swallowed so that onCreate continues.
					Log.e("kh.b0", "Error while cleaning up update data", ex);
				}
			}
		}

		// Attach the current activity for the shared library
		LibUtils.getInstance().attachActivity(this);
	}

	/**
	 * The launching intent is never replaced. An EXIT extra finishes the activity, and in mode 1 a
	 * navigation_action is copied into the current intent for the next startSync. Otherwise, an
	 * activity that already shows content relaunches itself in a cleared task with the new data.
	 * intentRedirected limits that relaunch to once, and from then on onResume returns early.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && PlatformUtils.shouldIgnoreNewIntent(this))
			return;

		if (intent != null && intent.getBooleanExtra("EXIT", false))
		{
			finish();
			return;
		}

		if (appMode == 1 && intent.hasExtra("navigation_action"))
		{
			// Save the requested navigation menu section
			getIntent().putExtra("navigation_action", intent.getIntExtra("navigation_action", 0));
		}
		// Restart the activity in a new task to handle the new intent
		else if ((appMode == 1 && !getSupportFragmentManager().getFragments().isEmpty() ||
				appMode == 0 && findTvFragment() != null) && !intentRedirected)
		{
			intentRedirected = true;

			Intent mainIntent = new Intent(this, MainActivity.class);
			if (intent != null)
				mainIntent.setData(intent.getData());
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(mainIntent);
		}
	}

	/**
	 * Set only by the relaunch in onNewIntent and never reset in this class, so afterwards this
	 * instance does nothing in onResume.
	 */
	public boolean intentRedirected;

	@Override
	public void onResume()
	{
		super.onResume();

		if (intentRedirected)
			return;

		// A mode changed elsewhere restarts the activity in a fresh task, so onCreate picks the
		// matching layout.
		if (settings.getMode() != appMode)
		{
			// Re-enter the activity when the mode has been changed
			Intent enterIntent = new Intent(this, MainActivity.class);
			enterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(enterIntent);

			return;
		}

		// Incompatible devices skip billing and sync here; onStart sends them to
		// IncompatibleDeviceActivity instead.
		if (DeviceUtils.isCompatibleDevice(this))
		{
			// Start synchronization once the billing check has finished

			final BillingManager billingManager = new BillingManager();
			// Both callbacks dispose the manager before syncing, and a billing failure still
			// syncs, with id 0.
			billingManager.listener = new BillingManager.BillingListener()
			{
				@Override
				public void onSuccess(int syncInternal, ArrayList skuList)
				{
					billingManager.dispose();
					startSync(syncInternal);
				}

				@Override
				public void onFailure(int responseCode)
				{
					billingManager.dispose();
					startSync(0);
				}
			};
			billingManager.start(this);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Show the incompatible device screen on unsupported devices
		if (!DeviceUtils.isCompatibleDevice(this))
		{
			// finish runs only if startActivity succeeded; if the activity cannot be found, the
			// error is logged and this activity stays open.
			Intent intent = new Intent(this, IncompatibleDeviceActivity.class);
			try
			{
				startActivity(intent);
				finish();
			}
			catch (ActivityNotFoundException ex)
			{
				Log.e("se.quanotec.sparkle.MainActivity", "Could not start activity", ex);
			}

			return;
		}
	}
}
