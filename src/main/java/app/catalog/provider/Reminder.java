/*
 * Immutable reminder for a programme on a channel, with an id made at creation and kept by the
 * copy constructor.
 */
package app.catalog.provider;

import java.util.UUID;

public class Reminder {
    private final String ReminderId;
    private final Long ProgramId;
    private final String Name;
    private final String Description;
    private final Long ChannelId;
    private final String ChannelName;
    private final Long Start;
    private final Long Stop;

    public Reminder(Long programId, String name, String description, Long channelId, String channelName, Long start, Long stop) {
        // Each new reminder gets a fresh random UUID string, so two reminders for the same
        // programme still have different ids.
        ReminderId = UUID.randomUUID().toString();
        ProgramId = programId;
        Name = name;
        Description = description;
        ChannelId = channelId;
        ChannelName = channelName;
        Start = start;
        Stop = stop;
    }

    /**
     * Copies every field, including ReminderId, so the copy refers to the same reminder rather
     * than getting a new id.
     */
    public Reminder(Reminder reminder) {
        ReminderId = reminder.ReminderId;
        ProgramId = reminder.ProgramId;
        Name = reminder.Name;
        Description = reminder.Description;
        ChannelId = reminder.ChannelId;
        ChannelName = reminder.ChannelName;
        Start = reminder.Start;
        Stop = reminder.Stop;
    }

    public final Long getChannelId() {
        return this.ChannelId;
    }

    public final String getChannelName() {
        return this.ChannelName;
    }

    public final String getName() {
        return this.Name;
    }

    public final Long getProgramId() {
        return this.ProgramId;
    }

    public final String getReminderId() {
        return this.ReminderId;
    }

    public final Long getStart() {
        return this.Start;
    }

}
