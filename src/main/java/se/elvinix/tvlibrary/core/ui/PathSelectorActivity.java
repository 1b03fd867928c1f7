/*
 * Lets the user pick a storage location on a TV device and returns it as the activity result,
 * carried in the result intent's action string. The activity reads intent extras and hands them to
 * a root StorageSelectorFragment. That fragment lists the disabled and server options, storage
 * volumes, a document picker, and saved SMB shares and web locations. Child fragments are pushed
 * on the parent fragment manager to browse folders or shares, or to add, edit and remove saved
 * shares and locations in TvSettings. New or edited shares and locations are checked by a
 * background task before they are saved.
 */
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
import app.ui.GuidedSettingsFragment;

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
 * Every selection ends with setResult and finish on this activity. The chosen location goes in the
 * result intent's action, and createResultIntent copies back any non-negative request_code from
 * the launching intent.
 */
public class PathSelectorActivity extends FullscreenActivity {
    private static final String TAG = "se.elvinix.tvlibrary.core.ui.PathSelectorActivity";
    /**
     * Sentinel string returned as the result for the server option. getTimeshiftDisplayName
     * matches it exactly, so the caller that stores a result must keep the value unchanged for the
     * match to work.
     */
    private static final String SERVER_LOCATION = "0982606d-4edb-4571-afca-7b211cd8908e";
    /**
     * Values of the select_mode extra. Storage mode picks a folder: it shows the Done button,
     * checks write permission and offers the default-or-browse dialog. Recordings mode lists files
     * and, on API 29 and up, adds the system document picker.
     */
    private static final int SELECT_STORAGE = 0;
    private static final int SELECT_RECORDINGS = 1;

    /**
     * Has no members of its own. The fragments test for this type with instanceof, and then use a
     * light background colour and the default Leanback guidance instead of their own title,
     * breadcrumb and app-name icon.
     */
    public static class PathSelectorOverlayActivity extends PathSelectorActivity {
    }

