/*
 * Adds a sleep timer and remote-key shortcuts on top of BaseActivity. Each key-down restarts a
 * delayed ActionRunnable whose delay comes from the "sleep_timer" preference; onPause cancels it
 * and onResume restarts it, so it runs only in the foreground. dispatchKeyEvent maps keys through
 * preferences.getKeyCodeMapping to target screens, but only when the activity received a
 * non-negative "sync_internal" extra, which is then forwarded. preferences is created in onCreate,
 * so key dispatch and onResume rely on onCreate having run.
 */
package app.settings;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

import app.db.ChannelContract;
import app.settings2.DeviceUtils;
import app.ui.ActionRunnable;

import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;
import se.elvinix.tvlibrary.core.ui.multiview.MultiviewActivity;
import se.elvinix.tvlibrary.core.ui.vod.MoviesActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesActivity;
import se.quanotec.sparkle.SearchActivity;

public abstract class KeyNavigationActivity extends BaseActivity {
    /**
     * This handler carries only the sleep-timer callback, so removeCallbacksAndMessages(null)
     * clears just that timer.
     */
    public final Handler handler = new Handler();
    public TvSettings preferences;

    public static final int INITIAL_FLAGS = 0;

    /**
     * Returns true for every key except center and the two enter keys, so long presses of confirm
     * keys are not consumed as shortcuts.
     */
    public boolean isNavigationKey(KeyEvent event) {
        return event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER
                && event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                && event.getKeyCode() != KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    public final void restartSleepTimer() {
        // Clearing first keeps at most one pending timer.
        handler.removeCallbacksAndMessages(null);

        String string = preferences.sharedPreferences.getString("sleep_timer", null);
        long value = 0;
        try {
            // The preference is a millisecond string: "1800000" gives 30 minutes. A missing or
            // non-numeric value gives 0, which disables the timer.
            value = (string != null) ? Long.parseLong(string) : 0;
        } catch (Exception ignore) {
        }
        if (value > 0) {
            // The runnable gets only a weak reference, so the queued callback does not keep this
            // activity reachable.
            handler.postDelayed(new ActionRunnable(1, new WeakReference<>(this)), value);
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN restarts the timer, so one press restarts it once rather than also on
        // release.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            restartSleepTimer();
        }

        Integer value = preferences.getKeyCodeMapping(event);
        if (value != null) {
            int syncInternal = getIntent().getIntExtra("sync_internal", -1);
            // Without the extra the default is -1, and mapped keys fall through to normal
            // dispatch.
            if (syncInternal >= 0) {
                Intent intent = null;
                // An unlisted mapping value leaves intent null, and the key is dispatched
                // normally.
                switch (value) {
                    case 100: {
                        intent = new Intent();
                        intent.setComponent(new ComponentName("se.quanotec.sparkle", "se.quanotec.sparkle.MainActivity"));
                        break;
                    }
                    case 102: {
                        intent = new Intent(this, MultiviewActivity.class);
                        Long channelId = preferences.getChannelId();
                        // The channel URI is added only when a channel id is stored.
                        if (channelId != null) {
                            intent.putExtra("sync_channel_uri", ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId).toString());
                        }
                        intent.putExtra("sync_internal", syncInternal);
                        break;
                    }
                    case 101: {
                        intent = new Intent(this, DvrActivity.class);
                        intent.putExtra("sync_internal", syncInternal);
                        break;
                    }
                    case 105: {
                        intent = new Intent();
                        intent.setComponent(new ComponentName(KeyNavigationActivity.this, "se.quanotec.sparkle.SettingsActivity"));
                        intent.putExtra("sync_internal", syncInternal);
                        break;
                    }
                    case 106: {
                        intent = new Intent(this, SearchActivity.class);
                        intent.putExtra("sync_internal", syncInternal);
                        intent.putExtra("type", 31);
                        break;
                    }
                    case 103: {
                        // Movies and series open only when a channel is selected; otherwise the
                        // key falls through.
                        if (DeviceUtils.hasAnySelectedChannel(this)) {
                            intent = new Intent(this, MoviesActivity.class);
                            intent.putExtra("sync_internal", syncInternal);
                        }
                        break;
                    }
                    case 104: {
                        // Same selected-channel condition as the movies case.
                        if (DeviceUtils.hasAnySelectedChannel(this)) {
                            intent = new Intent(this, SeriesActivity.class);
                            intent.putExtra("sync_internal", syncInternal);
                        }
                        break;
                    }
                }
                // A long press is handled only for non-confirm keys; a long-pressed DPAD_CENTER
                // mapped to 101 is passed on instead.
                if (intent != null && (!event.isLongPress() || isNavigationKey(event))) {
                    int mode = preferences.getMode();
                    // In mode 1 every shortcut goes to the main activity with the mapped value as
                    // "navigation_action". The intent built above then only decides whether the
                    // key is handled.
                    if (mode == 1) {
                        startActivity(new Intent()
                                .setComponent(new ComponentName("se.quanotec.sparkle", "se.quanotec.sparkle.MainActivity"))
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .putExtra("navigation_action", value));
                    } else {
                        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in
                        // the task instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                    // The key is consumed, so super.dispatchKeyEvent is not called.
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.preferences = new TvSettings(this);
    }

    @Override
    public final void onPause() {
        // The timer is cancelled so that it cannot fire while the activity is paused.
        handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        restartSleepTimer();
    }
}
