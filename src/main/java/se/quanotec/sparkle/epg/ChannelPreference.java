package se.quanotec.sparkle.epg;

import androidx.preference.SwitchPreference;

import java.util.Objects;

import model.Channel;

public final class ChannelPreference extends SwitchPreference {
    public final Channel channel;

    public ChannelPreference(androidx.fragment.app.y_2 context, Channel channel) {
        super(context, null);
        this.channel = channel;
    }

    @Override
    public final void s(f4.h_2 holder) {
        // Checked unless the channel is hidden
        g0 = !Objects.equals(this.channel.browsable, 0);
        super.s(holder);
    }
}
