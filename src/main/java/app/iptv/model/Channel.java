/*
 * Record of one TV channel whose fields, apart from the deprecated favorite flag, are final and
 * may each be null. A channel is made through the fifteen-argument constructor or through Builder,
 * whose public fields mirror it one-to-one. toBuilder plus build give a copy, edit and rebuild
 * round trip, which is how a value is changed. The categories array is passed by reference at
 * every step, so a channel, its builders and callers of getCategories can share one array. isEmpty
 * reports the all-null case, which ChannelRegistry.removeEmptyChannels uses to drop such entries.
 */
package app.iptv.model;

/*
 * Описание канала.
 */
public final class Channel {

    /**
     * Unlike every other field it is not final, and it is not set by the constructor, not copied
     * by toBuilder and not checked by isEmpty.
     */
    @Deprecated
    private Boolean Favorite;

    private final String ChannelId;
    private final String EpgId;
    private final String Name;
    private final String Number;
    private final Integer Type;
    private final String Logotype;
    private final Integer LogotypeStyle;
    private final String ContentRating;
    /**
     * Stored as received, so a caller that keeps the array it passed in can still change its
     * elements.
     */
    private final String[] Categories;
    private final Boolean RecordingProhibited;
    private final Boolean TimeshiftProhibited;
    private final Integer CatchupDays;
    private final Boolean Browsable;
    private final Long EpgShiftTime;
    private final Integer SortOrder;

    /**
     * Assigns each argument directly, with no validation, null checks or copying; Builder.build
     * supplies the arguments in this order.
     */
    public Channel(String channelId, String epgId, String name, String number, Integer type, String logotype, Integer logotypeStyle, String contentRating, String[] categories, Boolean recordingProhibited, Boolean timeshiftProhibited, Integer catchupDays, Boolean browsable, Long epgShiftTime, Integer sortOrder)
    {
        ChannelId = channelId;
        EpgId = epgId;
        Name = name;
        Number = number;
        Type = type;
        Logotype = logotype;
        LogotypeStyle = logotypeStyle;
        ContentRating = contentRating;
        Categories = categories;
        RecordingProhibited = recordingProhibited;
        TimeshiftProhibited = timeshiftProhibited;
        CatchupDays = catchupDays;
        Browsable = browsable;
        EpgShiftTime = epgShiftTime;
        SortOrder = sortOrder;
    }

    /**
     * Copies all fifteen final fields into a fresh Builder and leaves out the favorite flag. The
     * categories array is shared rather than cloned, so setting builder.categories[0] also changes
     * the categories of this channel.
     */
    public static Builder toBuilder(Channel channel)
    {
        Builder builder = new Builder();
        builder.channelId = channel.ChannelId;
        builder.epgId = channel.EpgId;
        builder.name = channel.Name;
        builder.number = channel.Number;
        builder.type = channel.Type;
        builder.logotype = channel.Logotype;
        builder.logotypeStyle = channel.LogotypeStyle;
        builder.contentRating = channel.ContentRating;
        builder.categories = channel.Categories;
        builder.recordingProhibited = channel.RecordingProhibited;
        builder.timeshiftProhibited = channel.TimeshiftProhibited;
        builder.catchupDays = channel.CatchupDays;
        builder.browsable = channel.Browsable;
        builder.epgShiftTime = channel.EpgShiftTime;
        builder.sortOrder = channel.SortOrder;
        return builder;
    }

    public final Boolean getBrowsable()
    {
        return Browsable;
    }

    public final Integer getCatchupDays()
    {
        return CatchupDays;
    }

    /*
     * Список категорий.
     */
    public final String[] getCategories()
    {
        // Returns the stored array itself, not a copy.
        return Categories;
    }

    /*
     * Идентификатор канала.
     */
    public final String getChannelId()
    {
        return ChannelId;
    }

    /*
     * Рейтинг по возрасту.
     */
    public final String getContentRating()
    {
        return ContentRating;
    }

    /*
     * Идентификатор источника телепрограммы.
     */
    public final String getEpgId()
    {
        return EpgId;
    }

    public final Long getEpgShiftTime()
    {
        return EpgShiftTime;
    }

    /*
     * Канал находится в избранном.
     */
    @Deprecated
    public final Boolean getFavorite()
    {
        return Favorite;
    }

    /*
     * Логотип канала.
     */
    public final String getLogotype()
    {
        return Logotype;
    }

    public final Integer getLogotypeStyle()
    {
        return LogotypeStyle;
    }

    /*
     * Имя канала.
     */
    public final String getName()
    {
        return Name;
    }

    /*
     * Номер канала.
     */
    public final String getNumber()
    {
        return Number;
    }

    public final Boolean getRecordingProhibited()
    {
        return RecordingProhibited;
    }

    public final Integer getSortOrder()
    {
        return SortOrder;
    }

    public final Boolean getTimeshiftProhibited()
    {
        return TimeshiftProhibited;
    }

    /**
     * True only when all fifteen constructor-set fields are null; the favorite flag is not
     * checked. A zero-length categories array or an empty name string counts as a value, so a
     * channel holding either is not empty.
     */
    public final boolean isEmpty()
    {
        return ChannelId == null
                && EpgId == null
                && Name == null
                && Number == null
                && Type == null
                && Logotype == null
                && LogotypeStyle == null
                && ContentRating == null
                && Categories == null
                && RecordingProhibited == null
                && TimeshiftProhibited == null
                && CatchupDays == null
                && Browsable == null
                && EpgShiftTime == null
                && SortOrder == null;
    }

    /**
     * Mutable holder whose fields all start null and can be set in any order. The same builder may
     * be built more than once, and each build produces a separate Channel from the current values.
     */
    public final static class Builder
    {

        public String channelId;
        public String epgId;
        public String name;
        public String number;
        public Integer type;
        public String logotype;
        public Integer logotypeStyle;
        public String contentRating;
        public String[] categories;
        public Boolean recordingProhibited;
        public Boolean timeshiftProhibited;
        public Integer catchupDays;
        public Boolean browsable;
        public Long epgShiftTime;
        public Integer sortOrder;

        /**
         * Arguments follow the constructor's order, so a builder with nothing assigned yields a
         * channel whose isEmpty is true.
         */
        public final Channel build()
        {
            return new Channel(
                    channelId,
                    epgId,
                    name,
                    number,
                    type,
                    logotype,
                    logotypeStyle,
                    contentRating,
                    categories,
                    recordingProhibited,
                    timeshiftProhibited,
                    catchupDays,
                    browsable,
                    epgShiftTime,
                    sortOrder
            );
        }

    }

}
