/*
 * Full-screen activity that walks the user through sharing an account as a chain of leanback
 * guided steps: an intro, a setup form, then a finished or an error step. On Next, the intro sets
 * a device-list listener on the static SHARING_MANAGER and connects a BillingManager; that
 * listener opens the setup step prefilled with the returned credentials and device map. The setup
 * step collects email and password and lets the user mark devices for removal. It passes all of
 * this to createAccount, whose listener shows the finished or error step. While a request runs,
 * the pressed button is disabled and a BackStackTag fragment is added over the content; every
 * callback that continues removes it and re-enables the button.
 */
package se.elvinix.tvlibrary.core.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShareAccountActivity extends FullscreenActivity {
    /**
     * One manager for the whole process, used by both the intro and setup steps; the intro stores
     * its device-list listener in listCallback.
     */
    public static final DeviceSharingManager SHARING_MANAGER = new DeviceSharingManager();

    /**
     * Last step after createAccount succeeds; its only button finishes the whole activity.
     */
    public static class ShareAccountFinishedFragment extends GuidedStepSupportFragment {
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.share_account),
                    getString(R.string.share_account_finished),
                    DeviceUtils.getAppName(requireActivity(), false),
                    null);
        }

        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder closeAction = new GuidedAction.Builder(requireActivity());
            // onGuidedActionClicked matches this id.
            closeAction.id(0x66);
            closeAction.title(R.string.setup_button_close);
            actions.add(closeAction.build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // If the fragment is no longer attached there is no activity to finish, so the click
            // is ignored.
            if (action.getId() == 0x66 &&
                    getActivity() != null) {
                // Finish and exit
                getActivity().finish();
            }
        }
    }

    /**
     * Step shown when a request fails, with the numeric code as a read-only row.
     */
    public static class ShareAccountErrorFragment extends GuidedStepSupportFragment {
        /**
         * Must be set before the fragment is added, because onCreateActions reads it when the rows
         * are built; if never set it stays 0 and the row reads "Error: 0".
         */
        public long errorCode;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.share_account),
                    getString(R.string.share_account_error),
                    DeviceUtils.getAppName(requireActivity(), false),
                    null);
        }

        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder closeAction = new GuidedAction.Builder(requireActivity());
            closeAction.id(0x67);
            closeAction.title(R.string.setup_button_close);
            actions.add(closeAction.build());
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder errorAction = new GuidedAction.Builder(requireActivity());
            // For example, errorCode 42 gives the title "Error: 42".
            errorAction.title(String.format(Locale.getDefault(), "Error: %d", errorCode));
            errorAction.description(getString(R.string.share_account_error_message));
            // An info-only row cannot be selected, so Close and the system back key are the only
            // ways off this step.
            errorAction.infoOnly(true);
            actions.add(errorAction.build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Same detached-fragment guard as in the finished step.
            if (action.getId() == 0x67 &&
                    getActivity() != null) {
                // Finish and exit
                getActivity().finish();
            }
        }
    }

    /**
     * Form step: prefilled from stored credentials, lists each shared device with a delete
     * sub-action, and on Next sends everything to createAccount.
     */
    public static class ShareAccountSetupFragment extends BaseFragment {
        /**
         * Stored email used to prefill the email row; null when no credentials came back.
         */
        public String email;
        /**
         * Stored password; it is never shown, its presence only changes the password row's input
         * type, and it is passed to createAccount next to the typed one.
         */
        public String password;
        /**
         * Device info keyed by UUID; its iteration order assigns the row ids 1000, 1001, and so
         * on, and onSubGuidedActionClicked maps ids back through the same order.
         */
        public Map<String, DeviceSharingManager.DeviceInfo> devices;
        /**
         * UUIDs the user chose to delete; rows for them are skipped, and the list is sent to
         * createAccount.
         */
        public final ArrayList<String> removedDevices = new ArrayList<String>();
        /**
         * Id of the device row whose sub-actions were last opened, so the delete sub-action knows
         * which device it belongs to.
         */
        public long lastFocusedId;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.share_account),
                    getString(R.string.share_account_setup),
                    DeviceUtils.getAppName(requireActivity(), false),
                    requireActivity().getDrawable(R.drawable.qr_share));
        }

        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder nextAction = new GuidedAction.Builder(requireActivity());
            nextAction.id(0x64);
            nextAction.title(R.string.setup_button_next);
            actions.add(nextAction.build());

            GuidedAction.Builder backAction = new GuidedAction.Builder(requireActivity());
            backAction.id(0x65);
            backAction.title(R.string.setup_button_back);
            actions.add(backAction.build());
        }

        /**
         * Rebuilds the whole action list from the fields each time it runs;
         * onSubGuidedActionClicked calls it again after a deletion to redraw the list.
         */
        @Override
        public void onResume() {
            super.onResume();

            /* Actions */
            final ArrayList<GuidedAction> actions = new ArrayList<GuidedAction>();

            // Id 0 marks the email row; onGuidedActionClicked reads the input by this id.
            TextAction.TextActionBuilder emailAction = new TextAction.TextActionBuilder(requireActivity());
            emailAction.id(0);
            emailAction.title(R.string.share_account_setup_input_email);
            emailAction.text = getString(R.string.share_account_setup_input_email_description);
            // Prefilled with the stored email, or empty when there is none.
            emailAction.editTitle((email != null) ? email : "");
            emailAction.editable(true);
            emailAction.inputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            actions.add(emailAction.build());

            TextAction.TextActionBuilder passwordAction = new TextAction.TextActionBuilder(requireActivity());
            // Id 1 marks the password row.
            passwordAction.id(1);
            passwordAction.title(R.string.share_account_setup_input_password);
            passwordAction.text = getString(R.string.share_account_setup_input_password_description);
            passwordAction.editTitle((password != null) ? "dummy" : "");
            passwordAction.editable(true);
            // Masked input only when a stored password exists; otherwise the row is plain text.
            passwordAction.inputType(InputType.TYPE_CLASS_TEXT |
                    ((password != null) ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0x0));
            actions.add(passwordAction.build());
            // The edit text is cleared after building, so the password row always starts blank and
            // the placeholder never reaches the user's input.
            actions.get(actions.size() - 1).setEditTitle("");

            // With no device map, only the email and password rows are shown.
            if (devices != null) {
                int count = 0;
                for (Map.Entry<String, DeviceSharingManager.DeviceInfo> entry : devices.entrySet()) {
                    // Devices marked for removal get no row and do not advance count.
                    if (removedDevices.contains(entry.getKey()))
                        continue;

                    final DeviceSharingManager.DeviceInfo device = entry.getValue();
                    final ArrayList<GuidedAction> deviceActions = new ArrayList<GuidedAction>();

                    GuidedAction.Builder deleteAction = new GuidedAction.Builder(requireActivity());
                    // Every device's delete sub-action shares id 2; the device it targets comes
                    // from lastFocusedId, not from this id.
                    deleteAction.id(2);
                    deleteAction.title(R.string.share_account_setup_input_device_delete);
                    deviceActions.add(deleteAction.build());

                    // count numbers only the rows shown, so the third row gets id 1002 and the
                    // title "<label> #3 (<device name>)".
                    long deviceActionId = 1000 + count;
                    String title = String.format(Locale.getDefault(),
                            "%s #%d (%s)",
                            getString(R.string.share_account_setup_input_device),
                            count + 1,
                            device.name);

                    // Device entry with the delete action as its sub-action
                    GuidedAction deviceAction = new GuidedAction.Builder(requireActivity())
                            .id(deviceActionId)
                            .title(title)
                            .subActions(deviceActions)
                            .build();
                    actions.add(deviceAction);
                    notifyActionChanged(findActionPositionById(deviceActionId));

                    count += 1;
                }
            }

            // Replaces the full list, so rows from the previous build do not pile up.
            setActions(actions);
        }

        @Override
        public void onGuidedActionClicked(final GuidedAction action) {
            // Next: collect the typed values and start account creation.
            if (action.getId() == 0x64) {
                /* Step handling */
                String inputEmail = null;
                String inputPassword = null;

                // Only rows with non-empty edit text count; the value is trimmed, and an empty
                // field leaves its input null.
                for (GuidedAction currAction : getActions()) {
                    if (currAction.getEditTitle() != null &&
                            !TextUtils.isEmpty(currAction.getEditTitle().toString())) {
                        if (currAction.getId() == 0) {
                            inputEmail = currAction.getEditTitle().toString().trim();
                        } else if (currAction.getId() == 1) {
                            inputPassword = currAction.getEditTitle().toString().trim();
                        }
                    }
                }

                // Captured now so the callbacks keep using this activity and manager after the
                // request finishes.
                final androidx.fragment.app.FragmentActivity activity = requireActivity();
                final FragmentManager fragmentManager = getParentFragmentManager();
                final BackStackTag tag = new BackStackTag();

                // Disabled so a second press cannot start a second request; each callback below
                // that continues re-enables it.
                action.setEnabled(false);
                notifyButtonActionChanged(findButtonActionPositionById(action.getId()));
                // Adds the BackStackTag fragment over the content while the request runs; each
                // callback below that continues removes it again.
                FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, tag, null, 1).commit();

                DeviceSharingManager.SetupListener listener = new DeviceSharingManager.SetupListener() {
                    @Override
                    public void onValidationError(long error) {
                        // commitAllowingStateLoss lets the removal go through even if the activity
                        // state was already saved.
                        FragmentManager fm = fragmentManager;
                        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(tag);
                        ft.commitAllowingStateLoss();

                        /* Cleanup */
                        action.setEnabled(true);
                        notifyButtonActionChanged(findButtonActionPositionById(action.getId()));

                        /* Show result to user */
                        if (error == 1) {
                            DeviceUtils.showMessage(requireActivity(), getString(R.string.share_account_setup_error_missing_details), null);

                        } else if (error == 2) {
                            DeviceUtils.showMessage(requireActivity(), getString(R.string.share_account_setup_error_invalid_email), null);

                        } else if (error == 3) {
                            DeviceUtils.showMessage(requireActivity(), getString(R.string.share_account_setup_error_password_too_short), null);

                        } else {
                            // Unhandled error
                            Log.w("se.elvinix.tvlibrary.core.ui.ShareAccountActivity",
                                    "Unhandled verification error: " + error);
                        }
                    }

                    @Override
                    public void onError(long error) {
                        // Once the activity is destroyed there is nothing to update, so the result
                        // is dropped.
                        if (activity == null || activity.isDestroyed()) {
                            Log.w("se.elvinix.tvlibrary.core.ui.ShareAccountActivity",
                                    "Activity was destroyed before async task was finished");
                            return;
                        }

                        FragmentManager fm = fragmentManager;
                        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(tag);
                        ft.commitAllowingStateLoss();

                        /* Cleanup */
                        action.setEnabled(true);
                        notifyButtonActionChanged(findButtonActionPositionById(action.getId()));

                        /* Show result to user */
                        ShareAccountErrorFragment errorFragment = new ShareAccountErrorFragment();
                        // Set before the fragment is added so its error row shows this code.
                        errorFragment.errorCode = error;
                        GuidedStepSupportFragment.add(getParentFragmentManager(), errorFragment);
                    }

                    @Override
                    public void onSuccess() {
                        // Same destroyed-activity guard as in onError.
                        if (activity == null || activity.isDestroyed()) {
                            Log.w("se.elvinix.tvlibrary.core.ui.ShareAccountActivity",
                                    "Activity was destroyed before async task was finished");
                            return;
                        }

                        FragmentManager fm = fragmentManager;
                        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(tag);
                        ft.commitAllowingStateLoss();

                        /* Cleanup */
                        action.setEnabled(true);
                        notifyButtonActionChanged(findButtonActionPositionById(action.getId()));

                        /* Show result to user */
                        ShareAccountFinishedFragment finishedFragment = new ShareAccountFinishedFragment();
                        GuidedStepSupportFragment.add(getParentFragmentManager(), finishedFragment);
                    }
                };

                // Sends both the typed values and the stored email and password, plus the removal
                // list; the outcome arrives through one of the listener's three methods.
                SHARING_MANAGER.createAccount(inputEmail, this.email, inputPassword, this.password, removedDevices, listener);

            } else if (action.getId() == 0x65) {
                // Back pops the fragment back stack instead of finishing the activity.
                getParentFragmentManager().popBackStack();

            } else {
                // Selecting a device row, the only rows with sub-actions, records its id for the
                // delete handler.
                if (action.hasSubActions()) {
                    lastFocusedId = action.getId();
                }
            }
        }

        @Override
        public boolean onSubGuidedActionClicked(final GuidedAction action) {
            // Looks up the device row remembered in onGuidedActionClicked.
            final GuidedAction lastFocusedAction = findActionById(lastFocusedId);

            // Acts only when the parent is a device row, with id 1000 or more, and the delete
            // sub-action was clicked.
            if (lastFocusedAction != null && lastFocusedAction.getId() >= 1000 &&
                    action.getId() == 2 &&
                    devices != null) {
                // Maps the row id back to a position: row 1001 gives index 1, the second entry in
                // the map's iteration order. Removed devices also leave the map, so positions stay
                // aligned with the rows onResume numbered.
                DeviceSharingManager.DeviceInfo device = (new ArrayList<>(devices.values())).get(((int) lastFocusedAction.getId() - 1000));
                if (device != null) {
                    // values() and keySet() of the same map iterate in the same order, so this
                    // UUID belongs to the device found above.
                    String deviceUUID = (new ArrayList<>(devices.keySet())).get(((int) lastFocusedAction.getId() - 1000));
                    removedDevices.add(deviceUUID);
                    // Removing it from the map as well keeps later positions in line with the
                    // renumbered rows.
                    devices.remove(deviceUUID);

                    // Rebuilds the rows without the removed device.
                    onResume(); // Update UI
                }
            }

            // Returning true tells leanback the click was handled, so the sub-action list closes.
            return true;
        }
    }

    /**
     * First step: Next loads stored credentials and the device list, and Cancel closes the
     * activity.
     */
    public static class ShareAccountIntroFragment extends BaseFragment {
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.share_account),
                    getString(R.string.share_account_description),
                    DeviceUtils.getAppName(requireActivity(), false),
                    requireActivity().getDrawable(R.drawable.qr_share));
        }

        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder nextAction = new GuidedAction.Builder(requireActivity());
            nextAction.id(0x64);
            nextAction.title(R.string.setup_button_next);
            actions.add(nextAction.build());

            GuidedAction.Builder cancelAction = new GuidedAction.Builder(requireActivity());
            cancelAction.id(0x68);
            cancelAction.title(R.string.setup_button_cancel);
            actions.add(cancelAction.build());
        }

        @Override
        public void onGuidedActionClicked(final GuidedAction action) {
            // Same disable-and-overlay pattern as the setup step, wrapped around the device list
            // request.
            if (action.getId() == 0x64) {
                final androidx.fragment.app.FragmentActivity activity = requireActivity();
                final FragmentManager fragmentManager = getParentFragmentManager();
                final BackStackTag tag = new BackStackTag();

                action.setEnabled(false);
                notifyButtonActionChanged(findButtonActionPositionById(action.getId()));
                FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, tag, null, 1).commit();

                // Set before connect so the listener is already in place when the device list
                // arrives.
                SHARING_MANAGER.listCallback = new DeviceSharingManager.DeviceSharingListener() {
                    @Override
                    public void onSuccess(DeviceSharingManager.Credentials credentials,
                                          HashMap devices) {
                        if (activity.isDestroyed()) {
                            Log.w("se.elvinix.tvlibrary.core.ui.ShareAccountActivity",
                                    "Activity was destroyed before async task was finished");
                            return;
                        }

                        FragmentManager fm = fragmentManager;
                        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(tag);
                        ft.commitAllowingStateLoss();

                        /* Cleanup */
                        action.setEnabled(true);
                        notifyButtonActionChanged(findButtonActionPositionById(action.getId()));

                        /* Show result to user */
                        ShareAccountSetupFragment setupFragment = new ShareAccountSetupFragment();

                        // Without credentials the setup form starts empty.
                        if (credentials != null) {
                            setupFragment.email = credentials.getEmail();
                            setupFragment.password = credentials.getPassword();
                        }

                        // A non-null map replaces the setup step's devices, and the removal list
                        // is cleared to match it.
                        if (devices != null) {
                            setupFragment.devices = devices;
                            setupFragment.removedDevices.clear();
                        }

                        // Adding the setup step puts it on the back stack, so its Back returns
                        // here.
                        GuidedStepSupportFragment.add(getParentFragmentManager(), setupFragment);
                    }

                    @Override
                    public void onError(long error) {
                        if (activity.isDestroyed()) {
                            Log.w("se.elvinix.tvlibrary.core.ui.ShareAccountActivity",
                                    "Activity was destroyed before async task was finished");
                            return;
                        }

                        FragmentManager fm = fragmentManager;
                        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(tag);
                        ft.commitAllowingStateLoss();

                        /* Cleanup */
                        action.setEnabled(true);
                        notifyButtonActionChanged(findButtonActionPositionById(action.getId()));

                        /* Show result to user */
                        ShareAccountErrorFragment errorFragment = new ShareAccountErrorFragment();
                        // Set before the fragment is added so its error row shows this code.
                        errorFragment.errorCode = error;
                        GuidedStepSupportFragment.add(getParentFragmentManager(), errorFragment);
                    }
                };

                // A new BillingManager is created for each press of Next, and its listener is
                // built on the shared manager.
                final BillingManager billingManager = new BillingManager();
                billingManager.listener = new DeviceListListener(SHARING_MANAGER, billingManager);
                billingManager.connect(activity);

            } else if (action.getId() == 0x68) {
                // Cancel closes the whole flow.
                requireActivity().finish();
            }
        }
    }

    /**
     * Adjusts the leanback guidance layout: breadcrumb, title and description no longer sit to the
     * end of the icon, and the icon moves below the description.
     */
    public static abstract class BaseFragment extends GuidedSettingsFragment {
        @Override
        public View onCreateView(LayoutInflater inflater,
                       ViewGroup container,
                       Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Each guidance view is checked for null before its layout params are changed.
            if (getGuidanceStylist().getBreadcrumbView() != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getGuidanceStylist().getBreadcrumbView().getLayoutParams();
                params.removeRule(RelativeLayout.END_OF);
                getGuidanceStylist().getBreadcrumbView().setLayoutParams(params);
            }
            if (getGuidanceStylist().getTitleView() != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getGuidanceStylist().getTitleView().getLayoutParams();
                params.removeRule(RelativeLayout.END_OF);
                getGuidanceStylist().getTitleView().setLayoutParams(params);
            }
            if (getGuidanceStylist().getDescriptionView() != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getGuidanceStylist().getDescriptionView().getLayoutParams();
                params.removeRule(RelativeLayout.END_OF);
                getGuidanceStylist().getDescriptionView().setLayoutParams(params);
            }
            if (getGuidanceStylist().getIconView() != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getGuidanceStylist().getIconView().getLayoutParams();
                // Stacks the icon under the description instead of pinning it to the start edge.
                params.addRule(RelativeLayout.BELOW, getGuidanceStylist().getDescriptionView().getId());
                params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                // Layout params widths are in pixels, so the icon is 120 px wide whatever the
                // screen density.
                params.width = 120;
                getGuidanceStylist().getIconView().setLayoutParams(params);
            }
            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intro is added as the root step, with no back-stack entry of its own.
        GuidedStepSupportFragment.addAsRoot(this, new ShareAccountIntroFragment(), android.R.id.content);
    }

    @Override
    public void onDestroy() {
        // The shared manager outlives this screen, so drop the listener that refers to it.
        SHARING_MANAGER.listCallback = null;
        super.onDestroy();
    }
}
