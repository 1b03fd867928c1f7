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
import app.contract.ResultContract;
import com.renvavo.spark195.MODS.itam.RTX;
import se.quanotec.sparkle.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
                entries = (List) jsonParser.fromJsonType(entriesJson, new ChannelListTypeToken().type);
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
        public SourceSettings(androidx.fragment.app.y_2 context, int id, int kind, InputSource settings) {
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
            if(settings.usesDeviceUuid) {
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
         * Only Boolean.TRUE counts as configured. A null enabled means not configured.
         */
        public final boolean isConfigured() {
            return Boolean.TRUE.equals(enabled);
        }

        public final EpgSource createSource(androidx.fragment.app.y_2 context, PresenterRef presenterCallback, boolean usageTracking) {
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
    public static class SourcesFragment extends androidx.leanback.app.g_2 {
        /**
         * Starts at -1, below any valid list index.
         */
        public int selectedIndex = -1;
        public long lastTimestamp;
        public SourceSettings currentSource;

        public final androidx.fragment.app.r_2 pickFolderLauncher;
        public final androidx.fragment.app.r_2 exportLauncher;

        /**
         * Both result callbacks are wired up here in the constructor, each with its own
         * ResultContract.
         */
        public SourcesFragment() {
            ResultContract pickFolderContract = new ResultContract();
            pickFolderLauncher = (androidx.fragment.app.r_2) t1(
                    new androidx.activity.result.b_2() {
                        @Override
                        public final void a(Object o) {
                            androidx.activity.result.a_2 result = (androidx.activity.result.a_2) o;
                            // The callback goes on only for a non-null result whose code is -1 and
                            // which carries an Intent. Any other result is dropped without
                            // feedback.
                            if (result != null && result.s == -1) {
                                Intent data = result.t;
                                if (data != null) {
                                    // The restore runs on a new plain Thread, so the task must not
                                    // touch views directly.
                                    new Thread(new RestoreConfigurationTask(SourcesFragment.this, data)).start();
                                }
                            }
                        }
                    },
                    pickFolderContract);

            ResultContract exportContract = new ResultContract();
            exportLauncher = (androidx.fragment.app.r_2) t1(
                    new androidx.activity.result.b_2() {
                        @Override
                        public final void a(Object o) {
                            androidx.activity.result.a_2 result = (androidx.activity.result.a_2) o;
                            if (result != null && result.s == -1) {
                                Intent data = result.t;
                                if (data != null) {
                                    // Same rule as the restore callback: only a -1 result with
                                    // data starts the export, on its own thread.
                                    new Thread(new ExportConfigurationTask(SourcesFragment.this, data)).start();
                                }
                            }
                        }
                    },
                    exportContract);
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
    public static final ArrayList allSourceSettings = new ArrayList();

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

        androidx.leanback.app.g_2.D1(this, new SourcesFragment());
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
        if(y().E() == 0 &&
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

}
