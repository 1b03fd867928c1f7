package se.elvinix.tvlibrary.core.ui;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import app.ui.FullscreenActivity;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.epg2.EpgSource;
import app.epg2.InputSource;
import app.sourcefactory.ChannelKind;
import app.iptv.model.GenreIndex;
import app.iptv.model.StreamSource;
import app.json.JsonParser;
import com.renvavo.spark195.MODS.itam.RTX;
import se.quanotec.sparkle.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import androidx.fragment.app.FragmentManager;
import app.settings2.SettingsStore;
import model.Addon;
import app.ui.FragmentTransactionAction;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.utils.LibUtils;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;
import app.ui.SetupObserver;
import billing.BillingManager;
import java.util.UUID;
import android.util.ArrayMap;
import app.epg2.EventListener;
import app.iptv.model.Channel;
import app.iptv.model.RequestParams;
import app.iptv.model.Tag;
import java.util.Collections;
import java.util.TreeMap;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentTransaction;
import androidx.activity.result.ActivityResultCallback;
import app.ui.GuidedSettingsFragment;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import android.text.InputType;
import app.epg2.ResultCallback;
import java.util.Locale;
import android.net.Uri;
import java.util.AbstractMap;
import com.calnetec.sparkle.PanelGate;

@SuppressWarnings("FieldCanBeLocal")
public class SetupActivity extends FullscreenActivity {
    /**
     * Editable state for one configured source, created from an InputSource template and passed
     * between screens as a Parcelable. The order of reads in the Parcel constructor must match the
     * order of writes in writeToParcel field for field. Adding, removing or reordering a field on
     * one side only shifts every later value into the wrong field.
     */
    public static final class SourceSettings implements Parcelable {
        public final int id;
        public final int kind;
        public final InputSource template;

        public String host;
        public Integer port;
        public Boolean secure;
        public Boolean authRequired;
        public Boolean verified;
        public String username;
        public String password;
        public String deviceId;
        public String token;
        public Map<String, Object> options;
        public String titleRes;
        public Integer descriptionRes;
        /**
         * Raw list that holds strings: it is filled with readStringList and written with
         * writeStringList.
         */
        public final ArrayList pinTitleRes;
        public Integer pinDescriptionRes;
        public Integer parameters;

        public Boolean visible;
        public Boolean enabledByDefault;
        public final List<StreamSource> entries;
        public String versionFilter;
        public Integer minVersion;
        public Integer maxVersion;
        public String deviceUuid;
        public Long lastUpdated;
        public Boolean pinRequired;
        public String customParam;

        public String login;
        public String secret;
        public String apiKey;

        public String dvrFolder;
        public String timeshiftFolder;
        public Integer channelNameFilter;
        public String channelNameFilterText;
        public Long catchupOffset;
        public Boolean preferEpgLogotype;

        public String pin;

        public GenreIndex extraSettings;

        public final ArrayList includedIds;
        public final ArrayList excludedIds;

        public Boolean hasEpg;
        public Boolean supportsRecording;
        public Boolean supportsTimeshift;
        public Boolean multiRoom;
        public Boolean useProxy;
        public Boolean autoDiscover;
        public Integer priority;

        public Boolean enabled;

        /**
         * Rebuilds the object in exactly the order writeToParcel wrote it.
         */
        public SourceSettings(Parcel in) {
            id = in.readInt();

            kind = in.readInt();
            // One parser is shared for template and entries. Options and extras each create their
            // own.
            JsonParser jsonParser = new JsonParser();
            // The template travels as JSON, so the restored object is a new InputSource parsed
            // from that text, not the one passed to the other constructor.
            template = (InputSource) jsonParser.fromJson(InputSource.class, in.readString());

            // Boxed fields go through readSerializable so that a null written on the other side
            // comes back as null rather than false or 0.
            visible = (Boolean) in.readSerializable();
            enabledByDefault = (Boolean) in.readSerializable();
            host = in.readString();
            String entriesJson = in.readString();
            // A null entries string falls back to an empty list, so entries is never null after
            // this constructor.
            if (entriesJson != null) {
                entries = (List) jsonParser.fromJsonType(entriesJson, new ChannelListTypeToken().getType());
            } else {
                entries = new ArrayList<>();
            }
            port = (Integer) in.readSerializable();
            secure = (Boolean) in.readSerializable();
            authRequired = (Boolean) in.readSerializable();
            verified = (Boolean) in.readSerializable();
            username = in.readString();
            password = in.readString();
            deviceId = in.readString();
            token = in.readString();
            // serializeOptions writes null for an empty map, so an empty map and a null map both
            // come back here as an empty HashMap.
            String optionsJson = in.readString();
            //noinspection rawtypes
            options = optionsJson != null ? (Map) new JsonParser().fromJson(Map.class, optionsJson) : new HashMap<String, Object>();
            titleRes = in.readString();
            descriptionRes = (Integer) in.readSerializable();
            pinTitleRes = new ArrayList<>();
            in.readStringList(pinTitleRes);
            pinDescriptionRes = (Integer) in.readSerializable();
            parameters = (Integer) in.readSerializable();
            pin = in.readString();
            String extraSettingsJson = in.readString();
            // serializeExtras writes null when there are no genres. Both null and "" skip parsing,
            // and the check below also covers a parse that yields null, so extraSettings is never
            // null after this.
            if (!TextUtils.isEmpty(extraSettingsJson))
                extraSettings = (GenreIndex)new JsonParser().fromJson(GenreIndex.class, extraSettingsJson);

            if(extraSettings == null) {
                extraSettings = new GenreIndex();
            }

            // The id lists are final, so they are created here and filled in place by
            // readStringList.
            includedIds = new ArrayList<>();
            in.readStringList(includedIds);
            excludedIds = new ArrayList<>();
            in.readStringList(excludedIds);
            versionFilter = in.readString();
            minVersion = (Integer) in.readSerializable();
            maxVersion = (Integer) in.readSerializable();
            deviceUuid = in.readString();
            lastUpdated = (Long) in.readSerializable();
            pinRequired = (Boolean) in.readSerializable();
            customParam = in.readString();
            login = in.readString();
            secret = in.readString();
            apiKey = in.readString();
            dvrFolder = in.readString();
            timeshiftFolder = in.readString();
            channelNameFilter = (Integer) in.readSerializable();
            channelNameFilterText = in.readString();
            catchupOffset = (Long) in.readSerializable();
            preferEpgLogotype = (Boolean) in.readSerializable();

            hasEpg = (Boolean) in.readSerializable();
            supportsRecording = (Boolean) in.readSerializable();
            supportsTimeshift = (Boolean) in.readSerializable();
            multiRoom = (Boolean) in.readSerializable();
            useProxy = (Boolean) in.readSerializable();
            autoDiscover = (Boolean) in.readSerializable();
            priority = (Integer) in.readSerializable();

            // Read last because it is written last. A new field belongs at the same position on
            // both sides.
            enabled = (Boolean)in.readSerializable();
        }

        /**
         * The only Parcel entry point, and the place the Parcel constructor is called from.
         */
        public static final Creator<SourceSettings> CREATOR = new Creator<SourceSettings>() {
            @Override
            public SourceSettings createFromParcel(Parcel in) {
                return new SourceSettings(in);
            }

            @Override
            public SourceSettings[] newArray(int size) {
                return new SourceSettings[0];
            }
        };

        /**
         * Starts a source from its template: all lists are empty, strings are mostly "", and boxed
         * flags are set explicitly so later code does not need to handle nulls for them.
         */
        public SourceSettings(FragmentActivity context, int id, int kind, InputSource settings) {
            this.id = id;
            this.kind = kind;
            this.template = settings;

            entries = new ArrayList<>();
            pinTitleRes = new ArrayList<>();
            extraSettings = new GenreIndex();
            includedIds = new ArrayList<>();
            excludedIds = new ArrayList<>();

            enabledByDefault = true;

            // Missing template defaults become "" and 0. The Plex template passes null for both,
            // so a new Plex source starts with host "" and port 0.
            host = settings.defaultHost != null ? settings.defaultHost : "";
            port = settings.defaultPort != null ? settings.defaultPort : 0;
            secure = settings.defaultSecure;
            authRequired = false;
            verified = false;
            username = "";
            password = settings.defaultPassword != null ? settings.defaultPassword : "";
            deviceId = null;
            token = "";
            options = new HashMap<>();

            // Every template parameter with a non-null default is copied into options under its
            // key. Parameters with a null default stay absent, so the key is missing rather than
            // mapped to null.
            for(InputSource.InputParam parameter : (ArrayList<InputSource.InputParam>) settings.parameters) {
                if(parameter.defaultValue != null) {
                    options.put(parameter.key, parameter.defaultValue);
                }
            }

            // deviceUuid is set only for kinds 1 and 2 when the template asks for it. In all other
            // cases it stays null.
            if(settings.hasDevice) {
                new TvSettings(context);
                if(this.kind == 1 || this.kind == 2) {
                    deviceUuid = "00000000-0000-0000-0000-000000000000";
                }
            }

            titleRes = "";
            pin = "";
            pinRequired = false;
            customParam = "";
        }

        /**
         * Returns null rather than "{}" for an empty or null map. The Parcel constructor relies on
         * this when it restores an empty HashMap.
         */
        public final String serializeOptions() {
            if(options != null && options.size() > 0)
                return new JsonParser().toJson(options);
            return null;
        }

        /**
         * Returns null when there are no genres. This requires extraSettings to be non-null, which
         * both constructors guarantee.
         */
        public final String serializeExtras() {
            if(extraSettings.getGenres().size() <= 0) {
                return null;
            }

            return new JsonParser().toJson(extraSettings);
        }

        /**
         * A source switched off is shown read-only.
         */
        public final boolean isEditable() {
            return !Boolean.FALSE.equals(enabledByDefault);
        }

        /**
         * Only Boolean.TRUE counts as configured. A null enabled means not configured.
         */
        public final boolean isConfigured() {
            return Boolean.TRUE.equals(enabled);
        }

        public final EpgSource createSource(FragmentActivity context, app.settings2.Availability presenterCallback, boolean usageTracking) {
            // If RTX.isConfiguredPortalUrl accepts the template scheme, the source is built as
            // kind 128, the Xtream Codes key in the registry, whatever its own kind is. Null boxed
            // values are passed on as 0 or false.
            return ChannelKind.createSource(
                    context,
                    presenterCallback,
                    id,
                    RTX.isConfiguredPortalUrl(template.scheme) ? 128 : kind,
                    enabledByDefault,
                    titleRes,
                    host,
                    entries,
                    port != null ? port : 0,
                    secure != null ? secure : false,
                    authRequired != null ? authRequired : false,
                    verified != null ? verified : false,
                    username,
                    password,
                    deviceId,
                    token,
                    options,
                    customParam,
                    usageTracking);
        }

        /**
         * A null or empty host is stored as "". Any other host is resolved against the template
         * scheme.
         */
        public final void setHost(String host) {
            if(!TextUtils.isEmpty(host)) {
                this.host = EpgSource.resolveUrl(host, template.scheme);
            }
            else {
                this.host = "";
            }
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        /**
         * The write order here is the wire format read by the Parcel constructor. Keep both in
         * step.
         */
        @Override
        public final void writeToParcel(Parcel out, int flags) {
            out.writeInt(id);

            out.writeInt(kind);
            out.writeString(new JsonParser().toJson(template));

            out.writeSerializable(visible);
            out.writeSerializable(enabledByDefault);
            out.writeString(host);
            // Entries are always written as JSON, even when the list is empty.
            out.writeString(new JsonParser().toJson(entries));
            out.writeSerializable(port);
            out.writeSerializable(secure);
            out.writeSerializable(authRequired);
            out.writeSerializable(verified);
            out.writeString(username);
            out.writeString(password);
            out.writeString(deviceId);
            out.writeString(token);
            // May write null. The reading side turns that back into an empty map.
            out.writeString(serializeOptions());
            out.writeString(titleRes);
            out.writeSerializable(descriptionRes);
            out.writeStringList(pinTitleRes);
            out.writeSerializable(pinDescriptionRes);
            out.writeSerializable(parameters);
            out.writeString(pin);
            // May write null when there are no genres. The reading side then creates an empty
            // GenreIndex.
            out.writeString(serializeExtras());

            out.writeStringList(includedIds);
            out.writeStringList(excludedIds);

            out.writeString(versionFilter);
            out.writeSerializable(minVersion);
            out.writeSerializable(maxVersion);
            out.writeString(deviceUuid);
            out.writeSerializable(lastUpdated);
            out.writeSerializable(pinRequired);
            out.writeString(customParam);
            out.writeString(login);
            out.writeString(secret);
            out.writeString(apiKey);
            out.writeString(dvrFolder);
            out.writeString(timeshiftFolder);
            out.writeSerializable(channelNameFilter);
            out.writeString(channelNameFilterText);
            out.writeSerializable(catchupOffset);
            out.writeSerializable(preferEpgLogotype);

            out.writeSerializable(hasEpg);
            out.writeSerializable(supportsRecording);
            out.writeSerializable(supportsTimeshift);
            out.writeSerializable(multiRoom);
            out.writeSerializable(useProxy);
            out.writeSerializable(autoDiscover);
            out.writeSerializable(priority);

            out.writeSerializable(enabled);
        }
    }

    /**
     * Source list screen. It also runs configuration restore and export on background threads.
     */
    public static class SourcesFragment extends GuidedStepSupportFragment {
        /**
         * Purchase flags from billing; -1 until billing answers.
         */
        public int syncInternal = -1;
        public long lastTimestamp;
        public SourceSettings currentSource;

        public final ActivityResultLauncher pickFolderLauncher;
        public final ActivityResultLauncher exportLauncher;

        /**
         * Both result callbacks are wired up here in the constructor, each with its own
         * ResultContract.
         */
        public SourcesFragment() {
            ActivityResultContracts.StartActivityForResult pickFolderContract = new ActivityResultContracts.StartActivityForResult();
            pickFolderLauncher = registerForActivityResult(pickFolderContract,
                    new ActivityResultCallback() {
                        @Override
                        public final void onActivityResult(Object o) {
                            ActivityResult result = (ActivityResult) o;
                            // The callback goes on only for a non-null result whose code is -1 and
                            // which carries an Intent. Any other result is dropped without
                            // feedback.
                            if (result != null && result.getResultCode() == -1) {
                                Intent data = result.getData();
                                if (data != null) {
                                    // The restore runs on a new plain Thread, so the task must not
                                    // touch views directly.
                                    new Thread(new RestoreSourceRunnable(SourcesFragment.this, data)).start();
                                }
                            }
                        }
                    });

            ActivityResultContracts.StartActivityForResult exportContract = new ActivityResultContracts.StartActivityForResult();
            exportLauncher = registerForActivityResult(exportContract,
                    new ActivityResultCallback() {
                        @Override
                        public final void onActivityResult(Object o) {
                            ActivityResult result = (ActivityResult) o;
                            if (result != null && result.getResultCode() == -1) {
                                Intent data = result.getData();
                                if (data != null) {
                                    // Same rule as the restore callback: only a -1 result with
                                    // data starts the export, on its own thread.
                                    new Thread(new ExportConfigurationRunnable(SourcesFragment.this, data)).start();
                                }
                            }
                        }
                    });
        }

        /**
         * Handles a sub-action chosen under a source row. The sub-action ids 1 to 6 match those
         * built in m1. Every path returns true, even when no row or source is found.
         */
        @Override
        public final boolean onSubGuidedActionClicked(final GuidedAction action) {
            final Action row = findActionById(lastSelectedActionId);
            if (row == null)
                return true;

            // Source rows use ids offset by 1000
            if (row.getId() >= 1000L) {
                // Source row ids carry a 1000 offset, so it is removed here to get the source id;
                // row 1003 maps back to source 3.
                final SourceSettings found = findById((int) row.getId() - 1000);
                if (found != null) {
                    final int sourceId = found.id;
                    final List<StreamSource> entries = found.entries;
                    final FragmentManager fragmentManager = getParentFragmentManager();
                    if (action.getId() == 1L) {
                        // Edit builds a new SourceSettings and copies fields over; entries,
                        // options and the string lists are copied element by element, while the
                        // other fields are assigned directly.
                        SourceSettings sourceSettings = new SourceSettings(requireActivity(), sourceId, found.kind, found.template);
                        sourceSettings.setHost(found.host);
                        // The new settings may arrive with entries of their own; these are dropped
                        // only when the found source has entries to copy, so a found source with
                        // no entries leaves them in place.
                        if (entries.size() > 0 && sourceSettings.entries.size() > 0) {
                            sourceSettings.entries.clear();
                        }
                        for (StreamSource entry : entries)
                            sourceSettings.entries.add(new StreamSource(entry.getUrl(), entry.isInternal(), entry.getTimeShift(), entry.getEnabled()));

                        sourceSettings.port = found.port;
                        sourceSettings.secure = found.secure;
                        sourceSettings.authRequired = found.authRequired;
                        sourceSettings.verified = found.verified;
                        sourceSettings.username = found.username;
                        sourceSettings.password = found.password;
                        sourceSettings.deviceId = found.deviceId;
                        sourceSettings.token = found.token;
                        sourceSettings.options.clear();
                        sourceSettings.options.putAll(found.options);
                        // Null or empty titles are stored as "", and pin and customParam below are
                        // handled the same way.
                        if (!TextUtils.isEmpty(found.titleRes)) {
                            sourceSettings.titleRes = found.titleRes;
                        }
                        else {
                            sourceSettings.titleRes = "";
                        }
                        sourceSettings.descriptionRes = found.descriptionRes;
                        for (Object titleRes : found.pinTitleRes)
                            sourceSettings.pinTitleRes.add(titleRes);
                        sourceSettings.pinDescriptionRes = found.pinDescriptionRes;
                        sourceSettings.parameters = found.parameters;
                        if (!TextUtils.isEmpty(found.pin)) {
                            sourceSettings.pin = found.pin;
                        } else {
                            sourceSettings.pin = "";
                        }
                        sourceSettings.extraSettings = found.extraSettings;
                        for (Object included : found.includedIds)
                            sourceSettings.includedIds.add(included);
                        for (Object excluded : found.excludedIds)
                            sourceSettings.excludedIds.add(excluded);
                        sourceSettings.versionFilter = found.versionFilter;
                        sourceSettings.minVersion = found.minVersion;
                        sourceSettings.maxVersion = found.maxVersion;
                        sourceSettings.deviceUuid = found.deviceUuid;
                        sourceSettings.lastUpdated = found.lastUpdated;
                        sourceSettings.pinRequired = found.pinRequired;
                        if (!TextUtils.isEmpty(found.customParam)) {
                            sourceSettings.customParam = found.customParam;
                        } else {
                            sourceSettings.customParam = "";
                        }
                        // visible is a Boolean, so a null value counts as false here.
                        sourceSettings.visible = Boolean.TRUE.equals(found.visible);
                        sourceSettings.enabledByDefault = found.enabledByDefault;
                        sourceSettings.login = found.login;
                        sourceSettings.secret = found.secret;
                        sourceSettings.dvrFolder = found.dvrFolder;
                        sourceSettings.timeshiftFolder = found.timeshiftFolder;
                        sourceSettings.channelNameFilter = found.channelNameFilter;
                        sourceSettings.channelNameFilterText = found.channelNameFilterText;
                        sourceSettings.catchupOffset = found.catchupOffset;
                        sourceSettings.preferEpgLogotype = found.preferEpgLogotype;
                        sourceSettings.apiKey = found.apiKey;
                        sourceSettings.hasEpg = found.hasEpg;
                        sourceSettings.supportsRecording = found.supportsRecording;
                        sourceSettings.supportsTimeshift = found.supportsTimeshift;
                        sourceSettings.multiRoom = found.multiRoom;
                        sourceSettings.useProxy = found.useProxy;
                        sourceSettings.autoDiscover = found.autoDiscover;
                        sourceSettings.priority = found.priority;
                        // The copy handed to the editor is always marked enabled, whatever the
                        // listed source holds.
                        sourceSettings.enabled = Boolean.TRUE;

                        Bundle args = new Bundle();
                        // The billing result reaches the editor under "sync_internal".
                        args.putInt("sync_internal", syncInternal);
                        args.putParcelable("arg_source_settings", sourceSettings);
                        DvrSettingsFragment fragment = new DvrSettingsFragment();
                        fragment.setArguments(args);
                        GuidedStepSupportFragment.add(fragmentManager, fragment);
                        return true;
                    }
                    else if (action.getId() == 2L) {
                        // Enable/disable changes the listed entry in place. The row icon and this
                        // action's label are then updated from the new value, and each is redrawn
                        // at its own position.
                        found.enabledByDefault = !found.enabledByDefault;
                        found.visible = Boolean.TRUE;

                        row.setIcon(found.enabledByDefault ? requireActivity().getDrawable(R.drawable.checkbox_selected) : requireActivity().getDrawable(R.drawable.checkbox_unselected));
                        int index = findActionPositionById(row.getId());
                        notifyActionChanged(index);

                        action.setTitle(found.enabledByDefault ? getString(R.string.setup_source_disable) : getString(R.string.setup_source_enable));
                        index = findActionPositionById(action.getId());
                        notifyActionChanged(index);
                        return true;
                    }
                    else if (action.getId() == 3L) {
                        // Selecting a source starts moving it; handleKey reorders it with up and
                        // down.
                        setSelectedSource(found);
                        return true;
                    }
                    else if (action.getId() == 4L) {
                        // The source is looked up again by id before removal; if it is already
                        // gone, only the rebuild runs.
                        SourceSettings removed = findById(sourceId);
                        if (removed != null) {
                            allSourceSettings.remove(removed);
                        }

                        onResume();
                        return true;
                    }
                    else if (action.getId() == 5L) {
                        // Clear cache runs the clear on a separate thread while a progress
                        // fragment is shown, then removes that fragment and shows a message.
                        final Runnable notifyClearedTask = new Runnable() {
                            @Override
                            public void run() {
                                found.visible = Boolean.TRUE;

                                DeviceUtils.showMessage(requireActivity(), getString(R.string.notification_cache_cleared), null);
                            }
                        };
                        final BackStackTag newFragment = new BackStackTag();

                        // The progress fragment added here is the one the worker thread removes
                        // after clearing.
                        FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, newFragment, null, 1).commit();

                        final FragmentActivity hostActivity = requireActivity();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                EpgSource input = found.createSource(requireActivity(), null, false);
                                input.clearCache(false);

                                // By this point the cache is already cleared; if the activity is
                                // gone, the progress fragment is not removed and no message is
                                // shown.
                                if (hostActivity.isDestroyed() || hostActivity.isFinishing() || !isAdded()) {
                                    Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
                                    return;
                                }

                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.remove(newFragment);
                                transaction.commitAllowingStateLoss();

                                // The message is posted to the main looper because this code runs
                                // on the worker thread.
                                new Handler(Looper.getMainLooper()).post(notifyClearedTask);
                            }
                        }).start();

