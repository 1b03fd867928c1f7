package se.elvinix.tvlibrary.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.fragment.app.k0_2;
import app.ui.BackStackTag;
import base.FragmentUtils;
import app.ui.FullscreenActivity;
import base.SourceSettingsFragmentBase;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import se.quanotec.sparkle.R;
import app.epg2.EpgSource;
import app.epg2.InputSource;
import app.epg2.ResultCallback;
import app.settings2.DeviceUtils;

/**
 * Hosts the setup flow. The static map below is shared by every instance, and its insertion order
 * is kept.
 */
public class SetupActivity extends FullscreenActivity {

    /**
     * Keyed by integer id; as a LinkedHashMap it iterates in the order entries were added.
     */
    public static final LinkedHashMap<Integer, InputSource> sourceSettingsById = new LinkedHashMap<>();
    public SetupStepFragment currentStepFragment;

    /**
     * One settings step for a source. The rows are built from the flags of
     * sourceSettings.template, and edits are written straight into sourceSettings.
     */
    public static class DvrSettingsFragment extends SourceSettingsFragmentBase {
        /**
         * Button ids are kept apart from the row ids below. Template param ids are matched in V1
         * only after every fixed row id fails, so a param that reuses one of these ids is never
         * stored.
         */
        private static final long ACTION_BUTTON_NEXT = 100;
        private static final long ACTION_BUTTON_BACK = 101;

        private static final long ACTION_ROW_DEVICE = 0;
        private static final long ACTION_ROW_HOST = 1;
        private static final long ACTION_ROW_LOCAL_PLAYLIST = 2;
        private static final long ACTION_ROW_PORT = 3;
        private static final long ACTION_ROW_AUTH = 4;
        private static final long ACTION_ROW_INSECURE = 5;
        private static final long ACTION_ROW_STREAM_AUTH = 6;
        private static final long ACTION_ROW_USERNAME = 7;
        private static final long ACTION_ROW_PASSWORD = 8;
        private static final long ACTION_ROW_USER_AGENT = 11;
        private static final long ACTION_ROW_XTREAM_CODES_OUTPUT = 10;

        /**
         * The output picked for the Xtream output row. Its key is stored in
         * sourceSettings.deviceId.
         */
        public Map.Entry<String, String> selectedOutput;
        /**
         * Id of the last clicked row for which c() held. X1 uses it to tell which row a chosen sub
         * action belongs to.
         */
        public long mLastActionId;
        public k0_2 fragmentManager;
        public int syncInterval;
        public SourceSettings sourceSettings;
        /**
         * Keyed by the sub action id, which is the index in deviceActions at the time the entry
         * was added.
         */
        public final ArrayMap<Integer, String> deviceNames = new ArrayMap<>();
        public final ArrayList<androidx.leanback.widget.s_2> deviceActions = new ArrayList<>();
        /**
         * Keyed the same way as deviceNames: the index in outputActions, so entries 0 and 1 match
         * the sub action ids.
         */
        public final ArrayMap<Integer, Map.Entry<String, String>> outputOptions = new ArrayMap<>();
        public final ArrayList<androidx.leanback.widget.s_2> outputActions = new ArrayList<>();
        public final BackStackTag stepFragment = new BackStackTag();
        public final androidx.fragment.app.r_2 pathLauncher;

        /**
         * The picked playlist path comes back as the action string of the result intent and
         * becomes the host. A result that is not RESULT_OK, or has no data or no action, leaves
         * the host unchanged.
         */
        public DvrSettingsFragment() {
            d.c_2 contract = new d.c_2();
            pathLauncher = (androidx.fragment.app.r_2) t1(o -> {
                androidx.activity.result.a_2 activityResult = (androidx.activity.result.a_2) o;
                if (activityResult != null && activityResult.s == Activity.RESULT_OK) {
                    Intent data = activityResult.t;
                    if (data != null && data.getAction() != null) {
                        sourceSettings.setHost(data.getAction());
                    }
                }
            }, contract);
        }