    /**
     * The first volume whose prefix starts the uri decides the result, so the order from
     * getStorageVolumes matters. For a volume with prefix "/storage/X" and path "/storage/X/Rec",
     * the uri "/storage/X/Rec" gives just the label, and "/storage/X/Other" gives "Label
     * (/storage/X/Other)". A uri under no volume is returned unchanged, and a null uri gives the
     * disabled text.
     */
    public static String getStorageDisplayName(Context context, String uri) {
        if (uri != null) {
            ArrayList<StorageLocation> storageVolumes = new TvSettings(context).getStorageVolumes();
            for (StorageLocation volume : storageVolumes) {
                String volumeUri = volume.prefix;
                String volumeName = volume.label;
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

    /**
     * The server sentinel is checked first because it begins with no volume prefix. After that,
     * the first volume whose prefix matches decides the result. A volume flagged internal and not
     * external gets its label, a blank line and the internal-storage warning; any other matching
     * volume gets only its label.
     */
    public static String getTimeshiftDisplayName(Context context, String uri) {
        if (uri != null) {
            if (uri.equals(SERVER_LOCATION)) {
                return context.getString(R.string.setup_input_settings_timeshift_server);
            }
            ArrayList<StorageLocation> storageVolumes = new TvSettings(context).getStorageVolumes();
            for (StorageLocation volume : storageVolumes) {
                String volumeUri = volume.prefix;
                String volumeName = volume.label;
                if (uri.startsWith(volumeUri)) {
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

    /**
     * onNewIntent is called by hand because the system does not route the launching intent there.
     * With show_network_defaults set it calls finish(). finish() does not return from this method,
     * so the extras below are still read and the fragment is still added.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onNewIntent(getIntent());

        String description = null;
        ArrayList<String> filter = null;
        Boolean showServer = null;
        Boolean showDisabled = null;
        Boolean showWebLocations = null;
        Long internalLocationSizeLimit = null;
        String sourceExtension = null;
        Boolean useHomeFolderDefault = null;

        // If there is no intent, every option stays null. The fragment tests each Boolean with
        // Boolean.TRUE.equals, so a null option behaves as false.
        Intent intent = getIntent();
        int selectMode = SELECT_STORAGE;
        if (intent != null) {
            selectMode = intent.getIntExtra("select_mode", SELECT_STORAGE);
            description = intent.getStringExtra("select_description");
            filter = intent.getStringArrayListExtra("file_filter");
            showServer = intent.getBooleanExtra("show_location_server", false);
            showDisabled = intent.getBooleanExtra("show_location_disabled", false);
            showWebLocations = intent.getBooleanExtra("show_web_locations", false);
            // A size limit of 0, which is also what a missing extra gives, becomes null and turns
            // the size filter off. With a limit of 8000000000, StorageSelectorFragment.onCreate
            // keeps only volumes whose size is at least that many.
            long internalLocationSize = intent.getLongExtra("internal_location_size_limit", 0);
            internalLocationSizeLimit = internalLocationSize != 0?internalLocationSize:null;
            sourceExtension = intent.getStringExtra("source_location_extension");
            useHomeFolderDefault = intent.getBooleanExtra("use_home_folder_default", false);
        }

        // The options are assigned straight to public fields before the fragment is added, so they
        // are set before its onCreate and onResume read them.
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
        // addAsRoot puts the fragment into the content view as the base of the guided-step stack.
        // Fragments added later with GuidedStepSupportFragment.add stack on top of it, and
        // popBackStack returns to it.
        GuidedStepSupportFragment.addAsRoot(PathSelectorActivity.this, selectorFragment, android.R.id.content);
    }

    /**
     * Only reacts to show_network_defaults, by finishing the activity. Every other extra is read
     * in onCreate alone, so a later intent does not change the options of the fragment already
     * shown.
     */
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

    public static class PathSelectorBaseFragment extends GuidedSettingsFragment {
        /**
         * Every fragment below shares this background. Only the overlay activity recolours it, so
         * the regular activity keeps the inflated layout's own background.
         */
        @Override
        public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View cv = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            if (requireActivity() instanceof PathSelectorOverlayActivity) {
                cv.setBackgroundColor(getResources().getColor(R.color.lb_playback_controls_background_light));
            }
            return cv;
        }

        /**
         * The uri becomes the intent action, not the data, so a null uri (the disabled option)
         * gives a result with no action. request_code is copied only when the launching intent had
         * a value of 0 or more: 3 is passed back as 3, while a missing extra reads as -1 and is
         * left out.
         */
        public final Intent createResultIntent(String uri) {
            Intent data = new Intent();
            data.setAction(uri);
            Activity activity = requireActivity();
            if (activity != null) {
                Intent intent = activity.getIntent();
                int requestCode = intent.getIntExtra("request_code", -1);
                if (requestCode >= 0) {
                    data.putExtra("request_code", requestCode);
                }
            }
            return data;
        }
    }

    public static class StorageSelectorFragment extends PathSelectorBaseFragment {
        /**
         * Action ids. Every storage volume shares DEFAULT or CUSTOM, every share shares NETWORK
         * and every web location shares WEB. Click handling therefore tells volumes apart by the
         * action description, and shares and web locations by the title.
         */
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

        /**
         * Both launchers are registered in the constructor because registerForActivityResult must
         * be called before the fragment is created. The callbacks then run when DialogActivity or
         * the document picker returns.
         */
        public final androidx.activity.result.ActivityResultLauncher folderLauncher;
        public final androidx.activity.result.ActivityResultLauncher browseLauncher;
        public int selectMode = SELECT_STORAGE;
        public String description;
        /**
         * Lower-case file extensions without the dot, passed on to the browse fragments. In
         * recordings mode a file is listed only if its extension is in this list. A null list lets
         * every file through.
         */
        public ArrayList fileFilter;
        public Boolean showServer;
        public Boolean showDisabled;
        public Boolean showWebLocations;
        /**
         * The filtered copy of the storage volumes built in onCreate. onResume, browseFolder and
         * the folder dialog callback all loop over it, so it must not be read before onCreate has
         * run.
         */
        public ArrayList storageLocations;
        public Long internalSizeLimit;
        /**
         * Appended as a sub-folder to every volume path in onCreate. Prefixes are left as they
         * are.
         */
        public String sourceExtension;
        /**
         * When true, volume actions show and return each volume's full path, and a click returns
         * it at once without the dialog or folder browsing.
         */
        public Boolean useHomeFolderDefault;

        public StorageSelectorFragment() {
            ActivityResultContracts.StartActivityForResult folderContract = new ActivityResultContracts.StartActivityForResult();
            // DialogActivity returns the chosen button's value as the action and passes
            // dialog_content back. That content is the volume prefix the action showed. "Default"
            // maps it back to a full volume path and returns it; "browse" opens the folder browser
            // at it.
            folderLauncher = registerForActivityResult(folderContract, new ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object obj) {
                    ActivityResult result = (ActivityResult)obj;
                    if (result != null) {
                        Intent data = result.getData();
                        if (data != null && result.getResultCode() == Activity.RESULT_OK && data.getAction() != null) {
                            String uri = data.getStringExtra("dialog_content");
                            if (uri != null) {
                                if (data.getAction().equals("folder_option_default")) {
                                    // The first volume whose prefix starts the uri supplies the
                                    // path. With prefix "/storage/X" and path "/storage/X/Rec",
                                    // "/storage/X" is returned as "/storage/X/Rec". If no prefix
                                    // matches, the uri is returned as it came.
                                    for (StorageLocation storageLocation : (ArrayList<StorageLocation>) storageLocations) {
                                        if (uri.startsWith(storageLocation.prefix)) {
                                            uri = storageLocation.path;
                                            break;
                                        }
                                    }
                                    requireActivity().setResult(Activity.RESULT_OK, createResultIntent(uri));
                                    requireActivity().finish();
                                } else if (data.getAction().equals("folder_option_browse")) {
                                    browseFolder(uri);
                                }
                            }
                        }
                    }
                }
            });

            ActivityResultContracts.StartActivityForResult browseContract = new ActivityResultContracts.StartActivityForResult();
            // Handles the document picker result started by the explorer action. The chosen
            // content uri is returned only after a persistable read and write grant has been taken
            // for it.
            browseLauncher = registerForActivityResult(browseContract, new ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object obj) {
                    ActivityResult result = (ActivityResult)obj;
                    if (result != null) {
                        Intent data = result.getData();
                        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                            Uri treeUri = data.getData();
                            if (treeUri != null) {
                                FragmentActivity context = requireActivity();
                                if (context != null) {
                                    try {
                                        // Taking the persistable grant keeps the uri usable after
                                        // the app restarts. If the grant throws, no result is set:
                                        // the error is logged and ErrorDispatchRunnable is posted,
                                        // and the activity stays open.
                                        context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        String uri = data.getDataString();
                                        if (uri != null) {
                                            // The whole data string is URL-decoded before it is
                                            // returned, so "%2F" becomes "/" and "%3A" becomes
                                            // ":". If decoding throws, the still-encoded string is
                                            // returned instead.
                                            try {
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
            });
        }

        /**
         * The list is rebuilt on every resume. Returning from the add, edit or list fragments
         * therefore shows the current shares and web locations. The order is disabled, server,
         * volumes, explorer, shares, web locations, then one add or setup entry for each kind.
         */
        @Override
        public final void onResume() {
            super.onResume();

            ArrayList<GuidedAction> actions = new ArrayList<>();

            if (Boolean.TRUE.equals(showDisabled)) {
                GuidedAction.Builder disableBuilder = new GuidedAction.Builder(requireActivity());
                disableBuilder.id(ACTION_OPTION_DISABLE);
                disableBuilder.title(R.string.path_selector_storage_disabled);
                disableBuilder.description(R.string.path_selector_storage_disabled_description);
                disableBuilder.icon(R.drawable.disable_storage);
                actions.add(disableBuilder.build());
            }
            if (Boolean.TRUE.equals(showServer)) {
                GuidedAction.Builder serverBuilder = new GuidedAction.Builder(requireActivity());
                serverBuilder.id(ACTION_OPTION_SERVER);
                serverBuilder.title(R.string.path_selector_storage_server);
                serverBuilder.description(R.string.path_selector_storage_server_description);
                serverBuilder.icon(R.drawable.server_storage);
                actions.add(serverBuilder.build());
            }
            for (StorageLocation storageLocation : (ArrayList<StorageLocation>) storageLocations) {
                String storagePath = storageLocation.path;
                String storagePrefix = storageLocation.prefix;
                String storageTitle = storageLocation.label;
                // A volume flagged external, or not flagged internal, becomes CUSTOM with the
                // external icon and fallback title. Only a volume that is internal and not
                // external becomes DEFAULT.
                if (storageLocation.external || !storageLocation.internal) {
                    GuidedAction.Builder externalBuilder = new GuidedAction.Builder(requireActivity());
                    externalBuilder.id(ACTION_OPTION_CUSTOM);
                    if (storageTitle == null) {
                        storageTitle = getString(R.string.path_selector_storage_external);
                    }
                    externalBuilder.title(storageTitle);
                    // The description doubles as the value a click returns. When browsing is
                    // allowed (no home-folder default and no missing write permission) it is the
                    // volume prefix; otherwise it is the volume path. Example: prefix "/storage/X"
                    // and path "/storage/X/Rec" show "/storage/X" in the first case.
                    if (!Boolean.TRUE.equals(useHomeFolderDefault) && !needsStoragePermission(requireActivity())) {
                        storagePath = storagePrefix;
                    }
                    externalBuilder.description(storagePath);
                    externalBuilder.icon(R.drawable.external_storage);
                    actions.add(externalBuilder.build());
                } else {
                    GuidedAction.Builder internalBuilder = new GuidedAction.Builder(requireActivity());
                    internalBuilder.id(ACTION_OPTION_DEFAULT);
                    if (storageTitle == null) {
                        storageTitle = getString(R.string.path_selector_storage_internal);
                    }
                    internalBuilder.title(storageTitle);
                    if (!Boolean.TRUE.equals(useHomeFolderDefault) && !needsStoragePermission(requireActivity())) {
                        storagePath = storagePrefix;
                    }
                    internalBuilder.description(storagePath);
                    internalBuilder.icon(R.drawable.internal_storage);
                    actions.add(internalBuilder.build());
                }
            }
            // The document picker is offered only in recordings mode on API 29 or later. Storage
            // mode never gets it, because it returns a single file rather than a folder.
            if (selectMode == SELECT_RECORDINGS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                GuidedAction.Builder explorerBuilder = new GuidedAction.Builder(requireActivity());
                explorerBuilder.id(ACTION_OPTION_EXPLORER);
                explorerBuilder.title(R.string.path_selector_storage_file_explorer);
                explorerBuilder.description(R.string.path_selector_storage_file_explorer_description);
                explorerBuilder.icon(R.drawable.file_explorer);
                actions.add(explorerBuilder.build());
            }
            TvSettings settings = new TvSettings(requireActivity());
            ArrayList<NetworkLocation> networkLocations = settings.getNetworkLocations();
            // Each saved share is titled by its host. A click finds the share by comparing hosts
            // with this title, so the first saved share with that host wins.
            for (NetworkLocation networkLocation : networkLocations) {
                GuidedAction.Builder networkBuilder = new GuidedAction.Builder(requireActivity());
                networkBuilder.id(ACTION_OPTION_NETWORK);
                networkBuilder.title(networkLocation.getHost());
                networkBuilder.icon(R.drawable.network_share);
                actions.add(networkBuilder.build());
            }
            // Web locations are listed only when the show_web_locations extra was true. The add or
            // setup entry for them below depends on the same flag.
            if (Boolean.TRUE.equals(showWebLocations)) {
                ArrayList<WebLocation> webLocations = settings.getWebLocations();
                for (WebLocation location : webLocations) {
                    GuidedAction.Builder webBuilder = new GuidedAction.Builder(requireActivity());
                    webBuilder.id(ACTION_OPTION_WEB);
                    // The title is the URL with credentials masked. The click handler masks each
                    // stored URL again and compares it with this title, and the result is the
                    // unmasked URL.
                    webBuilder.title(DeviceUtils.maskCredentials(location.getUrl()));
                    webBuilder.icon(R.drawable.web_location);
                    webBuilder.multilineDescription(true);
                    actions.add(webBuilder.build());
                }
            }
            // With no saved share the entry opens the edit form directly; with one or more it
            // opens the share list. The same rule applies to web locations below.
            if (settings.getNetworkLocations().size() == 0) {
                GuidedAction.Builder networkAddBuilder = new GuidedAction.Builder(requireActivity());
                networkAddBuilder.id(ACTION_OPTION_NETWORK_ADD);
                networkAddBuilder.title(R.string.path_selector_add_network_share);
                actions.add(networkAddBuilder.build());
            } else {
                GuidedAction.Builder networkSetupBuilder = new GuidedAction.Builder(requireActivity());
                networkSetupBuilder.id(ACTION_OPTION_NETWORK_SETUP);
                networkSetupBuilder.title(R.string.path_selector_setup_network_shares);
                actions.add(networkSetupBuilder.build());
            }
            if (Boolean.TRUE.equals(showWebLocations)) {
                if (settings.getWebLocations().size() == 0) {
                    GuidedAction.Builder webAddBuilder = new GuidedAction.Builder(requireActivity());
                    webAddBuilder.id(ACTION_OPTION_WEB_ADD);
                    webAddBuilder.title(R.string.path_selector_add_web_location);
                    actions.add(webAddBuilder.build());
                } else {
                    GuidedAction.Builder webSetupBuilder = new GuidedAction.Builder(requireActivity());
                    webSetupBuilder.id(ACTION_OPTION_WEB_SETUP);
                    webSetupBuilder.title(R.string.path_selector_setup_web_locations);
                    actions.add(webSetupBuilder.build());
                }
            }

            setActions(actions);
        }

        /**
         * The overlay activity keeps the default guidance. Otherwise the title is the
         * select_description extra, falling back to the generic picker string, and the icon slot
         * shows the app name text.
         */
        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
               if (requireActivity() instanceof PathSelectorOverlayActivity) {
                    return super.onCreateGuidance(savedInstanceState);
               } else {
                   String title = (description != null)?description:getString(R.string.path_selector);
                   String breadcrumb = getString(R.string.path_selector_description);
                   String icon = DeviceUtils.getAppName(requireActivity(), false);
                   return new GuidanceStylist.Guidance(title, breadcrumb, icon, null);
               }
        }

        /**
         * Cancel is the only button in this fragment. Clicking it finishes with RESULT_CANCELED
         * and no data, unlike the disabled option, which finishes with RESULT_OK and a null
         * action.
         */
        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder cancelBuilder = new GuidedAction.Builder(requireActivity());
            cancelBuilder.id(ACTION_CANCEL);
            cancelBuilder.title(R.string.path_selector_button_cancel);
            actions.add(cancelBuilder.build());
        }

        /**
         * True only in storage mode, below API 30, and when WRITE_EXTERNAL_STORAGE is denied. On
         * API 28 with the permission denied this is true, so volumes show their full path and a
         * click returns it without browsing. From API 30 on it is always false.
         */
        public final boolean needsStoragePermission(FragmentActivity activity) {
            return selectMode == SELECT_STORAGE && Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
        }

        /**
         * Sets the activity result for final choices, or pushes a child fragment on the parent
         * fragment manager so Back returns here.
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == ACTION_OPTION_DISABLE) {
                // A null uri gives a result with no intent action, which the caller reads as
                // storage disabled.
                requireActivity().setResult(Activity.RESULT_OK, createResultIntent(null));
                requireActivity().finish();
            } else if (action.getId() == ACTION_OPTION_SERVER) {
                requireActivity().setResult(Activity.RESULT_OK, createResultIntent(SERVER_LOCATION));
                requireActivity().finish();
            } else if (action.getId() == ACTION_OPTION_DEFAULT || action.getId() == ACTION_OPTION_CUSTOM) {
                // When browsing is allowed, storage mode asks through DialogActivity whether to
                // use the default folder or browse, and recordings mode goes straight to the
                // folder browser. Otherwise the description (the full path, as onResume set it) is
                // returned at once.
                if (!Boolean.TRUE.equals(useHomeFolderDefault) && !needsStoragePermission(requireActivity())) {
                    if (selectMode == SELECT_STORAGE) {
                        Intent intent = new Intent(requireActivity(), DialogActivity.class);
                        intent.putExtra("dialog_description", requireActivity().getString(R.string.path_selector));
                        intent.putExtra("dialog_button_1_text", requireActivity().getString(R.string.path_selector_storage_location_default));
                        intent.putExtra("dialog_button_1_value", "folder_option_default");
                        intent.putExtra("dialog_button_2_text", requireActivity().getString(R.string.path_selector_storage_location_browse));
                        intent.putExtra("dialog_button_2_value", "folder_option_browse");
                        // dialog_content carries the volume prefix shown in the description.
                        // folderLauncher's callback gets it back to map to a full path or to start
                        // browsing from it.
                        intent.putExtra("dialog_content", action.getDescription().toString());
                        folderLauncher.launch(intent);
                    } else {
                        browseFolder(action.getDescription().toString());
                    }
                } else {
                    requireActivity().setResult(Activity.RESULT_OK, createResultIntent(action.getDescription().toString()));
                    requireActivity().finish();
                }
            } else if (action.getId() == ACTION_OPTION_NETWORK) {
                TvSettings settings = new TvSettings(requireActivity());
                ArrayList<NetworkLocation> networkLocations = settings.getNetworkLocations();
                NetworkLocation selectedLocation = null;
                for (NetworkLocation networkLocation : networkLocations) {
                    if (networkLocation.getHost().equals(action.getTitle())) {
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
                    GuidedStepSupportFragment.add(getParentFragmentManager(), networkBrowseFragment);
                }
            } else if (action.getId() == ACTION_OPTION_WEB) {
                TvSettings settings = new TvSettings(requireActivity());
                ArrayList<WebLocation> webLocations = settings.getWebLocations();
                WebLocation selectedLocation = null;
                for (WebLocation webLocation : webLocations) {
                    if (DeviceUtils.maskCredentials(webLocation.getUrl()).equals(action.getTitle())) {
                        selectedLocation = webLocation;
                        break;
                    }
                }
                if (selectedLocation != null) {
                    // The stored URL is returned, not the masked title, so any credentials in the
                    // URL are part of the result.
                    requireActivity().setResult(Activity.RESULT_OK, createResultIntent(selectedLocation.getUrl()));
                    requireActivity().finish();
                }
            } else if (action.getId() == ACTION_OPTION_NETWORK_ADD) {
                NetworkLocationEditFragment networkLocationEditFragment = new NetworkLocationEditFragment();
                GuidedStepSupportFragment.add(getParentFragmentManager(), networkLocationEditFragment);
            } else if (action.getId() == ACTION_OPTION_NETWORK_SETUP) {
                NetworkShareListFragment networkShareListFragment = new NetworkShareListFragment();
                GuidedStepSupportFragment.add(getParentFragmentManager(), networkShareListFragment);
            } else if (action.getId() == ACTION_OPTION_WEB_ADD) {
                WebLocationEditFragment webLocationEditFragment = new WebLocationEditFragment();
                GuidedStepSupportFragment.add(getParentFragmentManager(), webLocationEditFragment);
            } else if (action.getId() == ACTION_OPTION_WEB_SETUP) {
                WebLocationListFragment webLocationListFragment = new WebLocationListFragment();
                GuidedStepSupportFragment.add(getParentFragmentManager(), webLocationListFragment);
            } else if (action.getId() == ACTION_OPTION_EXPLORER) {
                // Opens the system picker for a single openable document of any type. If no
                // activity can handle the intent, a message is shown and the selector stays open.
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_REFERRER, DeviceUtils.getAppName(requireActivity(), false));
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    browseLauncher.launch(intent);
                } catch (ActivityNotFoundException ex) {
                    DeviceUtils.showMessage(requireActivity(), getString(R.string.notification_error), getString(R.string.notification_error_no_app_found));
                }
            } else if (action.getId() == ACTION_CANCEL) {
                requireActivity().setResult(Activity.RESULT_CANCELED);
                requireActivity().finish();
            }
        }

        /**
         * Runs before onResume and before any launcher callback, so storageLocations is ready for
         * them. Each volume is copied with its path extended by sourceExtension and kept only if
         * it meets the size limit. Example: path "/storage/X" with extension "tv" becomes
         * "/storage/X/tv", and a 4 GB volume is dropped when the limit is 8 GB.
         */
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TvSettings settings = new TvSettings(requireActivity());
            ArrayList<StorageLocation> volumes = settings.getStorageVolumes();
            ArrayList<StorageLocation> storageLocations = new ArrayList<>();
            for (StorageLocation volume : volumes) {
                String path = volume.path;
                if (sourceExtension != null) {
                    path = path + "/" + sourceExtension;
                }
                if (internalSizeLimit == null || volume.size >= internalSizeLimit) {
                    StorageLocation storageLocation = new StorageLocation(volume.label, path,
                            volume.prefix, volume.external, volume.internal, volume.available,
                            volume.size);
                    storageLocations.add(storageLocation);
                }
            }
            this.storageLocations = storageLocations;
        }

        /**
         * The browser starts at uri, which is also its root. If uri equals a volume prefix, that
         * volume's path becomes selectedPath so the folders leading to it always show. If uri
         * equals a volume path, the root moves up to the prefix. Example: "/storage/X/Rec" opens
         * there, with ".." able to go up to "/storage/X". A later matching volume overrides an
         * earlier one.
         */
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
                if (storagePrefix.equals(uri)) {
                    fileBrowseFragment.selectedPath = storagePath;
                } else if (storagePath.equals(uri)) {
                    fileBrowseFragment.rootPath = storagePrefix;
                    fileBrowseFragment.selectedPath = storagePath;
                }
            }
            GuidedStepSupportFragment.add(getParentFragmentManager(), fileBrowseFragment);
        }
    }

    /**
     * Lists the saved SMB shares for editing or removal. A new share is added through
     * NetworkLocationEditFragment, and Done pops back to the selector.
     */
    public static class NetworkShareListFragment extends PathSelectorBaseFragment {
        private static final long ACTION_ADMIN_ADD = 0;
        private static final long ACTION_ADMIN_DONE = 102;
        private static final long ACTION_ADMIN_EDIT = 1;
        private static final long ACTION_ADMIN_REMOVE = 2;
        /**
         * Share rows get ids 1000, 1001 and so on in list order. That keeps them clear of the add
         * id 0 and the edit and remove sub-action ids 1 and 2.
         */
        private static final long ACTION_SHARE_OPTIONS_START = 1000;

        /**
         * The id of the share row that was clicked last. onSubGuidedActionClicked uses it to know
         * which share an Edit or Remove sub-action belongs to, so the row must be clicked before
         * its sub-actions.
         */
        public long selectedId;

        /**
         * The list is read again on each resume, so shares added or edited in a pushed fragment
         * show up after Back. Ids are renumbered from 1000 each time.
         */
        @Override
        public final void onResume() {
            super.onResume();

            ArrayList<GuidedAction> actions = new ArrayList<>();

            GuidedAction.Builder addBuilder = new GuidedAction.Builder(requireActivity());
            addBuilder.id(ACTION_ADMIN_ADD);
            addBuilder.title(R.string.path_selector_setup_network_shares_add);
            actions.add(addBuilder.build());

            {
                TvSettings settings = new TvSettings(requireActivity());
                ArrayList<NetworkLocation> networkLocations = settings.getNetworkLocations();
                int i = 0;
                for (NetworkLocation networkLocation : networkLocations) {
                    ArrayList<GuidedAction> options = new ArrayList<>();
                    GuidedAction.Builder editBuilder = new GuidedAction.Builder(requireActivity());
                    editBuilder.id(ACTION_ADMIN_EDIT);
                    editBuilder.title(R.string.path_selector_setup_network_shares_edit);
                    options.add(editBuilder.build());
                    GuidedAction.Builder removeBuilder = new GuidedAction.Builder(requireActivity());
                    removeBuilder.id(ACTION_ADMIN_REMOVE);
                    removeBuilder.title(R.string.path_selector_setup_network_shares_remove);
                    options.add(removeBuilder.build());
                    // Each share gets the id ACTION_SHARE_OPTIONS_START + its list position
                    long actionId = ACTION_SHARE_OPTIONS_START + i;
                    GuidedAction shareAction = new GuidedAction.Builder(requireActivity()).id(actionId).title(networkLocation.getHost()).subActions(options).build();
                    actions.add(shareAction);
                    notifyActionChanged(findActionPositionById(actionId));
                    i++;
                }
            }

            setActions(actions);
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            if (requireActivity() instanceof PathSelectorOverlayActivity) {
                return super.onCreateGuidance(savedInstanceState);
            } else {
                String title = getString(R.string.path_selector_setup_network_shares);
                String breadcrumb = getString(R.string.path_selector_setup_network_shares_description);
                String icon = DeviceUtils.getAppName(requireActivity(), false);
                return new GuidanceStylist.Guidance(title, breadcrumb, icon, null);
            }
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder doneBuilder = new GuidedAction.Builder(requireActivity());
            doneBuilder.id(ACTION_ADMIN_DONE);
            doneBuilder.title(R.string.path_selector_button_done);
            actions.add(doneBuilder.build());
        }

        /**
         * Clicking a share row only records its id. Leanback expands its Edit and Remove
         * sub-actions, which are handled in onSubGuidedActionClicked.
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getParentFragmentManager();
            if (action.getId() == ACTION_ADMIN_ADD) {
                GuidedStepSupportFragment.add(fragmentManager, new NetworkLocationEditFragment());
            } else if (action.getId() == ACTION_ADMIN_DONE) {
                fragmentManager.popBackStack();
            } else {
                long actionId = action.getId();
                if (action.hasSubActions()) {
                    selectedId = actionId;
                }
            }
        }

        /**
         * Maps list positions to shares from a fresh read of the settings, then turns selectedId
         * back into a position: id 1002 gives index 2, the third saved share. This relies on the
         * stored order being the same as when onResume built the ids. Returning true makes
         * Leanback collapse the sub-actions.
         */
        @Override
        public final boolean onSubGuidedActionClicked(GuidedAction action) {
            TvSettings settings = new TvSettings(requireActivity());
            HashMap<Integer, NetworkLocation> servers = new HashMap<>();
            int i = 0;
            for (NetworkLocation serverItem : (ArrayList<NetworkLocation>) settings.getNetworkLocations()) {
                servers.put(i, serverItem);
                i++;
            }

            Action actionItem = findActionById(selectedId);
            if (actionItem != null && actionItem.getId() >= ACTION_SHARE_OPTIONS_START) {
                int actionIndex = (int)(actionItem.getId() - ACTION_SHARE_OPTIONS_START);
                NetworkLocation selectedLocation = servers.get(actionIndex);
                if (selectedLocation != null) {
                    if (action.getId() == ACTION_ADMIN_EDIT) {
                        NetworkLocationEditFragment editFragment = new NetworkLocationEditFragment();
                        editFragment.networkLocation = selectedLocation;
                        GuidedStepSupportFragment.add(getParentFragmentManager(), editFragment);
                    } else if (action.getId() == ACTION_ADMIN_REMOVE) {
                        // Removes the first stored share whose host matches, then saves the list
                        // and calls onResume to rebuild the rows with new position ids.
                        ArrayList<NetworkLocation> networkLocations = settings.getNetworkLocations();
                        for (NetworkLocation networkLocation : networkLocations) {
                            if (Objects.equals(networkLocation.getHost(), selectedLocation.getHost())) {
                                networkLocations.remove(networkLocation);
                                break;
                            }
                        }
                        settings.setNetworkLocations(networkLocations);
                        onResume();
                    }
                }
            }

            return true;
        }
    }

    /**
     * Same layout as the share list, for saved web locations, with rows titled by the masked URL.
     */
    public static class WebLocationListFragment extends PathSelectorBaseFragment {
        private static final long ACTION_ADMIN_ADD = 0;
        private static final long ACTION_ADMIN_EDIT = 1;
        private static final long ACTION_ADMIN_REMOVE = 2;
        private static final long ACTION_ADMIN_DONE = 102;
        /**
         * Location rows get ids 1000 and up in list order, above the add, edit and remove ids.
         */
        private static final long ACTION_SHARE_OPTIONS_START = 1000;

        /**
         * The id of the location row clicked last; used by onSubGuidedActionClicked to find the
         * matching stored location.
         */
        public long selectedId;

        /**
         * Rebuilt on each resume so edits made in WebLocationEditFragment show after Back.
         */
        @Override
        public final void onResume() {
            super.onResume();

            ArrayList<GuidedAction> actions = new ArrayList<>();

            GuidedAction.Builder addBuilder = new GuidedAction.Builder(requireActivity());
            addBuilder.id(ACTION_ADMIN_ADD);
            addBuilder.title(R.string.path_selector_setup_web_locations_add);
            actions.add(addBuilder.build());

            {
                TvSettings settings = new TvSettings(requireActivity());
                ArrayList<WebLocation> webLocations = settings.getWebLocations();
                int i = 0;
                for (WebLocation webLocation : webLocations) {
                    ArrayList<GuidedAction> options = new ArrayList<>();
                    GuidedAction.Builder editBuilder = new GuidedAction.Builder(requireActivity());
                    editBuilder.id(ACTION_ADMIN_EDIT);
                    editBuilder.title(R.string.path_selector_setup_web_locations_edit);
                    options.add(editBuilder.build());
                    GuidedAction.Builder removeBuilder = new GuidedAction.Builder(requireActivity());
                    removeBuilder.id(ACTION_ADMIN_REMOVE);
                    removeBuilder.title(R.string.path_selector_setup_web_locations_remove);
                    options.add(removeBuilder.build());
                    // Each location gets the id ACTION_SHARE_OPTIONS_START + its list position
                    long actionId = ACTION_SHARE_OPTIONS_START + i;
                    GuidedAction locationAction = new GuidedAction.Builder(requireActivity()).id(actionId).title(DeviceUtils.maskCredentials(webLocation.getUrl())).subActions(options).build();
                    actions.add(locationAction);
                    notifyActionChanged(findActionPositionById(actionId));
                    i++;
                }
            }

            setActions(actions);
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            if (requireActivity() instanceof PathSelectorOverlayActivity) {
                return super.onCreateGuidance(savedInstanceState);
            } else {
                String title = getString(R.string.path_selector_setup_web_locations);
                String breadcrumb = getString(R.string.path_selector_setup_web_locations_description);
                String icon = DeviceUtils.getAppName(requireActivity(), false);
                return new GuidanceStylist.Guidance(title, breadcrumb, icon, null);
            }
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder doneBuilder = new GuidedAction.Builder(requireActivity());
            doneBuilder.id(ACTION_ADMIN_DONE);
            doneBuilder.title(R.string.path_selector_button_done);
            actions.add(doneBuilder.build());
        }

        /**
         * A location row click only records its id for the Edit and Remove sub-actions. Add pushes
         * an empty edit form, and Done pops this list.
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getParentFragmentManager();
            if (action.getId() == ACTION_ADMIN_ADD) {
                GuidedStepSupportFragment.add(fragmentManager, new WebLocationEditFragment());
            } else if (action.getId() == ACTION_ADMIN_DONE) {
                fragmentManager.popBackStack();
            } else {
                long actionId = action.getId();
                if (action.hasSubActions()) {
                    selectedId = actionId;
                }
            }
        }

        /**
         * Turns selectedId back into a position in a fresh read of the web locations: id 1000
         * gives the first entry. Edit pushes a prefilled form. Remove deletes through TvSettings
         * and rebuilds the rows. Returns true so Leanback collapses the sub-actions.
         */
        @Override
        public final boolean onSubGuidedActionClicked(GuidedAction action) {
            TvSettings settings = new TvSettings(requireActivity());
            HashMap<Integer, WebLocation> clients = new HashMap<>();
            int i = 0;
            for (WebLocation serverItem : (ArrayList<WebLocation>) settings.getWebLocations()) {
                clients.put(i, serverItem);
                i++;
            }

            Action actionItem = findActionById(selectedId);
            if (actionItem != null && actionItem.getId() >= ACTION_SHARE_OPTIONS_START) {
                int actionIndex = (int)(actionItem.getId() - ACTION_SHARE_OPTIONS_START);
                WebLocation selectedLocation = clients.get(actionIndex);
                if (selectedLocation != null) {
                    if (action.getId() == ACTION_ADMIN_EDIT) {
                        WebLocationEditFragment editFragment = new WebLocationEditFragment();
                        editFragment.webLocation = selectedLocation;
                        GuidedStepSupportFragment.add(getParentFragmentManager(), editFragment);
                    } else if (action.getId() == ACTION_ADMIN_REMOVE) {
                        settings.removeWebLocation(selectedLocation);
                        onResume();
                    }
                }
            }

            return true;
        }
    }

    /**
     * A null networkLocation means add mode with empty fields. Otherwise the form is prefilled
     * from that share, and the save button reads Update.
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

        /**
         * The anonymous toggle uses check set id -1, which makes it a standalone checkbox. For a
         * new share it starts checked, and username, password and domain start disabled. For a
         * saved share they are enabled unless the share is anonymous.
         */
        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            TextAction.TextActionBuilder hostBuilder = new TextAction.TextActionBuilder(requireActivity());
            hostBuilder.id(ACTION_ADMIN_HOST);
            hostBuilder.title(R.string.path_selector_input_network_location);
            hostBuilder.text = getString(R.string.path_selector_input_network_location_description);
            hostBuilder.editTitle(networkLocation != null && !TextUtils.isEmpty(networkLocation.getHost())?networkLocation.getHost():"");
            hostBuilder.editable(true);
            hostBuilder.inputType(InputType.TYPE_CLASS_TEXT);
            actions.add(hostBuilder.build());

            GuidedAction.Builder anonymousBuilder = new GuidedAction.Builder(requireActivity());
            anonymousBuilder.id(ACTION_ADMIN_ANONYMOUS);
            anonymousBuilder.title(R.string.path_selector_input_network_anonymous);
            anonymousBuilder.checkSetId(-1);
            anonymousBuilder.checked(networkLocation == null || !Boolean.FALSE.equals(networkLocation.isAnonymous()));
            actions.add(anonymousBuilder.build());

            TextAction.TextActionBuilder usernameBuilder = new TextAction.TextActionBuilder(requireActivity());
            usernameBuilder.id(ACTION_ADMIN_USERNAME);
            usernameBuilder.title(R.string.path_selector_input_network_username);
            usernameBuilder.text = getString(R.string.path_selector_input_network_username_description);
            usernameBuilder.editTitle(networkLocation != null && !TextUtils.isEmpty(networkLocation.getUsername())?networkLocation.getUsername():"");
            usernameBuilder.editable(true);
            usernameBuilder.inputType(InputType.TYPE_CLASS_TEXT);
            usernameBuilder.enabled(networkLocation != null && !Boolean.TRUE.equals(networkLocation.isAnonymous()));
            usernameBuilder.focusable(true);
            actions.add(usernameBuilder.build());

            TextAction.TextActionBuilder passwordBuilder = new TextAction.TextActionBuilder(requireActivity());
            passwordBuilder.id(ACTION_ADMIN_PASSWORD);
            passwordBuilder.title(R.string.path_selector_input_network_password);
            passwordBuilder.text = getString(R.string.path_selector_input_network_password_description);
            passwordBuilder.editTitle(networkLocation != null && !TextUtils.isEmpty(networkLocation.getPassword())?networkLocation.getPassword():"");
            passwordBuilder.editable(true);
            // The password is masked only when an existing share is edited. In add mode it is
            // plain text.
            passwordBuilder.inputType((networkLocation != null?InputType.TYPE_TEXT_VARIATION_PASSWORD:0) | InputType.TYPE_CLASS_TEXT);
            passwordBuilder.enabled(networkLocation != null && !Boolean.TRUE.equals(networkLocation.isAnonymous()));
            passwordBuilder.focusable(true);
            actions.add(passwordBuilder.build());

            TextAction.TextActionBuilder domainBuilder = new TextAction.TextActionBuilder(requireActivity());
            domainBuilder.id(ACTION_ADMIN_DOMAIN);
            domainBuilder.title(R.string.path_selector_input_network_domain);
            domainBuilder.text = getString(R.string.path_selector_input_network_domain_description);
            domainBuilder.editTitle(networkLocation != null && !TextUtils.isEmpty(networkLocation.getDomain())?networkLocation.getDomain():"");
            domainBuilder.editable(true);
            domainBuilder.inputType(InputType.TYPE_CLASS_TEXT);
            domainBuilder.enabled(networkLocation != null && !Boolean.TRUE.equals(networkLocation.isAnonymous()));
            domainBuilder.focusable(networkLocation != null && !Boolean.TRUE.equals(networkLocation.isAnonymous()));
            actions.add(domainBuilder.build());
        }

        /**
         * Save is labelled Add or Update depending on whether a share is being edited. Its id 102
         * and Cancel's 104 sit apart from the field ids 0 to 4.
         */
        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder saveBuilder = new GuidedAction.Builder(requireActivity());
            saveBuilder.id(ACTION_ADMIN_SAVE);
            saveBuilder.title(networkLocation == null?R.string.path_selector_button_add:R.string.path_selector_button_update);
            saveBuilder.enabled(true);
            actions.add(saveBuilder.build());
            GuidedAction.Builder cancelBuilder = new GuidedAction.Builder(requireActivity());
            cancelBuilder.id(ACTION_ADMIN_CANCEL);
            cancelBuilder.title(R.string.path_selector_button_cancel);
            cancelBuilder.enabled(true);
            actions.add(cancelBuilder.build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            if (requireActivity() instanceof PathSelectorOverlayActivity) {
                return super.onCreateGuidance(savedInstanceState);
            } else {
                String title = getString(R.string.path_selector_setup_network);
                String breadcrumb = getString(R.string.path_selector_setup_network_description);
                String icon = DeviceUtils.getAppName(requireActivity(), false);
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

        /**
         * The anonymous checkbox enables username, password and domain when unchecked and disables
         * them when checked. Save collects the fields, normalises the host, rejects duplicates,
         * then validates the share in a background task before storing it.
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getParentFragmentManager();
            if (action.getId() == ACTION_ADMIN_ANONYMOUS) {
                for (GuidedAction item : getActions()) {
                    if (item.getId() == ACTION_ADMIN_USERNAME ||
                            item.getId() == ACTION_ADMIN_PASSWORD ||
                            item.getId() == ACTION_ADMIN_DOMAIN) {
                        item.setEnabled(!action.isChecked());
                        item.setFocusable(!action.isChecked());
                        notifyActionChanged(findActionPositionById(item.getId()));
                    }
                }
            } else if (action.getId() == ACTION_ADMIN_SAVE) {
                String host = null;
                Boolean anonymous = null;
                String username = null;
                String password = null;
                String domain = null;
                for (GuidedAction item : getActions()) {
                    if (item.getId() == ACTION_ADMIN_HOST) {
                        if (!TextUtils.isEmpty(item.getEditTitle())) {
                            Uri uri = Uri.parse(item.getEditTitle().toString());
                            if (uri == null || uri.getScheme() == null) {
                                host = "smb://" + item.getEditTitle().toString().trim();
                            } else {
                                host = item.getEditTitle().toString().trim();
                            }
                        }
                    } else if (item.getId() == ACTION_ADMIN_ANONYMOUS) {
                        anonymous = item.isChecked();
                    } else if (item.getId() == ACTION_ADMIN_USERNAME) {
                        if (!TextUtils.isEmpty(item.getEditTitle())) {
                            username = item.getEditTitle().toString().trim();
                        }
                    } else if (item.getId() == ACTION_ADMIN_PASSWORD) {
                        if (!TextUtils.isEmpty(item.getEditTitle())) {
                            password = item.getEditTitle().toString().trim();
                        }
                    } else if (item.getId() == ACTION_ADMIN_DOMAIN) {
                        if (!TextUtils.isEmpty(item.getEditTitle())) {
                            domain = item.getEditTitle().toString().trim();
                        }
                    }
                }

                // An empty host field stops the save with a message before any parsing or network
                // work.
                if (TextUtils.isEmpty(host)) {
                    DeviceUtils.showMessage(requireActivity(), getString(R.string.setup_error_validation_network_empty), null);
                    return;
                }

                Uri uri = Uri.parse(host);
                String validatedHost = (uri != null && uri.getHost() != null)?uri.getHost():null;

                // When editing with the host unchanged, the duplicate check is skipped so the
                // share can be updated in place. Otherwise any stored share with the same host, or
                // a null host when none could be parsed, is rejected.
                if (networkLocation == null || !networkLocation.getHost().equals(validatedHost)) {
                    TvSettings settings = new TvSettings(requireActivity());
                    for (NetworkLocation item : (ArrayList<NetworkLocation>) settings.getNetworkLocations()) {
                        if ((validatedHost == null && item.getHost() == null) || (validatedHost != null && validatedHost.equals(item.getHost()))) {
                            DeviceUtils.showMessage(requireActivity(), getString(R.string.path_selector_setup_network_shares_error_duplicate), null);
                            return;
                        }
                    }
                }

                // Save is disabled so it cannot be pressed twice while validation runs. A
                // BackStackTag fragment is added over the content, and onPostExecute removes it
                // once the task reports.
                action.setEnabled(false);
                notifyButtonActionChanged(findButtonActionPositionById(action.getId()));
                FragmentManager validateFragmentManager = fragmentManager;
                FragmentManager editFragmentManager = fragmentManager;
                BackStackTag uiBackStackTag = new BackStackTag();
                FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, uiBackStackTag, null, 1).commit();
                FragmentActivity activity = requireActivity();
                NetworkLocation location = new NetworkLocation(validatedHost, anonymous, username, password, domain);
                new NetworkLocationValidateTask(activity, location) {
                    // Runs on the main thread after validation. It stops if the activity was
                    // destroyed or the fragment detached. Otherwise it re-enables Save, posts
                    // PathSelectorFolderRunnable with the button, and removes the added fragment
                    // with commitAllowingStateLoss, since the state may already be saved by then.
                    @Override
                    public final void onPostExecute(Object result) {
                        Integer code = (Integer)result;
                        if (activity.isDestroyed() || !isAdded()) {
                            Log.w(TAG, "Activity was destroyed before async task was finished");
                            return;
                        }
                        action.setEnabled(true);
                        new Handler(Looper.getMainLooper()).post(new PathSelectorFolderRunnable(NetworkLocationEditFragment.this, action));
                        androidx.fragment.app.FragmentTransaction transaction = validateFragmentManager.beginTransaction();
                        transaction.remove(uiBackStackTag);
                        transaction.commitAllowingStateLoss();
                        // Code 0 saves the share. It replaces the first entry with the new host,
                        // or the edited entry under its old host, in that entry's place; otherwise
                        // it appends. Renaming "nas" to "nas2" overwrites the "nas" entry. After
                        // saving, the form pops; a failed save shows a message and keeps the form.
                        if (code.intValue() == 0) {
                            TvSettings settings = new TvSettings(activity);
                            ArrayList<NetworkLocation> networkLocations = settings.getNetworkLocations();
                            NetworkLocation naccount = null;
                            for (NetworkLocation item : networkLocations) {
                                if (Objects.equals(item.getHost(), location.getHost())) {
                                    naccount = item;
                                    break;
                                }
                                // An edited share is replaced in its place too when its host changed,
                                // so the old entry does not stay behind.
                                if (networkLocation != null && Objects.equals(item.getHost(), networkLocation.getHost())) {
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
                                DeviceUtils.showMessage(requireActivity(), getString(R.string.setup_error_save), null);
                                return;
                            }
                            editFragmentManager.popBackStack();
                        } else if (code.intValue() == 2) {
                            DeviceUtils.showMessage(requireActivity(), getString(R.string.setup_error_validation_network_smb1_unsupported), null);
                        } else {
                            DeviceUtils.showMessage(requireActivity(), getString(R.string.setup_error_validation_connection_error), null);
                        }
                    }
                }.execute(new String[0]);
            } else if (action.getId() == ACTION_ADMIN_CANCEL) {
                fragmentManager.popBackStack();
            }
        }
    }

    /**
     * A null webLocation means add mode. Otherwise the form is prefilled and saving replaces that
     * location.
     */
    public static class WebLocationEditFragment extends PathSelectorBaseFragment {
        private static final long ACTION_ADMIN_URL = 0;
        private static final long ACTION_ADMIN_AUTHENTICATE = 1;
        private static final long ACTION_ADMIN_USERNAME = 2;
        private static final long ACTION_ADMIN_PASSWORD = 3;
        private static final long ACTION_ADMIN_SAVE = 102;
        private static final long ACTION_ADMIN_CANCEL = 104;
        public WebLocation webLocation;

        /**
         * The authentication checkbox is standalone (check set -1) and starts unchecked for a new
         * location. Username and password are enabled and focusable only when an existing location
         * is authenticated, and the password is masked only when editing.
         */
        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            TextAction.TextActionBuilder urlBuilder = new TextAction.TextActionBuilder(requireActivity());
            urlBuilder.id(ACTION_ADMIN_URL);
            urlBuilder.title(R.string.path_selector_input_web_location);
            urlBuilder.text = getString(R.string.path_selector_input_web_location_description);
            urlBuilder.editTitle(webLocation != null && !TextUtils.isEmpty(webLocation.getUrl())?webLocation.getUrl():"");
            urlBuilder.editable(true);
            urlBuilder.inputType(InputType.TYPE_CLASS_TEXT);
            actions.add(urlBuilder.build());

            GuidedAction.Builder authenticateBuilder = new GuidedAction.Builder(requireActivity());
            authenticateBuilder.id(ACTION_ADMIN_AUTHENTICATE);
            authenticateBuilder.title(R.string.path_selector_input_web_authentication);
            authenticateBuilder.checkSetId(-1);
            authenticateBuilder.checked(webLocation != null && Boolean.TRUE.equals(webLocation.isAuthenticated()));
            actions.add(authenticateBuilder.build());

            TextAction.TextActionBuilder usernameBuilder = new TextAction.TextActionBuilder(requireActivity());
            usernameBuilder.id(ACTION_ADMIN_USERNAME);
            usernameBuilder.title(R.string.path_selector_input_web_username);
            usernameBuilder.text = getString(R.string.path_selector_input_web_username_description);
            usernameBuilder.editTitle(webLocation != null && !TextUtils.isEmpty(webLocation.getUsername())?webLocation.getUsername():"");
            usernameBuilder.editable(true);
            usernameBuilder.inputType(InputType.TYPE_CLASS_TEXT);
            usernameBuilder.enabled(webLocation != null && Boolean.TRUE.equals(webLocation.isAuthenticated()));
            usernameBuilder.focusable(webLocation != null && Boolean.TRUE.equals(webLocation.isAuthenticated()));
            actions.add(usernameBuilder.build());

            TextAction.TextActionBuilder passwordBuilder = new TextAction.TextActionBuilder(requireActivity());
            passwordBuilder.id(ACTION_ADMIN_PASSWORD);
            passwordBuilder.title(R.string.path_selector_input_web_password);
            passwordBuilder.text = getString(R.string.path_selector_input_web_password_description);
            passwordBuilder.editTitle(webLocation != null && !TextUtils.isEmpty(webLocation.getPassword())?webLocation.getPassword():"");
            passwordBuilder.editable(true);
            passwordBuilder.inputType((webLocation != null?InputType.TYPE_TEXT_VARIATION_PASSWORD:0) | InputType.TYPE_CLASS_TEXT);
            passwordBuilder.enabled(webLocation != null && Boolean.TRUE.equals(webLocation.isAuthenticated()));
            passwordBuilder.focusable(webLocation != null && Boolean.TRUE.equals(webLocation.isAuthenticated()));
            actions.add(passwordBuilder.build());
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder saveBuilder = new GuidedAction.Builder(requireActivity());
            saveBuilder.id(ACTION_ADMIN_SAVE);
            saveBuilder.title(webLocation == null?R.string.path_selector_button_add:R.string.path_selector_button_update);
            saveBuilder.enabled(true);
            actions.add(saveBuilder.build());
            GuidedAction.Builder cancelBuilder = new GuidedAction.Builder(requireActivity());
            cancelBuilder.id(ACTION_ADMIN_CANCEL);
            cancelBuilder.title(R.string.path_selector_button_cancel);
            cancelBuilder.enabled(true);
            actions.add(cancelBuilder.build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            if (requireActivity() instanceof PathSelectorOverlayActivity) {
                return super.onCreateGuidance(savedInstanceState);
            } else {
                String title = getString(R.string.path_selector_setup_web);
                String breadcrumb = getString(R.string.path_selector_setup_web_description);
                String icon = DeviceUtils.getAppName(requireActivity(), false);
                return new GuidanceStylist.Guidance(title, breadcrumb, icon, null);
            }
        }

        /**
         * Checks a web location off the main thread through UriStorage, using the full URL. The
         * result is an availability code, or null if the context was collected.
         */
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

        /**
         * The authentication checkbox enables username and password when checked, the reverse of
         * the share form's anonymous toggle. Save normalises the URL, rejects duplicates, then
         * validates in the background.
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getParentFragmentManager();
            if (action.getId() == ACTION_ADMIN_AUTHENTICATE) {
                for (GuidedAction item : getActions()) {
                    if (item.getId() == ACTION_ADMIN_USERNAME ||
                            item.getId() == ACTION_ADMIN_PASSWORD) {
                        item.setEnabled(action.isChecked());
                        item.setFocusable(action.isChecked());
                        notifyActionChanged(findActionPositionById(item.getId()));
                    }
                }
            } else if (action.getId() == ACTION_ADMIN_SAVE) {
                String hostValue = null;
                Boolean authenticated = null;
                String username = null;
                String password = null;
                for (GuidedAction item : getActions()) {
                    if (item.getId() == ACTION_ADMIN_URL) {
                        if (!TextUtils.isEmpty(item.getEditTitle())) {
                            Uri uri = Uri.parse(item.getEditTitle().toString());
                            if (uri == null || uri.getScheme() == null) {
                                hostValue = "http://" + item.getEditTitle().toString().trim();
                            } else {
                                hostValue = item.getEditTitle().toString().trim();
                            }
                        }
                    } else if (item.getId() == ACTION_ADMIN_AUTHENTICATE) {
                        authenticated = item.isChecked();
                    } else if (item.getId() == ACTION_ADMIN_USERNAME) {
                        if (!TextUtils.isEmpty(item.getEditTitle())) {
                            username = item.getEditTitle().toString().trim();
                        }
                    } else if (item.getId() == ACTION_ADMIN_PASSWORD) {
                        if (!TextUtils.isEmpty(item.getEditTitle())) {
                            password = item.getEditTitle().toString().trim();
                        }
                    }
                }

                if (TextUtils.isEmpty(hostValue)) {
                    DeviceUtils.showMessage(requireActivity(), getString(R.string.setup_error_validation_host_empty), null);
                    return;
                }

                // The duplicate check compares exact URL strings. It is skipped when an edit keeps
                // the same URL, so the location can be stored in its own place.
                if (webLocation == null || !webLocation.getUrl().equals(hostValue)) {
                    TvSettings settings = new TvSettings(requireActivity());
                    for (WebLocation item : (ArrayList<WebLocation>) settings.getWebLocations()) {
                        if (hostValue.equals(item.getUrl())) {
                            DeviceUtils.showMessage(requireActivity(), getString(R.string.path_selector_setup_web_locations_error_duplicate), null);
                            return;
                        }
                    }
                }

                // Save is disabled and a BackStackTag fragment added while validation runs.
                // onPostExecute undoes both.
                action.setEnabled(false);
                notifyButtonActionChanged(findButtonActionPositionById(action.getId()));
                FragmentManager validateFragmentManager = fragmentManager;
                FragmentManager editFragmentManager = fragmentManager;
                BackStackTag uiBackStackTag = new BackStackTag();
                FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, uiBackStackTag, null, 1).commit();
                FragmentActivity activity = requireActivity();
                WebLocation location = new WebLocation(hostValue, authenticated, username, password);
                new WebLocationValidateTask(activity, location) {
                    // After the destroyed and detached checks it re-enables Save, posts
                    // PathSelectorFileRunnable and removes the added fragment. Only code 0 is
                    // saved; any other code shows a connection error and keeps the form open.
                    @Override
                    public final void onPostExecute(Object result) {
                        Integer code = (Integer)result;
                        if (activity.isDestroyed() || !isAdded()) {
                            Log.w(TAG, "Activity was destroyed before async task was finished");
                            return;
                        }
                        action.setEnabled(true);
                        new Handler(Looper.getMainLooper()).post(new PathSelectorFileRunnable(WebLocationEditFragment.this, action));
                        androidx.fragment.app.FragmentTransaction transaction = validateFragmentManager.beginTransaction();
                        transaction.remove(uiBackStackTag);
                        transaction.commitAllowingStateLoss();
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
                            // An edit that keeps its URL finds its own entry: it is stored in that
                            // entry's place.
                            if (naccount != null && webLocation != null && Objects.equals(naccount.getUrl(), webLocation.getUrl())) {
                                try {
                                    webLocations.set(webLocations.indexOf(naccount), location);
                                    settings.setWebLocations(webLocations);
                                    editFragmentManager.popBackStack();
                                    return;
                                } catch (Exception e) {
                                    // A failed save falls through to the save error below
                                }
                            }
                            // An already stored location with the same address is reported as a save error
                            if (naccount == null) {
                                boolean saved = true;
                                try {
                                    webLocations.add(location);
                                    settings.setWebLocations(webLocations);
                                } catch (Exception e) {
                                    saved = false;
                                }
                                if (saved) {
                                    if (webLocation != null) {
                                        settings.removeWebLocation(webLocation);
                                    }
                                    editFragmentManager.popBackStack();
                                    return;
                                }
                            }
                            DeviceUtils.showMessage(requireActivity(), getString(R.string.setup_error_save), null);
                        } else {
                            DeviceUtils.showMessage(requireActivity(), getString(R.string.setup_error_validation_connection_error), null);
                        }
                    }
                }.execute(new String[0]);
            } else if (action.getId() == ACTION_ADMIN_CANCEL) {
                fragmentManager.popBackStack();
            }
        }
    }

    public static class NetworkBrowseFragment extends PathSelectorBaseFragment {
        private static final long ACTION_PATH_SELECT = 102;
        private static final long ACTION_CANCEL = 104;

        public int selectMode = SELECT_STORAGE;
        public String title;
        public String currentPath;
        public ArrayList fileFilter;

        /**
         * The listing is handed to PathListTask together with this fragment, the activity, the
         * current path and the action list to fill.
         */
        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            FragmentActivity activity = requireActivity();
            new PathListTask(this, activity, currentPath, activity, actions).execute(new String[0]);
        }

        /**
         * Uri.parse of a path with no scheme treats it as a relative path. "nas" has one segment,
         * so Done is not offered for the bare host, while "nas/share" has two and gets it. Both
         * buttons start disabled and unfocusable.
         */
        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            if (selectMode == SELECT_STORAGE && Uri.parse(currentPath).getPathSegments().size() > 1) {
                GuidedAction.Builder selectBuilder = new GuidedAction.Builder(requireActivity());
                selectBuilder.id(ACTION_PATH_SELECT);
                selectBuilder.title(R.string.path_selector_button_done);
                selectBuilder.enabled(false);
                selectBuilder.focusable(false);
                actions.add(selectBuilder.build());
            }
            GuidedAction.Builder cancelBuilder = new GuidedAction.Builder(requireActivity());
            cancelBuilder.id(ACTION_CANCEL);
            cancelBuilder.title(R.string.path_selector_button_cancel);
            cancelBuilder.enabled(false);
            cancelBuilder.focusable(false);
            actions.add(cancelBuilder.build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            if (requireActivity() instanceof PathSelectorOverlayActivity) {
                return super.onCreateGuidance(savedInstanceState);
            } else {
                String breadcrumb = (title != null)?title:getString(R.string.path_selector);
                String icon = DeviceUtils.getAppName(requireActivity(), false);
                return new GuidanceStylist.Guidance(breadcrumb, getString(R.string.path_selector_description), icon, null);
            }
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getParentFragmentManager();
            if (action.getId() == ACTION_PATH_SELECT) {
                requireActivity().setResult(Activity.RESULT_OK, createResultIntent("smb://" + currentPath));
                requireActivity().finish();
            } else if (action.getId() == ACTION_CANCEL) {
                fragmentManager.popBackStack();
            } else if (action.getTitle().equals("..")) {
                fragmentManager.popBackStack();
            } else if (action.getIcon() != null) {
                String path = String.format("%s/%s", currentPath, action.getTitle());
                NetworkBrowseFragment networkBrowseFragment = new NetworkBrowseFragment();
                networkBrowseFragment.selectMode = selectMode;
                networkBrowseFragment.title = title;
                networkBrowseFragment.fileFilter = fileFilter;
                networkBrowseFragment.currentPath = path;
                GuidedStepSupportFragment.add(getParentFragmentManager(), networkBrowseFragment);
            } else {
                requireActivity().setResult(Activity.RESULT_OK, createResultIntent(String.format("%s://%s/%s", "smb", currentPath, action.getTitle())));
                requireActivity().finish();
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
     * Browses local or content folders, one fragment per level. Each deeper level is pushed by
     * openPath and carries the root, selected and parent paths along.
     */
    public static class FileBrowseFragment extends PathSelectorBaseFragment {
        private static final long ACTION_PATH_SELECT = 102;
        private static final long ACTION_CANCEL = 104;
        /**
         * Folder and file rows get consecutive ids from 1000, folders first, so they stay clear of
         * the Done (102) and Cancel (104) button ids.
         */
        private static final int ACTION_FOLDER_START = 1000;

        public final androidx.activity.result.ActivityResultLauncher permissionLauncher;
        public int selectMode = SELECT_STORAGE;
        public String title;
        /**
         * rootPath is where ".." is hidden. selectedPath is kept visible as a folder in every
         * parent listing. previousPath is the folder of the fragment below, so ".." can pop back
         * to it instead of pushing a new level.
         */
        public String rootPath;
        public String selectedPath;
        public String previousPath;
        public String currentPath;
        public ArrayList fileFilter;

        public FileBrowseFragment() {
            ActivityResultContracts.RequestMultiplePermissions permissionContract = new ActivityResultContracts.RequestMultiplePermissions();
            permissionLauncher = (androidx.activity.result.ActivityResultLauncher)registerForActivityResult(permissionContract, new ActivityResultCallback<Map<String, Boolean>>() {
                // Called with the result of the permission request from onCreate. An empty result,
                // as when the request is interrupted, does nothing. If any requested permission
                // was denied, DispatchRunnable is posted on the main looper.
                @Override
                public final void onActivityResult(Map<String, Boolean> isGranted) {
                    FragmentActivity context = requireActivity();
                    if (context != null && isGranted != null && !isGranted.isEmpty()) {
                        boolean granted = true;
                        for (Map.Entry<String, Boolean> item : isGranted.entrySet()) {
                            granted &= Boolean.TRUE.equals(item.getValue());
                        }
                        if (!granted) {
                            new Handler(Looper.getMainLooper()).post(new DispatchRunnable(this, 0, context));
                        }
                    }
                }
            });
        }

        /**
         * Lists currentPath on every resume and works out whether it is writable. It builds sorted
         * folder and file rows, then enables Done only for a writable folder at least two segments
         * deep. Cancel is enabled here too, since both buttons start disabled.
         */
        @Override
        public final void onResume() {
            super.onResume();

            ArrayList<GuidedAction> actions = new ArrayList<>();

            // Directory listing: key 1 holds the folders, key 2 the files
            HashMap<Integer, List<String>> files = new HashMap<>();

            // If listing throws IOException the folder is taken as not writable. The folder list
            // stays empty, so only ".." and any selected-path folder can show.
            boolean writable = false;
            UriStorage uriStorage = new UriStorage(requireActivity(), currentPath);
            try {
                if (uriStorage.listDirectory() != null) {
                    files.putAll(uriStorage.listDirectory());
                }
                if (currentPath != null) {
                    if (UriStorage.isSmbUri(currentPath)) {
                        // SMB locations are treated as writable
                        writable = true;
                    } else if (UriStorage.isLocalFile(currentPath)) {
                        // A local path is writable only when java.io.File.canWrite says so, which
                        // depends on the permissions requested in onCreate.
                        File folder = new File(currentPath);
                        writable = folder.canWrite();
                    } else if (UriStorage.isContentUri(currentPath)) {
                        // Treat folders as read-only at all times
                        writable = false;
                    }
                }
            } catch (IOException e) {
                writable = false;
            } finally {
                uriStorage.close2();
            }
            List<String> directories = files.get(1);
            List<String> mediaFiles = new ArrayList<>();
            if (directories == null) {
                directories = new ArrayList<>();
            }
            // Files are listed only in recordings mode. With a filter set, a file needs a dot and
            // its lower-cased extension in the filter: "Show.TS" gives "ts". A name with no dot is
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
            // If selectedPath lies below the current folder, its next segment is added as a folder
            // so the way to it stays reachable. Current "/storage/X" with selected
            // "/storage/X/Rec/tv" takes the text from index 11 up to the next "/", which is "Rec".
            // It is added only if the listing does not already contain it.
            if (selectedPath != null && !selectedPath.equals(currentPath) && selectedPath.indexOf(currentPath) == 0) {
                int index = selectedPath.indexOf("/", currentPath.length() + 1);
                String directory = selectedPath.substring(currentPath.length() + 1, index == -1?selectedPath.length():index);
                if (!directories.contains(directory)) {
                    directories.add(directory);
                }
            }
            // ".." is offered at every level except the root, so the user cannot climb above
            // rootPath.
            if (!Objects.equals(rootPath, currentPath)) {
                directories.add("..");
            }

            // Case-insensitive sorting puts ".." before any name that begins with a digit or
            // letter. Files are sorted separately and always follow the folders.
            Collections.sort(directories, String.CASE_INSENSITIVE_ORDER);
            Collections.sort(mediaFiles, String.CASE_INSENSITIVE_ORDER);

            long idx = ACTION_FOLDER_START;
            for (String item : directories) {
                GuidedAction.Builder folderBuilder = new GuidedAction.Builder(requireActivity());
                folderBuilder.id(idx++);
                folderBuilder.icon(R.drawable.folder);
                folderBuilder.title(item);
                actions.add(folderBuilder.build());
            }
            for (String item : mediaFiles) {
                GuidedAction fileAction = new GuidedAction.Builder(requireActivity()).id(idx++).title(item).build();
                actions.add(fileAction);
            }

            // Done is found only in storage mode. "/storage/X" parses to two segments and is
            // enabled if writable, while "/storage" has one and stays disabled. The refresh is
            // posted to the main looper, so it runs after this onResume, once setActions has
            // applied the new rows.
            GuidedAction action = findButtonActionById(ACTION_PATH_SELECT);
            if (action != null) {
                action.setEnabled(Uri.parse(currentPath).getPathSegments().size() > 1 && writable);
                action.setFocusable(true);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        notifyButtonActionChanged(findButtonActionPositionById(action.getId()));
                    }
                });
            }

            GuidedAction subAction = findButtonActionById(ACTION_CANCEL);
            if (subAction != null) {
                subAction.setEnabled(true);
                subAction.setFocusable(true);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        notifyButtonActionChanged(findButtonActionPositionById(subAction.getId()));
                    }
                });
            }

            setActions(actions);
        }

        /**
         * Done exists only in storage mode; recordings mode ends by choosing a file instead. Both
         * buttons start disabled and unfocusable until onResume has checked the folder.
         */
        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            if (selectMode == SELECT_STORAGE) {
                GuidedAction.Builder selectBuilder = new GuidedAction.Builder(requireActivity());
                selectBuilder.id(ACTION_PATH_SELECT);
                selectBuilder.title(R.string.path_selector_button_done);
                selectBuilder.enabled(false);
                selectBuilder.focusable(false);
                actions.add(selectBuilder.build());
            }
            GuidedAction.Builder cancelBuilder = new GuidedAction.Builder(requireActivity());
            cancelBuilder.id(ACTION_CANCEL);
            cancelBuilder.title(R.string.path_selector_button_cancel);
            cancelBuilder.enabled(false);
            cancelBuilder.focusable(false);
            actions.add(cancelBuilder.build());
        }

        /**
         * The folder being shown is the guidance description, so it changes with each level
         * pushed.
         */
        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            if (requireActivity() instanceof PathSelectorOverlayActivity) {
                return super.onCreateGuidance(savedInstanceState);
            } else {
                String breadcrumb = (title != null)?title:getString(R.string.path_selector);
                String icon = DeviceUtils.getAppName(requireActivity(), false);
                return new GuidanceStylist.Guidance(breadcrumb, currentPath, icon, null);
            }
        }

