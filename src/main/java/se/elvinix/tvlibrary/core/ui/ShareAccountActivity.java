package se.elvinix.tvlibrary.core.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.k0_2;
import androidx.leanback.app.g_2;
import androidx.leanback.widget.s_2;

import app.callbacks.ConsumerAdapter;
import app.settings2.DeviceUtils;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;
import app.ui.FullscreenActivity;
import app.ui.GuidedSettingsFragment;
import billing.BillingManager;
import billing.DeviceListListener;
import billing.DeviceSharingManager;
import se.quanotec.sparkle.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Guided flow for sharing the account. It opens at the intro step, goes on to the setup step, and
 * ends on the finished step or the error step.
 */
public class ShareAccountActivity extends FullscreenActivity {
    /**
     * Static, so every fragment in the flow uses this one instance. The intro step sets its
     * listener, and the setup step calls createAccount on it.
     */
    public static final DeviceSharingManager SHARING_MANAGER = new DeviceSharingManager();

    public static class ShareAccountFinishedFragment extends g_2 {
        @Override
        public androidx.leanback.widget.r_2.a_2 S1(Bundle savedInstanceState) {
            return new androidx.leanback.widget.r_2.a_2(S0(R.string.share_account),
                    S0(R.string.share_account_finished),
                    DeviceUtils.getAppName(M0(), false),
                    null);
        }

        @Override
        public void R1(ArrayList actions) {
            s_2.a_2 closeAction = new s_2.a_2(M0());
            // T1 matches this id. Each step uses its own ids: 0x64 next, 0x65 back, 0x66 close
            // finished, 0x67 close error, 0x68 cancel.
            closeAction.b = 0x66;
            ConsumerAdapter.addAction(closeAction, R.string.setup_button_close, actions);
        }

        @Override
        public void T1(s_2 action) {
            // M0() may return null once the fragment is detached, so finish only when an activity
            // is still attached.
            if (action.a == 0x66 &&
                    M0() != null) {
                // Finish and exit
                M0().finish();
            }
        }
    }

    public static class ShareAccountErrorFragment extends g_2 {
        public long errorCode;

        @Override
        public androidx.leanback.widget.r_2.a_2 S1(Bundle savedInstanceState) {
            return new androidx.leanback.widget.r_2.a_2(S0(R.string.share_account),
                    S0(R.string.share_account_error),
                    DeviceUtils.getAppName(M0(), false),
                    null);
        }

        @Override
        public void R1(ArrayList actions) {
            s_2.a_2 closeAction = new s_2.a_2(M0());
            closeAction.b = 0x67;
            ConsumerAdapter.addAction(closeAction, R.string.setup_button_close, actions);
        }

        @Override
        public void O1(ArrayList actions) {
            s_2.a_2 errorAction = new s_2.a_2(M0());
            // Shows the raw code, for example "Error: 42".
            errorAction.c = String.format(Locale.getDefault(), "Error: %d", errorCode);
            errorAction.d = S0(R.string.share_account_error_message);
            errorAction.j();
            actions.add(errorAction.m());
        }

        @Override
        public void T1(s_2 action) {
            if (action.a == 0x67 &&
                    M0() != null) {
                // Finish and exit
                M0().finish();
            }
        }
    }

    /**
     * Setup step. email and password come from stored credentials and stay null when there were
     * none. devices maps a device UUID to its info.
     */
    public static class ShareAccountSetupFragment extends BaseFragment {
        public String email;
        public String password;
        public Map<String, DeviceSharingManager.DeviceInfo> devices;
        /**
         * Final, so it is cleared rather than replaced. Every UUID in it is left out of the list
         * and passed to createAccount.
         */
        public final ArrayList<String> removedDevices = new ArrayList<String>();
        /**
         * Holds the id of the last clicked action. X1 uses it to tell which device entry a delete
         * sub-action belongs to.
         */
        public long lastFocusedId;

        @Override
        public androidx.leanback.widget.r_2.a_2 S1(Bundle savedInstanceState) {
            return new androidx.leanback.widget.r_2.a_2(S0(R.string.share_account),
                    S0(R.string.share_account_setup),
                    DeviceUtils.getAppName(M0(), false),
                    M0().getDrawable(R.drawable.qr_share));
        }

        @Override
        public void R1(ArrayList actions) {
            s_2.a_2 nextAction = new s_2.a_2(M0());
            nextAction.b = 0x64;
            nextAction.l(R.string.setup_button_next);
            actions.add(nextAction.m());

            s_2.a_2 backAction = new s_2.a_2(M0());
            backAction.b = 0x65;
            ConsumerAdapter.addAction(backAction, R.string.setup_button_back, actions);
        }