        // Re-enables the next button, removes the progress fragment and shows the message for the given validation error code.
        public static void showValidationError(DvrSettingsFragment fragment, int errorCode) {
            // Runs after T1 locked the next button for validation. The refresh is posted to the
            // main looper, so the row is redrawn on the UI thread whichever thread reports the
            // error.
            androidx.leanback.widget.s_2 nextAction = fragment.H1(ACTION_BUTTON_NEXT);
            if (nextAction != null) {
                nextAction.h(true);
                new Handler(Looper.getMainLooper()).post(new ActionRefreshRunnable(fragment, nextAction));
            }
            k0_2 fm = fragment.fragmentManager;
            // Removes the progress fragment that T1 added when validation started.
            androidx.fragment.app.a_2 ft = androidx.fragment.app.o_2.e(fm, fm);
            ft.i(fragment.stepFragment);
            ft.g(true);
            String title;
            String details = null;
            // Codes 10, 12 and 13 have a title only, so details stays null. Any unlisted code gets
            // the generic title, with the code formatted into the details; code 5, for example,
            // shows the generic details with 5 in them.
            switch (errorCode) {
                case 1:
                    title = fragment.S0(R.string.setup_error_validation_timeout);
                    details = fragment.S0(R.string.setup_error_validation_timeout_details);
                    break;
                case 2:
                    title = fragment.S0(R.string.setup_error_validation_version);
                    details = fragment.S0(R.string.setup_error_validation_version_details);
                    break;
                case 3:
                    title = fragment.S0(R.string.setup_error_validation_unknown_host);
                    details = fragment.S0(R.string.setup_error_validation_unknown_host_details);
                    break;
                case 4:
                    title = fragment.S0(R.string.setup_error_validation_connection_error);
                    details = fragment.S0(R.string.setup_error_validation_connection_error_details);
                    break;
                case 10:
                    title = fragment.S0(R.string.setup_error_validation_source);
                    break;
                case 11:
                    title = fragment.S0(R.string.setup_error_validation_unknown);
                    details = fragment.S0(R.string.setup_error_validation_unknown_details);
                    break;
                case 12:
                    title = fragment.S0(R.string.setup_error_validation_host_empty);
                    break;
                case 13:
                    title = fragment.S0(R.string.setup_error_validation_port_empty);
                    break;
                case 14:
                    title = fragment.S0(R.string.setup_error_validation_playlist_parsing);
                    details = fragment.S0(R.string.setup_error_validation_playlist_parsing_details);
                    break;
                case 15:
                    title = fragment.S0(R.string.setup_error_validation_epg_loading);
                    details = fragment.S0(R.string.setup_error_validation_epg_load_details);
                    break;
                case 16:
                    title = fragment.S0(R.string.setup_error_validation_device);
                    details = fragment.S0(R.string.setup_error_validation_device_not_found_details);
                    break;
                case 17:
                    title = fragment.S0(R.string.setup_error_validation_device);
                    details = fragment.S0(R.string.setup_error_validation_device_mismatch_details);
                    break;
                default:
                    title = fragment.S0(R.string.setup_error_validation);
                    details = fragment.T0(R.string.setup_error_validation_details, errorCode);
                    break;
            }
            DeviceUtils.showErrorDialog(fragment.M0(), title, details);
        }

        @Override
        public final androidx.leanback.widget.r_2.a_2 S1(Bundle savedInstanceState) {
            return new androidx.leanback.widget.r_2.a_2(
                    sourceSettings.template.nameRes,
                    S0(R.string.setup_input_description),
                    DeviceUtils.getIcon(M0(), false),
                    null);
        }

        @Override
        public final void R1(ArrayList actions) {
            androidx.leanback.widget.s_2.a_2 authentication = new androidx.leanback.widget.s_2.a_2(M0());
            authentication.b = ACTION_BUTTON_NEXT;
            authentication.c = S0(R.string.setup_button_next);
            authentication.f(sourceSettings.isEditable());
            authentication.g(sourceSettings.isEditable());
            actions.add(authentication.m());

            authentication = new androidx.leanback.widget.s_2.a_2(M0());
            authentication.b = ACTION_BUTTON_BACK;
            authentication.c = S0(R.string.setup_button_back);
            authentication.f(sourceSettings.isEditable());
            authentication.g(sourceSettings.isEditable());
            actions.add(authentication.m());
        }

