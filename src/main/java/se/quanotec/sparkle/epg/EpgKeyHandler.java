/*
 * Intercepts key events on the channel grid and routes each one by the controller's state. While a
 * program is selected, select or back hands that channel to a SortOrderUpdater on a new thread,
 * and up or down moves the channel through the ProgramGuideManager. A select press first adds a
 * BackStackTag fragment to the anchor view, and the callback removes it if the update fails. With
 * nothing selected, a back press arms a long-press timer whose expiry refreshes every row
 * listener, and releasing back before expiry cancels it and performs a normal back. Mapped keys
 * other than back, enter and d-pad keys are consumed at the end.
 */
package se.quanotec.sparkle.epg;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.catalog.provider.Channel;
import app.settings.TvSettings;
import app.epg.SortOrderUpdater;
import app.epg.ProgramGuideManager;
import app.media.UiActionRunnable;
import app.settings2.DeviceUtils;
import java.util.ArrayList;
import app.ui.BackStackTag;

/**
 * Grid Key Listener.
 *
 * Intercepts key events on channel grid.
 */
public final class EpgKeyHandler implements androidx.leanback.widget.BaseGridView.OnKeyInterceptListener {
    /**
     * Shared state lives on the controller: settings, host, selectedProgram, timerHandler,
     * listeners, epg and repeating are all read or written through this reference.
     */
    public final EpgController fragment;
    public final Context context;
    /**
     * Container whose id receives the BackStackTag, and the target handed to UiActionRunnable when
     * an update fails.
     */
    public final View anchorView;

    public EpgKeyHandler(EpgController fragment, Context context, View anchorView) {
        this.fragment = fragment;
        this.context = context;
        this.anchorView = anchorView;
    }

    @Override
    public final boolean onInterceptKeyEvent(KeyEvent event) {
        TvSettings settings = this.fragment.settings;
        final ProgramGuideManager host = this.fragment.host;

        // Set on every event, down or up, and true only for auto-repeated events.
        this.fragment.repeating = event.getRepeatCount() > 0;

        // System long-press delay in milliseconds, used as the delay of the back-key timer.
        long timeout = ViewConfiguration.getLongPressTimeout();

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // With a program selected, every key-down is consumed (return true below), whatever
            // the key.
            if (this.fragment.selectedProgram != null) {
                if (DeviceUtils.isSelectKeyCode(event.getKeyCode()) || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    final boolean isBack = event.getKeyCode() == KeyEvent.KEYCODE_BACK;
                    final FragmentManager playmgr;
                    final BackStackTag backStackTag;
                    // Only a select press adds the tag, and only when the context is a
                    // FragmentActivity; otherwise playmgr stays null and the failure path skips
                    // the removal.
                    if (!isBack && this.context instanceof FragmentActivity) {
                        // Add the tag fragment to the anchor view.
                        playmgr = ((FragmentActivity) context).getSupportFragmentManager();
                        backStackTag = new BackStackTag();
                        final androidx.fragment.app.FragmentTransaction tr = playmgr.beginTransaction();
                        tr.add(this.anchorView.getId(), backStackTag, null);
                        tr.commit();
                    } else {
                        playmgr = null;
                        backStackTag = null;
                    }

                    // Captured before the thread starts because the callback clears
                    // selectedProgram.
                    final Channel channel = this.fragment.selectedProgram;
                    // The update runs on a fresh thread so the key event returns at once; the
                    // callback clears the selection whatever the outcome.
                    new Thread(new SortOrderUpdater(host, isBack, channel, new ProgramGuideManager.ResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // Reset selected program.
                            EpgKeyHandler.this.fragment.selectedProgram = null;

                            // On failure the tag is removed only if the activity still exists and
                            // its state is not saved, since committing a transaction after state
                            // save throws IllegalStateException.
                            if (!success) {
                                FragmentManager manager = playmgr;
                                if (manager != null) {
                                    // The cast holds because playmgr is non-null only when the
                                    // context passed the FragmentActivity check.
                                    if (!((FragmentActivity) EpgKeyHandler.this.context).isDestroyed()) {
                                        if (!manager.isStateSaved()) {
                                            androidx.fragment.app.FragmentTransaction tr = manager.beginTransaction();
                                            tr.remove(backStackTag);
                                            tr.commit();

                                            EpgKeyHandler.this.fragment.epg.post(new UiActionRunnable(2, EpgKeyHandler.this.anchorView));
                                        }
                                    }
                                }
                            }
                        }
                    })).start();
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    // Direction 0 for up and 1 for down; the selection stays set, so further
                    // presses keep moving the same channel.
                    host.moveChannel(0, this.fragment.selectedProgram);
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    host.moveChannel(1, this.fragment.selectedProgram);
                }

                // After any key-down in this mode, the preview is shown again after 100 ms when
                // preview channel is on and layout is 1, on a Handler bound to the current
                // thread's Looper.
                if (settings.isEpgPreviewChannel()) {
                    if (settings.getEpgLayout() == 1) {
                        new Handler().postDelayed(() -> this.fragment.setPreviewVisible(true), 100);
                    }
                }

                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Catch back key long press.
                // A held key's auto-repeats arm no new timer; they pass on like other unconsumed
                // back events.
                if (event.getRepeatCount() > 0) {
                    return false;
                }
                // Only the first down arms the timer; while one is pending, further downs fall
                // through to the mapping check.
                if (this.fragment.timerHandler == null) {
                    this.fragment.timerHandler = new Handler();
                    // The callback clears timerHandler before refreshing, so the later key-up
                    // finds null and does not also go back. With a 500 ms timeout, a release at
                    // 600 ms only refreshes, while a release at 200 ms cancels the timer and calls
                    // onBackPressed.
                    this.fragment.timerHandler.postDelayed(() -> { this.fragment.timerHandler = null; for (EpgController.EpgRowListener listener : (ArrayList<EpgController.EpgRowListener>) this.fragment.listeners) listener.refresh(); }, timeout);
                    return true;
                }
            }

        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Cancel handler.
                if (this.fragment.timerHandler != null) {
                    // Drops the pending refresh so a short press is a plain back and nothing else.
                    this.fragment.timerHandler.removeCallbacksAndMessages(null);
                    this.fragment.timerHandler = null;

                    if (this.context instanceof FragmentActivity) {
                        ((FragmentActivity) this.context).onBackPressed();
                    }
                }
            }
        }

        // A null result means the key has no mapping and is passed on.
        Integer keyMapping = settings.getKeyCodeMapping(event);

        // Mapped keys other than back, enter and d-pad keys are consumed here.
        if (keyMapping != null && keyMapping != 16) {
            // A mapping of 16 skips this block whatever the key, so such keys are passed on.
            int keyCode = event.getKeyCode();
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // D-pad keys leave the switch and reach return false, so the grid still
                        // handles navigation.
                        break;
                    default:
                        // A mapping of 13 also performs a back press before the key is consumed.
                        if (keyMapping == 13 && this.context instanceof FragmentActivity) {
                            ((FragmentActivity) this.context).onBackPressed();
                        }
                        return true;
                }
            }
        }

        // Pass event to other views.
        return false;
    }
}
