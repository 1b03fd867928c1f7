/*
 * Channel record with twelve fields, of which only the channel number, id, image tags and name
 * have getters; the rest are stored but never read here.
 */
package app.api.model;

public class ChannelItem {
    private String ChannelId;
    private String ChannelNumber;
    private String ChannelType;
    private String Id;
    private ImageTags ImageTags;
    private Boolean IsFolder;
    private String LocationType;
    private String MediaType;
    private String Name;
    private String Number;
    private String ServerId;
    private String Type;

    /**
     * Reads ChannelNumber, not the separate Number field.
     */
    public final String getChannelNumber() {
        return this.ChannelNumber;
    }

    public final String getId() {
        return this.Id;
    }

    public final ImageTags getImageTags() {
        return this.ImageTags;
    }

    public final String getName() {
        return this.Name;
    }
}