        @Override
        public final void T1(androidx.leanback.widget.s_2 action) {
            k0_2 fragmentManager = Q0();
            if (action.a == ACTION_ROW_LOCAL_PLAYLIST) {
                Intent i = new Intent(M0(), PathSelectorActivity.class);
                // Mode 1 with an m3u/m3u8 filter. The selection arrives in pathLauncher's callback
                // set up in the constructor.
                i.putExtra("select_mode", 1);
                i.putExtra("select_description", S0(R.string.setup_select_local_playlist));
                ArrayList<String> filter = new ArrayList<>(Arrays.asList("m3u", "m3u8"));
                i.putStringArrayListExtra("file_filter", filter);
                pathLauncher.a(i);
            } else if (action.a == ACTION_ROW_AUTH) {
                // This toggle sets secure, and the username, password and stream-auth rows enable
                // on secure. The whole list is therefore rebuilt, and the device and output rows
                // are refreshed as well.
                sourceSettings.secure = action.d();
                m1();
                M1(G1(ACTION_ROW_DEVICE));
                M1(G1(ACTION_ROW_XTREAM_CODES_OUTPUT));
            } else if (action.a == ACTION_ROW_INSECURE) {
                // The insecure row maps to authRequired and the stream-auth row maps to verified.
                sourceSettings.authRequired = action.d();
            } else if (action.a == ACTION_ROW_STREAM_AUTH) {
                sourceSettings.verified = action.d();
            } else if (action.a == ACTION_BUTTON_NEXT) {
                action.i(0, 16);
                N1(I1(action.a));
                k0_2 fm = this.fragmentManager;
                androidx.fragment.app.a_2 ft = androidx.fragment.app.o_2.e(fm, fm);
                // The progress fragment covers the content during validation. showValidationError
                // removes it again.
                ft.d(android.R.id.content, stepFragment, null, 1);
                ft.g(false);

                // One cancellation check is shared by the source and every callback, so they all
                // see the same state.
                SetupCancellationCheck cancellationCheck = new SetupCancellationCheck(this);

                EpgSource dvrSource = sourceSettings.createSource(M0(), cancellationCheck, true);

                SourceConfigCallback sourceConfigCallback = new SourceConfigCallback(this, cancellationCheck);

                // The callbacks are built innermost first: sync result, then source settings, then
                // source config. Each one is handed the one it leads to.
                SourceSettingsCallback sourceSettingsCallback = new SourceSettingsCallback(this, cancellationCheck, dvrSource, sourceConfigCallback);

                SyncResultCallback syncResultCallback = new SyncResultCallback(this, cancellationCheck, dvrSource, sourceSettingsCallback);
                // A false return feeds 11 into the chain right away, so the flow still finishes.
                // In showValidationError, 11 is the unknown-error case.
                if (!dvrSource.validate(syncResultCallback)) {
                    syncResultCallback.onResult(11);
                }
            } else if (action.a == ACTION_BUTTON_BACK) {
                fragmentManager.R();
            } else if (action.c()) {
                mLastActionId = action.a;
            }
        }

        @Override
        public final void V1(androidx.leanback.widget.s_2 action) {
            if (action.a == ACTION_ROW_HOST) {
                if (action.h != null) {
                    sourceSettings.setHost(action.h.toString().trim());
                }
                // For input type 8, the host may carry its own port. If the resolved URL names
                // one, for example :8080, the port becomes 8080. The rows are then rebuilt so that
                // the port row's enabled state follows the host.
                if (sourceSettings.inputType == 8) {
                    if (action.h != null) {
                        Uri url = Uri.parse(EpgSource.resolveUrl(action.h.toString(), sourceSettings.template.urlTemplate));
                        if (url.getPort() != -1)
                            sourceSettings.port = url.getPort();
                        m1();
                        M1(G1(ACTION_ROW_DEVICE));
                        M1(G1(ACTION_ROW_XTREAM_CODES_OUTPUT));
                    }
                }
            } else if (action.a == ACTION_ROW_PORT) {
                if (action.h != null) {
                    try {
                        // An empty entry gives 0. A non-numeric or out-of-range entry such as
                        // "abc" or "99999999999" throws and also gives 0.
                        sourceSettings.port = TextUtils.isEmpty(action.h.toString()) ? 0 : Integer.parseInt(action.h.toString());
                    } catch (NumberFormatException e) {
                        sourceSettings.port = 0;
                    }
                }
            } else if (action.a == ACTION_ROW_USERNAME) {
                if (action.h != null) {
                    sourceSettings.username = action.h.toString().trim();
                }
            } else if (action.a == ACTION_ROW_PASSWORD) {
                if (action.h != null) {
                    sourceSettings.password = action.h.toString().trim();
                }
            } else if (action.a == ACTION_ROW_USER_AGENT) {
                if (action.h != null) {
                    // The user agent row is stored in token.
                    sourceSettings.token = action.h.toString().trim();
                }
            } else {
                // Any other id is looked up among the template params. The first param with a
                // matching id takes the value, and an id with no match stores nothing.
                for (InputSource.InputParam param : (List<InputSource.InputParam>) sourceSettings.template.params) {
                    if (action.a == param.id) {
                        if (action.h != null) {
                            sourceSettings.options.put(param.key, action.h.toString().trim());
                        }
                        break;
                    }
                }
            }

            super.V1(action);
        }