        /**
         * Rebuilds the whole action list from the current fields. X1 calls it again after each
         * deletion.
         */
        @Override
        public void m1() {
            super.m1();

            /* Actions */
            final ArrayList<s_2> actions = new ArrayList<s_2>();

            TextAction.Builder emailAction = new TextAction.Builder(M0());
            // T1 reads the typed email by id 0 and the typed password by id 1. Keep these ids in
            // step with that loop.
            emailAction.b = 0;
            emailAction.l(R.string.share_account_setup_input_email);
            emailAction.l = S0(R.string.share_account_setup_input_email_description);
            emailAction.e = (email != null) ? email : "";
            emailAction.e(true);
            emailAction.i = InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            actions.add(emailAction.m());

            TextAction.Builder passwordAction = new TextAction.Builder(M0());
            passwordAction.b = 1;
            passwordAction.l(R.string.share_account_setup_input_password);
            passwordAction.l = S0(R.string.share_account_setup_input_password_description);
            // The stored password is never shown. The field only gets a placeholder when a
            // password exists.
            passwordAction.e = (password != null) ? "dummy" : "";
            passwordAction.e(true);
            // The field is masked only when a stored password exists. Otherwise it is plain text.
            passwordAction.i = InputType.TYPE_CLASS_TEXT |
                    ((password != null) ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0x0);
            actions.add(passwordAction.m());
            // Clears the password entry, so T1 reads nothing unless the user types a new password.
            // The stored one still reaches createAccount as this.password.
            actions.get(actions.size() - 1).h = "";

            if (devices != null) {
                int count = 0;
                for (Map.Entry<String, DeviceSharingManager.DeviceInfo> entry : devices.entrySet()) {
                    // count advances only for devices that are shown, so the numbering stays
                    // gapless.
                    if (removedDevices.contains(entry.getKey()))
                        continue;

                    final DeviceSharingManager.DeviceInfo device = entry.getValue();
                    final ArrayList<s_2> deviceActions = new ArrayList<s_2>();

                    s_2.a_2 deleteAction = new s_2.a_2(M0());
                    // X1 recognises the delete sub-action by id 2.
                    deleteAction.b = 2;
                    deleteAction.l(R.string.share_account_setup_input_device_delete);
                    deviceActions.add(deleteAction.m());

                    // The id encodes the device's position in devices, for example the third
                    // device gets 1002. X1 subtracts 1000 to index devices.values() and
                    // devices.keySet(). This only works while those follow the same order as this
                    // loop.
                    long deviceActionId = 1000 + count;
                    String title = String.format(Locale.getDefault(),
                            "%s #%d (%s)",
                            S0(R.string.share_account_setup_input_device),
                            count + 1,
                            device.name);

                    // Device entry with the delete action as its sub-action
                    s_2 deviceAction = new s_2();
                    deviceAction.a = deviceActionId;
                    deviceAction.c = title;
                    deviceAction.g = null;
                    deviceAction.d = null;
                    deviceAction.h = null;
                    deviceAction.b = null;
                    deviceAction.p = null;
                    deviceAction.i = 0;
                    deviceAction.j = 524289;
                    deviceAction.k = 524289;
                    deviceAction.l = 1;
                    deviceAction.m = 1;
                    deviceAction.f = 112;
                    deviceAction.n = 0;
                    deviceAction.o = deviceActions;
                    actions.add(deviceAction);
                    M1(G1(deviceActionId));

                    count += 1;
                }
            }

            Z1(actions);
        }

