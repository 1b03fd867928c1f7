/*
 * Holds one channel edit fragment; SummaryEditPreference opens its logotype dialog through it when
 * set.
 */
package se.elvinix.tvlibrary.core.ui.editor;

public final class EditorHolder {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;

    public EditorHolder(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor) {
        this.editor = editor;
    }
}
