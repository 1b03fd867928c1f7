package api.tvheadend;

import ua.b_2;

/**
 * Only uuid has a getter. Every other field, including enabled, name and pathname, is held but
 * never read in this class.
 */
public class DvrConfig {
    /**
     * Java names cannot contain hyphens, so keys such as autorec-maxcount get underscore field
     * names, with the hyphenated form kept in the annotation.
     */
    @SuppressWarnings("unused")
    @b_2("autorec-maxcount")
    private Integer autorec_maxcount;

    @SuppressWarnings("unused")
    @b_2("autorec-maxsched")
    private Integer autorec_maxsched;

    @SuppressWarnings("unused")
    private Integer cache;

    @SuppressWarnings("unused")
    @b_2("channel-dir")
    private Boolean channel_dir;

    @SuppressWarnings("unused")
    @b_2("channel-in-title")
    private Boolean channel_in_title;

    @SuppressWarnings("unused")
    private String charset;

    @SuppressWarnings("unused")
    @b_2("clean-title")
    private Boolean clean_title;

    @SuppressWarnings("unused")
    private Boolean clone;

    @SuppressWarnings("unused")
    @b_2("date-in-title")
    private Boolean date_in_title;

    @SuppressWarnings("unused")
    @b_2("day-dir")
    private Boolean day_dir;

    /**
     * Permission values are held as plain Integer and are not parsed or converted here.
     */
    @SuppressWarnings("unused")
    @b_2("directory-permissions")
    private Integer directory_permissions;

    private Boolean enabled;

    @SuppressWarnings("unused")
    @b_2("epg-running")
    private Boolean epg_running;

    @SuppressWarnings("unused")
    @b_2("epg-update-window")
    private Integer epg_update_window;

    @SuppressWarnings("unused")
    @b_2("episode-in-title")
    private Boolean episode_in_title;

    @SuppressWarnings("unused")
    @b_2("file-permissions")
    private Integer file_permissions;

    private String name;

    @SuppressWarnings("unused")
    @b_2("omit-title")
    private Boolean omit_title;

    private String pathname;

    /**
     * The extra times are boxed Integer and are null when absent.
     */
    @SuppressWarnings("unused")
    @b_2("post-extra-time")
    private Integer post_extra_time;
    @SuppressWarnings("unused")
    @b_2("pre-extra-time")
    private Integer pre_extra_time;

    @SuppressWarnings("unused")
    private String profile;

    @SuppressWarnings("unused")
    @b_2("removal-days")
    private Integer removal_days;

    @SuppressWarnings("unused")
    @b_2("rerecord-errors")
    private Integer rerecord_errors;

    @SuppressWarnings("unused")
    @b_2("retention-days")
    private Integer retention_days;

    @SuppressWarnings("unused")
    @b_2("skip-commercials")
    private Boolean skip_commercials;

    @SuppressWarnings("unused")
    private String storage;

    /**
     * storage_mfree and storage_mused are Integer, so values above 2147483647 cannot fit.
     */
    @SuppressWarnings("unused")
    @b_2("storage-mfree")
    private Integer storage_mfree;

    @SuppressWarnings("unused")
    @b_2("storage-mused")
    private Integer storage_mused;

    @SuppressWarnings("unused")
    @b_2("subtitle-in-title")
    private Boolean subtitle_in_title;

    @SuppressWarnings("unused")
    @b_2("tag-files")
    private Boolean tag_files;

    @SuppressWarnings("unused")
    @b_2("time-in-title")
    private Boolean time_in_title;

    @SuppressWarnings("unused")
    @b_2("title-dir")
    private Boolean title_dir;

    private String uuid;

    public final String getUuid() {
        return uuid;
    }

    @SuppressWarnings("unused")
    @b_2("warm-time")
    private Integer warm_time;

    @SuppressWarnings("unused")
    @b_2("whitespace-in-title")
    private Boolean whitespace_in_title;

    @SuppressWarnings("unused")
    @b_2("windows-compatible-filenames")
    private Boolean windows_compatible_filenames;
}
