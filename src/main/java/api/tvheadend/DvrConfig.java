/*
 * Holds one recording configuration profile read from JSON. Most of its keys are hyphenated, which
 * cannot be Java identifiers, so each such field carries SerializedName with the exact key and an
 * underscore name in code; keys that are already valid identifiers map directly by field name.
 * Only the uuid has a getter, so every other setting is stored but not readable through this
 * class.
 */
package api.tvheadend;

import com.google.gson.annotations.SerializedName;

public class DvrConfig {
    @SuppressWarnings("unused")
    @SerializedName("autorec-maxcount")
    private Integer autorec_maxcount;

    @SuppressWarnings("unused")
    @SerializedName("autorec-maxsched")
    private Integer autorec_maxsched;

    @SuppressWarnings("unused")
    private Integer cache;

    @SuppressWarnings("unused")
    @SerializedName("channel-dir")
    private Boolean channel_dir;

    @SuppressWarnings("unused")
    @SerializedName("channel-in-title")
    private Boolean channel_in_title;

    @SuppressWarnings("unused")
    private String charset;

    @SuppressWarnings("unused")
    @SerializedName("clean-title")
    private Boolean clean_title;

    @SuppressWarnings("unused")
    private Boolean clone;

    @SuppressWarnings("unused")
    @SerializedName("date-in-title")
    private Boolean date_in_title;

    @SuppressWarnings("unused")
    @SerializedName("day-dir")
    private Boolean day_dir;

    @SuppressWarnings("unused")
    @SerializedName("directory-permissions")
    private Integer directory_permissions;

    /**
     * enabled, name and pathname have neither annotation nor getter, so they are filled from keys
     * of the same name but never read here.
     */
    private Boolean enabled;

    @SuppressWarnings("unused")
    @SerializedName("epg-running")
    private Boolean epg_running;

    @SuppressWarnings("unused")
    @SerializedName("epg-update-window")
    private Integer epg_update_window;

    @SuppressWarnings("unused")
    @SerializedName("episode-in-title")
    private Boolean episode_in_title;

    @SuppressWarnings("unused")
    @SerializedName("file-permissions")
    private Integer file_permissions;

    private String name;

    @SuppressWarnings("unused")
    @SerializedName("omit-title")
    private Boolean omit_title;

    private String pathname;

    @SuppressWarnings("unused")
    @SerializedName("post-extra-time")
    private Integer post_extra_time;
    @SuppressWarnings("unused")
    @SerializedName("pre-extra-time")
    private Integer pre_extra_time;

    @SuppressWarnings("unused")
    private String profile;

    @SuppressWarnings("unused")
    @SerializedName("removal-days")
    private Integer removal_days;

    @SuppressWarnings("unused")
    @SerializedName("rerecord-errors")
    private Integer rerecord_errors;

    @SuppressWarnings("unused")
    @SerializedName("retention-days")
    private Integer retention_days;

    @SuppressWarnings("unused")
    @SerializedName("skip-commercials")
    private Boolean skip_commercials;

    @SuppressWarnings("unused")
    private String storage;

    @SuppressWarnings("unused")
    @SerializedName("storage-mfree")
    private Integer storage_mfree;

    @SuppressWarnings("unused")
    @SerializedName("storage-mused")
    private Integer storage_mused;

    @SuppressWarnings("unused")
    @SerializedName("subtitle-in-title")
    private Boolean subtitle_in_title;

    @SuppressWarnings("unused")
    @SerializedName("tag-files")
    private Boolean tag_files;

    @SuppressWarnings("unused")
    @SerializedName("time-in-title")
    private Boolean time_in_title;

    @SuppressWarnings("unused")
    @SerializedName("title-dir")
    private Boolean title_dir;

    private String uuid;

    /**
     * The only getter in this class; returns null if the uuid key was missing.
     */
    public final String getUuid() {
        return uuid;
    }

    @SuppressWarnings("unused")
    @SerializedName("warm-time")
    private Integer warm_time;

    @SuppressWarnings("unused")
    @SerializedName("whitespace-in-title")
    private Boolean whitespace_in_title;

    @SuppressWarnings("unused")
    @SerializedName("windows-compatible-filenames")
    private Boolean windows_compatible_filenames;
}
