/*
 * Handles the series category list: long clicks open an options dialog, focus and key events drive
 * navigation, and selection changes the shown category. Long-pressing a category can put the
 * fragment into a move mode, recorded in fragment.movingItem and fragment.movingPosition. While
 * that mode is on, onItemKeyEvent takes over D-pad keys to shift the row, and on confirm it
 * rewrites the sort order in both the per-source settings overrides and the content provider.
 * Back, or the end of a confirm, clears the move state. Selection is debounced on the fragment's
 * post handler before the main fragment is refreshed.
 */
package se.elvinix.tvlibrary.core.ui.vod;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.contenturi.SeriesCategoryContract;
import app.iptv.model.SeriesCategory;
import app.iptv.model.SeriesCategoryStore;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.quanotec.sparkle.R;
import app.settings2.DeviceUtils;
import app.ui.HeaderItem;
import logging.LogHelper;

/**
 * Item callback handler for the series categories list.
 */
public final class CategoryItemCallbacks implements ItemList.ItemListener {
    /**
     * Host fragment whose shared state (category rows, move state, settings, repository, handlers
     * and lists) every callback here reads or changes.
     */
    public final SeriesFragment fragment;

    public CategoryItemCallbacks(SeriesFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only HeaderItem rows get the options dialog, and returning true consumes the long click; any
     * other object returns false so the click is not consumed.
     */
    @Override
    public boolean onItemLongClick(Object object) {
        // Show options if applicable
        if (object instanceof HeaderItem) {
            long id = ((HeaderItem) object).id;
            Intent intent = new Intent(fragment.getHostActivity(), DialogActivity.class);
            intent.putExtra(
                    "dialog_description", fragment.getHostActivity().getString(R.string.series_dialog_category_options));

            List<DialogActivity.ButtonRow> rows = new ArrayList<>();

            // Move
            if (fragment.settings.getVodCategorySorting() == 0
                    && fragment.categoryRows.size() > 1) {
                // A Move button is offered only when the category sorting setting is 0 and there
                // are at least two category rows to reorder.
                DialogActivity.ButtonRow moveRow = new DialogActivity.ButtonRow();
                moveRow.addButton(
                        fragment.getHostActivity().getString(R.string.series_dialog_category_options_move), "category_move");
                rows.add(moveRow);
            }

            // Edit/Create
            DialogActivity.ButtonRow actionsRow = new DialogActivity.ButtonRow();

            // Only a positive id gets an Edit button, so a row with id 0 or below can't be edited.
            if (id > 0) {
                actionsRow.addButton(
                        fragment.getHostActivity().getString(R.string.series_dialog_category_options_edit), "category_edit");
            }
            // Creating a category is offered only when the list is not limited by
            // fragment.filterCategoryId.
            if (fragment.filterCategoryId == null) {
                actionsRow.addButton(
                        fragment.getHostActivity().getString(R.string.series_dialog_category_options_create), "category_create");
            }
            // The actions row is added even when it holds no buttons, for example when the id is
            // not positive and a filter is set.
            rows.add(actionsRow);

            // Manage
            DialogActivity.ButtonRow manageRow = new DialogActivity.ButtonRow();
            // Manage is the one button that every category's dialog gets.
            manageRow.addButton(
                    fragment.getHostActivity().getString(R.string.series_dialog_category_options_manage), "category_manage");
            rows.add(manageRow);

            // The list cast works because rows was created as an ArrayList.
            intent.putExtra("dialog_button_rows", (ArrayList<DialogActivity.ButtonRow>) rows);
            if (id > 0) {
                // The category id is passed only for positive ids, matching when the Edit button
                // is shown.
                intent.putExtra("dialog_content", id);
            }

            // The chosen button comes back through the fragment's categoryResultLauncher, not
            // through this class.
            fragment.categoryResultLauncher.launch(intent);
            return true;
        }

        return false;
    }

    @Override
    public void onItemFocus(View view, int position, Object object) {
        fragment.focusNextGroup(view);
    }

    /**
     * Here the position argument is compared with a focus direction: moving up from the first
     * category returns the search orb as the next focus target, and any other case returns null.
     */
    @Override
    public View findItemView(int position) {
        // Allow focus to jump between search orb and categories list
        if (fragment.categoriesList.getSelectedPosition() == 0 && position == View.FOCUS_UP) {
            return fragment.searchOrb;
        }

        return null;
    }

    /**
     * Consumes key-down events only while a move is in progress; every other event returns false.
     * During a move, every key-down event is consumed, including keys the switch does not handle.
     */
    @Override
    public boolean onItemKeyEvent(int position, Object object, KeyEvent keyEvent) {
        // This is the fragment's own list, not a copy, so each swap below reorders
        // fragment.categoryRows directly.
        ArrayList categoryItemsCopy = fragment.categoryRows;

        // Intercept key events when a category is being moved
        if (fragment.movingItem != null
                && fragment.movingPosition != null
                && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    // The swap target is clamped at 0, so pressing up on the first row swaps the
                    // row with itself and nothing changes.
                    Collections.swap(categoryItemsCopy, position, Math.max(0, position - 1));
                    fragment.categoriesList.setItems(categoryItemsCopy);
                } return true;
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    // Likewise, the target is clamped at the last index, so pressing down on the
                    // last row leaves the list as it is.
                    Collections.swap(categoryItemsCopy, position, Math.min(categoryItemsCopy.size() - 1, position + 1));
                    fragment.categoriesList.setItems(categoryItemsCopy);
                } return true;
                // Confirm persists the new order and then falls through into the Back case, which
                // ends the move.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER: {
                    // If the order has changed then save the new order
                    Context context = fragment.getHostActivity();
                    if (fragment.movingItem != null) {
                        boolean success = true;
                        try {
                            int index = 0;

                            // Add categories to map in sorted order
                            Map<Long, app.catalog.provider.SeriesCategory> sortedCategoriesMap = new LinkedHashMap<>();
                            // Collects every series category, using the null filter arguments, in
                            // the order the query returns, keyed by id. The LinkedHashMap keeps
                            // that order for the renumbering loop below.
                            for (app.catalog.provider.SeriesCategory category :
                                    fragment.repository.getSeriesCategories(SeriesCategoryContract
                                            .buildSeriesCategoryFilterUri(null, null, true, null))) {
                                sortedCategoriesMap.put(category.id, category);
                            }

                            // Indexes into the full ordered list; indexOf(currentCategoryId) gives
                            // the slot the moved category takes.
                            List<Long> sortedCategories = new ArrayList<>(sortedCategoriesMap.keySet());
                            // Re-queried with the fragment's source and filter, so it still has
                            // the order from before the move. fragment.movingPosition and position
                            // therefore pick out the moved category and the one now at its target
                            // slot.
                            List<app.catalog.provider.SeriesCategory> categories = fragment.repository.getSeriesCategories(
                                    SeriesCategoryContract.buildSeriesCategoryFilterUri(
                                            fragment.sourceId, true, true, fragment.filterCategoryId));
                            app.catalog.provider.SeriesCategory movingCategory = categories.get(fragment.movingPosition);
                            long movingCategoryId = movingCategory.id;
                            app.catalog.provider.SeriesCategory currentCategory = categories.get(position);
                            long currentCategoryId = currentCategory.id;

                            // Down moves give +1. Up moves, and no move at all (position equal to
                            // movingPosition), give -1.
                            int movingDirection = position - fragment.movingPosition > 0 ? 1 : -1;

                            // Update category settings and create batch
                            Map<Long, SeriesCategoryStore> loadedStores = new HashMap<>();
                            Map<Integer, SeriesCategoryStore> seriesCategoryStores = new HashMap<>();
                            ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                            // Renumbers every category: index counts slots for the others,
                            // skipping one slot for the moved category beside the target. Example
                            // down move, full list A,B,C,D, moving A from 0 to C's position 2: A
                            // gets indexOf(C)=2, B gets 0, C gets 1, the gap is skipped, and D
                            // gets 3, giving B,C,A,D. Example up move, D from 3 to B's position 1:
                            // A gets 0, a gap is skipped before B, B gets 2, C gets 3 and D gets
                            // 1, giving A,D,B,C.
                            for (Map.Entry<Long, app.catalog.provider.SeriesCategory> entry : sortedCategoriesMap.entrySet()) {
                                // On an up move, the slot before the target is left free for the
                                // moved category.
                                if (movingDirection < 0 && entry.getKey() == currentCategoryId) {
                                    index++;
                                }

                                // Only categories whose stored sortOrder differs from the new
                                // value are written. A null sortOrder never equals the Integer, so
                                // such a category always gets a value.
                                if ((entry.getKey() != movingCategoryId
                                        && !Integer.valueOf(index).equals(entry.getValue().sortOrder)) ||
                                        (entry.getKey() == movingCategoryId
                                                && !Integer.valueOf(sortedCategories.indexOf(currentCategoryId)).equals(entry.getValue().sortOrder))) {
                                    app.catalog.provider.SeriesCategory category = entry.getValue();
                                    Long categoryId = category.id;
                                    String seriesCategoryId = category.seriesCategoryId;
                                    Long categorySourceId = category.sourceId;
                                    // The moved category takes the target's index in the full
                                    // list; every other category takes the running index.
                                    int sortIndex = categoryId == movingCategoryId ? sortedCategories.indexOf(currentCategoryId) : index;

                                    // Set new sort order
                                    SeriesCategoryStore seriesCategories = loadedStores.get(categorySourceId);
                                    // Each source's override store is loaded at most once per save
                                    // and then reused, so all edits for one source go into the
                                    // same store. A source without overrides starts with an empty
                                    // store.
                                    if (seriesCategories == null) {
                                        // A null source id is passed on as a null key instead of
                                        // being unboxed.
                                        seriesCategories = fragment.settings.getSeriesCategoryOverride(categorySourceId != null ? categorySourceId.intValue() : null);
                                        if (seriesCategories == null) {
                                            seriesCategories = new SeriesCategoryStore();
                                        }
                                        loadedStores.put(categorySourceId, seriesCategories);
                                    }

                                    SeriesCategory.SeriesCategoryBuilder seriesCategoryBuilder = null;
                                    SeriesCategory seriesCategory = seriesCategories.getSeriesCategory(seriesCategoryId);
                                    // An existing override is copied so its other fields survive
                                    // and only sortOrder changes; otherwise a fresh entry is
                                    // built.
                                    if (seriesCategory != null) {
                                        // Copy
                                        seriesCategoryBuilder = SeriesCategory.toBuilder(seriesCategory);
                                    } else {
                                        // Create new
                                        seriesCategoryBuilder = new SeriesCategory.SeriesCategoryBuilder();
                                    }

                                    seriesCategoryBuilder.sortOrder = sortIndex;
                                    seriesCategories.getSeriesCategories().put(seriesCategoryId, seriesCategoryBuilder.build());

                                    // Keyed by the int form of the source id, so each changed
                                    // source's store is written back once after the loop.
                                    seriesCategoryStores.put(categorySourceId != null ? categorySourceId.intValue() : null, seriesCategories);

                                    // Queue the sort order update for the content provider
                                    ContentValues values = new ContentValues();
                                    // The same sortIndex goes to the content provider row, keeping
                                    // the provider in line with the settings override.
                                    values.put("sort_order", sortIndex);
                                    batch.add(ContentProviderOperation.newUpdate(
                                            ContentUris.withAppendedId(SeriesCategoryContract.seriesCategoryUri, category.id))
                                        .withValues(values)
                                        .build());
                                }

                                // On a down move, the slot after the target is left free for the
                                // moved category.
                                if (movingDirection > 0 && entry.getKey() == currentCategoryId) {
                                    index++;
                                }

                                // The moved category does not take up a running slot of its own;
                                // its place comes from the target's index.
                                if (entry.getKey() != movingCategoryId) {
                                    index++;
                                }
                            }

                            // Apply settings changes
                            for (Map.Entry<Integer, SeriesCategoryStore> entry : seriesCategoryStores.entrySet()) {
                                // Settings overrides are written before the provider batch, so
                                // when the batch fails the settings still hold the new order.
                                fragment.settings.setSeriesCategoryOverride(entry.getKey(), entry.getValue());
                            }

                            // Apply content provider changes if they exist
                            if (!batch.isEmpty()) {
                                // All updates go in one batch call with a batch size of 1000; this
                                // only runs when at least one category changed.
                                ContentHelper.applyBatchOperations(
                                        "se.quanotec.sparkle.extended",
                                        batch,
                                        new ContentHelper.BatchSize(1000),
                                        context.getContentResolver(),
                                        new LogHelper(6));
                            }
                        } catch (Exception ex) {
                            // Any exception from the queries, settings or batch marks the save as
                            // failed.
                            success = false;
                            Log.e("se.elvinix.tvlibrary.core.ui.vod.m0", "Error while changing sort order", ex);
                        }

                        if (success) {
                            // Setting movingPosition to the current position makes the Back code
                            // reached by fall-through keep the row where it is. On failure,
                            // movingPosition is unchanged, so that code puts the row back.
                            fragment.movingPosition = position;
                        } else {
                            // Error dialog
                            DeviceUtils.showMessage(context, context.getString(R.string.notification_error), null);
                        }
                    }
                }
                // Reached by Back or by fall-through from confirm. Either way it clears the move
                // state and redraws the row.
                case KeyEvent.KEYCODE_BACK: {
                    // If the item has been moved then place it back in its original position
                    if (position != fragment.movingPosition) {
                        // Takes the row out at its current position and puts it back at the start
                        // position; position is updated so the redraw below hits the restored row.
                        categoryItemsCopy.add(fragment.movingPosition, categoryItemsCopy.remove(position));
                        fragment.categoriesList.setItems(categoryItemsCopy);
                        position = fragment.movingPosition;
                    }

                    // Clearing both fields ends move mode, so later key events go back to the
                    // list's normal handling.
                    fragment.movingItem = null;
                    fragment.movingPosition = null;

                    if (fragment.categoriesList.getAdapter() != null) {
                        // Redraws only the affected row, and only when the list has an adapter.
                        fragment.categoriesList.getAdapter().notifyItemChanged(position);
                    }
                } break;
                default:
            }
        } else {
            // Events outside move mode, and key-up events, are left to the list.
            return false;
        }

        return true;
    }

    /**
     * Always returns false, so the selection is never consumed here; it returns early when neither
     * the sources list nor the categories list has focus.
     */
    @Override
    public boolean onItemSelect(int position, Object object) {
        Handler handler = fragment.postHandler;

        // Don't continue if neither of the lists is focused
        if (!fragment.sourcesList.hasFocus() && !fragment.categoriesList.hasFocus()) {
            return false;
        }

        // Show/hide search orb
        if (fragment.searchOrb != null) {
            // The search orb is shown only while the first row is selected.
            fragment.searchOrb.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        }

        Long categoryId = null;
        // The category id stays null for non-category rows and for one fixed seriesCategoryId, and
        // null is what gets passed on for those rows.
        if (object instanceof SeriesFragment.CategoryItem
                && !Objects.equals(((SeriesFragment.CategoryItem) object).category.seriesCategoryId, "270ec227-ac22-4f32-91c7-f0c453ec9e98")) {
            categoryId = ((HeaderItem) object).id;
        }

        // Debounce the selection
        handler.removeCallbacksAndMessages(null);
        // Clears every pending callback on the fragment's post handler, then applies the newest id
        // after 100 ms. Fast scrolling therefore refreshes the main fragment once, for the row
        // where it stops.
        Long selectedId = categoryId; handler.postDelayed(() -> { fragment.categoryId = selectedId; fragment.updateMainFragment(false); }, 100);

        return false;
    }
}
