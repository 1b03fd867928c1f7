package se.elvinix.tvlibrary.core.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.ui.BackStackTag;
import app.ui.DispatchRunnable;
import app.ui.ErrorDispatchRunnable;
import app.ui.FragmentTransactionAction;
import app.ui.FullscreenActivity;
import base.SettingsFragment;

import models.NetworkLocation;
import models.StorageLocation;
import models.WebLocation;

import se.quanotec.sparkle.R;

import app.settings.TvSettings;

import app.settings2.DeviceUtils;
import app.settings2.UriStorage;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Lets the user pick a storage folder, network share, web location or file, and returns the choice
 * in the result intent action.
 */
public class PathSelectorActivity extends FullscreenActivity {
    private static final String TAG = "se.elvinix.tvlibrary.core.ui.PathSelectorActivity";
    /**
     * Fixed marker returned when the server option is chosen. getTimeshiftDisplayName compares
     * against it.
     */
    private static final String SERVER_LOCATION = "0982606d-4edb-4571-afca-7b211cd8908e";
    private static final int SELECT_STORAGE = 0;
    private static final int SELECT_RECORDINGS = 1;

    /**
     * The fragments test for this subclass with instanceof to switch to the light background and
     * the default guidance.
     */
    public static class PathSelectorOverlayActivity extends PathSelectorActivity {
    }

    public static String getStorageDisplayName(Context context, String uri) {
        if (uri != null) {
            ArrayList<StorageLocation> storageVolumes = new TvSettings(context).getStorageVolumes();
            for (StorageLocation volume : storageVolumes) {
                String volumeUri = volume.prefix;
                String volumeName = volume.label;
                // The first volume whose prefix matches wins. An exact path match gives just the
                // label, and any other URI under it gives the label plus the URI in brackets. A
                // URI matching no volume is returned unchanged, and null gives the "disabled"
                // text.
                if (uri.startsWith(volumeUri)) {
                    if (volume.path.equals(uri)) {
                        return volumeName;
                    } else {
                        return volumeName + " (" + uri + ")";
                    }
                }
            }
            return uri;
        } else {
            return context.getString(R.string.setup_input_settings_dvr_disabled);
        }
    }

    public static String getTimeshiftDisplayName(Context context, String uri) {
        if (uri != null) {
            // The server marker is checked before the volume lookup, so it never reaches the
            // prefix match.
            if (uri.equals(SERVER_LOCATION)) {
                return context.getString(R.string.setup_input_settings_timeshift_server);
            }
            ArrayList<StorageLocation> storageVolumes = new TvSettings(context).getStorageVolumes();
            for (StorageLocation volume : storageVolumes) {
                String volumeUri = volume.prefix;
                String volumeName = volume.label;
                if (uri.startsWith(volumeUri)) {
                    // Volumes that are internal and not external get a warning appended after a
                    // blank line.
                    if (!volume.external && volume.internal) {
                        return volumeName + "\n\n" + context.getString(R.string.setup_input_settings_timeshift_internal_warning);
                    } else {
                        return volumeName;
                    }
                }
            }
            return uri;
        } else {
            return context.getString(R.string.setup_input_settings_timeshift_disabled);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The network-defaults flag finishes the activity, but the rest of this method still runs
        // and creates the selector fragment.
        onNewIntent(getIntent());

        String description = null;
        ArrayList<String> filter = null;
        Boolean showServer = null;
        Boolean showDisabled = null;
        Boolean showWebLocations = null;
        Long internalLocationSizeLimit = null;
        String sourceExtension = null;
        Boolean useHomeFolderDefault = null;

        Intent intent = getIntent();
        int selectMode = SELECT_STORAGE;
        if (intent != null) {
            selectMode = intent.getIntExtra("select_mode", SELECT_STORAGE);
            description = intent.getStringExtra("select_description");
            filter = intent.getStringArrayListExtra("file_filter");
            showServer = intent.getBooleanExtra("show_location_server", false);
            showDisabled = intent.getBooleanExtra("show_location_disabled", false);
            showWebLocations = intent.getBooleanExtra("show_web_locations", false);
            long internalLocationSize = intent.getLongExtra("internal_location_size_limit", 0);
            // An intent value of 0 means no size limit.
            internalLocationSizeLimit = internalLocationSize != 0?internalLocationSize:null;
            sourceExtension = intent.getStringExtra("source_location_extension");
            useHomeFolderDefault = intent.getBooleanExtra("use_home_folder_default", false);
        }

        StorageSelectorFragment selectorFragment = new StorageSelectorFragment();
        selectorFragment.selectMode = selectMode;
        selectorFragment.description = description;
        selectorFragment.fileFilter = filter;
        selectorFragment.showServer = showServer;
        selectorFragment.showDisabled = showDisabled;
        selectorFragment.showWebLocations = showWebLocations;
        selectorFragment.internalSizeLimit = internalLocationSizeLimit;
        selectorFragment.sourceExtension = sourceExtension;
        selectorFragment.useHomeFolderDefault = useHomeFolderDefault;
        GuidedStepSupportFragment.D1(PathSelectorActivity.this, selectorFragment);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            boolean showNetworkDefaults = intent.getBooleanExtra("show_network_defaults", false);
            if (showNetworkDefaults) {
                finish();
            }
        }
    }

    /**
     * Shared base for the selector steps: it supplies the background view and builds result
     * intents.
     */
    public static class PathSelectorBaseFragment extends SettingsFragment {
        @Override
        public final View Q1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View cv = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            // The overlay variant draws the light playback background behind the steps.
            if (M0() instanceof PathSelectorOverlayActivity) {
                cv.setBackgroundColor(R0().getColor(R.color.lb_playback_controls_background_light));
            }
            return cv;
        }

