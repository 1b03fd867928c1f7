/*
 * Presents one channel as a switch row whose checked state is recomputed from the channel's
 * browsable value on every bind, so the row follows the held Channel rather than any stored
 * preference value.
 */
package se.quanotec.sparkle.epg;

import androidx.preference.SwitchPreference;

import java.util.Objects;

import app.catalog.provider.Channel;

public final class ChannelPreference extends SwitchPreference {
    public final Channel channel;

    public ChannelPreference(androidx.fragment.app.FragmentActivity context, Channel channel) {
        super(context, null);
        this.channel = channel;
    }

    @Override
    public final void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
        // Checked unless the channel is hidden
        mChecked = !Objects.equals(this.channel.browsable, 0);
        super.onBindViewHolder(holder);
    }
}