        @Override
        public void T1(final s_2 action) {
            if (action.a == 0x64) {
                /* Step handling */
                String inputEmail = null;
                String inputPassword = null;

                // Only non-empty entries are taken. Whitespace-only input passes the check and
                // becomes "" after trim, not null.
                for (s_2 currAction : v0) {
                    if (currAction.h != null &&
                            !TextUtils.isEmpty(currAction.h.toString())) {
                        if (currAction.a == 0) {
                            inputEmail = currAction.h.toString().trim();
                        } else if (currAction.a == 1) {
                            inputPassword = currAction.h.toString().trim();
                        }
                    }
                }

                final androidx.fragment.app.y_2 activity = M0();
                final k0_2 fragmentManager = J;
                // This same tag object is passed back in every callback below. Keep them paired.
                final BackStackTag tag = new BackStackTag();

                action.i(0, 16);
                N1(I1(action.a));
                FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, tag, null, 1).g(false);

                DeviceSharingManager.SetupListener listener = new DeviceSharingManager.SetupListener() {
                    @Override
                    public void onValidationError(long error) {
                        // Only codes 1 to 3 produce a message. Any other code is only logged and
                        // the user stays on this step.
                        k0_2 fm = fragmentManager;
                        androidx.fragment.app.a_2 ft = androidx.fragment.app.o_2.e(fm, fm);
                        ft.i(tag);
                        ft.g(true);

                        /* Cleanup */
                        action.h(true);
                        N1(I1(action.a));

                        /* Show result to user */
                        if (error == 1) {
                            DeviceUtils.showMessage(M0(), S0(R.string.share_account_setup_error_missing_details), null);

                        } else if (error == 2) {
                            DeviceUtils.showMessage(M0(), S0(R.string.share_account_setup_error_invalid_email), null);

                        } else if (error == 3) {
                            DeviceUtils.showMessage(M0(), S0(R.string.share_account_setup_error_password_too_short), null);

                        } else {
                            // Unhandled error
                            Log.w("se.elvinix.tvlibrary.core.ui.ShareAccountActivity",
                                    "Unhandled verification error: " + error);
                        }
                    }

                    @Override
                    public void onError(long error) {
                        // activity was captured at click time. If it is gone, no fragment
                        // transaction runs against it.
                        if (activity == null || activity.isDestroyed()) {
                            Log.w("se.elvinix.tvlibrary.core.ui.ShareAccountActivity",
                                    "Activity was destroyed before async task was finished");
                            return;
                        }

                        k0_2 fm = fragmentManager;
                        androidx.fragment.app.a_2 ft = androidx.fragment.app.o_2.e(fm, fm);
                        ft.i(tag);
                        ft.g(true);

                        /* Cleanup */
                        action.h(true);
                        N1(I1(action.a));

                        /* Show result to user */
                        ShareAccountErrorFragment errorFragment = new ShareAccountErrorFragment();
                        errorFragment.errorCode = error;
                        g_2.C1(J, errorFragment);
                    }

                    @Override
                    public void onSuccess() {
                        if (activity == null || activity.isDestroyed()) {
                            Log.w("se.elvinix.tvlibrary.core.ui.ShareAccountActivity",
                                    "Activity was destroyed before async task was finished");
                            return;
                        }

                        k0_2 fm = fragmentManager;
                        androidx.fragment.app.a_2 ft = androidx.fragment.app.o_2.e(fm, fm);
                        ft.i(tag);
                        ft.g(true);

                        /* Cleanup */
                        action.h(true);
                        N1(I1(action.a));

                        /* Show result to user */
                        ShareAccountFinishedFragment finishedFragment = new ShareAccountFinishedFragment();
                        g_2.C1(J, finishedFragment);
                    }
                };

                // Typed values go along with the stored ones. A typed value is null when its field
                // was left empty.
                SHARING_MANAGER.createAccount(inputEmail, this.email, inputPassword, this.password, removedDevices, listener);

            } else if (action.a == 0x65) {
                J.R();

            } else {
                if (action.c()) {
                    // Remembered so the sub-action handler in X1 can find the device entry.
                    lastFocusedId = action.a;
                }
            }
        }