        public final Intent createResultIntent(String uri) {
            Intent data = new Intent();
            // The chosen location travels in the intent action. It is null when storage is
            // disabled.
            data.setAction(uri);
            Activity activity = M0();
            if (activity != null) {
                Intent intent = activity.getIntent();
                // The caller's request code is echoed back only when it was supplied. The -1
                // default means none was given.
                int requestCode = intent.getIntExtra("request_code", -1);
                if (requestCode >= 0) {
                    data.putExtra("request_code", requestCode);
                }
            }
            return data;
        }
    }

    /**
     * First step: lists the disable and server options, storage volumes, network shares, web
     * locations and management entries. Option ids run from 0 to 10, and cancel is 104.
     */
    public static class StorageSelectorFragment extends PathSelectorBaseFragment {
        private static final long ACTION_OPTION_DISABLE = 0;
        private static final long ACTION_OPTION_SERVER = 1;
        private static final long ACTION_OPTION_DEFAULT = 2;
        private static final long ACTION_OPTION_CUSTOM = 3;
        private static final long ACTION_OPTION_EXPLORER = 4;
        private static final long ACTION_OPTION_NETWORK = 5;
        private static final long ACTION_OPTION_WEB = 6;
        private static final long ACTION_OPTION_NETWORK_ADD = 7;
        private static final long ACTION_OPTION_NETWORK_SETUP = 8;
        private static final long ACTION_OPTION_WEB_ADD = 9;
        private static final long ACTION_OPTION_WEB_SETUP = 10;
        private static final long ACTION_CANCEL = 104;

        public final androidx.fragment.app.r_2 folderLauncher;
        public final androidx.fragment.app.r_2 browseLauncher;
        public int selectMode = SELECT_STORAGE;
        public String description;
        public ArrayList fileFilter;
        public Boolean showServer;
        public Boolean showDisabled;
        public Boolean showWebLocations;
        public ArrayList storageLocations;
        public Long internalSizeLimit;
        public String sourceExtension;
        public Boolean useHomeFolderDefault;

        public StorageSelectorFragment() {
            ActivityResultContracts.StartActivityForResult folderContract = new ActivityResultContracts.StartActivityForResult();
            folderLauncher = (androidx.fragment.app.r_2)t1(new ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object obj) {
                    ActivityResult result = (ActivityResult)obj;
                    if (result != null) {
                        Intent data = result.t;
                        if (data != null && result.s == Activity.RESULT_OK && data.getAction() != null) {
                            String uri = data.getStringExtra("dialog_content");
                            if (uri != null) {
                                // The "default" choice maps the selected prefix back to that
                                // volume's path, so the extension added when the volume list was
                                // built is part of the returned value. The first volume whose
                                // prefix matches wins.
                                if (data.getAction().equals("folder_option_default")) {
                                    for (StorageLocation storageLocation : (ArrayList<StorageLocation>) storageLocations) {
                                        if (uri.startsWith(storageLocation.prefix)) {
                                            uri = storageLocation.path;
                                            break;
                                        }
                                    }
                                    M0().setResult(Activity.RESULT_OK, createResultIntent(uri));
                                    M0().finish();
                                } else if (data.getAction().equals("folder_option_browse")) {
                                    browseFolder(uri);
                                }
                            }
                        }
                    }
                }
            }, folderContract);

            ActivityResultContracts.StartActivityForResult browseContract = new ActivityResultContracts.StartActivityForResult();
            browseLauncher = (androidx.fragment.app.r_2)t1(new ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object obj) {
                    ActivityResult result = (ActivityResult)obj;
                    if (result != null) {
                        Intent data = result.t;
                        if (result.s == Activity.RESULT_OK && data != null) {
                            Uri treeUri = data.getData();
                            if (treeUri != null) {
                                FragmentActivity context = M0();
                                if (context != null) {
                                    try {
                                        // The tree permission is persisted for both read and write
                                        // so the chosen folder stays usable after the app
                                        // restarts. If taking it throws, no result is set and an
                                        // error is dispatched instead.
                                        context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        String uri = data.getDataString();
                                        if (uri != null) {
                                            try {
                                                // UTF-8 is a charset every Java runtime must
                                                // support, so the catch block below does not run. A
                                                // decode failure of another kind would still
                                                // propagate to the outer catch.
                                                uri = URLDecoder.decode(uri, "utf-8");
                                            } catch (UnsupportedEncodingException ucee) { }
                                        }
                                        context.setResult(Activity.RESULT_OK, createResultIntent(uri));
                                        context.finish();
                                    } catch (Exception e) {
                                        Log.e(TAG, "Unable to set persisted permissions", e);
                                        new Handler().post(new ErrorDispatchRunnable(this, 0, context));
                                    }
                                }
                            }
                        }
                    }
                }
            }, browseContract);
        }

        @Override
        public final void m1() {
            super.m1();

            ArrayList<GuidedAction> actions = new ArrayList<>();

            // Boolean.TRUE.equals treats an unset (null) option as off.
            if (Boolean.TRUE.equals(showDisabled)) {
                GuidedAction.Builder disableBuilder = new GuidedAction.Builder(M0());
                disableBuilder.b = ACTION_OPTION_DISABLE;
                disableBuilder.l(R.string.path_selector_storage_disabled);
                disableBuilder.d(R.string.path_selector_storage_disabled_description);
                disableBuilder.i(R.drawable.disable_storage);
                actions.add(disableBuilder.m());
            }
            if (Boolean.TRUE.equals(showServer)) {
                GuidedAction.Builder serverBuilder = new GuidedAction.Builder(M0());
                serverBuilder.b = ACTION_OPTION_SERVER;
                serverBuilder.l(R.string.path_selector_storage_server);
                serverBuilder.d(R.string.path_selector_storage_server_description);
                serverBuilder.i(R.drawable.server_storage);
                actions.add(serverBuilder.m());
            }
            for (StorageLocation storageLocation : (ArrayList<StorageLocation>) storageLocations) {
                String storagePath = storageLocation.path;
                String storagePrefix = storageLocation.prefix;
                String storageTitle = storageLocation.label;
                if (storageLocation.external || !storageLocation.internal) {
                    GuidedAction.Builder externalBuilder = new GuidedAction.Builder(M0());
                    externalBuilder.b = ACTION_OPTION_CUSTOM;
                    if (storageTitle == null) {
                        storageTitle = S0(R.string.path_selector_storage_external);
                    }
                    externalBuilder.c = storageTitle;
                    // With a home-folder default, or when storage permission is still missing, the
                    // row shows the volume path. Otherwise it shows the volume prefix.
                    if (!Boolean.TRUE.equals(useHomeFolderDefault) && !needsStoragePermission(M0())) {
                        storagePath = storagePrefix;
                    }
                    externalBuilder.d = storagePath;
                    externalBuilder.i(R.drawable.external_storage);
                    actions.add(externalBuilder.m());
                } else {
                    GuidedAction.Builder internalBuilder = new GuidedAction.Builder(M0());
                    internalBuilder.b = ACTION_OPTION_DEFAULT;
                    if (storageTitle == null) {
                        storageTitle = S0(R.string.path_selector_storage_internal);
                    }
                    internalBuilder.c = storageTitle;
                    if (!Boolean.TRUE.equals(useHomeFolderDefault) && !needsStoragePermission(M0())) {
                        storagePath = storagePrefix;
                    }
                    internalBuilder.d = storagePath;
                    internalBuilder.i(R.drawable.internal_storage);
                    actions.add(internalBuilder.m());
                }
            }
            // The system file picker is offered only when picking recordings, and only on Android
            // 10 or later.
            if (selectMode == SELECT_RECORDINGS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                GuidedAction.Builder explorerBuilder = new GuidedAction.Builder(M0());
                explorerBuilder.b = ACTION_OPTION_EXPLORER;
                explorerBuilder.l(R.string.path_selector_storage_file_explorer);
                explorerBuilder.d(R.string.path_selector_storage_file_explorer_description);
                explorerBuilder.i(R.drawable.file_explorer);
                actions.add(explorerBuilder.m());
            }
            TvSettings settings = new TvSettings(M0());
            ArrayList<NetworkLocation> networkLocations = settings.getNetworkLocations();
            for (NetworkLocation networkLocation : networkLocations) {
                GuidedAction.Builder networkBuilder = new GuidedAction.Builder(M0());
                networkBuilder.b = ACTION_OPTION_NETWORK;
                networkBuilder.c = networkLocation.getHost();
                networkBuilder.i(R.drawable.network_share);
                actions.add(networkBuilder.m());
            }
            if (Boolean.TRUE.equals(showWebLocations)) {
                ArrayList<WebLocation> webLocations = settings.getWebLocations();
                for (WebLocation location : webLocations) {
                    GuidedAction.Builder webBuilder = new GuidedAction.Builder(M0());
                    webBuilder.b = ACTION_OPTION_WEB;
                    // Titles show the URL with credentials masked. A click is matched back by
                    // comparing masked URLs, so the first stored URL with the same masked form is
                    // returned.
                    webBuilder.c = DeviceUtils.maskCredentials(location.getUrl());
                    webBuilder.i(R.drawable.web_location);
                    webBuilder.k(2, 2);
                    actions.add(webBuilder.m());
                }
            }
            // A single "add" entry is shown while no shares are stored, and a "manage" entry once
            // there is at least one.
            if (settings.getNetworkLocations().size() == 0) {
                GuidedAction.Builder networkAddBuilder = new GuidedAction.Builder(M0());
                networkAddBuilder.b = ACTION_OPTION_NETWORK_ADD;
                networkAddBuilder.l(R.string.path_selector_add_network_share);
                actions.add(networkAddBuilder.m());
            } else {
                GuidedAction.Builder networkSetupBuilder = new GuidedAction.Builder(M0());
                networkSetupBuilder.b = ACTION_OPTION_NETWORK_SETUP;
                networkSetupBuilder.l(R.string.path_selector_setup_network_shares);
                actions.add(networkSetupBuilder.m());
            }
            if (Boolean.TRUE.equals(showWebLocations)) {
                if (settings.getWebLocations().size() == 0) {
                    GuidedAction.Builder webAddBuilder = new GuidedAction.Builder(M0());
                    webAddBuilder.b = ACTION_OPTION_WEB_ADD;
                    webAddBuilder.l(R.string.path_selector_add_web_location);
                    actions.add(webAddBuilder.m());
                } else {
                    GuidedAction.Builder webSetupBuilder = new GuidedAction.Builder(M0());
                    webSetupBuilder.b = ACTION_OPTION_WEB_SETUP;
                    webSetupBuilder.l(R.string.path_selector_setup_web_locations);
                    actions.add(webSetupBuilder.m());
                }
            }

            Z1(actions);
        }

        @Override
        public final GuidanceStylist.Guidance S1(Bundle savedInstanceState) {
               if (M0() instanceof PathSelectorOverlayActivity) {
                    return super.S1(savedInstanceState);
               } else {
                   // The caller's description becomes the title when supplied, and the generic
                   // selector title otherwise.
                   String title = (description != null)?description:S0(R.string.path_selector);
                   String breadcrumb = S0(R.string.path_selector_description);
                   String icon = DeviceUtils.getAppName(M0(), false);
                   return new GuidanceStylist.Guidance(title, breadcrumb, icon, null);
               }
        }

        @Override
        public final void R1(ArrayList actions) {
            GuidedAction.Builder cancelBuilder = new GuidedAction.Builder(M0());
            cancelBuilder.b = ACTION_CANCEL;
            cancelBuilder.l(R.string.path_selector_button_cancel);
            actions.add(cancelBuilder.m());
        }

        public final boolean needsStoragePermission(FragmentActivity activity) {
            // True only in storage mode, below Android 11, and when WRITE_EXTERNAL_STORAGE is
            // denied.
            return selectMode == SELECT_STORAGE && Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
        }

        @Override
        public final void T1(GuidedAction action) {
            if (action.a == ACTION_OPTION_DISABLE) {
                M0().setResult(Activity.RESULT_OK, createResultIntent(null));
                M0().finish();
            } else if (action.a == ACTION_OPTION_SERVER) {
                M0().setResult(Activity.RESULT_OK, createResultIntent(SERVER_LOCATION));
                M0().finish();
            } else if (action.a == ACTION_OPTION_DEFAULT || action.a == ACTION_OPTION_CUSTOM) {
                // This is the same condition as when the row was built. Without a home-folder
                // default and with permission in place, the user first chooses between default and
                // browse (storage mode) or goes straight to browsing. Otherwise the row value is
                // returned as is.
                if (!Boolean.TRUE.equals(useHomeFolderDefault) && !needsStoragePermission(M0())) {
                    if (selectMode == SELECT_STORAGE) {
                        Intent intent = new Intent(M0(), DialogActivity.class);
                        intent.putExtra("dialog_description", M0().getString(R.string.path_selector));
                        intent.putExtra("dialog_button_1_text", M0().getString(R.string.path_selector_storage_location_default));
                        intent.putExtra("dialog_button_1_value", "folder_option_default");
                        intent.putExtra("dialog_button_2_text", M0().getString(R.string.path_selector_storage_location_browse));
                        intent.putExtra("dialog_button_2_value", "folder_option_browse");
                        intent.putExtra("dialog_content", action.d.toString());
                        folderLauncher.a(intent);
                    } else {
                        browseFolder(action.d.toString());
                    }
                } else {
                    M0().setResult(Activity.RESULT_OK, createResultIntent(action.d.toString()));
                    M0().finish();
                }
            } else if (action.a == ACTION_OPTION_NETWORK) {
                TvSettings settings = new TvSettings(M0());
                ArrayList<NetworkLocation> networkLocations = settings.getNetworkLocations();
                NetworkLocation selectedLocation = null;
                for (NetworkLocation networkLocation : networkLocations) {
                    // The share is found by comparing its host with the row title. The first match
                    // opens, and with no match nothing happens.
                    if (networkLocation.getHost().equals(action.c)) {
                        selectedLocation = networkLocation;
                        break;
                    }
                }
                if (selectedLocation != null) {
                    NetworkBrowseFragment networkBrowseFragment = new NetworkBrowseFragment();
                    networkBrowseFragment.selectMode = selectMode;
                    networkBrowseFragment.title = description;
                    networkBrowseFragment.fileFilter = fileFilter;
                    networkBrowseFragment.currentPath = selectedLocation.getHost();
                    GuidedStepSupportFragment.C1(J, networkBrowseFragment);
                }
            } else if (action.a == ACTION_OPTION_WEB) {
                TvSettings settings = new TvSettings(M0());
                ArrayList<WebLocation> webLocations = settings.getWebLocations();
                WebLocation selectedLocation = null;
                for (WebLocation webLocation : webLocations) {
                    if (DeviceUtils.maskCredentials(webLocation.getUrl()).equals(action.c)) {
                        selectedLocation = webLocation;
                        break;
                    }
                }
                if (selectedLocation != null) {
                    M0().setResult(Activity.RESULT_OK, createResultIntent(selectedLocation.getUrl()));
                    M0().finish();
                }
            } else if (action.a == ACTION_OPTION_NETWORK_ADD) {
                NetworkLocationEditFragment networkLocationEditFragment = new NetworkLocationEditFragment();
                GuidedStepSupportFragment.C1(J, networkLocationEditFragment);
            } else if (action.a == ACTION_OPTION_NETWORK_SETUP) {
                NetworkShareListFragment networkShareListFragment = new NetworkShareListFragment();
                GuidedStepSupportFragment.C1(J, networkShareListFragment);
            } else if (action.a == ACTION_OPTION_WEB_ADD) {
                WebLocationEditFragment webLocationEditFragment = new WebLocationEditFragment();
                GuidedStepSupportFragment.C1(Q0(), webLocationEditFragment);
            } else if (action.a == ACTION_OPTION_WEB_SETUP) {
                WebLocationListFragment webLocationListFragment = new WebLocationListFragment();
                GuidedStepSupportFragment.C1(Q0(), webLocationListFragment);
            } else if (action.a == ACTION_OPTION_EXPLORER) {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_REFERRER, DeviceUtils.getAppName(M0(), false));
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    browseLauncher.a(intent);
                } catch (ActivityNotFoundException ex) {
                    DeviceUtils.showMessage(M0(), S0(R.string.notification_error), S0(R.string.notification_error_no_app_found));
                }
            } else if (action.a == ACTION_CANCEL) {
                M0().setResult(Activity.RESULT_CANCELED);
                M0().finish();
            }
        }

        @Override
        public final void d1(Bundle savedInstanceState) {
            super.d1(savedInstanceState);
            TvSettings settings = new TvSettings(M0());
            ArrayList<StorageLocation> volumes = settings.getStorageVolumes();
            ArrayList<StorageLocation> storageLocations = new ArrayList<>();
            for (StorageLocation volume : volumes) {
                String path = volume.path;
                // With sourceExtension "tv", path "/storage/emulated/0" becomes
                // "/storage/emulated/0/tv". The prefix stays unchanged.
                if (sourceExtension != null) {
                    path = path + "/" + sourceExtension;
                }
                // A volume is listed only if its size is at least the limit. A null limit, which
                // comes from the intent value 0, lists every volume.
                if (internalSizeLimit == null || volume.size >= internalSizeLimit) {
                    StorageLocation storageLocation = new StorageLocation(volume.label, path,
                            volume.prefix, volume.external, volume.internal, volume.available,
                            volume.size);
                    storageLocations.add(storageLocation);
                }
            }
            // storageLocations is only filled here. The row builder, the dialog result and
            // browseFolder all iterate it, so it must be set before any of them run.
            this.storageLocations = storageLocations;
        }

        public final void browseFolder(String uri) {
            FileBrowseFragment fileBrowseFragment = new FileBrowseFragment();
            fileBrowseFragment.selectMode = selectMode;
            fileBrowseFragment.title = description;
            fileBrowseFragment.fileFilter = fileFilter;
            fileBrowseFragment.rootPath = uri;
            fileBrowseFragment.currentPath = uri;
            for (StorageLocation storageLocation : (ArrayList<StorageLocation>) storageLocations) {
                String storagePrefix = storageLocation.prefix;
                String storagePath = storageLocation.path;
                // If the URI is a volume prefix, browsing starts there with that volume's path
                // marked as the selection. If it equals a volume path, the root moves up to the
                // prefix so the user can still reach the volume top. Later matches in the list
                // overwrite earlier ones.
                if (storagePrefix.equals(uri)) {
                    fileBrowseFragment.selectedPath = storagePath;
                } else if (storagePath.equals(uri)) {
                    fileBrowseFragment.rootPath = storagePrefix;
                    fileBrowseFragment.selectedPath = storagePath;
                }
            }
            GuidedStepSupportFragment.C1(J, fileBrowseFragment);
        }
    }

    /**
     * Lists stored network shares, each with edit and remove sub-options. Share rows use ids from
     * 1000 upward.
     */
    public static class NetworkShareListFragment extends PathSelectorBaseFragment {
        private static final long ACTION_ADMIN_ADD = 0;
        private static final long ACTION_ADMIN_DONE = 102;
        private static final long ACTION_ADMIN_EDIT = 1;
        private static final long ACTION_ADMIN_REMOVE = 2;
        private static final long ACTION_SHARE_OPTIONS_START = 1000;

        public long selectedId;

        @Override
        public final void m1() {
            super.m1();

            ArrayList<GuidedAction> actions = new ArrayList<>();

            GuidedAction.Builder addBuilder = new GuidedAction.Builder(M0());
            addBuilder.b = ACTION_ADMIN_ADD;
            addBuilder.l(R.string.path_selector_setup_network_shares_add);
            actions.add(addBuilder.m());

            {
                TvSettings settings = new TvSettings(M0());
                ArrayList<NetworkLocation> networkLocations = settings.getNetworkLocations();
                int i = 0;
                for (NetworkLocation networkLocation : networkLocations) {
                    ArrayList<GuidedAction> options = new ArrayList<>();
                    GuidedAction.Builder editBuilder = new GuidedAction.Builder(M0());
                    editBuilder.b = ACTION_ADMIN_EDIT;
                    editBuilder.l(R.string.path_selector_setup_network_shares_edit);
                    options.add(editBuilder.m());
                    GuidedAction.Builder removeBuilder = new GuidedAction.Builder(M0());
                    removeBuilder.b = ACTION_ADMIN_REMOVE;
                    removeBuilder.l(R.string.path_selector_setup_network_shares_remove);
                    options.add(removeBuilder.m());
                    // Each share gets the id ACTION_SHARE_OPTIONS_START + its list position
                    long actionId = ACTION_SHARE_OPTIONS_START + i;
                    GuidedAction shareAction = new GuidedAction();
                    shareAction.a = actionId;
                    shareAction.c = networkLocation.getHost();
                    shareAction.g = null;
                    shareAction.d = null;
                    shareAction.h = null;
                    shareAction.b = null;
                    shareAction.p = null;
                    shareAction.i = 0;
                    shareAction.j = 524289;
                    shareAction.k = 524289;
                    shareAction.l = 1;
                    shareAction.m = 1;
                    shareAction.f = 112;
                    shareAction.n = 0;
                    shareAction.o = options;
                    actions.add(shareAction);
                    M1(G1(actionId));
                    i++;
                }
            }

            Z1(actions);
        }

        @Override
        public final GuidanceStylist.Guidance S1(Bundle savedInstanceState) {
            if (M0() instanceof PathSelectorOverlayActivity) {
                return super.S1(savedInstanceState);
            } else {
                String title = S0(R.string.path_selector_setup_network_shares);
                String breadcrumb = S0(R.string.path_selector_setup_network_shares_description);
                String icon = DeviceUtils.getAppName(M0(), false);
                return new GuidanceStylist.Guidance(title, breadcrumb, icon, null);
            }
        }

        @Override
        public final void R1(ArrayList actions) {
            GuidedAction.Builder doneBuilder = new GuidedAction.Builder(M0());
            doneBuilder.b = ACTION_ADMIN_DONE;
            doneBuilder.l(R.string.path_selector_button_done);
            actions.add(doneBuilder.m());
        }

        @Override
        public final void T1(GuidedAction action) {
            FragmentManager fragmentManager = J;
            if (action.a == ACTION_ADMIN_ADD) {
                GuidedStepSupportFragment.C1(fragmentManager, new NetworkLocationEditFragment());
            } else if (action.a == ACTION_ADMIN_DONE) {
                fragmentManager.R();
            } else {
                long actionId = action.a;
                // selectedId records which location row was last opened. The sub-action handler
                // below uses it to know which location the edit or remove applies to.
                if (action.c()) {
                    selectedId = actionId;
                }
            }
        }

        @Override
        public final boolean X1(GuidedAction action) {
            TvSettings settings = new TvSettings(M0());
            // The map has the same position-to-location order as the ids handed out when the list
            // was built.
            HashMap<Integer, NetworkLocation> servers = new HashMap<>();
            int i = 0;
            for (NetworkLocation serverItem : (ArrayList<NetworkLocation>) settings.getNetworkLocations()) {
                servers.put(i, serverItem);
                i++;
            }

            Action actionItem = F1(selectedId);
            if (actionItem != null && actionItem.a >= ACTION_SHARE_OPTIONS_START) {
                // The row id encodes the list position. For example, id 1002 gives index 2, which
                // is the third stored share. This only holds while the stored list keeps the order
                // it had when the rows were built.
                int actionIndex = (int)(actionItem.a - ACTION_SHARE_OPTIONS_START);
                NetworkLocation selectedLocation = servers.get(actionIndex);
                if (selectedLocation != null) {
                    if (action.a == ACTION_ADMIN_EDIT) {
                        NetworkLocationEditFragment editFragment = new NetworkLocationEditFragment();
                        editFragment.networkLocation = selectedLocation;
                        GuidedStepSupportFragment.C1(J, editFragment);
                    } else if (action.a == ACTION_ADMIN_REMOVE) {
                        ArrayList<NetworkLocation> networkLocations = settings.getNetworkLocations();
                        for (NetworkLocation networkLocation : networkLocations) {
                            // The entry to remove is found again by host in a fresh copy of the
                            // list, and only the first match is removed.
                            if (Objects.equals(networkLocation.getHost(), selectedLocation.getHost())) {
                                networkLocations.remove(networkLocation);
                                break;
                            }
                        }
                        settings.setNetworkLocations(networkLocations);
                        // Rows are rebuilt after a removal so each remaining share gets an id
                        // matching its new position. Without this, stale ids would point at the
                        // wrong entry.
                        m1();
                    }
                }
            }

            return true;
        }
    }

    /**
     * Lists stored web locations, each with edit and remove sub-options, using the same id scheme
     * as the share list.
     */
    public static class WebLocationListFragment extends PathSelectorBaseFragment {
        private static final long ACTION_ADMIN_ADD = 0;
        private static final long ACTION_ADMIN_EDIT = 1;
        private static final long ACTION_ADMIN_REMOVE = 2;
        private static final long ACTION_ADMIN_DONE = 102;
        private static final long ACTION_SHARE_OPTIONS_START = 1000;

        public long selectedId;

        @Override
        public final void m1() {
            super.m1();

            ArrayList<GuidedAction> actions = new ArrayList<>();

            GuidedAction.Builder addBuilder = new GuidedAction.Builder(M0());
            addBuilder.b = ACTION_ADMIN_ADD;
            addBuilder.l(R.string.path_selector_setup_web_locations_add);
            actions.add(addBuilder.m());

            {
                TvSettings settings = new TvSettings(M0());
                ArrayList<WebLocation> webLocations = settings.getWebLocations();
                int i = 0;
                for (WebLocation webLocation : webLocations) {
                    ArrayList<GuidedAction> options = new ArrayList<>();
                    GuidedAction.Builder editBuilder = new GuidedAction.Builder(M0());
                    editBuilder.b = ACTION_ADMIN_EDIT;
                    editBuilder.l(R.string.path_selector_setup_web_locations_edit);
                    options.add(editBuilder.m());
                    GuidedAction.Builder removeBuilder = new GuidedAction.Builder(M0());
                    removeBuilder.b = ACTION_ADMIN_REMOVE;
                    removeBuilder.l(R.string.path_selector_setup_web_locations_remove);
                    options.add(removeBuilder.m());
                    // Each location gets the id ACTION_SHARE_OPTIONS_START + its list position
                    long actionId = ACTION_SHARE_OPTIONS_START + i;
                    GuidedAction locationAction = new GuidedAction();
                    locationAction.a = actionId;
                    locationAction.c = DeviceUtils.maskCredentials(webLocation.getUrl());
                    locationAction.g = null;
                    locationAction.d = null;
                    locationAction.h = null;
                    locationAction.b = null;
                    locationAction.p = null;
                    locationAction.i = 0;
                    locationAction.j = 524289;
                    locationAction.k = 524289;
                    locationAction.l = 1;
                    locationAction.m = 1;
                    locationAction.f = 112;
                    locationAction.n = 0;
                    locationAction.o = options;
                    actions.add(locationAction);
                    M1(G1(actionId));
                    i++;
                }
            }

            Z1(actions);
        }

        @Override
        public final GuidanceStylist.Guidance S1(Bundle savedInstanceState) {
            if (M0() instanceof PathSelectorOverlayActivity) {
                return super.S1(savedInstanceState);
            } else {
                String title = S0(R.string.path_selector_setup_web_locations);
                String breadcrumb = S0(R.string.path_selector_setup_web_locations_description);
                String icon = DeviceUtils.getAppName(M0(), false);
                return new GuidanceStylist.Guidance(title, breadcrumb, icon, null);
            }
        }

        @Override
        public final void R1(ArrayList actions) {
            GuidedAction.Builder doneBuilder = new GuidedAction.Builder(M0());
            doneBuilder.b = ACTION_ADMIN_DONE;
            doneBuilder.l(R.string.path_selector_button_done);
            actions.add(doneBuilder.m());
        }

        @Override
        public final void T1(GuidedAction action) {
            FragmentManager fragmentManager = Q0();
            if (action.a == ACTION_ADMIN_ADD) {
                GuidedStepSupportFragment.C1(fragmentManager, new WebLocationEditFragment());
            } else if (action.a == ACTION_ADMIN_DONE) {
                fragmentManager.R();
            } else {
                long actionId = action.a;
                if (action.c()) {
                    selectedId = actionId;
                }
            }
        }

        @Override
        public final boolean X1(GuidedAction action) {
            TvSettings settings = new TvSettings(M0());
            HashMap<Integer, WebLocation> clients = new HashMap<>();
            int i = 0;
            for (WebLocation serverItem : (ArrayList<WebLocation>) settings.getWebLocations()) {
                clients.put(i, serverItem);
                i++;
            }

            Action actionItem = F1(selectedId);
            if (actionItem != null && actionItem.a >= ACTION_SHARE_OPTIONS_START) {
                int actionIndex = (int)(actionItem.a - ACTION_SHARE_OPTIONS_START);
                WebLocation selectedLocation = clients.get(actionIndex);
                if (selectedLocation != null) {
                    if (action.a == ACTION_ADMIN_EDIT) {
                        WebLocationEditFragment editFragment = new WebLocationEditFragment();
                        editFragment.webLocation = selectedLocation;
                        GuidedStepSupportFragment.C1(Q0(), editFragment);
                    } else if (action.a == ACTION_ADMIN_REMOVE) {
                        settings.removeWebLocation(selectedLocation);
                        m1();
                    }
                }
            }

            return true;
        }
    }

    /**
     * Adds or edits a network share. The entry is stored only after a test connection succeeds.
     */
    public static class NetworkLocationEditFragment extends PathSelectorBaseFragment {
        private static final long ACTION_ADMIN_HOST = 0;
        private static final long ACTION_ADMIN_ANONYMOUS = 1;
        private static final long ACTION_ADMIN_USERNAME = 2;
        private static final long ACTION_ADMIN_PASSWORD = 3;
        private static final long ACTION_ADMIN_DOMAIN = 4;
        private static final long ACTION_ADMIN_SAVE = 102;
        private static final long ACTION_ADMIN_CANCEL = 104;
        public NetworkLocation networkLocation;

        @Override
        public final void O1(ArrayList actions) {
            TextAction.TextActionBuilder hostBuilder = new TextAction.TextActionBuilder(M0());
            hostBuilder.b = ACTION_ADMIN_HOST;
            hostBuilder.l(R.string.path_selector_input_network_location);
            hostBuilder.l = S0(R.string.path_selector_input_network_location_description);
            hostBuilder.e = networkLocation != null && !TextUtils.isEmpty(networkLocation.getHost())?networkLocation.getHost():"";
            hostBuilder.e(true);
            hostBuilder.i = InputType.TYPE_CLASS_TEXT;
            actions.add(hostBuilder.m());

            GuidedAction.Builder anonymousBuilder = new GuidedAction.Builder(M0());
            anonymousBuilder.b = ACTION_ADMIN_ANONYMOUS;
            anonymousBuilder.l(R.string.path_selector_input_network_anonymous);
            anonymousBuilder.b(-1);
            // A new location starts as anonymous. An existing one is shown as anonymous unless it
            // is stored as explicitly not anonymous.
            anonymousBuilder.c(networkLocation == null || !Boolean.FALSE.equals(networkLocation.isAnonymous()));
            actions.add(anonymousBuilder.m());

            TextAction.TextActionBuilder usernameBuilder = new TextAction.TextActionBuilder(M0());
            usernameBuilder.b = ACTION_ADMIN_USERNAME;
            usernameBuilder.l(R.string.path_selector_input_network_username);
            usernameBuilder.l = S0(R.string.path_selector_input_network_username_description);
            usernameBuilder.e = networkLocation != null && !TextUtils.isEmpty(networkLocation.getUsername())?networkLocation.getUsername():"";
            usernameBuilder.e(true);
            usernameBuilder.i = InputType.TYPE_CLASS_TEXT;
            // Credential fields start enabled only for an existing, non-anonymous location. This
            // matches the anonymous default for new entries.
            usernameBuilder.f(networkLocation != null && !Boolean.TRUE.equals(networkLocation.isAnonymous()));
            usernameBuilder.g(true);
            actions.add(usernameBuilder.m());

            TextAction.TextActionBuilder passwordBuilder = new TextAction.TextActionBuilder(M0());
            passwordBuilder.b = ACTION_ADMIN_PASSWORD;
            passwordBuilder.l(R.string.path_selector_input_network_password);
            passwordBuilder.l = S0(R.string.path_selector_input_network_password_description);
            passwordBuilder.e = networkLocation != null && !TextUtils.isEmpty(networkLocation.getPassword())?networkLocation.getPassword():"";
            passwordBuilder.e(true);
            // The password is masked only when editing an existing location; on a new entry it is
            // shown as typed.
            passwordBuilder.i = (networkLocation != null?InputType.TYPE_TEXT_VARIATION_PASSWORD:0) | InputType.TYPE_CLASS_TEXT;
            passwordBuilder.f(networkLocation != null && !Boolean.TRUE.equals(networkLocation.isAnonymous()));
            passwordBuilder.g(true);
            actions.add(passwordBuilder.m());

            TextAction.TextActionBuilder domainBuilder = new TextAction.TextActionBuilder(M0());
            domainBuilder.b = ACTION_ADMIN_DOMAIN;
            domainBuilder.l(R.string.path_selector_input_network_domain);
            domainBuilder.l = S0(R.string.path_selector_input_network_domain_description);
            domainBuilder.e = networkLocation != null && !TextUtils.isEmpty(networkLocation.getDomain())?networkLocation.getDomain():"";
            domainBuilder.e(true);
            domainBuilder.i = InputType.TYPE_CLASS_TEXT;
            domainBuilder.f(networkLocation != null && !Boolean.TRUE.equals(networkLocation.isAnonymous()));
            domainBuilder.g(networkLocation != null && !Boolean.TRUE.equals(networkLocation.isAnonymous()));
            actions.add(domainBuilder.m());
        }

        @Override
        public final void R1(ArrayList actions) {
            GuidedAction.Builder saveBuilder = new GuidedAction.Builder(M0());
            saveBuilder.b = ACTION_ADMIN_SAVE;
            saveBuilder.l(networkLocation == null?R.string.path_selector_button_add:R.string.path_selector_button_update);
            saveBuilder.f(true);
            actions.add(saveBuilder.m());
            GuidedAction.Builder cancelBuilder = new GuidedAction.Builder(M0());
            cancelBuilder.b = ACTION_ADMIN_CANCEL;
            cancelBuilder.l(R.string.path_selector_button_cancel);
            cancelBuilder.f(true);
            actions.add(cancelBuilder.m());
        }

        @Override
        public final GuidanceStylist.Guidance S1(Bundle savedInstanceState) {
            if (M0() instanceof PathSelectorOverlayActivity) {
                return super.S1(savedInstanceState);
            } else {
                String title = S0(R.string.path_selector_setup_network);
                String breadcrumb = S0(R.string.path_selector_setup_network_description);
                String icon = DeviceUtils.getAppName(M0(), false);
                return new GuidanceStylist.Guidance(title, breadcrumb, icon, null);
            }
        }

        public static class NetworkLocationValidateTask extends AsyncTask {
            public final WeakReference<Context> contextRef;
            public final NetworkLocation location;

            public NetworkLocationValidateTask(Context context, NetworkLocation location) {
                contextRef = new WeakReference<>(context);
                this.location = location;
            }

            /**
             * Returns null when the context is already gone, so no connection is attempted.
             */
            @Override
            public final Object doInBackground(Object[] objects) {
                Context context = contextRef.get();
                if (context == null) {
                    return null;
                }
                UriStorage uriStorage = new UriStorage(context, "smb://" + location.getHost());
                uriStorage.smbLocation = location;
                Integer result = uriStorage.getAvailability();
                uriStorage.close2();
                return result;
            }
        }

        @Override
        public final void T1(GuidedAction action) {
            FragmentManager fragmentManager = J;
            if (action.a == ACTION_ADMIN_ANONYMOUS) {
                for (GuidedAction item : v0) {
                    if (item.a == ACTION_ADMIN_USERNAME ||
                            item.a == ACTION_ADMIN_PASSWORD ||
                            item.a == ACTION_ADMIN_DOMAIN) {
                        // Turning anonymous on disables the username, password and domain fields;
                        // turning it off enables them.
                        item.h(!action.d());
                        item.j(!action.d());
                        M1(G1(item.a));
                    }
                }
            } else if (action.a == ACTION_ADMIN_SAVE) {
                String host = null;
                Boolean anonymous = null;
                String username = null;
                String password = null;
                String domain = null;
                for (GuidedAction item : v0) {
                    if (item.a == ACTION_ADMIN_HOST) {
                        if (!TextUtils.isEmpty(item.h)) {
                            Uri uri = Uri.parse(item.h.toString());
                            if (uri == null || uri.getScheme() == null) {
                                host = "smb://" + item.h.toString().trim();
                            } else {
                                host = item.h.toString().trim();
                            }
                        }
                    } else if (item.a == ACTION_ADMIN_ANONYMOUS) {
                        anonymous = item.d();
                    } else if (item.a == ACTION_ADMIN_USERNAME) {
                        if (!TextUtils.isEmpty(item.h)) {
                            username = item.h.toString().trim();
                        }
                    } else if (item.a == ACTION_ADMIN_PASSWORD) {
                        if (!TextUtils.isEmpty(item.h)) {
                            password = item.h.toString().trim();
                        }
                    } else if (item.a == ACTION_ADMIN_DOMAIN) {
                        if (!TextUtils.isEmpty(item.h)) {
                            domain = item.h.toString().trim();
                        }
                    }
                }

                if (TextUtils.isEmpty(host)) {
                    DeviceUtils.showMessage(M0(), S0(R.string.setup_error_validation_network_empty), null);
                    return;
                }

                Uri uri = Uri.parse(host);
                // Text with no parseable host leaves validatedHost null. The duplicate check then
                // matches a stored entry whose host is also null.
                String validatedHost = (uri != null && uri.getHost() != null)?uri.getHost():null;

                // When editing an entry without changing its host, the duplicate check is skipped.
                // Otherwise the entry would clash with itself.
                if (networkLocation == null || !networkLocation.getHost().equals(validatedHost)) {
                    TvSettings settings = new TvSettings(M0());
                    for (NetworkLocation item : (ArrayList<NetworkLocation>) settings.getNetworkLocations()) {
                        if ((validatedHost == null && item.getHost() == null) || (validatedHost != null && validatedHost.equals(item.getHost()))) {
                            DeviceUtils.showMessage(M0(), S0(R.string.path_selector_setup_network_shares_error_duplicate), null);
                            return;
                        }
                    }
                }

                // From here until the validation result arrives, the save button is changed and a
                // fragment is added under uiBackStackTag. The result handler builds a new
                // transaction with that same tag.
                action.i(0, 16);
                N1(I1(action.a));
                FragmentManager validateFragmentManager = fragmentManager;
                FragmentManager editFragmentManager = fragmentManager;
                BackStackTag uiBackStackTag = new BackStackTag();
                FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, uiBackStackTag, null, 1).g(false);
                FragmentActivity activity = M0();
                NetworkLocation location = new NetworkLocation(validatedHost, anonymous, username, password, domain);
                new NetworkLocationValidateTask(activity, location) {
                    @Override
                    public final void onPostExecute(Object result) {
                        Integer code = (Integer)result;
                        // The result is dropped when the activity is gone or the fragment check
                        // fails. No message or back-stack change is then made on a dead screen.
                        if (activity.isDestroyed() || !X0()) {
                            Log.w(TAG, "Activity was destroyed before async task was finished");
                            return;
                        }
                        action.h(true);
                        new Handler(Looper.getMainLooper()).post(new PathSelectorFolderRunnable(this));
                        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(validateFragmentManager);
                        transaction.i(uiBackStackTag);
                        transaction.g(true);
                        // Result 0 means the share was reached and is saved. Result 2 means the
                        // server only speaks SMB1. Anything else is shown as a connection error.
                        if (code.intValue() == 0) {
                            TvSettings settings = new TvSettings(activity);
                            ArrayList<NetworkLocation> networkLocations = settings.getNetworkLocations();
                            NetworkLocation naccount = null;
                            for (NetworkLocation item : networkLocations) {
                                // An existing entry with the same host is replaced in its place
                                // rather than appended. This keeps list positions, and with them
                                // the row ids in the share list, unchanged.
                                if (Objects.equals(item.getHost(), location.getHost())) {
                                    naccount = item;
                                    break;
                                }
                            }
                            try {
                                if (naccount == null) {
                                    networkLocations.add(location);
                                } else {
                                    networkLocations.set(networkLocations.indexOf(naccount), location);
                                }
                                settings.setNetworkLocations(networkLocations);
                            } catch (Exception e) {
                                // On a save failure the method returns before the edit screen is
                                // popped, so the entered values stay on screen.
                                DeviceUtils.showMessage(M0(), S0(R.string.setup_error_save), null);
                                return;
                            }
                            editFragmentManager.R();
                        } else if (code.intValue() == 2) {
                            DeviceUtils.showMessage(M0(), S0(R.string.setup_error_validation_network_smb1_unsupported), null);
                        } else {
                            DeviceUtils.showMessage(M0(), S0(R.string.setup_error_validation_connection_error), null);
                        }
                    }
                }.execute(new String[0]);
            } else if (action.a == ACTION_ADMIN_CANCEL) {
                fragmentManager.R();
            }
        }
    }

    /**
     * Adds or edits a web location. The entry is stored only after a test connection succeeds.
     */
    public static class WebLocationEditFragment extends PathSelectorBaseFragment {
        private static final long ACTION_ADMIN_URL = 0;
        private static final long ACTION_ADMIN_AUTHENTICATE = 1;
        private static final long ACTION_ADMIN_USERNAME = 2;
        private static final long ACTION_ADMIN_PASSWORD = 3;
        private static final long ACTION_ADMIN_SAVE = 102;
        private static final long ACTION_ADMIN_CANCEL = 104;
        public WebLocation webLocation;

        @Override
        public final void O1(ArrayList actions) {
            TextAction.TextActionBuilder urlBuilder = new TextAction.TextActionBuilder(M0());
            urlBuilder.b = ACTION_ADMIN_URL;
            urlBuilder.l(R.string.path_selector_input_web_location);
            urlBuilder.l = S0(R.string.path_selector_input_web_location_description);
            urlBuilder.e = webLocation != null && !TextUtils.isEmpty(webLocation.getUrl())?webLocation.getUrl():"";
            urlBuilder.e(true);
            urlBuilder.i = InputType.TYPE_CLASS_TEXT;
            actions.add(urlBuilder.m());

            GuidedAction.Builder authenticateBuilder = new GuidedAction.Builder(M0());
            authenticateBuilder.b = ACTION_ADMIN_AUTHENTICATE;
            authenticateBuilder.l(R.string.path_selector_input_web_authentication);
            authenticateBuilder.b(-1);
            // A new web location starts without authentication.
            authenticateBuilder.c(webLocation != null && Boolean.TRUE.equals(webLocation.isAuthenticated()));
            actions.add(authenticateBuilder.m());

            TextAction.TextActionBuilder usernameBuilder = new TextAction.TextActionBuilder(M0());
            usernameBuilder.b = ACTION_ADMIN_USERNAME;
            usernameBuilder.l(R.string.path_selector_input_web_username);
            usernameBuilder.l = S0(R.string.path_selector_input_web_username_description);
            usernameBuilder.e = webLocation != null && !TextUtils.isEmpty(webLocation.getUsername())?webLocation.getUsername():"";
            usernameBuilder.e(true);
            usernameBuilder.i = InputType.TYPE_CLASS_TEXT;
            usernameBuilder.f(webLocation != null && Boolean.TRUE.equals(webLocation.isAuthenticated()));
            usernameBuilder.g(webLocation != null && Boolean.TRUE.equals(webLocation.isAuthenticated()));
            actions.add(usernameBuilder.m());

            TextAction.TextActionBuilder passwordBuilder = new TextAction.TextActionBuilder(M0());
            passwordBuilder.b = ACTION_ADMIN_PASSWORD;
            passwordBuilder.l(R.string.path_selector_input_web_password);
            passwordBuilder.l = S0(R.string.path_selector_input_web_password_description);
            passwordBuilder.e = webLocation != null && !TextUtils.isEmpty(webLocation.getPassword())?webLocation.getPassword():"";
            passwordBuilder.e(true);
            passwordBuilder.i = (webLocation != null?InputType.TYPE_TEXT_VARIATION_PASSWORD:0) | InputType.TYPE_CLASS_TEXT;
            passwordBuilder.f(webLocation != null && Boolean.TRUE.equals(webLocation.isAuthenticated()));
            passwordBuilder.g(webLocation != null && Boolean.TRUE.equals(webLocation.isAuthenticated()));
            actions.add(passwordBuilder.m());
        }

        @Override
        public final void R1(ArrayList actions) {
            GuidedAction.Builder saveBuilder = new GuidedAction.Builder(M0());
            saveBuilder.b = ACTION_ADMIN_SAVE;
            saveBuilder.l(webLocation == null?R.string.path_selector_button_add:R.string.path_selector_button_update);
            saveBuilder.f(true);
            actions.add(saveBuilder.m());
            GuidedAction.Builder cancelBuilder = new GuidedAction.Builder(M0());
            cancelBuilder.b = ACTION_ADMIN_CANCEL;
            cancelBuilder.l(R.string.path_selector_button_cancel);
            cancelBuilder.f(true);
            actions.add(cancelBuilder.m());
        }

        @Override
        public final GuidanceStylist.Guidance S1(Bundle savedInstanceState) {
            if (M0() instanceof PathSelectorOverlayActivity) {
                return super.S1(savedInstanceState);
            } else {
                String title = S0(R.string.path_selector_setup_web);
                String breadcrumb = S0(R.string.path_selector_setup_web_description);
                String icon = DeviceUtils.getAppName(M0(), false);
                return new GuidanceStylist.Guidance(title, breadcrumb, icon, null);
            }
        }

        public static class WebLocationValidateTask extends AsyncTask {
            public final WeakReference<Context> contextRef;
            public final WebLocation location;

            public WebLocationValidateTask(Context context, WebLocation location) {
                contextRef = new WeakReference<>(context);
                this.location = location;
            }

            @Override
            public final Object doInBackground(Object[] objects) {
                Context context = contextRef.get();
                if (context == null) {
                    return null;
                }
                UriStorage uriStorage = new UriStorage(context, location.getUrl());
                uriStorage.webLocation = location;
                Integer result = uriStorage.getAvailability();
                uriStorage.close2();
                return result;
            }
        }

        @Override
        public final void T1(GuidedAction action) {
            FragmentManager fragmentManager = Q0();
            if (action.a == ACTION_ADMIN_AUTHENTICATE) {
                for (GuidedAction item : v0) {
                    if (item.a == ACTION_ADMIN_USERNAME ||
                            item.a == ACTION_ADMIN_PASSWORD) {
                        // The credential fields follow the authentication switch directly: checked
                        // enables them, unchecked disables them.
                        item.h(action.d());
                        item.j(action.d());
                        M1(G1(item.a));
                    }
                }
            } else if (action.a == ACTION_ADMIN_SAVE) {
                String hostValue = null;
                Boolean authenticated = null;
                String username = null;
                String password = null;
                for (GuidedAction item : v0) {
                    if (item.a == ACTION_ADMIN_URL) {
                        if (!TextUtils.isEmpty(item.h)) {
                            Uri uri = Uri.parse(item.h.toString());
                            if (uri == null || uri.getScheme() == null) {
                                hostValue = "http://" + item.h.toString().trim();
                            } else {
                                hostValue = item.h.toString().trim();
                            }
                        }
                    } else if (item.a == ACTION_ADMIN_AUTHENTICATE) {
                        authenticated = item.d();
                    } else if (item.a == ACTION_ADMIN_USERNAME) {
                        if (!TextUtils.isEmpty(item.h)) {
                            username = item.h.toString().trim();
                        }
                    } else if (item.a == ACTION_ADMIN_PASSWORD) {
                        if (!TextUtils.isEmpty(item.h)) {
                            password = item.h.toString().trim();
                        }
                    }
                }

                if (TextUtils.isEmpty(hostValue)) {
                    DeviceUtils.showMessage(M0(), S0(R.string.setup_error_validation_host_empty), null);
                    return;
                }

                if (webLocation == null || !webLocation.getUrl().equals(hostValue)) {
                    TvSettings settings = new TvSettings(M0());
                    for (WebLocation item : (ArrayList<WebLocation>) settings.getWebLocations()) {
                        if (hostValue.equals(item.getUrl())) {
                            DeviceUtils.showMessage(M0(), S0(R.string.path_selector_setup_web_locations_error_duplicate), null);
                            return;
                        }
                    }
                }

                action.i(0, 16);
                N1(I1(action.a));
                FragmentManager validateFragmentManager = fragmentManager;
                FragmentManager editFragmentManager = fragmentManager;
                BackStackTag uiBackStackTag = new BackStackTag();
                FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, uiBackStackTag, null, 1).g(false);
                FragmentActivity activity = M0();
                WebLocation location = new WebLocation(hostValue, authenticated, username, password);
                new WebLocationValidateTask(activity, location) {
                    @Override
                    public final void onPostExecute(Object result) {
                        Integer code = (Integer)result;
                        if (activity.isDestroyed() || !X0()) {
                            Log.w(TAG, "Activity was destroyed before async task was finished");
                            return;
                        }
                        action.h(true);
                        new Handler(Looper.getMainLooper()).post(new PathSelectorFileRunnable(this));
                        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(validateFragmentManager);
                        transaction.i(uiBackStackTag);
                        transaction.g(true);
                        if (code.intValue() == 0) {
                            TvSettings settings = new TvSettings(activity);
                            ArrayList<WebLocation> webLocations = settings.getWebLocations();
                            WebLocation naccount = null;
                            for (WebLocation item : webLocations) {
                                if (Objects.equals(item.getUrl(), location.getUrl())) {
                                    naccount = item;
                                    break;
                                }
                            }
                            // An already stored location with the same address is reported as a save error
                            if (naccount == null) {
                                // A new entry is appended, and only when no stored entry has the
                                // same URL. Any other case falls through to the save error below.
                                boolean saved = true;
                                try {
                                    webLocations.add(location);
                                    settings.setWebLocations(webLocations);
                                } catch (Exception e) {
                                    saved = false;
                                }
                                if (saved) {
                                    // When editing, the old entry is removed only after the new
                                    // one was stored. A failed save therefore leaves the old entry
                                    // in place.
                                    if (webLocation != null) {
                                        settings.removeWebLocation(webLocation);
                                    }
                                    editFragmentManager.R();
                                    return;
                                }
                            }
                            DeviceUtils.showMessage(M0(), S0(R.string.setup_error_save), null);
                        } else {
                            DeviceUtils.showMessage(M0(), S0(R.string.setup_error_validation_connection_error), null);
                        }
                    }
                }.execute(new String[0]);
            } else if (action.a == ACTION_ADMIN_CANCEL) {
                fragmentManager.R();
            }
        }
    }

    /**
     * Browses one level of an SMB location. currentPath holds the host, plus the share and folders
     * below it, with no scheme.
     */
    public static class NetworkBrowseFragment extends PathSelectorBaseFragment {
        private static final long ACTION_PATH_SELECT = 102;
        private static final long ACTION_CANCEL = 104;

        public int selectMode = SELECT_STORAGE;
        public String title;
        public String currentPath;
        public ArrayList fileFilter;

        @Override
        public final void O1(ArrayList actions) {
            FragmentActivity activity = M0();
            // The listing runs in a background task, and the rows are filled in when it finishes
            // rather than on return.
            new PathListTask(this, activity, currentPath, activity, actions).execute(new String[0]);
        }

        @Override
        public final void R1(ArrayList actions) {
            // Done appears only in storage mode and once the path has more than a host. "nas" has
            // one segment and gets no Done; "nas/media" has two and does.
            if (selectMode == SELECT_STORAGE && Uri.parse(currentPath).getPathSegments().size() > 1) {
                GuidedAction.Builder selectBuilder = new GuidedAction.Builder(M0());
                selectBuilder.b = ACTION_PATH_SELECT;
                selectBuilder.l(R.string.path_selector_button_done);
                selectBuilder.k(0, 16);
                selectBuilder.k(0, 32);
                actions.add(selectBuilder.m());
            }
            GuidedAction.Builder cancelBuilder = new GuidedAction.Builder(M0());
            cancelBuilder.b = ACTION_CANCEL;
            cancelBuilder.l(R.string.path_selector_button_cancel);
            cancelBuilder.k(0, 16);
            cancelBuilder.k(0, 32);
            actions.add(cancelBuilder.m());
        }

        @Override
        public final GuidanceStylist.Guidance S1(Bundle savedInstanceState) {
            if (M0() instanceof PathSelectorOverlayActivity) {
                return super.S1(savedInstanceState);
            } else {
                String breadcrumb = (title != null)?title:S0(R.string.path_selector);
                String icon = DeviceUtils.getAppName(M0(), false);
                return new GuidanceStylist.Guidance(breadcrumb, S0(R.string.path_selector_description), icon, null);
            }
        }

        @Override
        public final void T1(GuidedAction action) {
            FragmentManager fragmentManager = J;
            if (action.a == ACTION_PATH_SELECT) {
                M0().setResult(Activity.RESULT_OK, createResultIntent("smb://" + currentPath));
                M0().finish();
            } else if (action.a == ACTION_CANCEL) {
                fragmentManager.S(null);
            } else if (action.c.equals("..")) {
                fragmentManager.R();
            } else if (action.b != null) {
                String path = String.format("%s/%s", currentPath, action.c);
                NetworkBrowseFragment networkBrowseFragment = new NetworkBrowseFragment();
                networkBrowseFragment.selectMode = selectMode;
                networkBrowseFragment.title = title;
                networkBrowseFragment.fileFilter = fileFilter;
                networkBrowseFragment.currentPath = path;
                GuidedStepSupportFragment.C1(J, networkBrowseFragment);
            } else {
                M0().setResult(Activity.RESULT_OK, createResultIntent(String.format("%s://%s/%s", "smb", currentPath, action.c)));
                M0().finish();
            }
        }

        public static class ShareHostListTask extends AsyncTask {
            public final WeakReference<Context> contextRef;
            public final String host;

            public ShareHostListTask(Context context, String host) {
                contextRef = new WeakReference<>(context);
                this.host = host;
            }

            @Override
            public final Object doInBackground(Object[] objects) {
                Context context = contextRef.get();
                if (context == null) {
                    return null;
                }
                UriStorage uriStorage = new UriStorage(context, "smb://" + host);
                HashMap shares = new HashMap<>();
                try {
                    shares.putAll(uriStorage.listDirectory());
                } catch (Exception e) {
                    return null;
                } finally {
                    uriStorage.close2();
                }
                return shares;
            }
        }
    }

    /**
     * Browses one level of a local or content location, starting at rootPath and opening each
     * subfolder as a new step.
     */
    public static class FileBrowseFragment extends PathSelectorBaseFragment {
        private static final long ACTION_PATH_SELECT = 102;
        private static final long ACTION_CANCEL = 104;
        private static final int ACTION_FOLDER_START = 1000;

        public final androidx.fragment.app.r_2 permissionLauncher;
        public int selectMode = SELECT_STORAGE;
        public String title;
        public String rootPath;
        public String selectedPath;
        public String previousPath;
        public String currentPath;
        public ArrayList fileFilter;

        public FileBrowseFragment() {
            ActivityResultContracts.RequestMultiplePermissions permissionContract = new ActivityResultContracts.RequestMultiplePermissions();
            permissionLauncher = (androidx.fragment.app.r_2)t1(new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public final void onActivityResult(Map<String, Boolean> isGranted) {
                    FragmentActivity context = M0();
                    if (context != null && isGranted != null && !isGranted.isEmpty()) {
                        boolean granted = true;
                        for (Map.Entry<String, Boolean> item : isGranted.entrySet()) {
                            // Access counts as granted only if every requested permission came
                            // back true. An empty or null result is ignored.
                            granted &= Boolean.TRUE.equals(item.getValue());
                        }
                        if (!granted) {
                            new Handler(Looper.getMainLooper()).post(new DispatchRunnable(this, 0, context));
                        }
                    }
                }
            }, permissionContract);
        }

        @Override
        public final void m1() {
            super.m1();

            ArrayList<GuidedAction> actions = new ArrayList<>();

            // Directory listing: key 1 holds the folders, key 2 the files
            HashMap<Integer, List<String>> files = new HashMap<>();

            boolean writable = false;
            UriStorage uriStorage = new UriStorage(M0(), currentPath);
            try {
                if (uriStorage.listDirectory() != null) {
                    files.putAll(uriStorage.listDirectory());
                }
                if (currentPath != null) {
                    if (UriStorage.isSmbUri(currentPath)) {
                        // SMB locations are treated as writable
                        writable = true;
                    } else if (UriStorage.isLocalFile(currentPath)) {
                        File folder = new File(currentPath);
                        writable = folder.canWrite();
                    } else if (UriStorage.isContentUri(currentPath)) {
                        // Treat folders as read-only at all times
                        writable = false;
                    }
                }
            } catch (IOException e) {
                // An I/O error while listing leaves the folder read-only. Anything already put
                // into files is kept.
                writable = false;
            } finally {
                uriStorage.close2();
            }
            List<String> directories = files.get(1);
            List<String> mediaFiles = new ArrayList<>();
            if (directories == null) {
                directories = new ArrayList<>();
            }
            // Files are listed only in recordings mode. With a filter set, a file without a dot is
            // skipped.
            if (selectMode == SELECT_RECORDINGS) {
                List<String> filesList = files.get(2);
                if (filesList != null) {
                    for (String download : filesList) {
                        if (!TextUtils.isEmpty(download)) {
                            if (fileFilter != null) {
                                int extensionIndex = download.lastIndexOf(".");
                                if (extensionIndex == -1) {
                                    continue;
                                }
                                // The extension is lower-cased before lookup, so "Show.TS" is
                                // tested as "ts". Filter entries must be lower case to match.
                                String extension = download.substring(extensionIndex + 1).toLowerCase();
                                if (!fileFilter.contains(extension)) {
                                    continue;
                                }
                            }
                            mediaFiles.add(download);
                        }
                    }
                }
            }
            // When the preselected path lies below the folder being listed, the next folder on the
            // way to it is added to the list even if the listing did not return it. For example,
            // with currentPath "/storage/emulated" and selectedPath "/storage/emulated/0/tv", the
            // code reads from index 18 up to the next slash and adds "0". This keeps the user able
            // to walk down to the preselected folder.
            if (selectedPath != null && !selectedPath.equals(currentPath) && selectedPath.indexOf(currentPath) == 0) {
                int index = selectedPath.indexOf("/", currentPath.length() + 1);
                String directory = selectedPath.substring(currentPath.length() + 1, index == -1?selectedPath.length():index);
                if (!directories.contains(directory)) {
                    directories.add(directory);
                }
            }
            // ".." is offered only below rootPath, so the user can never browse above the folder
            // the browser was started at.
            if (!Objects.equals(rootPath, currentPath)) {
                directories.add("..");
            }

            // Both lists are sorted ignoring case. ".." is sorted in with the folders rather than
            // pinned first.
            Collections.sort(directories, String.CASE_INSENSITIVE_ORDER);
            Collections.sort(mediaFiles, String.CASE_INSENSITIVE_ORDER);

            // Folder and file rows take consecutive ids from 1000, with folders first. Starting at
            // 1000 keeps them clear of the Done (102) and Cancel (104) button ids.
            long idx = ACTION_FOLDER_START;
            for (String item : directories) {
                GuidedAction.Builder folderBuilder = new GuidedAction.Builder(M0());
                folderBuilder.b = idx++;
                folderBuilder.i(R.drawable.folder);
                folderBuilder.c = item;
                actions.add(folderBuilder.m());
            }
            for (String item : mediaFiles) {
                GuidedAction fileAction = new GuidedAction();
                fileAction.a = idx++;
                fileAction.c = item;
                fileAction.g = null;
                fileAction.d = null;
                fileAction.h = null;
                fileAction.b = null;
                fileAction.p = null;
                fileAction.i = 0;
                fileAction.j = 524289;
                fileAction.k = 524289;
                fileAction.l = 1;
                fileAction.m = 1;
                fileAction.f = 112;
                fileAction.n = 0;
                fileAction.o = null;
                actions.add(fileAction);
            }

            GuidedAction action = H1(ACTION_PATH_SELECT);
            if (action != null) {
                // Done is enabled only when the path has more than one segment and the folder is
                // writable. "/storage" (one segment) stays disabled; "/storage/emulated" (two) can
                // be enabled.
                action.h(Uri.parse(currentPath).getPathSegments().size() > 1 && writable);
                action.j(true);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        N1(I1(action.a));
                    }
                });
            }

            GuidedAction subAction = H1(ACTION_CANCEL);
            if (subAction != null) {
                subAction.h(true);
                subAction.j(true);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        N1(I1(subAction.a));
                    }
                });
            }

            Z1(actions);
        }

        @Override
        public final void R1(ArrayList actions) {
            if (selectMode == SELECT_STORAGE) {
                GuidedAction.Builder selectBuilder = new GuidedAction.Builder(M0());
                selectBuilder.b = ACTION_PATH_SELECT;
                selectBuilder.l(R.string.path_selector_button_done);
                selectBuilder.k(0, 16);
                selectBuilder.k(0, 32);
                actions.add(selectBuilder.m());
            }
            GuidedAction.Builder cancelBuilder = new GuidedAction.Builder(M0());
            cancelBuilder.b = ACTION_CANCEL;
            cancelBuilder.l(R.string.path_selector_button_cancel);
            cancelBuilder.k(0, 16);
            cancelBuilder.k(0, 32);
            actions.add(cancelBuilder.m());
        }

        @Override
        public final GuidanceStylist.Guidance S1(Bundle savedInstanceState) {
            if (M0() instanceof PathSelectorOverlayActivity) {
                return super.S1(savedInstanceState);
            } else {
                String breadcrumb = (title != null)?title:S0(R.string.path_selector);
                String icon = DeviceUtils.getAppName(M0(), false);
                return new GuidanceStylist.Guidance(breadcrumb, currentPath, icon, null);
            }
        }

        @Override
        public final void d1(Bundle savedInstanceState) {
            super.d1(savedInstanceState);

            // Storage mode below Android 11 needs read and write access. Other cases below Android
            // 13 need read access only. From Android 13 on, nothing is requested here.
            if (selectMode == SELECT_STORAGE && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                String[] required = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                FragmentActivity activity = M0();
                boolean granted = true;
                for (String item : required) {
                    if (ContextCompat.checkSelfPermission(activity, item) == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }
                if (!granted) {
                    permissionLauncher.a(required);
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                String[] required = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                FragmentActivity activity = M0();
                if (ContextCompat.checkSelfPermission(activity, required[0]) == PackageManager.PERMISSION_DENIED) {
                    permissionLauncher.a(required);
                }
            }
        }

        @Override
        public final void T1(GuidedAction action) {
            if (action.a == ACTION_PATH_SELECT) {
                M0().setResult(Activity.RESULT_OK, createResultIntent("" + currentPath));
                M0().finish();
            } else if (action.a == ACTION_CANCEL) {
                J.S(null);
            } else if (action.c.equals("..")) {
                // Going up drops the last segment, so "/storage/emulated/0/tv" becomes
                // "/storage/emulated/0". If that is the folder this screen was opened from, the
                // back stack is popped instead of pushing another screen. This keeps repeated up
                // and down moves from growing the stack.
                String path = currentPath.substring(0, currentPath.lastIndexOf("/"));
                if (path.equals(previousPath)) {
                    J.R();
                } else {
                    openPath(path);
                }
            } else if (action.b != null) {
                String path = String.format("%s/%s", currentPath, action.c);
                openPath(path);
            } else {
                M0().setResult(Activity.RESULT_OK, createResultIntent(String.format("%s://%s/%s", "file", currentPath, action.c)));
                M0().finish();
            }
        }

        public final void openPath(String path) {
            FileBrowseFragment fileBrowseFragment = new FileBrowseFragment();
            fileBrowseFragment.selectMode = selectMode;
            fileBrowseFragment.title = title;
            fileBrowseFragment.fileFilter = fileFilter;
            fileBrowseFragment.rootPath = rootPath;
            fileBrowseFragment.selectedPath = selectedPath;
            // previousPath lets the ".." branch see that the parent is the screen directly below
            // this one on the back stack.
            fileBrowseFragment.previousPath = currentPath;
            fileBrowseFragment.currentPath = path;
            GuidedStepSupportFragment.C1(Q0(), fileBrowseFragment);
        }
    }
}
