/*
 * Presents channel search results and adds a long-press menu to each card. On a long press over a
 * Channel, it builds one row of option buttons, choosing between adding and removing the favorite
 * and between category and favorite management from the channel's categories and the tag
 * registries. It then opens DialogActivity through the search fragment's result launcher, with the
 * channel id as content.
 */
package se.quanotec.sparkle;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Presenter;

import java.util.ArrayList;
import java.util.Arrays;

import app.catalog.provider.Channel;
import app.iptv.model.TagRegistry;
import app.settings.TvSettings;

import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.elvinix.tvlibrary.core.ui.multiview.ChannelPresenter;

public final class SearchResultPresenter extends ChannelPresenter {

    public final SearchActivity.SearchFragment searchActivity;

    public SearchResultPresenter(SearchActivity.SearchFragment searchActivity, FragmentActivity context, int cardStyle) {
        super(context, cardStyle);
        this.searchActivity = searchActivity;
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        viewHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Items other than Channel return false, so the long press is not consumed.
                if (item instanceof Channel channel) {
                    // Settings are built anew on each long press; one registry is read with null,
                    // the other with the channel's source id, which must be non-null for intValue.
                    TvSettings settings = new TvSettings(searchActivity.requireActivity());
                    TagRegistry allTags = settings.getTagRegistry(null);
                    TagRegistry sourceTags = settings.getTagRegistry(channel.sourceId.intValue());
                    DialogActivity.ButtonRow buttonRow = new DialogActivity.ButtonRow();
                    String[] categoryIds = channel.categories;
                    // Offer to remove the favorite category if the channel already has it
                    if (categoryIds != null && Arrays.asList(categoryIds).contains("668336a5-40c0-4a1d-a7d7-2d2b937baade")) {
                        buttonRow.addButton(searchActivity.requireActivity().getString(R.string.dialog_channel_options_remove_favorite), "remove_favorite");
                    } else {
                        buttonRow.addButton(searchActivity.requireActivity().getString(R.string.dialog_channel_options_add_favorite), "add_favorite");
                    }
                    // && binds tighter than ||: with 3 general tags the category buttons appear,
                    // while with 2 general tags and an empty or null source registry only the
                    // favorite management button is added.
                    if (allTags != null && allTags.getTags().size() > 2 || sourceTags != null && sourceTags.getTags().size() != 0) {
                        buttonRow.addButton(searchActivity.requireActivity().getString(R.string.dialog_channel_options_add_category), "add_category");
                        buttonRow.addButton(searchActivity.requireActivity().getString(R.string.dialog_channel_options_manage_category_channels),
                                "manage_category_channels");
                    } else {
                        buttonRow.addButton(searchActivity.requireActivity().getString(R.string.dialog_channel_options_manage_favorite_channels),
                                "manage_favorite_channels");
                    }
                    Intent intent = new Intent(searchActivity.requireActivity(), DialogActivity.class);
                    intent.putExtra("dialog_description", searchActivity.requireActivity().getString(R.string.dialog_channel_options));
                    // The dialog receives a list holding this single button row.
                    intent.putExtra("dialog_button_rows", new ArrayList<>(Arrays.asList(new DialogActivity.ButtonRow[]{buttonRow})));
                    intent.putExtra("dialog_content", channel.id);
                    // The outcome is delivered to the search fragment's result launcher.
                    searchActivity.resultLauncher.launch(intent);
                    return true;
                }
                return false;
            }
        });
    }
}