        @Override
        public final void m1() {
            super.m1();

            ArrayList<androidx.leanback.widget.s_2> actions = new ArrayList<>();

            if (sourceSettings.template.hasDevice) {
                androidx.leanback.widget.s_2.a_2 device = new androidx.leanback.widget.s_2.a_2(M0());
                device.b = ACTION_ROW_DEVICE;
                device.l(R.string.setup_input_select_device);
                device.k = deviceActions;
                actions.add(device.m());
            }
            if (sourceSettings.template.hasHost) {
                TextAction.TextActionBuilder host = new TextAction.TextActionBuilder(M0());
                host.b = ACTION_ROW_HOST;
                host.l(sourceSettings.template.hostTitleRes);
                host.l = S0(sourceSettings.template.hostDescriptionRes);
                host.e = sourceSettings.host;
                host.e(true);
                host.i = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_URI;
                actions.add(host.m());
            }
            if (sourceSettings.template.hasPort) {
                TextAction.TextActionBuilder port = new TextAction.TextActionBuilder(M0());
                port.b = ACTION_ROW_PORT;
                port.l(R.string.setup_input_port);
                port.l = S0(R.string.setup_input_port_description);
                port.e = sourceSettings.port.toString();
                port.e(true);
                port.i = InputType.TYPE_CLASS_NUMBER;
                // The port row can be edited only when the resolved host URL has no explicit port;
                // getPort() returns -1 in that case.
                port.f(Uri.parse(EpgSource.resolveUrl(sourceSettings.host, sourceSettings.template.urlTemplate)).getPort() == -1);
                port.g(Uri.parse(EpgSource.resolveUrl(sourceSettings.host, sourceSettings.template.urlTemplate)).getPort() == -1);
                actions.add(port.m());
            }
            if (sourceSettings.template.hasPlaylist) {
                androidx.leanback.widget.s_2.a_2 pathSelect = new androidx.leanback.widget.s_2.a_2(M0());
                pathSelect.b = ACTION_ROW_LOCAL_PLAYLIST;
                pathSelect.l(R.string.setup_input_playlist_local_host);
                actions.add(pathSelect.m());
            }
            if (sourceSettings.template.hasAuth) {
                androidx.leanback.widget.s_2.a_2 authentication = new androidx.leanback.widget.s_2.a_2(M0());
                authentication.b = ACTION_ROW_AUTH;
                authentication.l(R.string.setup_input_authentication);
                authentication.d(R.string.setup_input_authentication_description);
                authentication.b(-1);
                authentication.c(sourceSettings.secure);
                actions.add(authentication.m());
            }
            if (sourceSettings.template.hasUsername) {
                TextAction.TextActionBuilder username = new TextAction.TextActionBuilder(M0());
                username.b = ACTION_ROW_USERNAME;
                username.l(R.string.setup_input_username);
                username.l = S0(R.string.setup_input_username_description);
                username.e = sourceSettings.username;
                username.e(true);
                username.i = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_NORMAL;
                username.f(sourceSettings.secure);
                username.g(sourceSettings.secure);
                actions.add(username.m());
            }
            if (sourceSettings.template.hasPassword) {
                TextAction.TextActionBuilder password = new TextAction.TextActionBuilder(M0());
                password.b = ACTION_ROW_PASSWORD;
                password.l(sourceSettings.template.passwordTitleRes);
                password.l = S0(sourceSettings.template.passwordDescriptionRes);
                password.e = sourceSettings.password;
                password.e(true);
                password.i = InputType.TYPE_CLASS_TEXT
                        | (sourceSettings.isEditable() ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0);
                // The password row is usable if the password is optional or the authentication
                // toggle is on.
                password.f(sourceSettings.template.passwordOptional || sourceSettings.secure);
                password.g(sourceSettings.template.passwordOptional || sourceSettings.secure);
                actions.add(password.m());
            }
            if (sourceSettings.template.hasInsecure) {
                androidx.leanback.widget.s_2.a_2 insecure = new androidx.leanback.widget.s_2.a_2(M0());
                insecure.b = ACTION_ROW_INSECURE;
                insecure.l(R.string.setup_input_allow_insecure);
                insecure.d(R.string.setup_input_allow_insecure_description);
                insecure.b(-1);
                insecure.c(sourceSettings.authRequired);
                actions.add(insecure.m());
            }
            if (sourceSettings.template.hasStreamAuth) {
                androidx.leanback.widget.s_2.a_2 authentication = new androidx.leanback.widget.s_2.a_2(M0());
                authentication.b = ACTION_ROW_STREAM_AUTH;
                authentication.l(R.string.setup_input_stream_authentication);
                authentication.d(R.string.setup_input_stream_authentication_description);
                authentication.b(-1);
                authentication.c(sourceSettings.verified);
                authentication.f(sourceSettings.secure);
                authentication.g(sourceSettings.secure);
                actions.add(authentication.m());
            }
            if (sourceSettings.template.hasXtreamOutput) {
                // Insertion order makes "ts" the first entry, so MPEGTS is the default when
                // deviceId matches no key.
                LinkedHashMap<String, String> options = new LinkedHashMap<>();
                options.put("ts", "MPEGTS");
                options.put("hls", "HLS");
                // Both lists are cleared on every rebuild so that sub action ids start again at 0
                // and stay in step with outputOptions.
                outputOptions.clear();
                outputActions.clear();
                for (Map.Entry<String, String> value : options.entrySet()) {
                    outputOptions.put(outputActions.size(), new AbstractMap.SimpleEntry<>(value.getKey(), value.getValue()));
                    // Plain selectable sub action for the output format
                    long outputId = outputActions.size();
                    androidx.leanback.widget.s_2 outputAction = new androidx.leanback.widget.s_2();
                    outputAction.a = outputId;
                    outputAction.c = value.getValue();
                    outputAction.g = null;
                    outputAction.d = null;
                    outputAction.h = null;
                    outputAction.b = null;
                    outputAction.p = null;
                    outputAction.i = 0;
                    outputAction.j = 524289;
                    outputAction.k = 524289;
                    outputAction.l = 1;
                    outputAction.m = 1;
                    outputAction.f = 112;
                    outputAction.n = 0;
                    outputAction.o = null;
                    outputActions.add(outputAction);
                    // An output is preselected when its key equals deviceId. If nothing matches,
                    // selectedOutput keeps its earlier value, or falls back to the first entry
                    // when it is still null.
                    if (value.getKey().equals(sourceSettings.deviceId))
                        selectedOutput = new AbstractMap.SimpleEntry<>(value.getKey(), value.getValue());
                }
                if (selectedOutput == null)
                    selectedOutput = options.entrySet().iterator().next();
                androidx.leanback.widget.s_2.a_2 xtreamOutput = new androidx.leanback.widget.s_2.a_2(M0());
                xtreamOutput.b = ACTION_ROW_XTREAM_CODES_OUTPUT;
                xtreamOutput.l(R.string.setup_input_xtream_codes_output);
                xtreamOutput.d = selectedOutput.getValue();
                xtreamOutput.k = outputActions;
                xtreamOutput.f(sourceSettings.template.tokenOptional);
                xtreamOutput.g(sourceSettings.template.tokenOptional);
                actions.add(xtreamOutput.m());
            }
            if (sourceSettings.template.hasUserAgent) {
                TextAction.TextActionBuilder userAgent = new TextAction.TextActionBuilder(M0());
                userAgent.b = ACTION_ROW_USER_AGENT;
                userAgent.l(R.string.setup_input_useragent);
                userAgent.l = S0(R.string.setup_input_useragent_description);
                userAgent.e = sourceSettings.token;
                userAgent.e(true);
                userAgent.i = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_NORMAL;
                actions.add(userAgent.m());
            }
            // Only params of type 0 get a text row. The shown value comes from options, then from
            // a String default, and is otherwise "".
            for (InputSource.InputParam param : (List<InputSource.InputParam>) sourceSettings.template.params) {
                if (param.type == 0) {
                    TextAction.TextActionBuilder t = new TextAction.TextActionBuilder(M0());
                    t.b = param.id;
                    t.l(param.titleRes);
                    t.l = S0(param.descriptionRes);
                    t.e = sourceSettings.options.get(param.key) != null ? sourceSettings.options.get(param.key).toString() :
                            param.defaultValue instanceof String ? ((String) param.defaultValue) : "";
                    t.e(true);
                    t.i = InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_URI;
                    actions.add(t.m());
                }
            }

            Z1(actions);

            // A source that is not editable gets every row disabled after the list is set.
            if (!sourceSettings.isEditable()) {
                for (androidx.leanback.widget.s_2 action : (List<androidx.leanback.widget.s_2>) w0) {
                    action.h(true);
                    action.j(true);
                    N1(I1(action.a));
                }
            }
        }