                        return true;
                    }
                    else if (action.getId() == 6L) {
                        // About passes the listed entry itself rather than a copy.
                        Bundle args = new Bundle();
                        args.putInt("sync_internal", syncInternal);
                        args.putParcelable("arg_source_settings", found);
                        ChannelSetupFragment fragment = new ChannelSetupFragment();
                        fragment.setArguments(args);
                        GuidedStepSupportFragment.add(fragmentManager, fragment);
                        return true;
                    }
                }
            }
            return true;
        }

        /**
         * Up and down move the selected source one place and return false; nothing moves past
         * either end. Only a select key while a source is selected returns true, and it ends the
         * move.
         */
        public final boolean handleKey(final int keyCode) {
            if (currentSource == null || !DeviceUtils.isSelectKeyCode(keyCode)) {
                if (currentSource != null && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    int index = allSourceSettings.indexOf(currentSource);
                    if (index != -1) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && index > 0) {
                            allSourceSettings.remove(currentSource);
                            // Index is above 0 here, so the source is reinserted one place up;
                            // index 2 becomes 1.
                            allSourceSettings.add(Math.max(0, index - 1), currentSource);
                            onResume();
                            return false;
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && index < allSourceSettings.size() - 1) {
                            allSourceSettings.remove(currentSource);
                            // After the remove the list is one shorter, so inserting at index + 1
                            // moves the source down one place; with four sources and index 1, the
                            // list has three after the remove and the source goes back in at 2.
                            allSourceSettings.add(Math.min(allSourceSettings.size(), index + 1), currentSource);
                            onResume();
                        }
                    }
                }
                return false;
            }

            setSelectedSource(null);
            return true;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final FragmentActivity hostActivity = requireActivity();
            final BillingManager billing = new BillingManager();
            billing.listener = new BillingManager.BillingListener() {
                @Override
                public final void onPurchasesLoaded(int summary, ArrayList purchases) {
                    // Billing is released before the activity check, so the connection is released
                    // even when the result is dropped.
                    billing.release();

                    if (hostActivity == null || hostActivity.isDestroyed() || hostActivity.isFinishing()) {
                        Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
                        return;
                    }
                    SourcesFragment sourcesFragment = SourcesFragment.this;
                    sourcesFragment.syncInternal = summary;
                    SourcesFragment.loadSources(sourcesFragment);
                    View view = sourcesFragment.getView();
                    if (view != null) {
                        view.post(() -> sourcesFragment.onResume());
                    }
                }

                @Override
                public final void onPurchasesFailed(int resultCode) {
                    billing.release();

                    if (hostActivity == null || hostActivity.isDestroyed() || hostActivity.isFinishing()) {
                        Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
                        return;
                    }
                    SourcesFragment sourcesFragment = SourcesFragment.this;
                    // A failed purchase query still leaves syncInternal at 0, which is not
                    // negative, so the rows are built as they are after a successful query.
                    sourcesFragment.syncInternal = 0;
                    SourcesFragment.loadSources(sourcesFragment);

                    View view = sourcesFragment.getView();
                    if (view != null) {
                        view.post(() -> sourcesFragment.onResume());
                    }
                }
            };
            billing.connect(requireActivity());
        }

        /**
         * Passing null ends moving. Either way action 102 is updated and the list rebuilt.
         */
        public final void setSelectedSource(final SourceSettings settings) {
            this.currentSource = settings;

            if (settings != null) {
                final GuidedAction action = findButtonActionById(102L);
                if (action != null) {
                    action.setFocusable(false);
                    action.setEnabled(false);
                    notifyButtonActionChanged(findButtonActionPositionById(action.getId()));
                }
            }
            else {
                final GuidedAction action = findButtonActionById(102L);
                if (action != null) {
                    action.setFocusable(true);
                    action.setEnabled(true);
                    notifyButtonActionChanged(findButtonActionPositionById(action.getId()));
                }
            }

            onResume();
        }

        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // The cast requires the host to be a SetupActivity.
            SetupActivity activity = (SetupActivity) requireActivity();
            activity.sourcesFragment = this;

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public final void onDestroyView() {
            SetupActivity activity = (SetupActivity) requireActivity();
            activity.sourcesFragment = null;

            super.onDestroyView();
        }

        /**
         * Rebuilds the full action list from allSourceSettings on every call. The fixed rows are 0
         * (add), 7 (export) and 8 (restore), with one row per source in list order.
         */
        @Override
        public final void onResume() {
            super.onResume();

            ArrayList<GuidedAction> actions = new ArrayList<>();
            GuidedAction.Builder builder;

            builder = new GuidedAction.Builder(requireActivity());
            builder.id(0L);
            boolean restoreEnabled = false;
            String title;
            if (syncInternal >= 0 && allSourceSettings.size() != 0) {
                if (LibUtils.getInstance().getNativeValueF() != LibUtils.getInstance().getNativeValueF()) {
                    title = getString(R.string.setup_source_add) + " (" + getString(R.string.purchase_plus, DeviceUtils.getAppName(requireActivity(), false)) + ")";
                }
                else {
                    title = getString(R.string.setup_source_add);
                }
            }
            else {
                title = getString(R.string.setup_source_add);
            }
            builder.title(title);
            builder.focusable(currentSource == null);
            if (syncInternal >= 0 && currentSource == null && allSourceSettings.size() != 0) {
                if ((syncInternal & LibUtils.getInstance().getNativeValueF()) == LibUtils.getInstance().getNativeValueF()) {
                }
            }
            builder.enabled(true);
            actions.add(builder.build());

            for (SourceSettings settings : allSourceSettings) {
                List<GuidedAction> contextActions = new ArrayList<>();
                GuidedAction.Builder contextActionBuilder = new GuidedAction.Builder(requireActivity());
                contextActionBuilder.id(1L);
                contextActions.add(contextActionBuilder.title(R.string.setup_source_edit).build());

                int sourceId = settings.id;
                String title1 = settings.enabledByDefault ? getString(R.string.setup_source_disable) : getString(R.string.setup_source_enable);

                builder = new GuidedAction.Builder(requireActivity());
                builder.id(2L);
                builder.title(title1);
                contextActions.add(builder.build());

                String title2 = getString(R.string.setup_source_move);

                builder = new GuidedAction.Builder(requireActivity());
                builder.id(3L);
                builder.title(title2);
                contextActions.add(builder.build());

                builder = new GuidedAction.Builder(requireActivity());
                builder.id(4L);
                builder.title(R.string.setup_source_remove);
                contextActions.add(builder.build());

                builder = new GuidedAction.Builder(requireActivity());
                builder.id(5L);
                builder.title(R.string.setup_source_clearcache);
                contextActions.add(builder.build());

                builder = new GuidedAction.Builder(requireActivity());
                builder.id(6L);
                builder.title(R.string.setup_source_about);
                contextActions.add(builder.build());

                // An input is created for every source on every rebuild.
                EpgSource input = settings.createSource(requireActivity(), null, false);

                builder = new GuidedAction.Builder(requireActivity());
                // Source id 5 gives row id 1005. With non-negative source ids this stays clear of
                // the fixed ids 0, 7, 8 and 102.
                long rowId = sourceId + 1000;
                builder.id(rowId);
                builder.icon(settings.enabledByDefault ? requireActivity().getDrawable(R.drawable.checkbox_selected) : requireActivity().getDrawable(R.drawable.checkbox_unselected));
                builder.title(settings.template.name);

                input.getDisplayName();
                if (!TextUtils.isEmpty(null)) {
                    input.getDisplayName();
                }
                else if (!TextUtils.isEmpty(settings.titleRes)) {
                    String description = settings.titleRes;
                }
                else {
                    String description = settings.host;
                }
                builder.description(!TextUtils.isEmpty(settings.titleRes) ? settings.titleRes : settings.host);
                builder.subActions(contextActions);
                // While a source is selected for moving, only its own row gets true here; every
                // other source row gets false.
                builder.focusable(currentSource == null || currentSource.id == sourceId);
                if (syncInternal >= 0 && (currentSource == null || currentSource.id == sourceId))
                    builder.enabled(true);
                else
                    builder.enabled(false);
                actions.add(builder.build());
                notifyActionChanged(findActionPositionById(rowId));
            }

            builder = new GuidedAction.Builder(requireActivity());
            builder.id(7L);
            builder.title(getString(R.string.setup_source_export_configuration));
            builder.focusable(currentSource == null);
            if (syncInternal >= 0 && currentSource == null)
                builder.enabled(true);
            else
                builder.enabled(false);
            actions.add(builder.build());

            builder = new GuidedAction.Builder(requireActivity());
            builder.id(8L);
            builder.title(getString(R.string.setup_source_restore_configuration));
            builder.focusable(currentSource == null);
            if (syncInternal >= 0 && currentSource == null)
                builder.enabled(true);
            else
                builder.enabled(restoreEnabled);
            actions.add(builder.build());

            if (syncInternal >= 0) {
                final GuidedAction action = findButtonActionById(102L);
                if (action != null) {
                    action.setEnabled(true);
                    notifyButtonActionChanged(findButtonActionPositionById(action.getId()));
                }
            }

            setActions(actions);
        }

        public long lastSelectedActionId;
        public SourceSettings selectedSource;

        /**
         * Rebuilds allSourceSettings from stored settings. Stored sources whose type is not in
         * sourceSettingsById are skipped, so they are absent from the list that Done saves.
         */
        public static void loadSources(SourcesFragment fragment) {
            int syncInternal = fragment.syncInternal;
            // The addon block runs only when every bit of getNativeValueF() is also set in
            // syncInternal. The default syncInternal of -1 has all bits set, so it always passes.
            int flags = syncInternal & LibUtils.getInstance().getNativeValueF();
            if (flags == LibUtils.getInstance().getNativeValueF()) {
                // Addons are stored as JSON files in the app's external files folder
                File addonDirectory = new File(fragment.requireActivity().getExternalFilesDir(null), "addons");
                if (addonDirectory.exists()) {
                    // Each file is parsed in its own try block, so one unreadable or malformed
                    // addon is logged and the rest still load.
                    for (File addonFile : addonDirectory.listFiles(new JsonFileFilter())) {
                        try {
                            if (addonFile == null) {
                                Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity",
                                        "Could not load addon: no file to load");
                            } else {
                                FileInputStream stream = new FileInputStream(addonFile);
                                InputStreamReader reader = new InputStreamReader(stream);
                                Addon addon = new JsonParser().readJson(Addon.class, reader);
                                reader.close();
                                stream.close();
                                if (addon != null) {
                                    // Every addon is stored under the same key, 512. With several
                                    // addon files, the last one parsed replaces the earlier ones,
                                    // and the key keeps its first insertion position.
                                    sourceSettingsById.put(512,
                                            new InputSource(addon.getName(), null, addon.getKey(), true, false,
                                                    addon.getFeatures().hasUrl(), false, false, false, false,
                                                    addon.getFeatures().hasUsername(), addon.getFeatures().hasPassword(),
                                                    addon.getFeatures().hasUserAgent(), false, false,
                                                    addon.getFeatures().hasGroups(), true, true, addon.getFeatures().hasLogos(),
                                                    addon.getFeatures().hasVod() || addon.getFeatures().hasSeries(),
                                                    addon.getFeatures().hasArchive(), addon.getFeatures().hasArchive(),
                                                    addon.getFeatures().hasArchive(), addon.getFeatures().hasGroups(),
                                                    addon.getFeatures().hasCatchup(), addon.getFeatures().hasEpgUrl(), false,
                                                    "http", "", 80, false, null, false, false));
                                }
                            }
                        } catch (Exception e) {
                            Log.e("se.elvinix.tvlibrary.core.ui.SetupActivity",
                                    "Error while parsing addon: " + (addonFile != null ? addonFile.getName() : "unknown"), e);
                        }
                    }
                }
            }

            // Cleared first, so calling this again does not duplicate sources.
            allSourceSettings.clear();
            SettingsStore settings = new TvSettings(fragment.requireActivity());
            for (Integer sourceId : settings.getSourceIds(false)) {
                int id = sourceId;
                if (sourceSettingsById.containsKey(settings.getSourceType(id, id))) {
                    SourceSettings source = new SourceSettings(fragment.requireActivity(), id, settings.getSourceType(id, id),
                            sourceSettingsById.get(settings.getSourceType(id, id)));
                    // A stored source is configured; its switch is the stored enabled flag.
                    source.enabled = Boolean.TRUE;
                    source.enabledByDefault = settings.isEnabled(id);
                    source.titleRes = settings.getSourceTitle(id, "");

                    // Entries set by the constructor are replaced only when stored entries exist.
                    // With no stored entries, the constructor's entries are kept.
                    int entryCount = settings.getEpgSources(id).size();
                    List<StreamSource> entries = source.entries;
                    if (entryCount > 0 && entries.size() > 0) {
                        entries.clear();
                    }
                    for (StreamSource entry : settings.getEpgSources(id)) {
                        entries.add(entry);
                    }

                    source.host = settings.getHost(id, "");
                    source.port = settings.getPort(id, 0);
                    source.secure = settings.isAuthenticationEnabled(id);
                    source.authRequired = settings.isAllowInsecureConnection(id);
                    source.verified = settings.isStreamAuthenticationEnabled(id);
                    source.username = settings.getUsername(id, "");
                    source.password = settings.getPassword(id, null);
                    source.deviceId = settings.getXtreamCodesOutput(id, null);
                    source.token = settings.getUserAgent(id, "");
                    source.options.putAll(settings.getExtras(id));
                    source.customParam = settings.getWakeOnLanMacAddress(id, "");
                    // Options step values
                    source.descriptionRes = settings.getSourceColor(id);
                    source.pinDescriptionRes = settings.getChannelNumber(id);
                    source.channelNameFilter = settings.getChannelDisplayNameFilter(id);
                    source.channelNameFilterText = settings.getChannelDisplayNameCustomFilter(id);
                    source.catchupOffset = settings.getCatchupOffset(id);
                    source.dvrFolder = settings.getDvrLocation(id);
                    source.timeshiftFolder = settings.getTimeshiftLocation(id);
                    allSourceSettings.add(source);
                }
            }
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> list, Bundle savedInstanceState) {
            GuidedAction.Builder done = new GuidedAction.Builder(requireActivity());
            // Id 102 is the one T1 treats as Done.
            done.id(102L);
            done.title(se.quanotec.sparkle.R.string.setup_button_done);
            // Done stays disabled until syncInternal is 0 or more, so the default of -1 keeps it
            // off.
            done.enabled(syncInternal >= 0);
            list.add(done.build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle bundle) {
            return new GuidanceStylist.Guidance(getString(se.quanotec.sparkle.R.string.setup_sources),
                    getString(se.quanotec.sparkle.R.string.setup_sources_description), DeviceUtils.getAppName(requireActivity(), false), null);
        }

        /**
         * Dispatches on action id: 0 adds a source, 7 exports, 8 restores and 102 finishes. For
         * any other action, its id is remembered in lastSelectedActionId when c() is true.
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            final FragmentManager fragmentManager = getParentFragmentManager();
            long actionId = action.getId();
            if (actionId == 0L) {
                Bundle bundle = new Bundle();
                bundle.putInt("sync_internal", this.syncInternal);
                SetupActivity.CategoryStep addSourceFragment = new SetupActivity.CategoryStep();
                addSourceFragment.setArguments(bundle);
                GuidedStepSupportFragment.add(fragmentManager, addSourceFragment);
                return;
            }
            if (actionId == 7L) {
                // Export only starts when checkPurchase passes. Otherwise the action does nothing.
                if (DeviceUtils.checkPurchase(requireActivity(), this.syncInternal, LibUtils.getInstance().getNativeValueF(), null)) {
                    Intent intent = new Intent(requireActivity(), PathSelectorActivity.class);
                    // select_mode 0 is used for export and 1 for restore.
                    intent.putExtra("select_mode", 0);
                    intent.putExtra("select_description",
                            getString(se.quanotec.sparkle.R.string.setup_source_export_configuration));
                    exportLauncher.launch(intent);
                    return;
                }
            } else if (actionId == 8L) {
                if (DeviceUtils.checkPurchase(requireActivity(), this.syncInternal, LibUtils.getInstance().getNativeValueF(), null)) {
                    Intent intent = new Intent(requireActivity(), PathSelectorActivity.class);
                    intent.putExtra("select_mode", 1);
                    intent.putExtra("select_description",
                            getString(se.quanotec.sparkle.R.string.setup_source_restore_configuration));
                    intent.putStringArrayListExtra("file_filter",
                            new ArrayList<>(Arrays.asList(new String[]{"bak", "m3u"})));
                    intent.putExtra("show_web_locations", true);
                    pickFolderLauncher.launch(intent);
                    return;
                }
            } else {
                if (actionId == 102L) {
                    // Done flow: show a loading fragment, clean up removed sources on a worker
                    // thread, then post saveSources to the main thread.
                    final TvSettings settings = new TvSettings(requireActivity());

                    // Runs on the main thread once removed sources have been cleaned up
                    final Runnable saveSources = new Runnable() {
                        @Override
                        public final void run() {
                            SharedPreferences preferences = settings.preferences;
                            // Registers sources that are in the list but not yet among the stored
                            // ids, such as newly added ones.
                            for (SourceSettings source : allSourceSettings) {
                                if (!settings.getSourceIds(false).contains(source.id)) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    settings.addSourceId(editor, source.id);
                                    editor.apply();
                                }
                            }

                            // Drops stored ids that no longer have a SourceSettings from the
                            // semicolon-separated "source_list". For example, "1;4;7" without 4
                            // becomes "1;7".
                            for (Integer sourceId : settings.getSourceIds(false)) {
                                int id = sourceId;
                                if (findById(id) == null) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    String sourceList = preferences.getString("source_list", null);
                                    List<String> ids = new ArrayList<>();
                                    if (!TextUtils.isEmpty(sourceList)) {
                                        ids = new ArrayList<>(Arrays.asList(sourceList.split(";")));
                                    }
                                    if (ids.contains(String.valueOf(id))) {
                                        ids.remove(String.valueOf(id));
                                        editor.putString("source_list", TextUtils.join(";", ids));
                                    }
                                    editor.apply();
                                }
                            }
                            // The id list changes are committed before any per-source save.
                            settings.commitChanges(false);

                            // Sources are saved in list order. The first failure shows an error
                            // and returns, so later sources are not saved and the sync broadcasts
                            // and completion screen are skipped. Sources saved before the failure
                            // stay saved.
                            for (SourceSettings source : allSourceSettings) {
                                Boolean saved = Boolean.FALSE;
                                try {
                                    settings.saveSource(source.id, source.kind,
                                            source.enabledByDefault, source.titleRes, source.host, source.entries,
                                            source.port, source.secure, source.authRequired, source.verified,
                                            source.username, source.template.hasPassword ? source.password : null,
                                            source.deviceId, source.token, source.options, source.customParam);
                                    settings.setSourceColor(source.id, source.descriptionRes);
                                    settings.setChannelNumber(source.id, source.pinDescriptionRes);
                                    settings.setChannelDisplayNameFilter(source.id, source.channelNameFilter);
                                    settings.setChannelDisplayNameCustomFilter(source.id, source.channelNameFilterText);
                                    settings.setCatchupOffset(source.id, source.catchupOffset);
                                    settings.putOrRemove(SettingsStore.sourceKey(source.id, "dvr_location"), TextUtils.isEmpty(source.dvrFolder) ? null : source.dvrFolder);
                                    settings.putOrRemove(SettingsStore.sourceKey(source.id, "timeshift_location"), TextUtils.isEmpty(source.timeshiftFolder) ? null : source.timeshiftFolder);
                                    settings.putOrRemove(SettingsStore.sourceKey(source.id, "supports_recording"), source.supportsRecording);
                                    saved = Boolean.TRUE;
                                } catch (Exception e) {
                                    // Reported to the user below
                                }
                                if (!saved) {
                                    DeviceUtils.showMessage(requireActivity(), getString(se.quanotec.sparkle.R.string.setup_error_save), null);
                                    return;
                                }
                            }

                            // Both sync broadcasts are sent only after every source saved, and
                            // each carries the same syncInternal.
                            Intent dvrSyncIntent = new Intent(requireActivity(), TaskReceiver.class);
                            dvrSyncIntent.putExtra("sync_internal", syncInternal);
                            dvrSyncIntent.setAction("se.elvinix.intent.TASK_START_DVR_SYNC");
                            requireActivity().sendBroadcast(dvrSyncIntent);

                            Intent homescreenSyncIntent = new Intent(requireActivity(), TaskReceiver.class);
                            homescreenSyncIntent.putExtra("sync_internal", syncInternal);
                            homescreenSyncIntent.setAction("se.elvinix.intent.TASK_START_HOMESCREEN_SYNC");
                            requireActivity().sendBroadcast(homescreenSyncIntent);

                            Bundle bundle = new Bundle();
                            bundle.putInt("sync_internal", syncInternal);
                            SetupActivity.SetupFinishedFragment completionFragment = new SetupActivity.SetupFinishedFragment();
                            completionFragment.setArguments(bundle);
                            GuidedStepSupportFragment.add(fragmentManager, completionFragment);
                        }
                    };

                    final BackStackTag loadingFragment = new BackStackTag();
                    FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, loadingFragment, null, 1).commit();
                    // The activity is captured once here, and the worker thread uses this
                    // reference.
                    final FragmentActivity activity = requireActivity();

                    // Sources that were removed are cleaned up in the background before saving
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            SettingsStore store = settings;
                            // This runs before saveSources, so the stored ids still include
                            // removed sources. Their handlers can clean up before the ids are
                            // dropped from "source_list".
                            Iterator<Integer> iterator = store.getSourceIds(false).iterator();
                            while (iterator.hasNext()) {
                                int id = iterator.next();
                                SourceSettings source = findById(id);
                                if (source == null) {
                                    try {
                                        // A null handler means nothing is removed for that id. An
                                        // unknown source type is logged, and the loop moves on to
                                        // the next id.
                                        EpgSource handler = ChannelKind.createRecord(activity, store, null, id);
                                        if (handler != null) {
                                            boolean removeAll = true;
                                            if (source != null || store.preferences.getLong("startup_time", -1L) % 10L != 0L) {
                                                removeAll = false;
                                            }
                                            handler.clearCache(removeAll);
                                        }
                                    } catch (IllegalArgumentException e) {
                                        Log.e("se.elvinix.tvlibrary.core.ui.SetupActivity", "Source type not found", e);
                                    } catch (Exception e) {
                                        Log.e("se.elvinix.tvlibrary.core.ui.SetupActivity",
                                                "Error while handling removed source", e);
                                    }
                                }
                            }

                            // The loading fragment is removed and saving continues only if the
                            // activity is neither destroyed nor finishing and isAdded() is true.
                            // Otherwise nothing is saved and the loading fragment is left in
                            // place.
                            if (!activity.isDestroyed() && !activity.isFinishing() && isAdded()) {
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.remove(loadingFragment);
                                transaction.commitAllowingStateLoss();
                                // saveSources touches the UI (messages and fragment transactions),
                                // so it is posted to the main looper.
                                new Handler(Looper.getMainLooper()).post(saveSources);
                                return;
                            }
                            Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity",
                                    "Activity was destroyed before async task was finished");
                        }
                    }).start();
                    return;
                }
                if (action.hasSubActions()) {
                    lastSelectedActionId = action.getId();
                }
            }
        }
    }

    public SourcesFragment sourcesFragment;

    /**
     * Static registry of source templates keyed by kind, shared by all instances. LinkedHashMap
     * keeps insertion order, so iteration follows the order of the put calls below, with 64 first.
     */
    public static final LinkedHashMap<Integer, InputSource> sourceSettingsById = new LinkedHashMap<>();
    /**
     * Raw list searched by findById. Every element is cast to SourceSettings.
     */
    public static final ArrayList<SourceSettings> allSourceSettings = new ArrayList<>();

    /**
     * Rebuilds the template registry each time the activity is constructed.
     */
    public SetupActivity() {
        // Clears first so that nothing a previous instance or RTX.loadSources added is left
        // behind.
        sourceSettingsById.clear();

        // The long boolean runs are positional InputSource arguments. Compare templates by
        // position when changing one.
        InputSource m3uSource = new InputSource(
                "Playlist",
                "m3u",
                null,
                true,
                false,
                true,
                false,
                true,
                true,
                true,
                true,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                false,
                "http",
                "",
                80,
                false,
                null,
                false,
                false);

        // Only the playlist and VelreRo templates set titleRes. Xtream Codes sets descriptionRes
        // alone.
        m3uSource.titleRes = R.string.setup_input_playlist_host;
        m3uSource.descriptionRes = R.string.setup_input_playlist_host_description;
        // The kinds used as keys are distinct powers of two: 1, 2, 4 and so on up to 8192.
        sourceSettingsById.put(64, m3uSource);

        InputSource xtreamSource = new InputSource(
                "Xtream Codes",
                null,
                null,
                true,
                false,
                true,
                false,
                false,
                true,
                false,
                true,
                true,
                true,
                false,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                false,
                "http",
                "",
                80,
                true,
                null,
                false,
                true);
        xtreamSource.descriptionRes = R.string.setup_input_playlist_host_description;
        sourceSettingsById.put(128, xtreamSource);

        InputSource hdhrSource = new InputSource(
                "VelreRo",
                null,
                null,
                true,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                true,
                false,
                false,
                false,
                false,
                true,
                true,
                false,
                false,
                false,
                true,
                true,
                true,
                false,
                false,
                false,
                "http",
                "",
                80,
                false,
                null,
                false,
                false);

        hdhrSource.titleRes = R.string.setup_input_velrero_host;
        hdhrSource.descriptionRes = R.string.setup_input_velrero_host_description;

        // The first InputParam argument is raised per parameter: 1000, 1001, 1002, 1003. Each
        // parameter of one source therefore gets its own value.
        final long PARAMETER_TYPE_STRING = 1000;
        InputSource.InputParam hdhrParam;
        hdhrParam = new InputSource.InputParam(
                PARAMETER_TYPE_STRING,
                0,
                "velrero_playlist_map",
                R.string.setup_input_velrero_playlist_map,
                R.string.setup_input_velrero_playlist_map_description,
                null);
        hdhrSource.parameters.add(hdhrParam);

        sourceSettingsById.put(256, hdhrSource);

        InputSource stalkerSource = new InputSource(
                "Stalker Portal",
                null,
                null,
                true,
                false,
                true,
                false,
                false,
                true,
                true,
                true,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                false,
                true,
                false,
                "http",
                "",
                80,
                false,
                null,
                false,
                false);

        // 1000L is the same value as PARAMETER_TYPE_STRING. The non-null default here is copied
        // into options when a Stalker source is created.
        hdhrParam = new InputSource.InputParam(
                1000L,
                0,
                "stalker_mac",
                R.string.setup_input_stalker_mac,
                R.string.setup_input_stalker_mac_description,
                "00:1A:79:00:00:00");
        stalkerSource.parameters.add(hdhrParam);

        hdhrParam = new InputSource.InputParam(
                PARAMETER_TYPE_STRING + 1,
                0,
                "stalker_serial_number",
                R.string.setup_input_stalker_serial_number,
                R.string.setup_input_stalker_serial_number_description,
                !TextUtils.isEmpty("") ? "" : null);
        stalkerSource.parameters.add(hdhrParam);

        hdhrParam = new InputSource.InputParam(
                PARAMETER_TYPE_STRING + 2,
                0,
                "stalker_device_id_1",
                R.string.setup_input_stalker_device_id_1,
                R.string.setup_input_stalker_device_id_1_description,
                !TextUtils.isEmpty("") ? "" : null);
        stalkerSource.parameters.add(hdhrParam);

        hdhrParam = new InputSource.InputParam(
                PARAMETER_TYPE_STRING + 3,
                0,
                "stalker_device_id_2",
                R.string.setup_input_stalker_device_id_2,
                R.string.setup_input_stalker_device_id_2_description,
                !TextUtils.isEmpty("") ? "" : null);
        stalkerSource.parameters.add(hdhrParam);

        sourceSettingsById.put(4096, stalkerSource);

        // Host and port defaults are null here. The SourceSettings constructor turns them into ""
        // and 0.
        InputSource plexSource = new InputSource(
                "Plex",
                "Beta",
                null,
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                true,
                false,
                false,
                false,
                "http",
                null,
                null,
                false,
                null,
                false,
                false);

        // Plex parameters pass 0 for both text resources.
        hdhrParam = new InputSource.InputParam(
                PARAMETER_TYPE_STRING,
                2,
                "plex_keypair",
                0,
                0,
                null);
        plexSource.parameters.add(hdhrParam);

        hdhrParam = new InputSource.InputParam(
                PARAMETER_TYPE_STRING + 1,
                2,
                "plex_auth_token",
                0,
                0,
                null);
        plexSource.parameters.add(hdhrParam);

        sourceSettingsById.put(8192, plexSource);

        sourceSettingsById.put(8, new InputSource(
                "Tvheadend",
                null,
                null,
                true,
                false,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                false,
                false,
                false,
                false,
                true,
                true,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                true,
                "http",
                "",
                9981,
                false,
                null,
                false,
                false));

        // Same flags as the Tvheadend entry above. Only the scheme, "htsp", and the port, 9982,
        // differ.
        sourceSettingsById.put(2048, new InputSource(
                "Tvheadend (HTSP)",
                null,
                null,
                true,
                false,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                false,
                false,
                false,
                false,
                true,
                true,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                true,
                "htsp",
                "",
                9982,
                false,
                null,
                false,
                false));

        sourceSettingsById.put(16, new InputSource(
                "Enigma2",
                null,
                null,
                true,
                false,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                false,
                true,
                false,
                false,
                true,
                true,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                "http",
                "",
                80,
                false,
                null,
                false,
                false));

        sourceSettingsById.put(2, new InputSource(
                "TVMosaic",
                null,
                null,
                true,
                false,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                false,
                false,
                false,
                false,
                true,
                true,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                true,
                "http",
                "",
                9270,
                false,
                null,
                false,
                false));

        sourceSettingsById.put(4, new InputSource(
                "WelvaZa",
                null,
                null,
                true,
                false,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                false,
                false,
                false,
                false,
                true,
                true,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                true,
                "http",
                "",
                8089,
                false,
                null,
                false,
                false));

        sourceSettingsById.put(1024, new InputSource(
                "Jellyfin",
                null,
                null,
                true,
                false,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                false,
                false,
                false,
                false,
                true,
                true,
                false,
                false,
                true,
                false,
                false,
                true,
                false,
                false,
                true,
                "http",
                "",
                8096,
                false,
                null,
                false,
                false));

        sourceSettingsById.put(1, new InputSource(
                "LandaVo",
                null,
                null,
                true,
                false,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                false,
                false,
                false,
                false,
                true,
                true,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                true,
                "http",
                "",
                8100,
                false,
                null,
                false,
                false));

        // The only template that passes a non-null string in the position after the secure flag.
        InputSource SeldaVelSource = new InputSource(
                "SeldaVel",
                null,
                null,
                false,
                false,
                true,
                true,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                false,
                true,
                true,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                "http",
                "",
                8866,
                false,
                "0000",
                true,
                false);

        // pinTitleRes and pinDescriptionRes are set only on this template.
        SeldaVelSource.pinTitleRes = R.string.setup_input_pin;
        SeldaVelSource.pinDescriptionRes = R.string.setup_input_pin_description;
        sourceSettingsById.put(32, SeldaVelSource);

        // Runs after all built-in entries are in the map, so it sees the complete set.
        RTX.loadSources(sourceSettingsById);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // The launch intent goes through the same FROM_HOME check as later intents.
        onNewIntent(getIntent());

        GuidedStepSupportFragment.addAsRoot(this, new SourcesFragment(), android.R.id.content);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // A missing extra counts as false. Only an explicit true closes the activity.
        super.onNewIntent(intent);
        if(intent != null && intent.getBooleanExtra("FROM_HOME", false))
            finish();
    }

    @Override
    public final void onBackPressed() {
        // When no source ids are stored and the first check is 0, finishAffinity closes this
        // activity and every activity below it in the same task.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0 &&
           new TvSettings(this).getSourceIds(true).size() == 0) {
            finishAffinity();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Keys that reach here were not consumed by the focused view. The fragment gets the first
     * chance, and while sourcesFragment is null they go straight to default handling.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if(sourcesFragment != null &&
                sourcesFragment.handleKey(keyCode)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Select keys are offered to the fragment at dispatch time, before any view sees them. All
        // other keys take the normal path.
        if(DeviceUtils.isSelectKeyCode(event.getKeyCode())) {
            if(sourcesFragment != null &&
               sourcesFragment.handleKey(event.getKeyCode())) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Linear search by id. If ids repeat, the first match wins. Returns null when none matches,
     * and throws ClassCastException if the list holds anything other than SourceSettings.
     */
    public static SourceSettings findById(int id) {
        for(Object obj : allSourceSettings) {
            SourceSettings settings = (SourceSettings)obj;
            if(settings.id == id) {
                return settings;
            }
        }
        return null;
    }


    /**
     * Starts a sync broadcast when created and lists each enabled source with zeroed counts.
     */
    public static class SetupFinishedFragment extends GuidedStepSupportFragment {

        public String shortStatsFormat;
        public int syncInternal;
        public String fullStatsFormat;
        public final HashMap<SourceSettings, SyncStats> syncStats = new HashMap<>();

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            Integer zero = 0;
            String channels = getString(R.string.setup_sync_channels);
            String logotypes = getString(R.string.setup_sync_logotypes);
            String plusSuffix = getPlusSuffix();
            String programs = getString(R.string.setup_sync_programs);
            String movies = getString(R.string.setup_sync_movies);
            String series = getString(R.string.setup_sync_series);
            // The full format holds five %d placeholders and the short one three, so the argument
            // counts at the format calls must match them.
            fullStatsFormat = new StringBuilder().append(channels).append(": %d\n").append(logotypes).append(": %d").append(plusSuffix)
                    .append("\n").append(programs).append(": %d\n").append(movies).append(": %d\n").append(series).append(": %d").toString();
            String shortChannels = getString(R.string.setup_sync_channels);
            String shortLogotypes = getString(R.string.setup_sync_logotypes);
            String shortPlusSuffix = getPlusSuffix();
            String shortPrograms = getString(R.string.setup_sync_programs);
            shortStatsFormat = new StringBuilder().append(shortChannels).append(": %d\n").append(shortLogotypes).append(": %d").append(shortPlusSuffix).append("\n")
                    .append(shortPrograms).append(": %d").toString();
            for (SourceSettings settings : allSourceSettings) {
                if (settings.enabledByDefault) {
                    EpgSource input = settings.createSource(requireActivity(), null, false);
                    if (!TextUtils.isEmpty(input.getDisplayName())) {
                        input.getDisplayName();
                    }
                    GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
                    builder.id(settings.id);
                    builder.title(settings.template.name);
                    // Multi-room sources use the five-value format and all others the three-value
                    // one; every count starts at zero.
                    builder.description(Boolean.TRUE.equals(settings.multiRoom) ? String.format(fullStatsFormat, zero, zero, zero, zero, zero)
                            : String.format(shortStatsFormat, zero, zero, zero));
                    builder.multilineDescription(true);
                    builder.infoOnly(true);
                    actions.add(builder.build());
                }
            }
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
            builder.id(103L);
            builder.title(R.string.setup_button_close);
            builder.enabled(false);
            actions.add(builder.build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // The default is one day (86400000 ms). The interval is matched as text against the
            // values array, and its name is shown only when that index also exists in the items
            // array.
            long interval = new TvSettings(requireActivity()).getSyncInterval(86400000L);
            List<String> items = Arrays.asList(getResources()
                    .getStringArray(R.array.settings_synchronization_interval_items));
            int index = Arrays.asList(getResources()
                    .getStringArray(R.array.settings_synchronization_interval_values))
                    .indexOf(String.valueOf(interval));
            String intervalName;
            if (index != -1 && index < items.size()) {
                intervalName = items.get(index);
            } else {
                intervalName = null;
            }
            String title = getString(R.string.setup_finished);
            String description = getString(R.string.setup_finished_description, DeviceUtils.getAppName(requireActivity(), false))
                    + (intervalName != null ? " (" + getString(R.string.settings_synchronization_interval) + ": " + intervalName + ")."
                    : "");
            String breadcrumb = DeviceUtils.getAppName(requireActivity(), false);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == 103L && requireActivity() != null) {
                requireActivity().finishAfterTransition();
                // On a first run, live TV is started after finishing; if no app handles it, the
                // error is only logged.
                if (requireActivity().getIntent().getBooleanExtra("first_init", false)) {
                    try {
                        startActivity(DeviceUtils.getLiveTvIntent(null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return;
                    } catch (ActivityNotFoundException e) {
                        Log.e("se.elvinix.tvlibrary.core.ui.SetupActivity", "Could not start live tv", e);
                        return;
                    }
                }
            }
        }

        public final String getPlusSuffix() {
            // The suffix is left out only when every bit of the plus flag is set in syncInternal.
            if ((syncInternal & LibUtils.getInstance().getNativeValueF()) == LibUtils.getInstance().getNativeValueF()) {
                return "";
            }
            return " (" +
                    getString(R.string.purchase_plus, DeviceUtils.getAppName(requireActivity(), false)) + ")";
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            // syncInternal is read first in d1, so the broadcast below and getPlusSuffix both see
            // it.
            syncInternal = requireArguments().getInt("sync_internal", 0);
            super.onCreate(savedInstanceState);
            Context context = requireActivity();
            FragmentManager fragmentManager = getParentFragmentManager();
            BackStackTag progressFragment = new BackStackTag();
            FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, progressFragment, null, 1).commit();
            // A random tag ties the status observer below to this sync request only.
            String tag = UUID.randomUUID().toString();
            Intent intent = new Intent(context, TaskReceiver.class);
            intent.putExtra("sync_internal", syncInternal);
            intent.putExtra("sync_tag", tag);
            intent.setAction("se.elvinix.intent.TASK_START_EPG_SYNC");
            context.sendBroadcast(intent);
            // Stats are keyed by the SourceSettings object and created only for enabled sources.
            for (SourceSettings settings : allSourceSettings) {
                if (settings.enabledByDefault) {
                    SyncStats stats = new SyncStats();
                    stats.channels = 0;
                    stats.logotypes = 0;
                    stats.programs = 0;
                    stats.movies = 0;
                    stats.series = 0;
                    syncStats.put(settings, stats);
                }
            }
            // The observer is bound to this fragment, so status updates stop when its lifecycle
            // ends.
            androidx.work.WorkManager.getInstance(context).getWorkInfosByTagLiveData(tag).observe(this, new SetupObserver(this, fragmentManager, progressFragment));
        }

        public final class SyncStats {
            public int channels;
            public int logotypes;
            public int programs;
            public int movies;
            public int series;
        }
    }
    /**
     * Shows information about one source. It is loaded asynchronously, and a back button is the
     * only control.
     */
    public static class ChannelSetupFragment extends GuidedStepSupportFragment
    {
        /**
         * Kept apart from the ids of the information rows: 0 to 3 for fixed rows and 1000 upward
         * for header rows.
         */
        private final static long ACTION_BACK = 101;

        public SourceSettings sourceSettings;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState)
        {
            GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(sourceSettings.template.name, getString(R.string.setup_information_description), DeviceUtils.getAppName(requireActivity(), false), null);
            return guidance;
        }

        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState)
        {
            GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
            builder.id(ACTION_BACK);
            builder.title(R.string.setup_button_back);
            // The back button stays inactive until the source information has been loaded
            builder.enabled(false);
            builder.focusable(false);
            actions.add(builder.build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action)
        {
            if (action.getId() == ACTION_BACK)
            {
                getParentFragmentManager().popBackStack();
            }
        }

        public ChannelSetupFragment()
        {

        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            requireArguments().getInt("sync_internal", 0);
            // The arguments must carry "arg_source_settings". The source and the title in S1 both
            // rely on it.
            sourceSettings = (SourceSettings) requireArguments().getParcelable("arg_source_settings");
            super.onCreate(savedInstanceState);
            final FragmentManager fragmentManager = getParentFragmentManager();
            final BackStackTag fragment = new BackStackTag();
            // This fragment stays on the back stack while loading runs. The callback removes it
            // again whatever the result is.
            FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, fragment, null, 1).commit();
            EpgSource epgSource = sourceSettings.createSource(requireActivity(), null, false);
            final Activity hostActivity = requireActivity();
            epgSource.loadSchedules(new EventListener<RequestParams>()
            {
                @Override
                public void onEvent(int event, Object data)
                {
                    RequestParams info = (RequestParams) data;
                    // The result is dropped when the screen is no longer shown
                    if (hostActivity.isDestroyed() || hostActivity.isFinishing() || !isAdded())
                    {
                        Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
                        return;
                    }
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commitAllowingStateLoss();
                    // Only event 0 with a non-null result counts as success. Any other event, or a
                    // null result, shows the single error row with id 3.
                    if (event == 0 && info != null)
                    {
                        // The request fields are reused as carriers: body holds the language,
                        // method the timezone and url the version.
                        String language = info.body;
                        String timezone = info.method;
                        String version = info.url;
                        // Each fixed row is added only when its value is non-null. They are added
                        // in the order version (id 0), timezone (id 1), language (id 2).
                        if (version != null)
                        {
                            GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
                            builder.id(0L);
                            builder.title(R.string.setup_information_version);
                            builder.description(version);
                            builder.enabled(true);
                            builder.focusable(true);
                            getActions().add(builder.build());
                        }
                        if (timezone != null)
                        {
                            GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
                            builder.id(1L);
                            builder.title(R.string.setup_information_timezone);
                            builder.description(timezone);
                            builder.enabled(true);
                            builder.focusable(true);
                            getActions().add(builder.build());
                        }
                        if (language != null)
                        {
                            GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
                            builder.id(2L);
                            builder.title(R.string.setup_information_language);
                            builder.description(language);
                            builder.enabled(true);
                            builder.focusable(true);
                            getActions().add(builder.build());
                        }
                        Map<String, String> headers = info.headers;
                        if (headers != null)
                        {
                            // Header rows take ids from 1000 upward. The index only moves on for
                            // rows actually added, so headers a="x", b="" and c="y" give ids 1000
                            // and 1001.
                            int index = 1000;
                            for (Map.Entry<String, String> entry : headers.entrySet())
                            {
                                // Entries with a null key or an empty value are skipped.
                                if (entry.getKey() != null && !TextUtils.isEmpty(entry.getValue()))
                                {
                                    GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
                                    builder.id(index);
                                    builder.title(entry.getKey());
                                    builder.description(entry.getValue());
                                    builder.enabled(true);
                                    builder.focusable(true);
                                    getActions().add(builder.build());
                                    index++;
                                }
                            }
                        }
                    }
                    else
                    {
                        GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
                        builder.id(3L);
                        builder.title(R.string.setup_information_error);
                        builder.description(R.string.setup_information_error_description);
                        builder.enabled(true);
                        builder.focusable(true);
                        getActions().add(builder.build());
                    }
                    // The back button is updated on both the success and the error path, after the
                    // result rows have been added.
                    GuidedAction action = findButtonActionById(ACTION_BACK);
                    if (action != null)
                    {
                        action.setEnabled(true);
                        action.setFocusable(true);
                        // UI updates are posted to the main looper, whatever thread delivers the
                        // event.
                        new Handler(Looper.getMainLooper()).post(() -> notifyButtonActionChanged(findButtonActionPositionById(ACTION_BACK)));
                    }
                    new Handler(Looper.getMainLooper()).post(() -> setActions(getActions()));
                }
            });
        }
    }

    /**
     * Sorts by label only, so genres appear in the order of their translated names. The code plays
     * no part, and equal labels compare as 0.
     */
    public static final class SortEntry implements Comparable
    {
        public final String code;
        public final String label;

        public SortEntry(String code, String label)
        {
            this.code = code;
            this.label = label;
        }

        @Override
        public final int compareTo(Object o2)
        {
            SortEntry s1 = this;
            // Comparing with anything other than a SortEntry throws ClassCastException.
            SortEntry s2 = (SortEntry)o2;
            return s1.label.compareTo(s2.label);
        }
    }

    /**
     * Lists the channel groups for one genre. A fully checked group is stored as a tag, and a
     * partly checked group as separate channel entries.
     */
    public static class CategoryMapFragment extends GuidedStepSupportFragment
    {
        private final static long ACTION_BACK = 101;
        /**
         * The toggle entry is always the first sub-entry of a group. Its id is the size of the
         * still empty list, which is 0.
         */
        private final static long ACTION_TOGGLE_GROUP = 0;

        public ArrayList groupList;
        public long selectedGroupId;
        public SortEntry genre;
        public TreeMap<Tag, List<Channel>> groupMap;
        public GenreIndex categoryStore;
        public final ArrayMap<Integer, Tag> groupTags = new ArrayMap<>();
        public final ArrayMap<Integer, ArrayMap<Integer, Channel>> groupChannels = new ArrayMap<>();

        // Returns the checked channel entries of a group, without the toggle entry
        public static ArrayList<GuidedAction> getCheckedSubActions(GuidedAction group)
        {
            ArrayList<GuidedAction> checked = new ArrayList<>();
            for (GuidedAction subAction : group.getSubActions())
            {
                if (subAction.getId() > 0L && subAction.isChecked())
                {
                    checked.add(subAction);
                }
            }
            return checked;
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState)
        {
            // Group ids start at 10000 so they never clash with the back action or the sub-entry
            // ids. The same id keys groupTags and groupChannels.
            int groupId = 10000;
            for (Map.Entry<Tag, List<Channel>> entry : groupMap.entrySet())
            {
                Tag tag = entry.getKey();
                // Only the groups in the group list are shown, or all of them when the list is empty
                boolean shown = false;
                // Items of groupList must be Tags and are matched by id. groupList must not be
                // null.
                for (Object item : groupList)
                {
                    if (((Tag) item).getId().equals(tag.getId()))
                    {
                        shown = true;
                        break;
                    }
                }
                if (!shown && groupList.size() != 0)
                {
                    continue;
                }
                ArrayList<GuidedAction> subActions = new ArrayList<>();
                GuidedAction.Builder toggleBuilder = new GuidedAction.Builder(requireActivity());
                toggleBuilder.id(subActions.size());
                toggleBuilder.title(R.string.setup_set_categories_map_toggle_group);
                subActions.add(toggleBuilder.build());
                ArrayMap<Integer, Channel> channelsById = new ArrayMap<>();
                boolean partial = false;
                for (Channel channel : entry.getValue())
                {
                    // The key is the position of the channel's entry, which equals that entry's
                    // id. For example, the toggle is 0, the first channel 1 and the second 2. This
                    // lets the checked entries be looked up in X1.
                    channelsById.put(subActions.size(), channel);
                    GenreIndex.Genre mapping = categoryStore.getGenre(genre.code);
                    boolean tagSelected = mapping != null && categoryStore.getGenre(genre.code).getGroup(entry.getKey().getId()) != null;
                    boolean channelSelected = categoryStore.getGenre(genre.code) != null && categoryStore.getGenre(genre.code).getChannel(channel.getChannelId()) != null;
                    // One individually mapped channel is enough for the partial icon. A mapped
                    // group tag overrides it with the selected icon.
                    partial |= channelSelected;
                    GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
                    builder.id(subActions.size());
                    builder.title(channel.getName());
                    builder.checkSetId(-1);
                    // A channel shows as checked when either its whole group or the channel itself
                    // is mapped to the genre.
                    builder.checked(tagSelected || channelSelected);
                    subActions.add(builder.build());
                }
                GuidedAction.Builder groupBuilder = new GuidedAction.Builder(requireActivity());
                groupBuilder.id(groupId);
                groupBuilder.title(entry.getKey().getName());
                groupBuilder.icon(categoryStore.getGenre(genre.code) != null && categoryStore.getGenre(genre.code).getGroup(entry.getKey().getId()) != null
                        ? R.drawable.checkbox_selected
                        : partial ? R.drawable.checkbox_partial
                        : R.drawable.checkbox_unselected);
                groupBuilder.subActions(subActions);
                actions.add(groupBuilder.build());
                groupTags.put(groupId, entry.getKey());
                groupChannels.put(groupId, channelsById);
                groupId++;
            }
        }

        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState)
        {
            GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
            builder.id(ACTION_BACK);
            builder.title(R.string.setup_button_back);
            builder.enabled(true);
            actions.add(builder.build());
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState)
        {
            GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(genre.label, getString(R.string.setup_set_categories_map_description), DeviceUtils.getAppName(requireActivity(), false), null);
            return guidance;
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action)
        {
            FragmentManager fragmentManager = getParentFragmentManager();
            if (action.getId() == ACTION_BACK)
            {
                fragmentManager.popBackStack();
                return;
            }
            if (action.hasSubActions())
            {
                // Remembers the group so that X1 can tell which group a sub-entry belongs to.
                selectedGroupId = action.getId();
            }
        }

        @Override
        public boolean onSubGuidedActionClicked(GuidedAction action)
        {
            GuidedAction group = findActionById(selectedGroupId);
            if (group != null)
            {
                if (action.getId() == ACTION_TOGGLE_GROUP)
                {
                    // Checks all channels unless all of them are checked already
                    boolean checkAll = getCheckedSubActions(group).size() != group.getSubActions().size() - 1;
                    for (GuidedAction subAction : group.getSubActions())
                    {
                        // The toggle entry is set as well, but its id of 0 keeps it out of every
                        // count.
                        subAction.setChecked(checkAll);
                    }
                    if (checkAll)
                    {
                        // The per-channel entries are replaced by one tag, so a fully checked
                        // group is stored only once.
                        for (GuidedAction checked : getCheckedSubActions(group))
                        {
                            Channel channel = groupChannels.get((int) group.getId()).get((int) checked.getId());
                            categoryStore.removeChannel(genre.code, groupTags.get((int) group.getId()).getId(), channel.getChannelId());
                        }
                        categoryStore.addGroup(genre.code, groupTags.get((int) group.getId()).getId());
                        group.setIcon(requireActivity().getDrawable(R.drawable.checkbox_selected));
                    }
                    else
                    {
                        categoryStore.removeGroup(genre.code, groupTags.get((int) group.getId()).getId());
                        group.setIcon(requireActivity().getDrawable(R.drawable.checkbox_unselected));
                    }
                }
                else if (action.isChecked())
                {
                    if (getCheckedSubActions(group).size() == group.getSubActions().size() - 1)
                    {
                        // All channels are checked, so the whole group is selected
                        for (GuidedAction checked : getCheckedSubActions(group))
                        {
                            Channel channel = groupChannels.get((int) group.getId()).get((int) checked.getId());
                            categoryStore.removeChannel(genre.code, groupTags.get((int) group.getId()).getId(), channel.getChannelId());
                        }
                        categoryStore.addGroup(genre.code, groupTags.get((int) group.getId()).getId());
                        group.setIcon(requireActivity().getDrawable(R.drawable.checkbox_selected));
                    }
                    else
                    {
                        // Checking one channel while others stay unchecked stores just that
                        // channel and marks the group as partial.
                        Channel channel = groupChannels.get((int) group.getId()).get((int) action.getId());
                        categoryStore.addChannel(genre.code, groupTags.get((int) group.getId()).getId(), channel.getChannelId());
                        group.setIcon(requireActivity().getDrawable(R.drawable.checkbox_partial));
                    }
                }
                else if (getCheckedSubActions(group).size() == 0)
                {
                    Channel channel = groupChannels.get((int) group.getId()).get((int) action.getId());
                    categoryStore.removeChannel(genre.code, groupTags.get((int) group.getId()).getId(), channel.getChannelId());
                    group.setIcon(requireActivity().getDrawable(R.drawable.checkbox_unselected));
                }
                else
                {
                    // This is reached after an uncheck while other channels stay checked. Each
                    // remaining checked channel is stored on its own, and the group shows as
                    // partial.
                    for (GuidedAction checked : getCheckedSubActions(group))
                    {
                        Channel channel = groupChannels.get((int) group.getId()).get((int) checked.getId());
                        categoryStore.addChannel(genre.code, groupTags.get((int) group.getId()).getId(), channel.getChannelId());
                    }
                    group.setIcon(requireActivity().getDrawable(R.drawable.checkbox_partial));
                }
                notifyActionChanged(findActionPositionById(group.getId()));
            }
            return action.getCheckSetId() != GuidedAction.NO_CHECK_SET;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            requireArguments().getInt("sync_internal", 0);
            SourceSettings sourceSettings = (SourceSettings) requireArguments().getParcelable("arg_source_settings");
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Lists the genres to map groups and channels to. Done writes the edited store back to the
     * settings, and Cancel only leaves the step.
     */
    public static class ChannelSelectionStep extends GuidedStepSupportFragment
    {
        /**
         * These differ from the genre rows, whose ids start at 200.
         */
        private final static long ACTION_NEXT = 102;
        private final static long ACTION_CANCEL = 104;

        public int syncInternal;
        public SourceSettings sourceSettings;
        public GenreIndex categoryStore;
        public ArrayList groupList;
        public TreeMap<Tag, List<Channel>> groupMap;
        public ArrayList<SortEntry> genres;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState)
        {
            GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(getString(R.string.setup_set_categories), getString(R.string.setup_set_categories_genre_description), DeviceUtils.getAppName(requireActivity(), false), null);
            return guidance;
        }

        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState)
        {
            GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
            builder.id(ACTION_NEXT);
            builder.title(R.string.setup_button_done);
            builder.enabled(true);
            actions.add(builder.build());
            builder = new GuidedAction.Builder(requireActivity());
            builder.id(ACTION_CANCEL);
            builder.title(R.string.setup_button_cancel);
            builder.enabled(true);
            actions.add(builder.build());
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState)
        {
            // The list is built once and then kept, so returning to this step keeps the same
            // order.
            if (genres == null)
            {
                genres = new ArrayList<>();
                genres.add(new SortEntry("ANIMAL_WILDLIFE", getString(R.string.recording_browse_genre_animal_wildlife)));
                genres.add(new SortEntry("ARTS", getString(R.string.recording_browse_genre_arts)));
                genres.add(new SortEntry("COMEDY", getString(R.string.recording_browse_genre_comedy)));
                genres.add(new SortEntry("DRAMA", getString(R.string.recording_browse_genre_drama)));
                genres.add(new SortEntry("EDUCATION", getString(R.string.recording_browse_genre_education)));
                genres.add(new SortEntry("ENTERTAINMENT", getString(R.string.recording_browse_genre_entertainment)));
                genres.add(new SortEntry("FAMILY_KIDS", getString(R.string.recording_browse_genre_family_kids)));
                genres.add(new SortEntry("GAMING", getString(R.string.recording_browse_genre_gaming)));
                genres.add(new SortEntry("LIFE_STYLE", getString(R.string.recording_browse_genre_life_style)));
                genres.add(new SortEntry("MOVIES", getString(R.string.recording_browse_genre_movies)));
                genres.add(new SortEntry("MUSIC", getString(R.string.recording_browse_genre_music)));
                genres.add(new SortEntry("NEWS", getString(R.string.recording_browse_genre_news)));
                genres.add(new SortEntry("PREMIER", getString(R.string.recording_browse_genre_premier)));
                genres.add(new SortEntry("SHOPPING", getString(R.string.recording_browse_genre_shopping)));
                genres.add(new SortEntry("SPORTS", getString(R.string.recording_browse_genre_sports)));
                genres.add(new SortEntry("TECH_SCIENCE", getString(R.string.recording_browse_genre_tech_science)));
                genres.add(new SortEntry("TRAVEL", getString(R.string.recording_browse_genre_travel)));
                Collections.sort(genres);
            }
            // Genre rows are numbered from 200 in sorted order. Clicks are matched by label, not
            // by this id.
            int id = 200;
            for (SortEntry sort : genres)
            {
                GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
                builder.id(id++);
                builder.title(sort.label);
                actions.add(builder.build());
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action)
        {
            final FragmentManager fragmentManager = getParentFragmentManager();
            long id = action.getId();
            if (id == ACTION_NEXT)
            {
                // Only Done assigns the working store to extraSettings. Cancel pops the step
                // without assigning it.
                sourceSettings.extraSettings = categoryStore;
                fragmentManager.popBackStack();
                return;
            }
            if (id == ACTION_CANCEL)
            {
                fragmentManager.popBackStack();
                return;
            }
            for (final SortEntry genre : genres)
            {
                // If two genres shared a label, only the first would ever open.
                if (action.getTitle().equals(genre.label))
                {
                    Bundle args = new Bundle();
                    args.putInt("sync_internal", syncInternal);
                    args.putParcelable("arg_source_settings", sourceSettings);
                    CategoryMapFragment fragment = new CategoryMapFragment();
                    fragment.setArguments(args);
                    fragment.genre = genre;
                    // These are passed as references, not through the bundle, so the child screen
                    // edits the same store this step holds.
                    fragment.groupMap = groupMap;
                    fragment.categoryStore = categoryStore;
                    fragment.groupList = groupList;
                    GuidedStepSupportFragment.add(fragmentManager, fragment);
                    break;
                }
            }
        }

        public ChannelSelectionStep()
        {

        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            syncInternal = requireArguments().getInt("sync_internal", 0);
            sourceSettings = (SourceSettings) requireArguments().getParcelable("arg_source_settings");
            // The working store comes from extraSettings.copy(), so extraSettings must not be null
            // here.
            categoryStore = sourceSettings.extraSettings.copy();
            super.onCreate(savedInstanceState);
        }
    }


    /**
     * Step that picks how channel names are filtered: three choices plus a text field for a custom
     * filter, with Done and Cancel buttons.
     */
    public static class ChannelFilterStep extends GuidedSettingsFragment {
        /**
         * The option ids 0, 1 and 2 are also the stored values of channelNameFilter. O1 checks
         * against them and T1 writes them back, so the two must stay equal.
         */
        private static final long ACTION_ID_DEFAULT = 0;
        private static final long ACTION_ID_AUTOMATIC = ACTION_ID_DEFAULT + 1;
        private static final long ACTION_ID_CUSTOM = ACTION_ID_AUTOMATIC + 1;
        private static final long ACTION_ID_BUTTON_POSITIVE = 102;
        private static final long ACTION_ID_BUTTON_NEGATIVE = 104;

        public SourceSettings mSourceSettings;

        @Override
        public final void onCreate(Bundle bundle) {
            Bundle args = requireArguments();

            args.getInt("sync_internal", 0);
            // O1, S1 and T1 use mSourceSettings without a null check, so the arguments must carry
            // arg_source_settings. A missing argument bundle already fails on the line above.
            mSourceSettings = (SourceSettings) args.getParcelable("arg_source_settings");

            super.onCreate(bundle);
        }

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder builder;

            builder = new GuidedAction.Builder(requireActivity());
            builder.id(ACTION_ID_DEFAULT);
            builder.checkSetId(1);
            builder.title(R.string.setup_input_settings_channel_name_filter_default);
            // A null filter counts as the default choice.
            builder.checked(mSourceSettings.pinDescriptionRes == null || mSourceSettings.pinDescriptionRes.equals(0));
            actions.add(builder.build());

            builder = new GuidedAction.Builder(requireActivity());
            builder.id(ACTION_ID_AUTOMATIC);
            builder.checkSetId(1);
            builder.title(R.string.setup_input_settings_channel_name_filter_automatic);
            builder.description(R.string.setup_input_settings_channel_name_filter_automatic_details);
            builder.multilineDescription(true);
            builder.checked(Objects.equals(mSourceSettings.pinDescriptionRes, 1));
            actions.add(builder.build());

            builder = new GuidedAction.Builder(requireActivity());
            builder.id(ACTION_ID_CUSTOM);
            builder.checkSetId(1);
            builder.title(R.string.setup_input_settings_channel_name_filter_custom);
            builder.checked(Objects.equals(mSourceSettings.pinDescriptionRes, 2));
            actions.add(builder.build());

            // Text field for the custom filter, only enabled when the custom option is selected
            TextAction.TextActionBuilder textActionBuilder = new TextAction.TextActionBuilder(requireActivity());
            // The id is the list size at this point, 3 with three choices ahead of it. It stays
            // clear of 0 to 2 and of the button ids 102 and 104, and T1 relies on it.
            textActionBuilder.id(actions.size());
            textActionBuilder.title(R.string.setup_input_settings_channel_name_filter_custom_title);
            textActionBuilder.text = getString(R.string.setup_input_settings_channel_name_filter_custom_title_details);
            textActionBuilder.editTitle(mSourceSettings.versionFilter);
            textActionBuilder.editable(true);
            textActionBuilder.inputType(1);
            textActionBuilder.enabled(Objects.equals(mSourceSettings.pinDescriptionRes, 2));
            actions.add(textActionBuilder.build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // mSourceSettings.template must be set, since its title heads the guidance.
            return new GuidanceStylist.Guidance(mSourceSettings.template.name, getString(R.string.setup_input_settings_channel_name_filter_configure),
                    DeviceUtils.getAppName(requireActivity(), false), null);
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder builder;

            builder = new GuidedAction.Builder(requireActivity());
            builder.id(ACTION_ID_BUTTON_POSITIVE);
            builder.title(R.string.setup_button_done);
            builder.enabled(true);
            actions.add(builder.build());

            builder = new GuidedAction.Builder(requireActivity());
            builder.id(ACTION_ID_BUTTON_NEGATIVE);
            builder.title(R.string.setup_button_cancel);
            builder.enabled(true);
            actions.add(builder.build());
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getParentFragmentManager();

            // All ids are small, so the cast to int loses nothing.
            switch ((int) action.getId()) {
                case (int) ACTION_ID_DEFAULT:
                case (int) ACTION_ID_AUTOMATIC:
                case (int) ACTION_ID_CUSTOM: {
                    // Enable the custom filter field only when the custom option is selected
                    GuidedAction filterAction = findActionById(getActions().size() - 1);
                    if (filterAction != null) {
                        filterAction.setEnabled(action.getId() == ACTION_ID_CUSTOM);
                        notifyActionChanged(findActionPositionById(filterAction.getId()));
                    }
                    break;
                }
                case (int) ACTION_ID_BUTTON_POSITIVE: {
                    // Get setting from user input
                    GuidedAction automaticAction = findActionById(ACTION_ID_AUTOMATIC);
                    GuidedAction customAction = findActionById(ACTION_ID_CUSTOM);

                    // Automatic wins if both report checked. If neither is checked, or neither row
                    // is found, the filter falls back to 0.
                    if (automaticAction != null && automaticAction.isChecked()) {
                        mSourceSettings.channelNameFilter = 1;
                    } else if (customAction != null && customAction.isChecked()) {
                        mSourceSettings.channelNameFilter = 2;
                    } else {
                        mSourceSettings.channelNameFilter = 0;
                    }
                    GuidedAction filterAction = findActionById(getActions().size() - 1);
                    if (filterAction != null) {
                        // The text is saved whatever option is chosen. It is trimmed and a blank
                        // entry becomes "", while a null value leaves the previous text untouched.
                        CharSequence data = filterAction.getEditTitle();
                        if (data != null) {
                            String filter = data.toString().trim();
                            mSourceSettings.channelNameFilterText = !TextUtils.isEmpty(filter) ? filter : "";
                        }
                    }

                    fragmentManager.popBackStack();
                    break;
                }
                // Cancel leaves mSourceSettings as it was, since choosing an option only changes
                // the text field state.
                case (int) ACTION_ID_BUTTON_NEGATIVE:
                    fragmentManager.popBackStack();
                    break;
            }
        }
    }

    /**
     * Settings page for one source. Which rows appear depends on the flags of
     * mSourceSettings.template, and their option lists live in the fields below.
     */
    public static class InputSettingsFragment extends GuidedSettingsFragment {
        private static final long ACTION_ID_DEFAULT = 0;
        private static final long ACTION_ID_COLOR = ACTION_ID_DEFAULT + 1;
        private static final long ACTION_ID_CHANNELTAG = ACTION_ID_COLOR + 1;
        private static final long ACTION_ID_CHANNEL_NUMBER = ACTION_ID_CHANNELTAG + 1;
        private static final long ACTION_ID_CHANNEL_NAME_FILTER = ACTION_ID_CHANNEL_NUMBER + 1;
        private static final long ACTION_ID_CATEGORIES = ACTION_ID_CHANNEL_NAME_FILTER + 1;
        private static final long ACTION_ID_MOVIE_CATEGORIES = ACTION_ID_CATEGORIES + 1;
        private static final long ACTION_ID_SERIES_CATEGORIES = ACTION_ID_MOVIE_CATEGORIES + 1;
        private static final long ACTION_ID_DVR = ACTION_ID_SERIES_CATEGORIES + 1;
        private static final long ACTION_ID_DVR_START_TIME = ACTION_ID_DVR + 1;
        private static final long ACTION_ID_DVR_STOP_TIME = ACTION_ID_DVR_START_TIME + 1;
        private static final long ACTION_ID_TIMESHIFT = ACTION_ID_DVR_STOP_TIME + 1;
        private static final long ACTION_ID_CATCHUP_OFFSET = ACTION_ID_TIMESHIFT + 1;
        private static final long ACTION_ID_EPG_LOGOTYPE = ACTION_ID_CATCHUP_OFFSET + 1;
        private static final long ACTION_ID_WAKE_ON_LAN_MAC_ADDRESS = ACTION_ID_EPG_LOGOTYPE + 1;

        public TreeMap mChannelOrder;
        public long mSelectedActionId;
        public Integer mChannelNameOption;
        public Integer mChannelNumberOption;
        public String mDvrFolder;
        public Integer mDvrStartTime;
        public Integer mDvrStopTime;
        public String mSelectedFolder;
        public int mSyncInterval;
        public SourceSettings mSourceSettings;
        public final ArrayMap mColorMap = new ArrayMap<>();
        public final ArrayList mColorItems = new ArrayList<>();
        public final ArrayMap mChannelTagOptionMap = new ArrayMap<>();
        public final ArrayList mChannelTagOptions = new ArrayList<>();
        public final ArrayMap mChannelNumberOptionMap = new ArrayMap<>();
        public final ArrayList mChannelNumberOptions = new ArrayList<>();
        public final ArrayMap mMovieCategoriesByIndex = new ArrayMap<>();
        public final ArrayList mMovieCategoryOptions = new ArrayList<>();
        public final ArrayMap mSeriesCategoriesByIndex = new ArrayMap<>();
        public final ArrayList mSeriesCategoryOptions = new ArrayList<>();
        public final ArrayMap mDvrStartTimeKeys = new ArrayMap<>();
        public final ArrayList mDvrStartTimeItems = new ArrayList<>();
        public final ArrayMap mDvrStopTimeKeys = new ArrayMap<>();
        public final ArrayList mDvrStopTimeItems = new ArrayList<>();
        public final LinkedHashMap mCatchupOffsetOptions = new LinkedHashMap<>();
        // Tags and categories chosen in the option lists, as filled by their load callbacks
        public final ArrayList dialogChannelTags = new ArrayList<>();
        public final ArrayList dialogMovieCategories = new ArrayList<>();
        public final ArrayList dialogSeriesCategories = new ArrayList<>();
        public final ArrayList mPendingOptions = new ArrayList<>();
        public final ArrayList mPendingActions = new ArrayList<>();
        public final ArrayList mPendingValues = new ArrayList<>();
        public final ActivityResultLauncher mDvrPathLauncher;
        public final ActivityResultLauncher mTimeshiftPathLauncher;

        /**
         * Both launchers are built once per fragment instance in the constructor, each with its
         * own contract.
         */
        public InputSettingsFragment() {
            ActivityResultContracts.StartActivityForResult dvrContract = new ActivityResultContracts.StartActivityForResult();
            mDvrPathLauncher = registerForActivityResult(dvrContract, new ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object o) {
                    ActivityResult result = (ActivityResult) o;
                    // Only a RESULT_OK result with an intent counts, and the chosen path is read
                    // from the intent's action string. If the template hid the DVR row, the folder
                    // is not stored either.
                    if (result != null && result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            InputSettingsFragment fragment = InputSettingsFragment.this;
                            GuidedAction action = fragment.findActionById(ACTION_ID_DVR);
                            if (action != null) {
                                fragment.mDvrFolder = data.getAction();
                                // The label is set before the refresh is posted, so the posted
                                // runnable sees the new text.
                                action.setDescription(PathSelectorActivity.getStorageDisplayName(fragment.requireActivity(), data.getAction()));
                                new Handler(Looper.getMainLooper()).post(new SetupPageRowNotifier(fragment, action));
                            }
                        }
                    }
                }
            });
            ActivityResultContracts.StartActivityForResult timeshiftContract = new ActivityResultContracts.StartActivityForResult();
            mTimeshiftPathLauncher = registerForActivityResult(timeshiftContract, new ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object o) {
                    ActivityResult result = (ActivityResult) o;
                    if (result != null && result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            InputSettingsFragment fragment = InputSettingsFragment.this;
                            GuidedAction action = fragment.findActionById(ACTION_ID_TIMESHIFT);
                            if (action != null) {
                                // Same handling as the DVR launcher, but the path lands in
                                // mSelectedFolder and needs the timeshift row to be present.
                                fragment.mSelectedFolder = data.getAction();
                                action.setDescription(PathSelectorActivity.getTimeshiftDisplayName(fragment.requireActivity(), data.getAction()));
                                new Handler(Looper.getMainLooper()).post(new SetupPageRowNotifier(fragment, action));
                            }
                        }
                    }
                }
            });
        }

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            String title, description;
            GuidedAction checkAction;

            // Add the "not set" color option.
            // Each action is filled in field by field with the default builder values.
            // The id is the list size before the insert, so this entry gets 0 only when the list
            // is empty. Each call to O1 prepends another entry, as these lists are never cleared
            // here.
            checkAction = new GuidedAction.Builder(requireActivity()).id(mColorItems.size()).title(getString(R.string.settings_configure_color_not_set)).build();
            mColorItems.add(0, checkAction);

            // Add the default channel tag option.
            checkAction = new GuidedAction.Builder(requireActivity()).id(mChannelTagOptions.size()).title(getString(R.string.setup_input_settings_channeltag_default)).build();
            mChannelTagOptions.add(0, checkAction);

            // Add the default channel number option.
            checkAction = new GuidedAction.Builder(requireActivity()).id(mChannelNumberOptions.size()).title(getString(R.string.setup_input_settings_channel_number_option_default)).build();
            mChannelNumberOptions.add(0, checkAction);

            // Add the default movie category option.
            checkAction = new GuidedAction.Builder(requireActivity()).id(mMovieCategoryOptions.size()).title(getString(R.string.setup_input_settings_movie_categories_default)).build();
            mMovieCategoryOptions.add(0, checkAction);

            // Add the default series category option.
            checkAction = new GuidedAction.Builder(requireActivity()).id(mSeriesCategoryOptions.size()).title(getString(R.string.setup_input_settings_series_categories_default)).build();
            mSeriesCategoryOptions.add(0, checkAction);

            // Catchup offsets from -20 to +20 hours in steps of 30 minutes
            for (long offset = TimeUnit.HOURS.toMillis(-20); offset <= TimeUnit.HOURS.toMillis(20); offset += TimeUnit.MINUTES.toMillis(30)) {
                if (offset == 0) {
                    mCatchupOffsetOptions.put(offset, getString(R.string.setup_input_settings_catchup_offset_default));
                } else {
                    mCatchupOffsetOptions.put(offset, DeviceUtils.formatUtcOffset(offset));
                }
            }

            GuidedAction.Builder builder;
            TextAction.TextActionBuilder textActionBuilder;

            textActionBuilder = new TextAction.TextActionBuilder(requireActivity());
            textActionBuilder.id(ACTION_ID_DEFAULT);
            textActionBuilder.title(getString(R.string.setup_input_settings_title));
            textActionBuilder.text = getString(R.string.setup_input_settings_title_description);
            textActionBuilder.editTitle(mSourceSettings.titleRes);
            textActionBuilder.editable(true);
            textActionBuilder.inputType(1);
            actions.add(textActionBuilder.build());

            // Add color options
            title = getString(R.string.setup_input_settings_color);
            description = getString(R.string.settings_configure_color_not_set);
            // Parent rows repeat the field values of the entries above except id, title,
            // description and the attached option list. Keep them in step when one changes.
            // The "not set" entry prepended above comes first among the attached options.
            checkAction = new GuidedAction.Builder(requireActivity()).id(ACTION_ID_COLOR).title(title).description(description).subActions(mColorItems).build();
            actions.add(checkAction);

            // From here on, rows appear only when the template asks for them. Lookups by id
            // elsewhere can therefore return null and are checked.
            if (mSourceSettings.template.showChannelTag) {
                title = getString(R.string.setup_input_settings_channeltag);
                description = getString(R.string.setup_input_settings_channeltag_default);
                checkAction = new GuidedAction.Builder(requireActivity()).id(ACTION_ID_CHANNELTAG).title(title).description(description).subActions(mChannelTagOptions).build();
                actions.add(checkAction);
            }

            if (mSourceSettings.template.showChannelNumber) {
                title = getString(R.string.setup_input_settings_channel_number_option);
                description = getString(R.string.setup_input_settings_channel_number_option_default);
                checkAction = new GuidedAction.Builder(requireActivity()).id(ACTION_ID_CHANNEL_NUMBER).title(title).description(description).subActions(mChannelNumberOptions).build();
                actions.add(checkAction);
            }

            if (mSourceSettings.template.showChannelNameFilter) {
                builder = new GuidedAction.Builder(requireActivity());
                builder.id(ACTION_ID_CHANNEL_NAME_FILTER);
                builder.title(R.string.setup_input_settings_channel_name_filter);
                builder.description(R.string.setup_input_settings_channel_name_filter_default);
                actions.add(builder.build());
            }

            if (mSourceSettings.template.showCategories) {
                builder = new GuidedAction.Builder(requireActivity());
                builder.id(ACTION_ID_CATEGORIES);
                actions.add(builder.title(R.string.setup_set_categories).build());
            }

            if (mSourceSettings.template.showMovieCategories) {
                String movieOptionsTitle = getString(R.string.setup_input_settings_movie_categories);
                String movieOptionsDescription = getString(R.string.setup_input_settings_movie_categories_default);
                checkAction = new GuidedAction.Builder(requireActivity()).id(ACTION_ID_MOVIE_CATEGORIES).title(movieOptionsTitle).description(movieOptionsDescription).subActions(mMovieCategoryOptions).build();
                actions.add(checkAction);

                String seriesOptionsTitle = getString(R.string.setup_input_settings_series_categories);
                String seriesOptionsDescription = getString(R.string.setup_input_settings_series_categories_default);
                checkAction = new GuidedAction.Builder(requireActivity()).id(ACTION_ID_SERIES_CATEGORIES).title(seriesOptionsTitle).description(seriesOptionsDescription).subActions(mSeriesCategoryOptions).build();
                actions.add(checkAction);
            }

            if (mSourceSettings.template.showDvr) {
                // Add folder selection option for recording
                builder = new GuidedAction.Builder(requireActivity());
                builder.id(ACTION_ID_DVR);
                builder.title(getString(R.string.setup_input_settings_dvr));
                builder.description(PathSelectorActivity.getStorageDisplayName(requireActivity(), mSourceSettings.dvrFolder));
                builder.multilineDescription(true);
                actions.add(builder.build());
            }

            if (mSourceSettings.template.showDvrStart) {
                title = getString(R.string.setup_input_settings_dvr_recording_start);
                // The first item of the string array is shown as the initial description, so the
                // array must not be empty.
                description = getResources().getStringArray(R.array.setup_input_settings_dvr_recording_start_time_items)[0];
                checkAction = new GuidedAction.Builder(requireActivity()).id(ACTION_ID_DVR_START_TIME).title(title).description(description).subActions(mDvrStartTimeItems).build();
                actions.add(checkAction);

                title = getString(R.string.setup_input_settings_dvr_recording_stop);
                description = getResources().getStringArray(R.array.setup_input_settings_dvr_recording_stop_time_items)[0];
                checkAction = new GuidedAction.Builder(requireActivity()).id(ACTION_ID_DVR_STOP_TIME).title(title).description(description).subActions(mDvrStopTimeItems).build();
                actions.add(checkAction);
            }

            if (mSourceSettings.template.showTimeshift) {
                // Add folder selection option for timeshift
                builder = new GuidedAction.Builder(requireActivity());
                builder.id(ACTION_ID_TIMESHIFT);
                builder.title(getString(R.string.setup_input_settings_timeshift));
                builder.description(PathSelectorActivity.getTimeshiftDisplayName(requireActivity(), mSourceSettings.timeshiftFolder));
                builder.multilineDescription(true);
                actions.add(builder.build());
            }

            SourceSettings settings = mSourceSettings;
            if (settings.template.showCatchupOffset
                    && settings.autoDiscover && mCatchupOffsetOptions.size() > 0) {
                Long catchupOffset = mSourceSettings.catchupOffset;
                int offsetIndex = -1;
                if (catchupOffset != null) {
                    // Keys and values come from the same LinkedHashMap, so both arrays share its
                    // insertion order and an index found among the keys picks the matching label
                    // among the values.
                    Long[] offsets = (Long[]) mCatchupOffsetOptions.keySet().toArray(new Long[0]);
                    for (int i = 0; i < offsets.length; ++i) {
                        if (Objects.equals(offsets[i], catchupOffset)) {
                            offsetIndex = i;
                            break;
                        }
                    }
                }
                ChoiceAction.ChoiceActionBuilder choiceActionBuilder = new ChoiceAction.ChoiceActionBuilder(requireActivity());
                choiceActionBuilder.id(ACTION_ID_CATCHUP_OFFSET);
                choiceActionBuilder.title(R.string.setup_input_settings_catchup_offset);
                choiceActionBuilder.description(offsetIndex >= 0 ? ((String[]) mCatchupOffsetOptions.values().toArray(new String[0]))[offsetIndex]
                        : (CharSequence) mCatchupOffsetOptions.get(0L));
                choiceActionBuilder.values = (String[]) mCatchupOffsetOptions.values().toArray(new String[0]);
                // Offsets run from -20 h to +20 h in 30-minute steps, giving 40 × 2 + 1 = 81
                // entries, so size()/2 = 40 is the entry for offset 0, the default label. An
                // unknown or absent offset therefore preselects the default.
                choiceActionBuilder.selectedIndex = offsetIndex < 0 ? mCatchupOffsetOptions.size() / 2 : offsetIndex;
                actions.add(choiceActionBuilder.build());
            }

            if (mSourceSettings.template.showEpgLogotype) {
                builder = new GuidedAction.Builder(requireActivity());
                builder.id(ACTION_ID_EPG_LOGOTYPE);
                builder.title(getString(R.string.setup_input_settings_prefer_epg_logotype));
                builder.description(getString(R.string.setup_input_settings_prefer_epg_logotype_description));
                // Checkbox
                builder.checkSetId(-1);
                builder.checked(mSourceSettings.hasEpg);
                actions.add(builder.build());
            }

            if (mSourceSettings.template.showWakeOnLan) {
                builder = new GuidedAction.Builder(requireActivity());
                builder.id(ACTION_ID_WAKE_ON_LAN_MAC_ADDRESS);
                builder.title(getString(R.string.setup_input_wake_on_lan_mac_address));
                // A stored MAC address is shown as the description, otherwise the help text is.
                builder.description(!TextUtils.isEmpty(mSourceSettings.customParam) ? mSourceSettings.customParam
                        : getString(R.string.setup_input_wake_on_lan_mac_address_description));
                builder.editTitle(mSourceSettings.customParam);
                builder.editable(true);
                builder.inputType(1);
                actions.add(builder.build());
            }
        }

        public String dvrFolder;
        public int syncInterval;
        public Integer channelNumberOption;
        public final ArrayMap<Integer, Integer> channelNumberKeys = new ArrayMap<>();
        public final ArrayList<GuidedAction> channelNumberItems = new ArrayList<>();
        public Integer channelNameOption;
        public final ArrayMap<Integer, Integer> categoryIdsByIndex = new ArrayMap<>();
        public final ArrayList<GuidedAction> channelNameItems = new ArrayList<>();
        public Integer dvrStartTimeOption;
        public final ArrayMap<Integer, Integer> dvrStartTimeKeys = new ArrayMap<>();
        public final ArrayList<GuidedAction> dvrStartTimeItems = new ArrayList<>();
        public Integer dvrStopTimeOption;
        public final ArrayMap<Integer, Integer> dvrStopTimeKeys = new ArrayMap<>();
        public final ArrayList<GuidedAction> dvrStopTimeItems = new ArrayList<>();
        public String dvrLoggingOption;
        public final ArrayList<GuidedAction> pendingOptions = new ArrayList<>();
        public SourceSettings sourceSettings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            syncInterval = mSyncInterval = requireArguments().getInt("sync_internal", 0);
            sourceSettings = mSourceSettings = requireArguments().getParcelable("arg_source_settings");

            super.onCreate(savedInstanceState);

            final EpgSource input = sourceSettings.createSource(requireActivity(), null, false);


            Integer option = sourceSettings.descriptionRes;
            LinkedHashMap<Integer, CharSequence> channelNumberOptions = new LinkedHashMap<>();
            for (int i : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 } ) {
                channelNumberOptions.put(i, SettingsStore.colorName(requireActivity(), i));
            }
            for (Map.Entry<Integer, CharSequence> entry : channelNumberOptions.entrySet()) {
                // Maps list position to option key, so keys 1 to 9 land at positions 0 to 8.
                channelNumberKeys.put(channelNumberItems.size(), entry.getKey());
                // Plain option row with the default action values
                GuidedAction item = new GuidedAction.Builder(requireActivity()).id(channelNumberItems.size()).title(entry.getValue()).build();
                channelNumberItems.add(item);
                // A null stored option matches no key, so no row is marked and channelNumberOption
                // stays null.
                if (entry.getKey().equals(option)) {
                    channelNumberOption = option;

                    GuidedAction channelNumbers = findActionById(1L);
                    if (channelNumbers != null) {
                        channelNumbers.setDescription(entry.getValue());
                        // Posted to the main looper so the row update runs after the current
                        // main-thread work rather than inside d1.
                        new Handler(Looper.getMainLooper()).post(new SetupPageRowNotifier(this, channelNumbers));
                    }
                }
            }


            ArrayList includedIds = sourceSettings.pinTitleRes;
            input.loadChannelTags(new ChannelListCallback(this, requireActivity(), includedIds));


            Integer channelNameFilter = sourceSettings.pinDescriptionRes;
            LinkedHashMap<Integer, String> channelNameOptions = new LinkedHashMap<>();
            channelNameOptions.put(1, getString(R.string.setup_input_settings_channel_number_option_prefix));
            channelNameOptions.put(2, getString(R.string.setup_input_settings_channel_number_option_index));
            for (Map.Entry<Integer, String> entry : channelNameOptions.entrySet()) {
                // Same position-to-key scheme as above: position 0 holds option 1 (prefix) and
                // position 1 holds option 2 (index).
                categoryIdsByIndex.put(channelNameItems.size(), entry.getKey());
                GuidedAction item = new GuidedAction.Builder(requireActivity()).id(channelNameItems.size()).title(entry.getValue()).build();
                channelNameItems.add(item);
                if (entry.getKey().equals(channelNameFilter)) {
                    channelNameOption = channelNameFilter;

                    GuidedAction channelName = findActionById(3L);
                    if (channelName != null) {
                        channelName.setDescription(entry.getValue());
                        new Handler(Looper.getMainLooper()).post(new ChannelUpdateRunnable(this, channelName));
                    }
                }
            }


            // Categories are loaded off the main thread
            ArrayList includedCategories = sourceSettings.includedIds;
            MovieCategoryCallback movieCategoriesCallback = new MovieCategoryCallback(this, requireActivity(), includedCategories);
            // The try covers only creating and starting the thread. Anything thrown inside
            // loadMovieCategories happens on the new thread and is not caught here; the same holds
            // for series categories below.
            try {
                new Thread(() -> input.loadMovieCategories(movieCategoriesCallback)).start();
            } catch (Exception e) {
                Log.e("wh.i", "Unhandled exception when getting movie categories", e);
            }

            ArrayList excludedCategories = sourceSettings.excludedIds;
            SeriesCategoryCallback seriesCategoriesCallback = new SeriesCategoryCallback(this, requireActivity(), excludedCategories);
            try {
                new Thread(() -> input.loadSeriesCategories(seriesCategoriesCallback)).start();
            } catch (Exception e) {
                Log.e("wh.i", "Unhandled exception when getting series categories", e);
            }



            dvrFolder = sourceSettings.dvrFolder;

            Integer startOption = sourceSettings.minVersion;
            String[] startItems = getResources().getStringArray(R.array.setup_input_settings_dvr_recording_start_time_items);
            String[] startValues = getResources().getStringArray(R.array.setup_input_settings_dvr_recording_start_time_values);
            dvrStartTimeOption = addOptions(9L, startOption, dvrStartTimeKeys, dvrStartTimeItems, startItems, startValues);

            Integer stopOption = sourceSettings.maxVersion;
            String[] stopItems = getResources().getStringArray(R.array.setup_input_settings_dvr_recording_stop_time_items);
            String[] stopValues = getResources().getStringArray(R.array.setup_input_settings_dvr_recording_stop_time_values);
            dvrStopTimeOption = addOptions(10L, stopOption, dvrStopTimeKeys, dvrStopTimeItems, stopItems, stopValues);

            dvrLoggingOption = sourceSettings.deviceUuid;
        }

        /**
         * Adds one option per label to items, keyed by list position in keys with its value. When
         * a value equals selected, the row with rowId shows its label and selected is returned;
         * otherwise null.
         */
        public final Integer addOptions(long rowId, Integer selected, ArrayMap<Integer, Integer> keys, ArrayList<GuidedAction> items, String[] labels, String[] values) {
            Integer option = null;
            for (int i = 0; i < labels.length && i < values.length; i++) {
                Integer value = Integer.valueOf(values[i]);
                keys.put(items.size(), value);
                items.add(new GuidedAction.Builder(requireActivity()).id(items.size()).title(labels[i]).build());
                if (value.equals(selected)) {
                    option = selected;
                    GuidedAction row = findActionById(rowId);
                    if (row != null) {
                        row.setDescription(labels[i]);
                        new Handler(Looper.getMainLooper()).post(new SetupPageRowNotifier(this, row));
                    }
                }
            }
            return option;
        }

        private static final long ACTION_ID_BUTTON_DONE = 102;
        private static final long ACTION_ID_BUTTON_BACK = 101;

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(requireActivity()).id(ACTION_ID_BUTTON_DONE).title(R.string.setup_button_done).build());
            actions.add(new GuidedAction.Builder(requireActivity()).id(ACTION_ID_BUTTON_BACK).title(R.string.setup_button_back).build());
        }

        /**
         * Text rows write their value into the source: the title row and the Wake-on-LAN address.
         */
        @Override
        public final void onGuidedActionEdited(GuidedAction action) {
            String text = action.getEditTitle() != null ? action.getEditTitle().toString().trim() : "";
            if (action.getId() == ACTION_ID_DEFAULT) {
                mSourceSettings.titleRes = text;
            } else if (action.getId() == ACTION_ID_WAKE_ON_LAN_MAC_ADDRESS) {
                mSourceSettings.customParam = text;
            }
            super.onGuidedActionEdited(action);
        }

        /**
         * Done adds the configured source to the list, in place of the entry it was edited from,
         * and returns to the source list; the folder rows open the path selector.
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == ACTION_ID_BUTTON_DONE) {
                mSourceSettings.enabled = Boolean.TRUE;
                if (mDvrFolder != null) {
                    mSourceSettings.dvrFolder = mDvrFolder;
                }
                if (mSelectedFolder != null) {
                    mSourceSettings.timeshiftFolder = mSelectedFolder;
                }
                SourceSettings existing = findById(mSourceSettings.id);
                int index = existing != null ? allSourceSettings.indexOf(existing) : -1;
                if (index >= 0) {
                    allSourceSettings.set(index, mSourceSettings);
                } else {
                    allSourceSettings.add(mSourceSettings);
                }
                // The source list is the root step, which has no back stack entry of its own
                androidx.fragment.app.FragmentManager fragmentManager = getParentFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                            androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } else if (action.getId() == ACTION_ID_BUTTON_BACK) {
                getParentFragmentManager().popBackStack();
            } else if (action.getId() == ACTION_ID_DVR || action.getId() == ACTION_ID_TIMESHIFT) {
                Intent intent = new Intent(requireActivity(), PathSelectorActivity.class);
                intent.putExtra("select_mode", 0);
                (action.getId() == ACTION_ID_DVR ? mDvrPathLauncher : mTimeshiftPathLauncher).launch(intent);
            } else if (action.getId() == ACTION_ID_EPG_LOGOTYPE) {
                mSourceSettings.preferEpgLogotype = action.isChecked();
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            GuidedAction filterOption = findActionById(4L);
            if (filterOption != null) {
                // Values other than 1 or 2, including null, show the default filter label.
                if (Objects.equals(sourceSettings.channelNameFilter, Integer.valueOf(1))) {
                    filterOption.setDescription(getString(R.string.setup_input_settings_channel_name_filter_automatic));
                } else if (Objects.equals(sourceSettings.channelNameFilter, Integer.valueOf(2))) {
                    filterOption.setDescription(getString(R.string.setup_input_settings_channel_name_filter_custom));
                } else {
                    filterOption.setDescription(getString(R.string.setup_input_settings_channel_name_filter_default));
                }
                notifyActionChanged(findActionPositionById(filterOption.getId()));
            }
        }
    }

    public static class EpgSourceFragment extends GuidedSettingsFragment {
        public StreamSource epgSource;
        public SourceSettings sourceSettings;
        public final LinkedHashMap<Long, String> epgUrls = new LinkedHashMap<>();
        public final LinkedHashMap<Long, String> shiftTimeOptions = new LinkedHashMap<>();

        public final ActivityResultLauncher filePickerLauncher;

        public EpgSourceFragment() {
            ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
            filePickerLauncher = registerForActivityResult(contract, new ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object o) {
                    ActivityResult result = (ActivityResult) o;
                    // Results that are null or not RESULT_OK are ignored. The picked path arrives
                    // as the intent's action string and replaces the URL field text.
                    if (result != null && result.getResultCode() == Activity.RESULT_OK) {
                        Intent t = result.getData();
                        if (t != null && t.getAction() != null) {
                            EpgSourceFragment fragment = EpgSourceFragment.this;
                            GuidedAction url = fragment.findActionById(0L);
                            if (url != null) {
                                url.setEditTitle(t.getAction());
                                fragment.onGuidedActionEdited(url);
                                fragment.notifyActionChanged(fragment.findActionPositionById(url.getId()));
                            }
                        }
                    }
                }
            });
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            requireArguments().getInt("sync_internal", 0);
            sourceSettings = requireArguments().getParcelable("arg_source_settings");
            epgSource = requireArguments().getParcelable("arg_epg_source");

            for (SourceSettings s : allSourceSettings) {
                for (StreamSource n : s.entries) {
                    if (Boolean.FALSE.equals(n.getEnabled()) || epgUrls.containsValue(n.getUrl())) {
                        continue;
                    }
                    // Keys are 0, 1, 2 and so on in insertion order, and they become sub-action
                    // ids in O1, which X1 uses to look the URL back up. Only an explicit FALSE
                    // skips an entry, so a null flag counts as enabled. A URL seen before is kept
                    // once, under its first key.
                    epgUrls.put((long) epgUrls.size(), n.getUrl());
                }
            }

            // Builds 81 keys in milliseconds, from -72,000,000 to +72,000,000 in steps of
            // 1,800,000. Insertion order runs from the most negative shift upward, and both the
            // choice labels and the index lookup rely on that order.
            long dayShift = TimeUnit.HOURS.toMillis(20L);
            long timeShift = TimeUnit.MINUTES.toMillis(30L);
            for (long shift = -dayShift; shift <= dayShift; shift += timeShift) {
                if (shift == 0) {
                    shiftTimeOptions.put(shift, getString(R.string.setup_input_settings_epg_shift_time_default));
                } else {
                    shiftTimeOptions.put(shift, DeviceUtils.formatUtcOffset(shift));
                }
            }

            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            TextAction.TextActionBuilder urlBuilder = new TextAction.TextActionBuilder(requireActivity());
            urlBuilder.id(0L);
            urlBuilder.title(R.string.setup_input_settings_epg_url);
            urlBuilder.text = getString(R.string.setup_input_settings_epg_url_description);
            urlBuilder.editTitle(epgSource.getUrl());
            urlBuilder.enabled(!epgSource.isInternal());
            urlBuilder.editable(!epgSource.isInternal());
            urlBuilder.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            actions.add(urlBuilder.build());

            if (!epgSource.isInternal()) {
                GuidedAction url = new GuidedAction.Builder(requireActivity()).id(1L).title(getString(R.string.setup_input_settings_epg_local_url_description)).build();
                actions.add(url);


                ArrayList<GuidedAction> urls = new ArrayList<>();
                urlsLoop:
                for (Map.Entry<Long, String> entry : epgUrls.entrySet()) {
                    String epgUrl = entry.getValue();
                    for (StreamSource s : sourceSettings.entries) {
                        if (Objects.equals(s.getUrl(), epgUrl)) {
                            continue urlsLoop;
                        }
                    }

                    // Numbering follows the filtered list, so labels run 1, 2, 3 even when the
                    // keys skip values.
                    url = new GuidedAction.Builder(requireActivity()).id(entry.getKey()).title(String.format(Locale.getDefault(), "%s %d", getString(R.string.setup_input_epg), urls.size() + 1)).description("").build();
                    urls.add(url);
                }

                // The available URL row is added only when at least one other source offers a URL
                // this one lacks.
                if (!urls.isEmpty()) {
                    GuidedAction.Builder availableBuilder = new GuidedAction.Builder(requireActivity());
                    availableBuilder.id(2L);
                    availableBuilder.title(R.string.setup_input_settings_epg_available_url);
                    availableBuilder.description(R.string.setup_input_settings_epg_available_url_description);
                    availableBuilder.subActions(urls);
                    actions.add(availableBuilder.build());
                }
            }


            if (shiftTimeOptions.size() > 0) {
                int shiftTimeIndex = -1;
                Long shiftTime = epgSource.getTimeShift();
                if (shiftTime != null) {
                    Long[] shiftTimes = shiftTimeOptions.keySet().toArray(new Long[0]);
                    for (int i = 0; i < shiftTimes.length; i++) {
                        if (Objects.equals(shiftTimes[i], shiftTime)) {
                            shiftTimeIndex = i;
                            break;
                        }
                    }
                }

                ChoiceAction.ChoiceActionBuilder choiceBuilder = new ChoiceAction.ChoiceActionBuilder(requireActivity());
                choiceBuilder.id(3L);
                choiceBuilder.title(R.string.setup_input_settings_epg_shift_time);
                choiceBuilder.description("");
                choiceBuilder.values = shiftTimeOptions.values().toArray(new String[0]);
                // With 81 options (-20 h to +20 h in 30 minute steps), size / 2 is index 40, the
                // zero-shift default entry, so an unset or unmatched shift falls back to no shift.
                choiceBuilder.selectedIndex = shiftTimeIndex < 0 ? shiftTimeOptions.size() / 2 : shiftTimeIndex;
                actions.add(choiceBuilder.build());
            }
        }

        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder action = new GuidedAction.Builder(requireActivity());
            action.id(102L);
            action.title(R.string.setup_button_done);
            actions.add(action.build());

            action = new GuidedAction.Builder(requireActivity());
            action.id(104L);
            action.title(R.string.setup_button_cancel);
            actions.add(action.build());
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(
                    sourceSettings.template.name,
                    getString(R.string.setup_input_settings_epg_configure),
                    DeviceUtils.getAppName(requireActivity(), false), null);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction guidedAction) {
            final FragmentManager fragmentManager = getParentFragmentManager();

            long action = guidedAction.getId();
            if (action == 1L) {
                Intent i = new Intent(requireActivity(), PathSelectorActivity.class);
                i.putExtra("select_mode", 1);
                i.putExtra("select_description", getString(R.string.setup_input_settings_epg_local_url));
                i.putStringArrayListExtra("file_filter", new ArrayList<>(Arrays.asList("xml", "xmltv", "gz", "xz", "m3u")));
                filePickerLauncher.launch(i);
            } else if (action == 102L) {
                GuidedAction url = findActionById(0L);
                ChoiceAction timeShift = (ChoiceAction) findActionById(3L);
                if (url == null || timeShift == null) {
                    return;
                }
                Long[] shiftTimes = shiftTimeOptions.keySet().toArray(new Long[0]);
                // The chosen index maps back to a key because keySet and values of the same
                // LinkedHashMap iterate in the same order that built the labels.
                long timeShiftMillis = shiftTimes[timeShift.selectedIndex];
                final StreamSource newSource = new StreamSource(
                        EpgSource.resolveUrl(url.getEditTitle().toString().trim(), "http"),
                        epgSource.isInternal(),
                        timeShiftMillis != 0L ? timeShiftMillis : null,
                        epgSource.getEnabled());

                final Activity context = requireActivity();
                final BackStackTag backStackFragment = new BackStackTag();
                // The back stack fragment is added before validation starts and is removed in the
                // callback before either the success or the error path runs.
                FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, backStackFragment, null, 1).commit();


                sourceSettings.createSource(requireActivity(), null, false).setupChannel(newSource, new SetupListener() {
                    @Override
                    public void onResult(int code) {
                        Integer result = code;
                        // When the activity is destroyed or finishing, or isAdded() is false, the
                        // callback returns before touching fragments, so the back stack fragment
                        // is left in place.
                        if (context.isDestroyed() || context.isFinishing() || !EpgSourceFragment.this.isAdded()) {
                            Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
                            return;
                        }
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.remove(backStackFragment);
                        ft.commitAllowingStateLoss();

                        if (result != null && result.intValue() == 0) {
                            // An existing entry is replaced in place to keep its position. A
                            // source that indexOf does not find is appended instead.
                            int index = sourceSettings.entries.indexOf(epgSource);
                            if (index != -1) {
                                sourceSettings.entries.set(index, newSource);
                            } else {
                                sourceSettings.entries.add(newSource);
                            }
                            fragmentManager.popBackStack();
                            return;
                        }

                        String title = null;
                        String description = null;
                        // Result 0 is success. Result 15 gets the loading-specific message, and
                        // any other value, including null, gets the generic message with the raw
                        // result.
                        if (result != null && result.intValue() == 15) {
                            title = getString(R.string.setup_error_validation_epg_loading);
                            description = getString(R.string.setup_error_validation_epg_load_details);
                        }
                        if (title == null) {
                            title = getString(R.string.setup_error_validation);
                            description = getString(R.string.setup_error_validation_details, result);
                        }
                        DeviceUtils.showMessage(EpgSourceFragment.this.requireActivity(), title, description);
                    }
                });
            } else if (action == 104L) {
                fragmentManager.popBackStack();
            }
        }

        @Override
        public boolean onSubGuidedActionClicked(GuidedAction subAction) {
            // Ids that are not in epgUrls are ignored, and the method returns true in every case.
            String generatedUrl = epgUrls.get(subAction.getId());
            if (generatedUrl != null) {
                GuidedAction url = findActionById(0L);
                if (url != null) {
                    url.setEditTitle(generatedUrl);
                    onGuidedActionEdited(url);
                    notifyActionChanged(findActionPositionById(url.getId()));
                }
            }
            return true;
        }
    }

    /**
     * Guided step listing the EPG sources of one source. Action ids: 0 is "add", 100 is next, 101
     * is back, and 1000 + i is the EPG source at list index i. Sub-action ids 0, 1 and 2 are edit,
     * toggle and remove; they reuse 0 but are handled in X1, not here.
     */
    public static class EpgListFragment extends GuidedStepSupportFragment
    {
        public SourceSettings sourceSettings;
        public int syncInternal;
        public long selectedActionId;

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState)
        {
            GuidedAction.Builder nextBuilder = new GuidedAction.Builder(requireActivity());
            nextBuilder.id(100L);
            nextBuilder.title(se.quanotec.sparkle.R.string.setup_button_next);
            actions.add(nextBuilder.build());
            GuidedAction.Builder backBuilder = new GuidedAction.Builder(requireActivity());
            backBuilder.id(101L);
            backBuilder.title(se.quanotec.sparkle.R.string.setup_button_back);
            actions.add(backBuilder.build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState)
        {
            return new GuidanceStylist.Guidance(
                    sourceSettings.template.name,
                    getString(se.quanotec.sparkle.R.string.setup_input_settings_epg),
                    DeviceUtils.getAppName(requireActivity(), false),
                    null);
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action)
        {
            long actionId = action.getId();
            FragmentManager fragmentManager = getParentFragmentManager();
            // Id 0 here is the add row, so the editor opens on a new empty StreamSource rather
            // than an existing entry.
            if (actionId == 0)
            {
                Bundle args = new Bundle();
                args.putInt("sync_internal", syncInternal);
                args.putParcelable("arg_source_settings", sourceSettings);
                args.putParcelable("arg_epg_source", new StreamSource("", false, null, null));
                EpgSourceFragment guidedStepSupportFragment = new EpgSourceFragment();
                guidedStepSupportFragment.setArguments(args);
                GuidedStepSupportFragment.add(fragmentManager, guidedStepSupportFragment);
            }
            else if (actionId == 100)
            {
                Bundle args = new Bundle();
                args.putInt("sync_internal", syncInternal);
                args.putParcelable("arg_source_settings", sourceSettings);

                InputSettingsFragment guidedStepSupportFragment = new InputSettingsFragment();
                guidedStepSupportFragment.setArguments(args);
                GuidedStepSupportFragment.add(fragmentManager, guidedStepSupportFragment);
            }
            else if (actionId == 101)
            {
                fragmentManager.popBackStack();
            }
            else if (action.hasSubActions())
            {
                // Remembered so that X1 can tell which EPG row a picked sub-action belongs to.
                selectedActionId = action.getId();
            }
        }

        @Override
        public final boolean onSubGuidedActionClicked(GuidedAction action)
        {
            Action view = findActionById(selectedActionId);
            if (view != null)
            {
                // EPG source items use ids starting at 1000
                int index = (int) view.getId() - 1000;
                // Ids below 1000 are not EPG rows. This includes the default selectedActionId of
                // 0, so the sub-action is ignored.
                if (index < 0)
                    return true;

                if (action.getId() == 0) // Edit
                {
                    Bundle args = new Bundle();
                    args.putInt("sync_internal", syncInternal);
                    args.putParcelable("arg_source_settings", sourceSettings);
                    args.putParcelable("arg_epg_source", sourceSettings.entries.get(index));
                    EpgSourceFragment guidedStepSupportFragment = new EpgSourceFragment();
                    guidedStepSupportFragment.setArguments(args);
                    GuidedStepSupportFragment.add(getParentFragmentManager(), guidedStepSupportFragment);
                }
                else if (action.getId() == 1) // Enable/Disable
                {
                    // A null enabled state counts as enabled, so toggling null or true gives false
                    // and toggling false gives true.
                    boolean enable = Boolean.FALSE.equals(sourceSettings.entries.get(index).getEnabled());
                    sourceSettings.entries.get(index).setEnabled(enable);
                    view.setIcon(enable ? requireActivity().getDrawable(se.quanotec.sparkle.R.drawable.checkbox_selected) : requireActivity().getDrawable(se.quanotec.sparkle.R.drawable.checkbox_unselected));
                    notifyActionChanged(findActionPositionById(view.getId()));

                    // The label offers the opposite of the new state: "disable" after enabling,
                    // "enable" after disabling.
                    action.setTitle(enable ? getString(se.quanotec.sparkle.R.string.setup_input_settings_epg_item_disable) : getString(se.quanotec.sparkle.R.string.setup_input_settings_epg_item_enable));
                    notifyActionChanged(findActionPositionById(action.getId()));
                }
                else if (action.getId() == 2) // Remove
                {
                    // Locked sources are never removed. They also get no remove sub-action in m1.
                    if (!sourceSettings.entries.get(index).isInternal())
                    {
                        sourceSettings.entries.remove(index);
                        // Rebuilding renumbers the rows so that id 1000 + i again matches list
                        // index i after the removal.
                        onResume();
                    }
                }
            }
            return true;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState)
        {
            // Arguments are read before delegating so that sourceSettings and syncInternal are set
            // before the overrides that use them can run.
            syncInternal = requireArguments().getInt("sync_internal", 0);
            sourceSettings = requireArguments().getParcelable("arg_source_settings");
            super.onCreate(savedInstanceState);
        }

        @Override
        public final void onResume()
        {
            super.onResume();

            ArrayList<GuidedAction> actions = new ArrayList<>();
            for (int i = 0; i < sourceSettings.entries.size(); i++)
            {
                ArrayList<GuidedAction> subActions = new ArrayList<>();
                GuidedAction.Builder editBuilder = new GuidedAction.Builder(requireActivity());
                editBuilder.id(0L);
                editBuilder.title(se.quanotec.sparkle.R.string.setup_input_settings_epg_item_edit);
                subActions.add(editBuilder.build());
                GuidedAction.Builder toggleBuilder = new GuidedAction.Builder(requireActivity());
                toggleBuilder.id(1L);
                toggleBuilder.title(!Boolean.FALSE.equals(sourceSettings.entries.get(i).getEnabled())
                        ? se.quanotec.sparkle.R.string.setup_input_settings_epg_item_disable
                        : se.quanotec.sparkle.R.string.setup_input_settings_epg_item_enable);
                subActions.add(toggleBuilder.build());
                if (!sourceSettings.entries.get(i).isInternal())
                {
                    GuidedAction.Builder removeBuilder = new GuidedAction.Builder(requireActivity());
                    removeBuilder.id(2L);
                    removeBuilder.title(se.quanotec.sparkle.R.string.setup_input_settings_epg_item_remove);
                    subActions.add(removeBuilder.build());
                }

                long id = i + 1000;
                GuidedAction.Builder builder = new GuidedAction.Builder(requireActivity());
                builder.id(id);
                builder.icon(!Boolean.FALSE.equals(sourceSettings.entries.get(i).getEnabled())
                        ? requireActivity().getDrawable(se.quanotec.sparkle.R.drawable.checkbox_selected)
                        : requireActivity().getDrawable(se.quanotec.sparkle.R.drawable.checkbox_unselected));
                // With a single source the bare label is used. With three sources the rows read
                // "<label> 1" through "<label> 3".
                builder.title((sourceSettings.entries.size() == 1)
                        ? getString(se.quanotec.sparkle.R.string.setup_input_epg)
                        : String.format("%s %d", getString(se.quanotec.sparkle.R.string.setup_input_epg), i + 1));
                DeviceUtils.formatUrl(sourceSettings.entries.get(i).getUrl());
                builder.description(DeviceUtils.formatUrl(sourceSettings.entries.get(i).getUrl()));
                builder.subActions(subActions);
                builder.enabled(true);
                actions.add(builder.build());

                notifyActionChanged(findActionPositionById(id));
            }
            GuidedAction.Builder addBuilder = new GuidedAction.Builder(requireActivity());
            addBuilder.id(0L);
            // With at least one source and the plus flag bit not set in syncInternal, adding is
            // disabled and the label carries the purchase hint. The first source can always be
            // added.
            addBuilder.title((sourceSettings.entries.size() != 0 && (syncInternal & LibUtils.getInstance().getNativeValueF()) != LibUtils.getInstance().getNativeValueF())
                    ? String.format("%s (%s)", getString(se.quanotec.sparkle.R.string.setup_input_add_epg), getString(se.quanotec.sparkle.R.string.purchase_plus, DeviceUtils.getAppName(requireActivity(), false)))
                    : getString(se.quanotec.sparkle.R.string.setup_input_add_epg));
            addBuilder.enabled(sourceSettings.entries.size() == 0 || (syncInternal & LibUtils.getInstance().getNativeValueF()) == LibUtils.getInstance().getNativeValueF());
            actions.add(addBuilder.build());

            setActions(actions);
        }
    }
    /**
     * One settings step for a source. The rows are built from the flags of
     * sourceSettings.template, and edits are written straight into sourceSettings.
     */
    public static class DvrSettingsFragment extends GuidedSettingsFragment {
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
        public FragmentManager fragmentManager;
        public int syncInterval;
        public SourceSettings sourceSettings;
        /**
         * Keyed by the sub action id, which is the index in deviceActions at the time the entry
         * was added.
         */
        public final ArrayMap<Integer, String> deviceNames = new ArrayMap<>();
        public final ArrayList<GuidedAction> deviceActions = new ArrayList<>();
        /**
         * Keyed the same way as deviceNames: the index in outputActions, so entries 0 and 1 match
         * the sub action ids.
         */
        public final ArrayMap<Integer, Map.Entry<String, String>> outputOptions = new ArrayMap<>();
        public final ArrayList<GuidedAction> outputActions = new ArrayList<>();
        public final BackStackTag stepFragment = new BackStackTag();
        public final ActivityResultLauncher pathLauncher;

        /**
         * The picked playlist path comes back as the action string of the result intent and
         * becomes the host. A result that is not RESULT_OK, or has no data or no action, leaves
         * the host unchanged.
         */
        public DvrSettingsFragment() {
            ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
            pathLauncher = (ActivityResultLauncher) registerForActivityResult(contract, o -> {
                ActivityResult activityResult = o;
                if (activityResult != null && activityResult.getResultCode() == Activity.RESULT_OK) {
                    Intent data = activityResult.getData();
                    if (data != null && data.getAction() != null) {
                        sourceSettings.setHost(data.getAction());
                    }
                }
            });
        }

        // Re-enables the next button, removes the progress fragment and shows the message for the given validation error code.
        public static void showValidationError(DvrSettingsFragment fragment, int errorCode) {
            // Runs after T1 locked the next button for validation. The refresh is posted to the
            // main looper, so the row is redrawn on the UI thread whichever thread reports the
            // error.
            GuidedAction nextAction = fragment.findButtonActionById(ACTION_BUTTON_NEXT);
            if (nextAction != null) {
                nextAction.setEnabled(true);
                new Handler(Looper.getMainLooper()).post(new LongRowNotifier(fragment, nextAction));
            }
            FragmentManager fm = fragment.fragmentManager;
            // Removes the progress fragment that T1 added when validation started.
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment.stepFragment);
            ft.commitAllowingStateLoss();
            String title;
            String details = null;
            // Codes 10, 12 and 13 have a title only, so details stays null. Any unlisted code gets
            // the generic title, with the code formatted into the details; code 5, for example,
            // shows the generic details with 5 in them.
            switch (errorCode) {
                case 1:
                    title = fragment.getString(R.string.setup_error_validation_timeout);
                    details = fragment.getString(R.string.setup_error_validation_timeout_details);
                    break;
                case 2:
                    title = fragment.getString(R.string.setup_error_validation_version);
                    details = fragment.getString(R.string.setup_error_validation_version_details);
                    break;
                case 3:
                    title = fragment.getString(R.string.setup_error_validation_unknown_host);
                    details = fragment.getString(R.string.setup_error_validation_unknown_host_details);
                    break;
                case 4:
                    title = fragment.getString(R.string.setup_error_validation_connection_error);
                    details = fragment.getString(R.string.setup_error_validation_connection_error_details);
                    break;
                case 10:
                    title = fragment.getString(R.string.setup_error_validation_source);
                    break;
                case 11:
                    title = fragment.getString(R.string.setup_error_validation_unknown);
                    details = fragment.getString(R.string.setup_error_validation_unknown_details);
                    break;
                case 12:
                    title = fragment.getString(R.string.setup_error_validation_host_empty);
                    break;
                case 13:
                    title = fragment.getString(R.string.setup_error_validation_port_empty);
                    break;
                case 14:
                    title = fragment.getString(R.string.setup_error_validation_playlist_parsing);
                    details = fragment.getString(R.string.setup_error_validation_playlist_parsing_details);
                    break;
                case 15:
                    title = fragment.getString(R.string.setup_error_validation_epg_loading);
                    details = fragment.getString(R.string.setup_error_validation_epg_load_details);
                    break;
                case 16:
                    title = fragment.getString(R.string.setup_error_validation_device);
                    details = fragment.getString(R.string.setup_error_validation_device_not_found_details);
                    break;
                case 17:
                    title = fragment.getString(R.string.setup_error_validation_device);
                    details = fragment.getString(R.string.setup_error_validation_device_mismatch_details);
                    break;
                default:
                    title = fragment.getString(R.string.setup_error_validation);
                    details = fragment.getString(R.string.setup_error_validation_details, errorCode);
                    break;
            }
            DeviceUtils.showErrorDialog(fragment.requireActivity(), title, details);
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(
                    sourceSettings.template.name,
                    getString(R.string.setup_input_description),
                    null,
                    DeviceUtils.getIcon(requireActivity(), false));
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder authentication = new GuidedAction.Builder(requireActivity());
            authentication.id(ACTION_BUTTON_NEXT);
            authentication.title(getString(R.string.setup_button_next));
            authentication.enabled(sourceSettings.isEditable());
            authentication.focusable(sourceSettings.isEditable());
            actions.add(authentication.build());

            authentication = new GuidedAction.Builder(requireActivity());
            authentication.id(ACTION_BUTTON_BACK);
            authentication.title(getString(R.string.setup_button_back));
            authentication.enabled(sourceSettings.isEditable());
            authentication.focusable(sourceSettings.isEditable());
            actions.add(authentication.build());
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getParentFragmentManager();
            if (action.getId() == ACTION_ROW_LOCAL_PLAYLIST) {
                Intent i = new Intent(requireActivity(), PathSelectorActivity.class);
                // Mode 1 with an m3u/m3u8 filter. The selection arrives in pathLauncher's callback
                // set up in the constructor.
                i.putExtra("select_mode", 1);
                i.putExtra("select_description", getString(R.string.setup_select_local_playlist));
                ArrayList<String> filter = new ArrayList<>(Arrays.asList("m3u", "m3u8"));
                i.putStringArrayListExtra("file_filter", filter);
                pathLauncher.launch(i);
            } else if (action.getId() == ACTION_ROW_AUTH) {
                // This toggle sets secure, and the username, password and stream-auth rows enable
                // on secure. The whole list is therefore rebuilt, and the device and output rows
                // are refreshed as well.
                sourceSettings.secure = action.isChecked();
                onResume();
                notifyActionChanged(findActionPositionById(ACTION_ROW_DEVICE));
                notifyActionChanged(findActionPositionById(ACTION_ROW_XTREAM_CODES_OUTPUT));
            } else if (action.getId() == ACTION_ROW_INSECURE) {
                // The insecure row maps to authRequired and the stream-auth row maps to verified.
                sourceSettings.authRequired = action.isChecked();
            } else if (action.getId() == ACTION_ROW_STREAM_AUTH) {
                sourceSettings.verified = action.isChecked();
            } else if (action.getId() == ACTION_BUTTON_NEXT) {
                action.setEnabled(false);
                notifyButtonActionChanged(findButtonActionPositionById(action.getId()));
                FragmentManager fm = this.fragmentManager;
                FragmentTransaction ft = fm.beginTransaction();
                // The progress fragment covers the content during validation. showValidationError
                // removes it again.
                ft.add(android.R.id.content, stepFragment, null);
                ft.commit();

                // One cancellation check is shared by the source and every callback, so they all
                // see the same state.
                SetupCancellationCheck cancellationCheck = new SetupCancellationCheck(this);

                EpgSource dvrSource = sourceSettings.createSource(requireActivity(), cancellationCheck, true);

                SourceConfigCallback sourceConfigCallback = new SourceConfigCallback(this, cancellationCheck);

                // The callbacks are built innermost first: sync result, then source settings, then
                // source config. Each one is handed the one it leads to.
                SourceSettingsCallback sourceSettingsCallback = new SourceSettingsCallback(this, cancellationCheck, dvrSource, sourceConfigCallback);

                SyncResultCallback syncResultCallback = new SyncResultCallback(this, cancellationCheck, dvrSource, sourceSettingsCallback);
                // A false return feeds 11 into the chain right away, so the flow still finishes.
                // In showValidationError, 11 is the unknown-error case.
                if (!dvrSource.loadSettings(syncResultCallback)) {
                    syncResultCallback.onResult(11);
                }
            } else if (action.getId() == ACTION_BUTTON_BACK) {
                fragmentManager.popBackStack();
            } else if (action.hasSubActions()) {
                mLastActionId = action.getId();
            }
        }

        @Override
        public final void onGuidedActionEdited(GuidedAction action) {
            if (action.getId() == ACTION_ROW_HOST) {
                if (action.getEditTitle() != null) {
                    sourceSettings.setHost(action.getEditTitle().toString().trim());
                }
                // For input type 8, the host may carry its own port. If the resolved URL names
                // one, for example :8080, the port becomes 8080. The rows are then rebuilt so that
                // the port row's enabled state follows the host.
                if (sourceSettings.kind == 8) {
                    if (action.getEditTitle() != null) {
                        Uri url = Uri.parse(EpgSource.resolveUrl(action.getEditTitle().toString(), sourceSettings.template.scheme));
                        if (url.getPort() != -1)
                            sourceSettings.port = url.getPort();
                        onResume();
                        notifyActionChanged(findActionPositionById(ACTION_ROW_DEVICE));
                        notifyActionChanged(findActionPositionById(ACTION_ROW_XTREAM_CODES_OUTPUT));
                    }
                }
            } else if (action.getId() == ACTION_ROW_PORT) {
                if (action.getEditTitle() != null) {
                    try {
                        // An empty entry gives 0. A non-numeric or out-of-range entry such as
                        // "abc" or "99999999999" throws and also gives 0.
                        sourceSettings.port = TextUtils.isEmpty(action.getEditTitle().toString()) ? 0 : Integer.parseInt(action.getEditTitle().toString());
                    } catch (NumberFormatException e) {
                        sourceSettings.port = 0;
                    }
                }
            } else if (action.getId() == ACTION_ROW_USERNAME) {
                if (action.getEditTitle() != null) {
                    sourceSettings.username = action.getEditTitle().toString().trim();
                }
            } else if (action.getId() == ACTION_ROW_PASSWORD) {
                if (action.getEditTitle() != null) {
                    sourceSettings.password = action.getEditTitle().toString().trim();
                }
            } else if (action.getId() == ACTION_ROW_USER_AGENT) {
                if (action.getEditTitle() != null) {
                    // The user agent row is stored in token.
                    sourceSettings.token = action.getEditTitle().toString().trim();
                }
            } else {
                // Any other id is looked up among the template params. The first param with a
                // matching id takes the value, and an id with no match stores nothing.
                for (InputSource.InputParam param : (List<InputSource.InputParam>) sourceSettings.template.parameters) {
                    if (action.getId() == param.id) {
                        if (action.getEditTitle() != null) {
                            sourceSettings.options.put(param.key, action.getEditTitle().toString().trim());
                        }
                        break;
                    }
                }
            }

            super.onGuidedActionEdited(action);
        }

        @Override
        public final void onResume() {
            super.onResume();

            ArrayList<GuidedAction> actions = new ArrayList<>();

            if (sourceSettings.template.hasDevice) {
                GuidedAction.Builder device = new GuidedAction.Builder(requireActivity());
                device.id(ACTION_ROW_DEVICE);
                device.title(R.string.setup_input_select_device);
                device.subActions(deviceActions);
                actions.add(device.build());
            }
            if (sourceSettings.template.hasHost) {
                TextAction.TextActionBuilder host = new TextAction.TextActionBuilder(requireActivity());
                host.id(ACTION_ROW_HOST);
                host.title(sourceSettings.template.titleRes);
                host.text = getString(sourceSettings.template.descriptionRes);
                host.editTitle(sourceSettings.host);
                host.editable(true);
                host.inputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_URI);
                actions.add(host.build());
            }
            if (sourceSettings.template.hasPort) {
                TextAction.TextActionBuilder port = new TextAction.TextActionBuilder(requireActivity());
                port.id(ACTION_ROW_PORT);
                port.title(R.string.setup_input_port);
                port.text = getString(R.string.setup_input_port_description);
                port.editTitle(sourceSettings.port.toString());
                port.editable(true);
                port.inputType(InputType.TYPE_CLASS_NUMBER);
                // The port row can be edited only when the resolved host URL has no explicit port;
                // getPort() returns -1 in that case.
                port.enabled(Uri.parse(EpgSource.resolveUrl(sourceSettings.host, sourceSettings.template.scheme)).getPort() == -1);
                port.focusable(Uri.parse(EpgSource.resolveUrl(sourceSettings.host, sourceSettings.template.scheme)).getPort() == -1);
                actions.add(port.build());
            }
            if (sourceSettings.template.hasPlaylist) {
                GuidedAction.Builder pathSelect = new GuidedAction.Builder(requireActivity());
                pathSelect.id(ACTION_ROW_LOCAL_PLAYLIST);
                pathSelect.title(R.string.setup_input_playlist_local_host);
                actions.add(pathSelect.build());
            }
            if (sourceSettings.template.hasAuth) {
                GuidedAction.Builder authentication = new GuidedAction.Builder(requireActivity());
                authentication.id(ACTION_ROW_AUTH);
                authentication.title(R.string.setup_input_authentication);
                authentication.description(R.string.setup_input_authentication_description);
                authentication.checkSetId(-1);
                authentication.checked(sourceSettings.secure);
                actions.add(authentication.build());
            }
            if (sourceSettings.template.hasUsername) {
                TextAction.TextActionBuilder username = new TextAction.TextActionBuilder(requireActivity());
                username.id(ACTION_ROW_USERNAME);
                username.title(R.string.setup_input_username);
                username.text = getString(R.string.setup_input_username_description);
                username.editTitle(sourceSettings.username);
                username.editable(true);
                username.inputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_NORMAL);
                username.enabled(sourceSettings.secure);
                username.focusable(sourceSettings.secure);
                actions.add(username.build());
            }
            if (sourceSettings.template.hasPassword) {
                TextAction.TextActionBuilder password = new TextAction.TextActionBuilder(requireActivity());
                password.id(ACTION_ROW_PASSWORD);
                password.title(sourceSettings.template.pinTitleRes);
                password.text = getString(sourceSettings.template.pinDescriptionRes);
                password.editTitle(sourceSettings.password);
                password.editable(true);
                password.inputType(InputType.TYPE_CLASS_TEXT
                        | (sourceSettings.isEditable() ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
                // The password row is usable if the password is optional or the authentication
                // toggle is on.
                password.enabled(sourceSettings.template.passwordOptional || sourceSettings.secure);
                password.focusable(sourceSettings.template.passwordOptional || sourceSettings.secure);
                actions.add(password.build());
            }
            if (sourceSettings.template.hasInsecure) {
                GuidedAction.Builder insecure = new GuidedAction.Builder(requireActivity());
                insecure.id(ACTION_ROW_INSECURE);
                insecure.title(R.string.setup_input_allow_insecure);
                insecure.description(R.string.setup_input_allow_insecure_description);
                insecure.checkSetId(-1);
                insecure.checked(sourceSettings.authRequired);
                actions.add(insecure.build());
            }
            if (sourceSettings.template.hasStreamAuth) {
                GuidedAction.Builder authentication = new GuidedAction.Builder(requireActivity());
                authentication.id(ACTION_ROW_STREAM_AUTH);
                authentication.title(R.string.setup_input_stream_authentication);
                authentication.description(R.string.setup_input_stream_authentication_description);
                authentication.checkSetId(-1);
                authentication.checked(sourceSettings.verified);
                authentication.enabled(sourceSettings.secure);
                authentication.focusable(sourceSettings.secure);
                actions.add(authentication.build());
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
                    GuidedAction outputAction = new GuidedAction.Builder(requireActivity()).id(outputId).title(value.getValue()).build();
                    outputActions.add(outputAction);
                    // An output is preselected when its key equals deviceId. If nothing matches,
                    // selectedOutput keeps its earlier value, or falls back to the first entry
                    // when it is still null.
                    if (value.getKey().equals(sourceSettings.deviceId))
                        selectedOutput = new AbstractMap.SimpleEntry<>(value.getKey(), value.getValue());
                }
                if (selectedOutput == null)
                    selectedOutput = options.entrySet().iterator().next();
                GuidedAction.Builder xtreamOutput = new GuidedAction.Builder(requireActivity());
                xtreamOutput.id(ACTION_ROW_XTREAM_CODES_OUTPUT);
                xtreamOutput.title(R.string.setup_input_xtream_codes_output);
                xtreamOutput.description(selectedOutput.getValue());
                xtreamOutput.subActions(outputActions);
                xtreamOutput.enabled(sourceSettings.template.tokenOptional);
                xtreamOutput.focusable(sourceSettings.template.tokenOptional);
                actions.add(xtreamOutput.build());
            }
            if (sourceSettings.template.hasUserAgent) {
                TextAction.TextActionBuilder userAgent = new TextAction.TextActionBuilder(requireActivity());
                userAgent.id(ACTION_ROW_USER_AGENT);
                userAgent.title(R.string.setup_input_useragent);
                userAgent.text = getString(R.string.setup_input_useragent_description);
                userAgent.editTitle(sourceSettings.token);
                userAgent.editable(true);
                userAgent.inputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_NORMAL);
                actions.add(userAgent.build());
            }
            // Only params of type 0 get a text row. The shown value comes from options, then from
            // a String default, and is otherwise "".
            for (InputSource.InputParam param : (List<InputSource.InputParam>) sourceSettings.template.parameters) {
                if (param.type == 0) {
                    TextAction.TextActionBuilder t = new TextAction.TextActionBuilder(requireActivity());
                    t.id(param.id);
                    t.title(param.titleRes);
                    t.text = getString(param.descriptionRes);
                    t.editTitle(sourceSettings.options.get(param.key) != null ? sourceSettings.options.get(param.key).toString() :
                            param.defaultValue instanceof String ? ((String) param.defaultValue) : "");
                    t.editable(true);
                    t.inputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_URI);
                    actions.add(t.build());
                }
            }

            setActions(actions);

            // A source that is not editable gets every row disabled after the list is set.
            if (!sourceSettings.isEditable()) {
                for (GuidedAction action : getActions()) {
                    action.setEnabled(true);
                    action.setFocusable(true);
                    notifyButtonActionChanged(findButtonActionPositionById(action.getId()));
                }
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            // Reads the "sync_internal" argument under that exact key, defaulting to 0.
            syncInterval = requireArguments().getInt("sync_internal", 0);
            sourceSettings = (SourceSettings) requireArguments().getParcelable("arg_source_settings");

            super.onCreate(savedInstanceState);

            fragmentManager = getParentFragmentManager();

            // Device discovery runs only for templates that have a device row. A progress fragment
            // is shown until the callback removes it.
            if (sourceSettings.template.hasDevice) {
                BackStackTag progressFragment = new BackStackTag();
                FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, progressFragment, null, 1)
                        .commit();

                EpgSource dvrSource = sourceSettings.createSource(requireActivity(), null, true);

                Activity hostActivity = requireActivity();
                ResultCallback deviceCallback = new ResultCallback() {
                    @Override
                    public final void onResult(Object o) {
                        // The list is filled and the progress removed only when the activity is
                        // neither destroyed nor finishing and isAdded() holds. Otherwise only a warning
                        // is logged and the progress fragment stays.
                        List result = (List) o;
                        if (!hostActivity.isDestroyed() && !hostActivity.isFinishing()) {
                            if (isAdded()) {
                                FragmentManager fm = fragmentManager;
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.remove(progressFragment);
                                ft.commitAllowingStateLoss();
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
                                        GuidedAction deviceAction = new GuidedAction.Builder(requireActivity()).id(deviceId).title(value).build();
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
                if (!dvrSource.loadTags(0, deviceCallback))
                    deviceCallback.onResult(null);
            }
        }

        @Override
        public final boolean onSubGuidedActionClicked(GuidedAction action) {
            GuidedAction selected = findActionById(mLastActionId);
            if (selected == null)
                return true;
            // A device choice becomes the host, and the host row, if present, shows the same name.
            if (selected.getId() == ACTION_ROW_DEVICE) {
                sourceSettings.setHost(deviceNames.get((int) action.getId()));
                GuidedAction hostAction = findActionById(ACTION_ROW_HOST);
                if (hostAction != null) {
                    hostAction.setDescription(deviceNames.get((int) action.getId()));
                    hostAction.setEditTitle(deviceNames.get((int) action.getId()));
                    notifyActionChanged(findActionPositionById(hostAction.getId()));
                }
            } else {
                // An output choice stores its key in deviceId. Every other parent row only shows
                // the chosen label.
                if (selected.getId() == ACTION_ROW_XTREAM_CODES_OUTPUT) {
                    selectedOutput = outputOptions.get((int) action.getId());
                    sourceSettings.deviceId = selectedOutput.getKey();
                }
                selected.setDescription(action.getTitle());
                notifyActionChanged(findActionPositionById(selected.getId()));
            }
            return true;
        }
    }

    
    public static class CategoryStep extends GuidedStepSupportFragment {
        public int syncInterval;
        
        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            RTX.loadSources(sourceSettingsById);
            if (sourceSettingsById.isEmpty()) {
                GuidedAction.Builder w = new GuidedAction.Builder(requireActivity());
                w.title("Panel DNS unavailable");
                w.description("Check the external panel and connection, then select Retry.");
                // This row is informational only.
                w.enabled(false);
                actions.add(w.build());
                return;
            }
            for (Integer sourceId : sourceSettingsById.keySet()) {
                InputSource d = sourceSettingsById.get(sourceId);
                // Disabled sources never get a row, so they cannot be chosen.
                if (!d.enabled)
                    continue;
                String name = d.name;
                String description = d.description;
                // With a description, "News" becomes "News (HD)".
                if (description != null)
                    name = name + " (" + description + ")";
                GuidedAction.Builder w = new GuidedAction.Builder(requireActivity());
                w.id(sourceId);
                // checkbox check set
                w.checkSetId(1);
                w.title(name);
                w.description("");
                actions.add(w.build());
            }
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // This mirrors the empty check in O1. A failed load shows only Retry, with no Next or
            // Back.
            if (sourceSettingsById.isEmpty()) {
                GuidedAction.Builder w = new GuidedAction.Builder(requireActivity());
                w.id(103L);
                w.title("Retry panel");
                actions.add(w.build());
                return;
            }
            GuidedAction.Builder w = new GuidedAction.Builder(requireActivity());
            w.id(100L);
            w.title(se.quanotec.sparkle.R.string.setup_button_next);
            actions.add(w.build());

            w = new GuidedAction.Builder(requireActivity());
            w.id(101L);
            actions.add(w.title(se.quanotec.sparkle.R.string.setup_button_back).build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle b) {
            String title = getString(se.quanotec.sparkle.R.string.setup_source_add);
            String description = getString(se.quanotec.sparkle.R.string.setup_source_add_description);
            String breadcrumb = DeviceUtils.getAppName(requireActivity(), false);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            // Retry is handled first and returns without touching the fragment manager.
            if (action.getId() == 103L) {
                PanelGate.retry(requireActivity());
                return;
            }
            FragmentManager f = getParentFragmentManager();
            long id = action.getId();
            if (id == 100L) {
                SourceSettings p = null;
                // Only the first checked row becomes a SourceSettings. Any later checked rows are
                // ignored.
                for (GuidedAction a : getActions())
                    if (a.isChecked()) {
                        // first unused source index
                        int n = 0;
                        // Takes the lowest index that findById does not return; if 0 and 1 are
                        // taken and 2 is free, n is 2.
                        while (findById(n) != null)
                            n++;
                        // The row id was set from an Integer source id, so casting it back to int
                        // gives the same map key.
                        p = new SourceSettings(requireActivity(), n, (int) a.getId(),
                                sourceSettingsById.get(Integer.valueOf((int) a.getId())));
                        break;
                    }
                    
                // If no row is checked, Next does nothing.
                if (p != null) {
                    Bundle args = new Bundle();
                    // This key must match the one read in d1, or the interval falls back to 0.
                    args.putInt("sync_internal", syncInterval);
                    args.putParcelable("arg_source_settings", p);
                    
                    DvrSettingsFragment f2 = new DvrSettingsFragment();
                    f2.setArguments(args);
                    GuidedStepSupportFragment.add(f, f2);
                }
            } else if (id == 101L) {
                f.popBackStack();
            }
        }
        
        @Override
        public final void onCreate(Bundle b) {
            Bundle args = requireArguments();
            syncInterval = args.getInt("sync_internal", 0);
            super.onCreate(b);
        }
    }
}
