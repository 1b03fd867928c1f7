/*
 * Base for fullscreen screens that gates features on the overlay and exact-alarm permissions and
 * tracks the mode and theme settings. The launcher registered in the constructor opens a
 * DialogActivity and routes its result to ResultHandler. requestPermissions launches that dialog
 * for the first missing permission and returns false, so callers proceed only on a later call that
 * returns true. onCreate applies the theme before super.onCreate and, except in the settings
 * activity or a dialog, caches mode and theme and observes their live data.
 */
package app.settings;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import app.epg.ResultHandler;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import app.ui.FullscreenActivity;
import app.ui.ModeObserver;
import app.ui.ThemeObserver;

import se.elvinix.tvlibrary.core.ui.DialogActivity;

public abstract class BaseActivity extends FullscreenActivity {
    public Integer mode;
    /**
     * Holds the value from TvSettings.getTheme, cached in onCreate.
     */
    public Integer filterCategoryId;

    public BaseActivity() {
        // Registering in the constructor satisfies the androidx rule that result launchers are
        // registered before the activity starts.
        permissionLauncher = registerForActivityResult(new StartActivityForResult(), new ResultHandler(this));
    }

    public static final int DEFAULT_FLAGS = 0;

    public final ActivityResultLauncher<Intent> permissionLauncher;

    public final boolean requestPermissions(int requiredPermissions) {
        // 0: exact alarms only, 1: overlay and exact alarms, 2: overlay only
        boolean overlay = false;
        boolean alarm = false;
        // Any other value sets neither flag, so the method returns true without checks.
        if (requiredPermissions == 0) {
            alarm = true;
        } else if (requiredPermissions == 1) {
            overlay = true;
            alarm = true;
        } else if (requiredPermissions == 2) {
            overlay = true;
        }

        ActivityResultLauncher<Intent> permissionLauncher = this.permissionLauncher;
        // The overlay check applies only on API 30 (R) and later; earlier versions count as
        // granted. It runs before the alarm check, so a call shows at most one dialog.
        if (overlay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("dialog_description", getString(se.quanotec.sparkle.R.string.dialog_request_permissions));
            intent.putExtra("dialog_button_1_text", getString(se.quanotec.sparkle.R.string.dialog_request_permissions_ok));
            // The two button values let the result separate the overlay request from a cancel.
            intent.putExtra("dialog_button_1_value", "dialog_request_overlay_permissions");
            intent.putExtra("dialog_button_2_text", getString(se.quanotec.sparkle.R.string.dialog_request_permissions_cancel));
            intent.putExtra("dialog_button_2_value", "dialog_permissions_cancel");
            permissionLauncher.launch(intent);
            return false;
        }
        if (alarm) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Exact alarms are checked only on API 31 (S) and later; before that they count as
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("dialog_description", getString(se.quanotec.sparkle.R.string.dialog_request_permissions));
                intent.putExtra("dialog_button_1_text", getString(se.quanotec.sparkle.R.string.dialog_request_permissions_ok));
                // This value marks the dialog as the alarm request, distinct from the overlay
                // request above.
                intent.putExtra("dialog_button_1_value", "dialog_request_alarm_permissions");
                intent.putExtra("dialog_button_2_text", getString(se.quanotec.sparkle.R.string.dialog_request_permissions_cancel));
                intent.putExtra("dialog_button_2_value", "dialog_permissions_cancel");
                permissionLauncher.launch(intent);
                return false;
            }
        }
        return true;
    }

    public final boolean checkPermission(int requiredPermissions) {
        // Delegates to requestPermissions, so checking can also launch the dialog.
        return requestPermissions(requiredPermissions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that views created during creation use it.
        TvSettings.applyTheme(this);
        super.onCreate(savedInstanceState);

        // The settings activity, matched by class name, and dialogs skip mode and theme tracking.
        if (!(this.getClass().getName().equals("se.quanotec.sparkle.SettingsActivity") || this instanceof DialogActivity)) {
            final TvSettings _settings = new TvSettings(this);

            this.mode = _settings.getMode();
            this.filterCategoryId = _settings.getTheme();

            // Both observers are bound to this activity's lifecycle and stop when it is destroyed.
            TvSettings.SettingsLiveData.getInstance(this).modeData.observe(this, new ModeObserver(2, this));
            TvSettings.SettingsLiveData.getInstance(this).themeData.observe(this, new ThemeObserver(3, this));
        }
    }
}
