/*
 * Handles key, selection, long-click and focus events on the guide's category list; all state
 * lives on the owner fragment. While a move is in progress (owner.selectedCategoryId and
 * selectedSourcePosition both set), up and down keys shift the entry inside owner.categoryItems.
 * Enter saves the new order both into per-source TagRegistry overrides in TvSettings and as
 * sort_order updates in the category table. Back or a failed save moves the entry back to where it
 * started. Selecting an item posts a category reload on owner.dataHandler, and a long click opens
 * the category options dialog.
 */
package app.epg;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.iptv.model.TagRegistry;
import app.iptv.model.Tag;
import app.catalog.provider.ChannelEntry;
import app.db.CategoryContract;
import app.settings.UriHelper;
import app.ui.HeaderItem;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.quanotec.sparkle.R;

/**
 *  A listener class for handling channel category item list updates.
 */
public final class CategoryOptionsListener implements ItemList.ItemListener
{
    /**
     * Fragment that holds the category list, its items, the move-mode fields and the settings this
     * listener reads and changes.
     */
    public final ProgramGuideFragment owner;

    /**
     *  Creates a new category options listener.
     *
     * @param owner The managing fragment.
     */
    public CategoryOptionsListener(ProgramGuideFragment owner) {
        this.owner = owner;
    }

    /**
     *  Returns the item view at a given index.
     *
     * @param position The item position.
     *
     * @return The item view or <code>null</code> if no view was found.
     */
    @Override
    public final View findItemView(int position) {
        // Always null, so the item list never gets a view from this listener.
        return null;
    }

