package se.elvinix.tvlibrary.core.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import billing.ConnectAccountCallback;

import com.google.firebase.functions.FirebaseFunctions;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;
import app.ui.FullscreenActivity;

import holder.ValueHolder;

import se.quanotec.sparkle.R;

/**
 * Connects this device to the account Plus was shared with (see ShareAccountActivity): the user
 * gives the account's email and password, the "connectAccount" function checks them, and the
 * account is stored (ConnectAccountCallback). Ends on the success or the error step.
 */
public class ConnectAccountActivity extends FullscreenActivity {

    public static final long ACTION_USERNAME = 0;
    public static final long ACTION_PASSWORD = 1;
    public static final long ACTION_NEXT = 100;
    public static final long ACTION_CANCEL = 101;
    public static final long ACTION_CLOSE = 102;

    public static class AccountStepFragment extends GuidedStepSupportFragment {
        /** The stored (hashed) password, used when none is typed. */
        public String storedPassword;

        /**
         * The state of one login attempt, read by ConnectAccountCallback when the function answers:
         * val$a the activity, val$b the fragment manager, val$c the progress fragment, val$d the
         * Next row, val$e the user name, val$f the typed password (empty when none was typed).
         */
        public final class LoginCallback {
            public final AccountStepFragment this$0 = AccountStepFragment.this;
            public final Activity val$a;
            public final FragmentManager val$b;
            public final BackStackTag val$c;
            public final GuidedAction val$d;
            public final String val$e;
            public final String val$f;

            public LoginCallback(Activity activity, FragmentManager fragmentManager, BackStackTag progress, GuidedAction row, String username, String password) {
                this.val$a = activity;
                this.val$b = fragmentManager;
                this.val$c = progress;
                this.val$d = row;
                this.val$e = username;
                this.val$f = password;
            }

            /** 4: the account refused the login; 5: the service is unavailable. */
            public final void onError(long code) {
                if (val$a.isDestroyed()) {
                    return;
                }
                val$b.beginTransaction().remove(val$c).commitAllowingStateLoss();
                val$d.setEnabled(true);
                notifyButtonActionChanged(findButtonActionPositionById(val$d.getId()));
                ErrorFragment fragment = new ErrorFragment();
                fragment.errorCode = code;
                GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            storedPassword = new TvSettings(requireActivity()).preferences.getString("connect_account_password", null);
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.connect_account), getString(R.string.connect_account_description),
                    DeviceUtils.getAppName(requireActivity(), false), null);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            String username = new TvSettings(requireActivity()).preferences.getString("connect_account_username", null);
            actions.add(new GuidedAction.Builder(requireActivity()).id(ACTION_USERNAME).title(R.string.share_account_setup_input_email)
                    .editTitle(username != null ? username : "").description(R.string.share_account_setup_input_email_description)
                    .editable(true).inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).build());
            actions.add(new GuidedAction.Builder(requireActivity()).id(ACTION_PASSWORD).title(R.string.share_account_setup_input_password)
                    .editTitle("").description(storedPassword != null ? R.string.share_account_setup_input_password_mask : R.string.share_account_setup_input_password_description)
                    .editable(true).inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).build());
        }

        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(requireActivity()).id(ACTION_NEXT).title(R.string.setup_button_next).build());
            actions.add(new GuidedAction.Builder(requireActivity()).id(ACTION_CANCEL).title(R.string.setup_button_cancel).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == ACTION_CANCEL) {
                requireActivity().finish();
                return;
            }
            if (action.getId() != ACTION_NEXT) {
                return;
            }
            GuidedAction usernameAction = findActionById(ACTION_USERNAME);
            GuidedAction passwordAction = findActionById(ACTION_PASSWORD);
            String username = usernameAction != null && usernameAction.getEditTitle() != null ? usernameAction.getEditTitle().toString().trim() : "";
            String password = passwordAction != null && passwordAction.getEditTitle() != null ? passwordAction.getEditTitle().toString() : "";
            if (TextUtils.isEmpty(username) || (TextUtils.isEmpty(password) && storedPassword == null)) {
                DeviceUtils.showMessage(requireActivity(), getString(R.string.share_account_setup_error_missing_details), null);
                return;
            }
            FragmentManager fragmentManager = getParentFragmentManager();
            BackStackTag progress = new BackStackTag();
            action.setEnabled(false);
            notifyButtonActionChanged(findButtonActionPositionById(action.getId()));
            FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, progress, null, 1).commit();

            HashMap<String, Object> request = new HashMap<>();
            request.put("username", username.toLowerCase(Locale.ROOT));
            request.put("password", !TextUtils.isEmpty(password) ? DeviceUtils.md5Hex(password) : storedPassword);
            LoginCallback callback = new LoginCallback(requireActivity(), fragmentManager, progress, action, username, password);
            FirebaseFunctions.getInstance().getHttpsCallable("connectAccount").call(request)
                    .addOnCompleteListener(new ConnectAccountCallback(new ValueHolder(callback)));
        }
    }

    public static class SuccessFragment extends GuidedStepSupportFragment {
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.connect_account), getString(R.string.connect_account_success),
                    DeviceUtils.getAppName(requireActivity(), false), null);
        }

        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(requireActivity()).id(ACTION_CLOSE).title(R.string.setup_button_close).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == ACTION_CLOSE) {
                requireActivity().finish();
            }
        }
    }

    public static class ErrorFragment extends GuidedStepSupportFragment {
        public long errorCode;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.connect_account), getString(R.string.connect_account_error, errorCode),
                    DeviceUtils.getAppName(requireActivity(), false), null);
        }

        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(requireActivity()).id(ACTION_CLOSE).title(R.string.setup_button_close).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == ACTION_CLOSE) {
                requireActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new AccountStepFragment(), android.R.id.content);
        }
    }
}
