package billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.o_2;
import androidx.leanback.widget.s_2;

import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import app.wiring.DeferredProvider;
import app.wiring.KeyInterceptor;

import holder.ValueHolder;

import se.elvinix.tvlibrary.core.ui.ConnectAccountActivity;

import tasks.CompletionListener;
import tasks.Operation;

public final class ConnectAccountCallback implements CompletionListener<DeferredProvider> {

    public final ValueHolder callbackRef;

    public ConnectAccountCallback(ValueHolder activity) {
        this.callbackRef = activity;
    }

    @Override
    public final void onComplete(Operation<DeferredProvider> task) {
        if (task.isSuccessful()) {
            ConnectAccountActivity.AccountStepFragment.LoginCallback callback = (ConnectAccountActivity.AccountStepFragment.LoginCallback) this.callbackRef.value;
            if (callback != null) {
                s_2 row = callback.val$d;
                String password = callback.val$f;
                ConnectAccountActivity.AccountStepFragment fragment = callback.this$0;
                Activity act = callback.val$a;
                if (act.isDestroyed()) {
                    Log.w(ConnectAccountActivity.class.getName(), "Activity was destroyed before async task was finished");
                    return;
                }
                SettingsStore prefs = new TvSettings(act);
                prefs.setConnectAccountUsername(callback.val$e);
                prefs.setConnectAccountPassword(!TextUtils.isEmpty(password) ? DeviceUtils.md5Hex(password) : fragment.storedPassword);
                FragmentManager fm = callback.val$b;
                androidx.fragment.app.a_2 tx = o_2.e(fm, fm);
                tx.i(callback.val$c);
                tx.g(true);
                row.h(true);
                fragment.N1(fragment.I1(row.a));
                ConnectAccountActivity.SuccessFragment frag = new ConnectAccountActivity.SuccessFragment();
                androidx.leanback.app.g_2.C1(fragment.J, frag);
            }
            return;
        }

        // Exception branch
        if (task.getException() instanceof KeyInterceptor) {
            KeyInterceptor err = (KeyInterceptor) task.getException();
            if ("PERMISSION_DENIED".equals(err.code.name())) {
                ConnectAccountActivity.AccountStepFragment.LoginCallback callback = (ConnectAccountActivity.AccountStepFragment.LoginCallback) this.callbackRef.value;
                if (callback != null) {
                    callback.onError(4L);
                }
                return;
            }
            if ("UNAVAILABLE".equals(err.code.name())) {
                ConnectAccountActivity.AccountStepFragment.LoginCallback callback = (ConnectAccountActivity.AccountStepFragment.LoginCallback) this.callbackRef.value;
                if (callback != null) {
                    callback.onError(5L);
                }
                return;
            }
        }

        ConnectAccountActivity.AccountStepFragment.LoginCallback callback = (ConnectAccountActivity.AccountStepFragment.LoginCallback) this.callbackRef.value;
        if (callback != null) {
            ConnectAccountActivity.AccountStepFragment fragment = callback.this$0;
            s_2 row = callback.val$d;
            if (callback.val$a.isDestroyed()) {
                Log.w(ConnectAccountActivity.class.getName(), "Activity was destroyed before async task was finished");
                return;
            }
            FragmentManager fm = callback.val$b;
            androidx.fragment.app.a_2 tx = o_2.e(fm, fm);
            tx.i(callback.val$c);
            tx.g(true);
            row.h(true);
            fragment.N1(fragment.I1(row.a));
            ConnectAccountActivity.ErrorFragment frag = new ConnectAccountActivity.ErrorFragment();
            frag.errorCode = 2L;
            androidx.leanback.app.g_2.C1(fragment.J, frag);
        }
    }
}
