/*
 * Handles the end of a Firebase callable task made while connecting an account, working through
 * whatever LoginCallback the ValueHolder holds. On success it saves the username and a password
 * value to TvSettings, removes the val$c fragment, re-enables the val$d action and shows a
 * SuccessFragment. A FirebaseFunctionsException with code PERMISSION_DENIED or UNAVAILABLE goes to
 * the callback's onError with 4 or 5. Any other failure runs the same cleanup as success and then
 * shows an ErrorFragment with code 2.
 */
package billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.functions.FirebaseFunctionsException;

import holder.ValueHolder;

import se.elvinix.tvlibrary.core.ui.ConnectAccountActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class ConnectAccountCallback implements OnCompleteListener<HttpsCallableResult> {

    /**
     * Read on each completion rather than captured once, and a null value turns every branch into
     * a no-op.
     */
    public final ValueHolder callbackRef;

    public ConnectAccountCallback(ValueHolder activity) {
        this.callbackRef = activity;
    }

    @Override
    public final void onComplete(Task<HttpsCallableResult> task) {
        if (task.isSuccessful()) {
            ConnectAccountActivity.AccountStepFragment.LoginCallback callback = (ConnectAccountActivity.AccountStepFragment.LoginCallback) this.callbackRef.value;
            if (callback != null) {
                GuidedAction row = callback.val$d;
                String password = callback.val$f;
                ConnectAccountActivity.AccountStepFragment fragment = callback.this$0;
                Activity act = callback.val$a;
                // Checked before any settings or fragment work, so the steps below never touch the
                // fragments of an activity that is already gone.
                if (act.isDestroyed()) {
                    Log.w(ConnectAccountActivity.class.getName(), "Activity was destroyed before async task was finished");
                    return;
                }
                SettingsStore prefs = new TvSettings(act);
                prefs.setConnectAccountUsername(callback.val$e);
                // A null or empty val$f keeps fragment.storedPassword. Otherwise the stored value
                // is DeviceUtils.md5Hex(password).
                prefs.setConnectAccountPassword(!TextUtils.isEmpty(password) ? DeviceUtils.md5Hex(password) : fragment.storedPassword);
                FragmentManager fm = callback.val$b;
                FragmentTransaction tx = fm.beginTransaction();
                tx.remove(callback.val$c);
                // commitAllowingStateLoss lets the removal go through even after the activity's
                // state has been saved, where commit would throw.
                tx.commitAllowingStateLoss();
                row.setEnabled(true);
                // The row's position is looked up by its id, so the re-enabled button is redrawn
                // wherever it currently sits.
                fragment.notifyButtonActionChanged(fragment.findButtonActionPositionById(row.getId()));
                ConnectAccountActivity.SuccessFragment frag = new ConnectAccountActivity.SuccessFragment();
                GuidedStepSupportFragment.add(fragment.getParentFragmentManager(), frag);
            }
            return;
        }

        // Exception branch
        if (task.getException() instanceof FirebaseFunctionsException) {
            FirebaseFunctionsException err = (FirebaseFunctionsException) task.getException();
            // Only these two function codes get their own error values. Any other
            // FirebaseFunctionsException falls through to the generic branch below.
            if ("PERMISSION_DENIED".equals(err.getCode().name())) {
                ConnectAccountActivity.AccountStepFragment.LoginCallback callback = (ConnectAccountActivity.AccountStepFragment.LoginCallback) this.callbackRef.value;
                if (callback != null) {
                    callback.onError(4L);
                }
                return;
            }
            if ("UNAVAILABLE".equals(err.getCode().name())) {
                ConnectAccountActivity.AccountStepFragment.LoginCallback callback = (ConnectAccountActivity.AccountStepFragment.LoginCallback) this.callbackRef.value;
                if (callback != null) {
                    callback.onError(5L);
                }
                return;
            }
        }

        // Unlike the two codes above, this generic path restores the UI the same way success does
        // before it shows an ErrorFragment with errorCode 2.
        ConnectAccountActivity.AccountStepFragment.LoginCallback callback = (ConnectAccountActivity.AccountStepFragment.LoginCallback) this.callbackRef.value;
        if (callback != null) {
            ConnectAccountActivity.AccountStepFragment fragment = callback.this$0;
            GuidedAction row = callback.val$d;
            if (callback.val$a.isDestroyed()) {
                Log.w(ConnectAccountActivity.class.getName(), "Activity was destroyed before async task was finished");
                return;
            }
            FragmentManager fm = callback.val$b;
            FragmentTransaction tx = fm.beginTransaction();
            tx.remove(callback.val$c);
            tx.commitAllowingStateLoss();
            row.setEnabled(true);
            fragment.notifyButtonActionChanged(fragment.findButtonActionPositionById(row.getId()));
            ConnectAccountActivity.ErrorFragment frag = new ConnectAccountActivity.ErrorFragment();
            frag.errorCode = 2L;
            GuidedStepSupportFragment.add(fragment.getParentFragmentManager(), frag);
        }
    }
}