        @Override
        public final void d1(Bundle savedInstanceState) {
            // Reads the "sync_internal" argument under that exact key, defaulting to 0.
            syncInterval = x.getInt("sync_internal", 0);
            sourceSettings = (SourceSettings) x.getParcelable("arg_source_settings");

            super.d1(savedInstanceState);

            fragmentManager = J;

            // Device discovery runs only for templates that have a device row. A progress fragment
            // is shown until the callback removes it.
            if (sourceSettings.template.hasDevice) {
                BackStackTag progressFragment = new BackStackTag();
                FragmentUtils.addFragment(fragmentManager, android.R.id.content, progressFragment, null, 1)
                        .g(false);

                EpgSource dvrSource = sourceSettings.createSource(M0(), null, true);

                Activity hostActivity = M0();
                ResultCallback deviceCallback = new ResultCallback() {
                    @Override
                    public final void onResult(Object o) {
                        // The list is filled and the progress removed only when the activity is
                        // neither destroyed nor finishing and X0() holds. Otherwise only a warning
                        // is logged and the progress fragment stays.
                        List result = (List) o;
                        if (!hostActivity.isDestroyed() && !hostActivity.isFinishing()) {
                            if (X0()) {
                                k0_2 fm = fragmentManager;
                                androidx.fragment.app.a_2 ft = androidx.fragment.app.o_2.e(fm, fm);
                                ft.i(progressFragment);
                                ft.g(true);
                                // A null result leaves the device list empty, but the progress
                                // fragment is still removed.
                                if (result != null) {
                                    for (String value : (List<String>) result) {
                                        // The name is stored under the current list size, which
                                        // becomes the sub action id. The first device gets 0, the
                                        // second 1.
                                        deviceNames.put(deviceActions.size(), value);
                                        // Plain selectable sub action for the device
                                        long deviceId = deviceActions.size();
                                        androidx.leanback.widget.s_2 deviceAction = new androidx.leanback.widget.s_2();
                                        deviceAction.a = deviceId;
                                        deviceAction.c = value;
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
                                        deviceAction.o = null;
                                        deviceActions.add(deviceAction);
                                    }
                                }
                                return;
                            }
                        }
                        Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity",
                                "Activity was destroyed before async task was finished");
                    }
                };
                // A false return gets a null result right away, so the progress fragment is still
                // removed.
                if (!dvrSource.discoverDevices(0, deviceCallback))
                    deviceCallback.onResult(null);
            }
        }

        @Override
        public final boolean X1(androidx.leanback.widget.s_2 action) {
            androidx.leanback.widget.s_2 selected = F1(mLastActionId);
            if (selected == null)
                return true;
            // A device choice becomes the host, and the host row, if present, shows the same name.
            if (selected.a == ACTION_ROW_DEVICE) {
                sourceSettings.setHost(deviceNames.get((int) action.a));
                androidx.leanback.widget.s_2 hostAction = F1(ACTION_ROW_HOST);
                if (hostAction != null) {
                    hostAction.d = deviceNames.get((int) action.a);
                    hostAction.h = deviceNames.get((int) action.a);
                    M1(G1(hostAction.a));
                }
            } else {
                // An output choice stores its key in deviceId. Every other parent row only shows
                // the chosen label.
                if (selected.a == ACTION_ROW_XTREAM_CODES_OUTPUT) {
                    selectedOutput = outputOptions.get((int) action.a);
                    sourceSettings.deviceId = selectedOutput.getKey();
                }
                selected.d = action.c;
                M1(G1(selected.a));
            }
            return true;
        }
    }

}