        /**
         * Handles the delete sub-action under a device entry. It always returns true.
         */
        @Override
        public boolean X1(final s_2 action) {
            final androidx.leanback.widget.a_2 lastFocusedAction = F1(lastFocusedId);

            // Acts only when the last clicked entry is a device (id 1000 or above) and the
            // sub-action is delete (id 2).
            if (lastFocusedAction != null && lastFocusedAction.a >= 1000 &&
                    action.a == 2 &&
                    devices != null) {
                // Index = id - 1000, so id 1001 gives the second device. An index outside the
                // map's size throws IndexOutOfBoundsException.
                DeviceSharingManager.DeviceInfo device = (new ArrayList<>(devices.values())).get(((int) lastFocusedAction.a - 1000));
                if (device != null) {
                    String deviceUUID = (new ArrayList<>(devices.keySet())).get(((int) lastFocusedAction.a - 1000));
                    // The UUID is recorded for createAccount and also removed from devices. The
                    // rebuilt list then numbers the remaining devices from 1000 again, in line
                    // with the map.
                    removedDevices.add(deviceUUID);
                    devices.remove(deviceUUID);

                    m1(); // Update UI
                }
            }

            return true;
        }
    }

    /**
     * Intro step. Next fetches the stored credentials and device list, then opens the setup step.
     */
    public static class ShareAccountIntroFragment extends BaseFragment {
        @Override
        public androidx.leanback.widget.r_2.a_2 S1(Bundle savedInstanceState) {
            return new androidx.leanback.widget.r_2.a_2(S0(R.string.share_account),
                    S0(R.string.share_account_description),
                    DeviceUtils.getAppName(M0(), false),
                    M0().getDrawable(R.drawable.qr_share));
        }

        @Override
        public void R1(ArrayList actions) {
            s_2.a_2 nextAction = new s_2.a_2(M0());
            nextAction.b = 0x64;
            nextAction.l(R.string.setup_button_next);
            actions.add(nextAction.m());

            s_2.a_2 cancelAction = new s_2.a_2(M0());
            cancelAction.b = 0x68;
            ConsumerAdapter.addAction(cancelAction, R.string.setup_button_cancel, actions);
        }

        @Override
        public void T1(final s_2 action) {
            if (action.a == 0x64) {
                final androidx.fragment.app.y_2 activity = M0();
                final k0_2 fragmentManager = J;
                final BackStackTag tag = new BackStackTag();

                action.i(0, 16);
                N1(I1(action.a));
                FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, tag, null, 1).g(false);

                // Set before billingManager.connect() so it is already in place whenever the
                // shared manager reports back.
                SHARING_MANAGER.listener = new DeviceSharingManager.DeviceSharingListener() {
                    @Override
                    public void onSuccess(DeviceSharingManager.Credentials credentials,
                                          HashMap devices) {
                        if (activity.isDestroyed()) {
                            Log.w("se.elvinix.tvlibrary.core.ui.ShareAccountActivity",
                                    "Activity was destroyed before async task was finished");
                            return;
                        }

                        k0_2 fm = fragmentManager;
                        androidx.fragment.app.a_2 ft = androidx.fragment.app.o_2.e(fm, fm);
                        ft.i(tag);
                        ft.g(true);

                        /* Cleanup */
                        action.h(true);
                        N1(I1(action.a));

                        /* Show result to user */
                        ShareAccountSetupFragment setupFragment = new ShareAccountSetupFragment();

                        // With no credentials, email and password stay null. The setup step then
                        // shows empty fields and no placeholder.
                        if (credentials != null) {
                            setupFragment.email = credentials.getEmail();
                            setupFragment.password = credentials.getPassword();
                        }

                        // With no device list, devices stays null and the setup step shows no
                        // device entries.
                        if (devices != null) {
                            setupFragment.devices = devices;
                            setupFragment.removedDevices.clear();
                        }

                        g_2.C1(J, setupFragment);
                    }

                    @Override
                    public void onError(long error) {
                        if (activity.isDestroyed()) {
                            Log.w("se.elvinix.tvlibrary.core.ui.ShareAccountActivity",
                                    "Activity was destroyed before async task was finished");
                            return;
                        }

                        k0_2 fm = fragmentManager;
                        androidx.fragment.app.a_2 ft = androidx.fragment.app.o_2.e(fm, fm);
                        ft.i(tag);
                        ft.g(true);

                        /* Cleanup */
                        action.h(true);
                        N1(I1(action.a));

                        /* Show result to user */
                        ShareAccountErrorFragment errorFragment = new ShareAccountErrorFragment();
                        errorFragment.errorCode = error;
                        g_2.C1(J, errorFragment);
                    }
                };

                final BillingManager billingManager = new BillingManager();
                billingManager.listener = new DeviceListListener(SHARING_MANAGER, billingManager);
                billingManager.connect(activity);

            } else if (action.a == 0x68) {
                M0().finish();
            }
        }
    }

    /**
     * Common layout for the input steps. It drops the END_OF rule from three guidance views and
     * moves o0.d below o0.b.
     */
    public static abstract class BaseFragment extends GuidedSettingsFragment {
        @Override
        public View e1(LayoutInflater inflater,
                       ViewGroup container,
                       Bundle savedInstanceState) {
            View view = super.e1(inflater, container, savedInstanceState);
            if (o0.c != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) o0.c.getLayoutParams();
                params.removeRule(RelativeLayout.END_OF);
                o0.c.setLayoutParams(params);
            }
            if (o0.a != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) o0.a.getLayoutParams();
                params.removeRule(RelativeLayout.END_OF);
                o0.a.setLayoutParams(params);
            }
            if (o0.b != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) o0.b.getLayoutParams();
                params.removeRule(RelativeLayout.END_OF);
                o0.b.setLayoutParams(params);
            }
            if (o0.d != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) o0.d.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, o0.b.getId());
                params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                // Layout params width is in raw pixels, not dp.
                params.width = 120;
                o0.d.setLayoutParams(params);
            }
            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flow always starts at the intro step.
        g_2.D1(this, new ShareAccountIntroFragment());
    }
}