        /**
         * Storage mode below API 30 asks for read and write together if either is missing.
         * Otherwise, below API 33, only read is asked for, which includes storage mode on API 30
         * to 32. From API 33 nothing is requested.
         */
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (selectMode == SELECT_STORAGE && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                String[] required = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                FragmentActivity activity = requireActivity();
                boolean granted = true;
                for (String item : required) {
                    if (ContextCompat.checkSelfPermission(activity, item) == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }
                if (!granted) {
                    permissionLauncher.launch(required);
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                String[] required = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                FragmentActivity activity = requireActivity();
                if (ContextCompat.checkSelfPermission(activity, required[0]) == PackageManager.PERMISSION_DENIED) {
                    permissionLauncher.launch(required);
                }
            }
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == ACTION_PATH_SELECT) {
                requireActivity().setResult(Activity.RESULT_OK, createResultIntent("" + currentPath));
                requireActivity().finish();
            } else if (action.getId() == ACTION_CANCEL) {
                getParentFragmentManager().popBackStack();
            } else if (action.getTitle().equals("..")) {
                // If the parent is the folder of the fragment below, it pops back to it rather
                // than stacking a duplicate. From "/storage/X/Rec" with previousPath "/storage/X"
                // it pops. A first fragment opened below its root has no previousPath, so a new
                // level is pushed.
                String path = currentPath.substring(0, currentPath.lastIndexOf("/"));
                if (path.equals(previousPath)) {
                    getParentFragmentManager().popBackStack();
                } else {
                    openPath(path);
                }
            } else if (action.getIcon() != null) {
                String path = String.format("%s/%s", currentPath, action.getTitle());
                openPath(path);
            } else {
                requireActivity().setResult(Activity.RESULT_OK, createResultIntent(String.format("%s://%s/%s", "file", currentPath, action.getTitle())));
                requireActivity().finish();
            }
        }

        /**
         * Pushes a new level for path, passing on the mode, title, filter, root and selected path,
         * with the current folder as previousPath so ".." there can pop back here.
         */
        public final void openPath(String path) {
            FileBrowseFragment fileBrowseFragment = new FileBrowseFragment();
            fileBrowseFragment.selectMode = selectMode;
            fileBrowseFragment.title = title;
            fileBrowseFragment.fileFilter = fileFilter;
            fileBrowseFragment.rootPath = rootPath;
            fileBrowseFragment.selectedPath = selectedPath;
            fileBrowseFragment.previousPath = currentPath;
            fileBrowseFragment.currentPath = path;
            GuidedStepSupportFragment.add(getParentFragmentManager(), fileBrowseFragment);
        }
    }
}
