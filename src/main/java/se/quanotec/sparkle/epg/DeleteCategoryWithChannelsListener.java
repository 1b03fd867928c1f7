/*
 * Deletes a category from the tag registry and from every channel that lists it, across all
 * sources from getSourceIds(false). For each source, channels holding the category id are rebuilt
 * without it and written back into the channel map, and the details are saved once if any channel
 * changed. The tag is then removed and the registry is stored as the custom category set for the
 * entry's source. A category sync follows, and it finishes the activity when done. Any exception
 * shows an error and enables the preferences again.
 */
package se.quanotec.sparkle.epg;

import android.util.Log;

import androidx.preference.Preference;

import app.epg2.EpgSource;
import app.iptv.model.Channel;
import app.iptv.model.TagRegistryImpl;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.sourcefactory.ChannelKind;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import se.quanotec.sparkle.R;

/**
 * Delete the category from the tags registry, as well as from the categories of all channels.
 */
public final class DeleteCategoryWithChannelsListener implements Preference.OnPreferenceClickListener {
  public final CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences editor;

  public DeleteCategoryWithChannelsListener(CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences editor) {
    this.editor = editor;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    boolean result = false;

    // Requires a TagRegistryImpl because the registry is cast to it for setCategoryCustom; any
    // other registry makes the click return false.
    if (editor.tagRegistry instanceof TagRegistryImpl && editor.tagRegistry.getTags().containsKey(editor.channelEntry.categoryId)) {
      editor.setPreferencesEnabled(false);
      try {
        for (int sourceId : editor.tvSettings.getSourceIds(false)) {
          EpgSource source = ChannelKind.createRecord(editor.requireActivity(), new TvSettings(editor.requireActivity()), null, sourceId);
          // A source that cannot be created is skipped, so the delete still goes on for the other
          // sources.
          if (source == null) {
            continue;
          }

          boolean dirty = false;
          for (String serviceId : source.getChannelDetails().getChannels().keySet()) {
            Channel channel = source.getChannelDetails().getChannel(serviceId);
            if (channel.getCategories() != null && Arrays.asList(channel.getCategories()).contains(editor.channelEntry.categoryId)) {
              // Copying into a HashSet drops the id along with any duplicate entries, and the
              // original category order is not kept.
              Set<String> newCategories = new HashSet<>();
              Collections.addAll(newCategories, channel.getCategories());
              newCategories.remove(editor.channelEntry.categoryId);

              Channel.Builder builder = Channel.toBuilder(channel);
              // A channel left with no categories gets null rather than an empty array, which the
              // null check above already handles.
              builder.categories = newCategories.size() > 0 ? newCategories.toArray(new String[0]) : null;
              channel = builder.build();

              // The rebuilt channel replaces the old one under the same service id, and dirty
              // marks the source for one save.
              source.getChannelDetails().getChannels().put(serviceId, channel);
              dirty = true;
            }
          }

          if (dirty) {
            source.saveChannelDetails();
          }
        }

        // The tag is removed only after every source is processed, so a failure part-way leaves
        // the tag in place while sources saved earlier stay without the category.
        editor.tagRegistry.getTags().remove(editor.channelEntry.categoryId);

        Long id = editor.channelEntry.sourceId;
        editor.tvSettings.setCategoryCustom(id != null ? Integer.valueOf(id.intValue()) : null, (TagRegistryImpl) editor.tagRegistry);

        // Refresh the categories, then finish the activity
        CategoryEditActivity.startCategoriesSync(editor.requireActivity(), editor.syncInternal, new Runnable() {

          @Override
          public void run() {
            editor.requireActivity().finish();
          }
        });

        result = true;
      } catch (Exception e) {
        DeviceUtils.showMessage(editor.requireActivity(), editor.getString(R.string.category_edit_error), null);
        Log.e("se.quanotec.sparkle.epg.CategoryEditActivity", "Error while deleting category", e);
        editor.setPreferencesEnabled(true);
        result = true;
      }
    }

    return result;
  }
}
