/*
 * Holds one channel's settings; only a few fields have getters and the rest are stored unread.
 * Getters return fields unchanged, so boxed and string values may be null.
 */
package api.tvheadend;

import java.util.Arrays;
import java.util.List;

public class Channel {
    private Boolean autoname;
    private String bouquet;
    @SuppressWarnings("unused")
    private Integer dvr_pre_time;
    @SuppressWarnings("unused")
    private Integer dvr_pst_time;

    private Boolean enabled;

    public final Boolean getEnabled() {
        return enabled;
    }

    @SuppressWarnings("unused")
    private Integer epg_running;
    @SuppressWarnings("unused")
    private Boolean epgauto;
    @SuppressWarnings("unused")
    private String icon;
    private String icon_public_url;

    public final String getIconPublicUrl() {
        return icon_public_url;
    }

    private String name;

    public final String getName() {
        return name;
    }

    private String number;

    public final String getNumber() {
        return number;
    }

    private String[] services;
    private String[] tags;

    public final List<String> getTags() {
        // Unlike the null-guarded list getters in the subtitles classes, this throws
        // NullPointerException when tags was never set; the list is fixed size and writes go
        // through to the array.
        return Arrays.asList(tags);
    }

    @SuppressWarnings("unused")
    private String uuid;

    public final String getUuid() {
        return uuid;
    }
}