    /**
     *  Handles the item key event.
     *
     * @param position The item position.
     * @param item The focused item.
     * @param event The key event.
     *
     * @return The boolean result.
     */
    @Override
    public final boolean onItemKeyEvent(int position, Object item, KeyEvent event)
    {
        // Get category list
        final ArrayList items = owner.categoryItems;
        // Move or swap category?
        if (owner.selectedCategoryId != null && owner.selectedSourcePosition != null && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Only reached on ACTION_DOWN while a move is in progress; every other event goes to
            // ProgramGuideFragment.handleBackKey.
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                {
                    //
                    // Store the new category sort order
                    //
                    ProgramGuideManager loader = owner.guideController;
                    // sourcePosition is where the moved category started, and position is where
                    // up/down keys have left it.
                    int sourcePosition = owner.selectedSourcePosition;
                    TvSettings settings = loader.settings;
                    try {
                        // All categories in stored order. The LinkedHashMap keeps that order for
                        // the loop below, and ids gives the index lookup used for the moved
                        // entry's new sort order.
                        ArrayList categories = loader.repository.loadChannels(true, UriHelper.buildCategoriesUri(null, true, true, null));
                        ArrayList visible = loader.getSources();
                        LinkedHashMap map = new LinkedHashMap<>();
                        ArrayList ids = new ArrayList<>();
                        for (ChannelEntry category : (ArrayList<ChannelEntry>) categories) {
                            map.put(category.id, category);
                            ids.add(category.id);
                        }
                        // The moved and target ids come from the loader's source list, which has
                        // not yet been rebuilt and so still reflects the order before this move.
                        long movedId = ((ChannelEntry) visible.get(sourcePosition)).id;
                        Long targetId = ((ChannelEntry) visible.get(position)).id;
                        long targetIdValue = targetId;
                        // Equal positions count as moving up (-1).
                        int direction;
                        if (position > sourcePosition) {
                            direction = 1;
                        } else {
                            direction = -1;
                        }
                        HashMap loadedSettings = new HashMap<>();
                        HashMap changedSettings = new HashMap<>();
                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        Iterator iterator = map.entrySet().iterator();
                        // order is the next slot for entries that are not moved. It skips one
                        // extra slot at the target: before the target when moving up, after it
                        // when moving down. The moved entry takes the target's old index. Example:
                        // moving A from 0 to 2 in [A,B,C,D] gives B0 C1 A2 D3, and moving D from 3
                        // to 1 gives A0 D1 B2 C3.
                        int order = 0;
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            if (direction < 0 && ((Long) entry.getKey()).longValue() == targetIdValue) {
                                order++;
                            }
                            // Writes only entries whose stored sortOrder differs from the computed
                            // one, so unchanged categories cause no settings or database work.
                            if (((Long) entry.getKey()).longValue() != movedId
                                    && !Integer.valueOf(order).equals(((ChannelEntry) entry.getValue()).sortOrder)
                                    || ((Long) entry.getKey()).longValue() == movedId
                                    && !Integer.valueOf(ids.indexOf(targetId)).equals(((ChannelEntry) entry.getValue()).sortOrder)) {
                                ChannelEntry value = (ChannelEntry) entry.getValue();
                                Long id = value.id;
                                String key = value.categoryId;
                                Long sourceId = value.sourceId;
                                int sortOrder;
                                if (id.longValue() == movedId) {
                                    sortOrder = ids.indexOf(targetId);
                                } else {
                                    sortOrder = order;
                                }
                                // Caches one TagRegistry per sourceId, so several categories of
                                // the same source are edited in a single registry; a null sourceId
                                // is a key as well.
                                TagRegistry categoryOrder = (TagRegistry) loadedSettings.get(sourceId);
                                if (categoryOrder == null) {
                                    Integer source;
                                    if (sourceId != null) {
                                        source = sourceId.intValue();
                                    } else {
                                        source = null;
                                    }
                                    categoryOrder = settings.getCategoryOverride(source);
                                    // A source without a stored override starts from an empty
                                    // registry.
                                    if (categoryOrder == null) {
                                        categoryOrder = new TagRegistry();
                                    }
                                    loadedSettings.put(sourceId, categoryOrder);
                                }
                                Tag current = categoryOrder.getTag(key);
                                // Copies the existing tag so that only its sortOrder changes.
                                Tag.Builder builder = current != null ? Tag.toBuilder(current) : new Tag.Builder();
                                Map<String, Tag> entries = categoryOrder.getTags();
                                builder.sortOrder = sortOrder;
                                entries.put(key, builder.build());
                                // Keyed by Integer to match setCategoryOverride; only registries
                                // that were actually changed are saved below.
                                changedSettings.put(sourceId != null ? Integer.valueOf(sourceId.intValue()) : null, categoryOrder);
                                long categoryId = value.id;
                                // Each changed category also gets an update of its own row, keyed
                                // by id, that writes the same sort order.
                                ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(
                                        ContentUris.withAppendedId(CategoryContract.CONTENT_URI, categoryId));
                                Integer sortValue = sortOrder;
                                ContentValues values = new ContentValues();
                                values.put("sort_order", sortValue);
                                operations.add(operation.withValues(values).build());
                            }
                            if (direction > 0 && ((Long) entry.getKey()).longValue() == targetIdValue) {
                                order++;
                            }
                            if (((Long) entry.getKey()).longValue() != movedId) {
                                order++;
                            }
                        }
                        for (Map.Entry entry : (Set<Map.Entry>) changedSettings.entrySet()) {
                            settings.setCategoryOverride((Integer) entry.getKey(), (TagRegistry) entry.getValue());
                        }
                        if (!operations.isEmpty()) {
                            // Applied in batches of up to 1000 through the loader's resolver, and
                            // skipped when nothing changed.
                            ContentHelper.applyBatchOperations("se.quanotec.sparkle.base", operations,
                                    new ContentHelper.BatchSize(1000), loader.resolver, null);
                        }
                        // Clearing the cached sources makes getSources reload them in the new
                        // order after listeners are notified.
                        loader.sources = null;
                        loader.refreshListeners();
                        loader.getSources();
                    } catch (Exception e) {
                        // On failure, the break skips updating selectedSourcePosition, so the
                        // revert below moves the entry back to its start.
                        Log.e("eh.m1", "Error while changing sort order", e);
                        Context context = loader.activity;
                        DeviceUtils.showMessage(context, context.getString(R.string.notification_error), null);
                        break;
                    }
                    // Select 'new' position
                    owner.selectedSourcePosition = position;
                    // Break out
                    break;
                }

                // Stays in move mode; the key is consumed and only the displayed order changes.
                case KeyEvent.KEYCODE_DPAD_UP:
                    //
                    // Move category
                    //
                    items.add(Math.max(0, position - 1), items.remove(position));
                    owner.categoryList.setItems(items);
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    //
                    // Move category
                    //
                    items.add(Math.min(items.size() - 1, position + 1), items.remove(position));
                    owner.categoryList.setItems(items);
                    return true;

                // Back falls through to the revert block, restoring the starting position.
                case KeyEvent.KEYCODE_BACK:
                    //
                    // Abort category selection and reset order
                    //
                    break;

                // Any other key is swallowed while moving.
                default:
                    return true;
            }

            // Revert selection
            if (position != owner.selectedSourcePosition)
            {
                // Moves the entry from where it is now back to selectedSourcePosition. After a
                // successful save the two are equal, so nothing moves.
                items.add(owner.selectedSourcePosition, items.remove(position));
                // Update list
                owner.categoryList.setItems(items);
                // Reset position
                position = owner.selectedSourcePosition;
            }

