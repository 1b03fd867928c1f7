/*
 * Runs one of two deferred UI actions chosen by the kind given at construction, casting target
 * according to that kind. The constructor only stores both values, and all work happens in run.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import se.elvinix.tvlibrary.core.ui.SleepTimerDialog;
import se.quanotec.sparkle.R;
import app.settings.KeyNavigationActivity;
import app.settings2.DeviceUtils;

/**
 * Either sends an enter key release to a view before the IME sees it,
 * or opens the sleep timer dialog for a weakly referenced context.
 */
public final class ActionRunnable implements Runnable
{
    /**
     * Selects the branch in run: 0 dispatches the key event, and any other value opens the sleep
     * timer dialog.
     */
    public final int kind;
    /**
     * Must match kind: a View for 0, otherwise a WeakReference to a Context; a mismatch throws
     * ClassCastException in run.
     */
    public final Object target;
    public ActionRunnable(int kind,Object target)
    {
        this.kind=kind;
        this.target=target;
    }
    public final void run()
    {
        // Although default is written first, Java still matches case 0 before falling back, so
        // only kind 0 reaches the key branch.
        switch (this.kind) {
            default:
                Reference reference=(WeakReference)target;
                int i=KeyNavigationActivity.INITIAL_FLAGS;
                {
                    Context context=(Context)reference.get();

                    // The referent may already have been collected, and then no dialog is started.
                    if (context!=null)
                        context.startActivity(new Intent(context,SleepTimerDialog.class)
                            .putExtra("dialog_description",context.getString(R.string.sleeptimer_dialog_description,context.getString(R.string.about_sleep_timer),DeviceUtils.getAppName(context,false))));
                }
                return;

            // Action 1 is ACTION_UP and code 66 is KEYCODE_ENTER, so the view gets an enter
            // release ahead of the input method.
            case 0:
                ((View)target).dispatchKeyEventPreIme(new KeyEvent(1,66));
        }
    }
}
