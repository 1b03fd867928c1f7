/*
 * Holds one channel tag as nullable fields, a few of which have getters.
 */
package api.tvheadend;

import com.google.gson.annotations.SerializedName;

public class ChannelTag {
    private String comment;
    private Boolean enabled;

    public final Boolean getEnabled() {
        return enabled;
    }

    private String icon;
    private String icon_public_url;
    private Integer index;

    public final Integer getIndex() {
        return index;
    }

    private Boolean internal;

    public final Boolean getInternal() {
        return internal;
    }

    private String name;

    public final String getName() {
        return name;
    }

    @SuppressWarnings("unused")
    @SerializedName("private")
    private Boolean priv;
    @SuppressWarnings("unused")
    private Boolean titled_icon;
    private String uuid;

    public final String getUuid() {
        return uuid;
    }
}