            // Reset state
            owner.selectedCategoryId = null;
            // Clearing both fields ends move mode, so later keys take the default path.
            owner.selectedSourcePosition = null;
            // Update headers
            if (owner.categoryList.getAdapter() != null) {
                // Rebinds the entry at its final position so its view reflects the cleared move
                // state.
                owner.categoryList.getAdapter().notifyItemChanged(position);
            }

            // Done
            return true;
        }
        else {
            // Use default handling
            return ProgramGuideFragment.handleBackKey(owner, event);
        }
    }

    /**
     *  Handles item selection.
     *
     * @param position The item position.
     * @param item The selected item.
     *
     * @return The boolean result.
     */
    @Override
    public final boolean onItemSelect(int position, Object item)
    {
        // Ignore unless one of the lists has focus
        Handler handler = owner.dataHandler;
        // Selections made while neither list has focus are ignored.
        if (!owner.sourceList.hasFocus() && !owner.categoryList.hasFocus()) {
            return false;
        }
        // Reload categories
        Long key;
        // Source items pass their id as the reload key, except a source whose categoryId equals
        // this constant; that source and any other item pass null.
        if (item instanceof ProgramGuideFragment.SourceItem
                && !Objects.equals(((ProgramGuideFragment.SourceItem) item).source.categoryId, "8745f8b9-1532-4feb-9119-3f68393500a4")) {
            key = ((ProgramGuideFragment.SourceItem) item).id;
        } else {
            key = null;
        }
        ActionTask task = new ActionTask(this, 0, key);
        // The first selection after categoriesLoaded is set reloads at once; later ones wait 250
        // ms. Removing pending callbacks first means rapid scrolling runs only the last posted
        // task.
        int delay = owner.categoriesLoaded ? 0 : 250;
        owner.categoriesLoaded = false;
        // Swap categories
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(task, delay);
        return false;
    }

    /**
     *  Handles the item long click event.
     *
     * @param item The long-clicked item.
     *
     * @return The boolean result.
     */
    @Override
    public final boolean onItemLongClick(Object item) {
        // Only header items open the options dialog.
        if (!(item instanceof HeaderItem)) {
            return false;
        }

        // Edit only existing source categories
        Long categoryId;
        // Only source items supply a category id, which enables the edit button and is passed as
        // dialog_content.
        if (item instanceof ProgramGuideFragment.SourceItem) {
            categoryId = ((HeaderItem) item).id;
        } else {
            categoryId = null;
        }

        // Show category options dialog
        Intent intent = new Intent(owner.getActivity(), DialogActivity.class);
        intent.putExtra("dialog_description", owner.getActivity().getString(R.string.dialog_category_options));
        ArrayList rows = new ArrayList<>();
        // Moving is offered only in sort mode 0 and when there are at least two categories to
        // reorder.
        if (owner.settings.getCategorySortMode() == 0 && owner.categoryItems.size() > 1) {
            DialogActivity.ButtonRow moveRow = new DialogActivity.ButtonRow();
            moveRow.addButton(owner.getActivity().getString(R.string.dialog_category_options_move), "category_option_move");
            rows.add(moveRow);
        }
        DialogActivity.ButtonRow editRow = new DialogActivity.ButtonRow();
        if (categoryId != null) {
            editRow.addButton(owner.getActivity().getString(R.string.dialog_category_options_edit), "category_option_edit");
        }
        // The create button appears only when no provider is selected.
        if (owner.guideController.getSelectedProviderId() == null) {
            editRow.addButton(owner.getActivity().getString(R.string.dialog_category_options_create), "category_option_create");
        }
        // The edit row is added even if it has no buttons.
        rows.add(editRow);
        DialogActivity.ButtonRow manageRow = new DialogActivity.ButtonRow();
        manageRow.addButton(owner.getActivity().getString(R.string.dialog_category_options_manage), "category_option_manage");
        rows.add(manageRow);
        intent.putExtra("dialog_button_rows", rows);
        if (categoryId != null) {
            intent.putExtra("dialog_content", categoryId);
        }
        // The chosen option is delivered to the fragment's categoryLauncher result handler.
        owner.categoryLauncher.launch(intent);
        return true;
    }

    /**
     *  Handles item focus.
     *
     * @param viewHolder The item view.
     * @param position The item position.
     * @param item The focused item.
     */
    @Override
    public final void onItemFocus(View viewHolder, int position, Object item) {
        // Focus is handed to the owner's focusNextGroup with the focused view.
        owner.focusNextGroup(viewHolder);
    }

}
