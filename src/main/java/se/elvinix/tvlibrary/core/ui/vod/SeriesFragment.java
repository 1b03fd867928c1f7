/*
 * Builds a series browser with up to three columns: a source column, a category column and a
 * content area that holds either an item list or an empty placeholder. SeriesFragment reads the
 * visible top-level categories and the enabled sources into sourceEntries, and the categories of
 * the chosen source or filter into categoryMap. It sorts both with the nested comparators and
 * derives sourceId, filterCategoryId and categoryId from the selected rows. updateMainFragment
 * passes those ids as arguments to ItemListFragment, which builds a background, a header and
 * either a row-per-category view or a single paged grid backed by VodLoadTask. Repository
 * callbacks, settings LiveData and rating changes lead back into the same rebuild methods, most of
 * them delayed on separate Handlers that onStop clears. Dialog results from the content fragments
 * go through ItemListFragment.handleDialogResult, which edits favorites, category membership and
 * watched state.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridView;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.epg2.EpgSource;
import app.settings2.DeviceUtils;
import app.settings.TvSettings;
import app.catalog.provider.Episode;
import app.catalog.provider.Series;
import app.catalog.provider.SeriesCategory;
import app.catalog.provider.TvRepository;
import app.contenturi.SeriesCategoryContract;
import app.contenturi.ImageUris;
import app.contenturi.SeriesContract;
import images.ImageSource;
import app.ui.HeaderItem;
import app.tvrating.TvRatingManager;
import browse.PlaceholderPresenter;
import app.sourcefactory.ChannelKind;
import app.iptv.model.SeriesCategoryStore;
import app.settings2.VersionComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.data.SeriesSyncService;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.elvinix.tvlibrary.core.ui.view.NavigationFragment;
import se.quanotec.sparkle.R;

/**
 * Category additions, updates and rating changes all go through onSeriesCategoriesAdded, which
 * edits sourceEntries and categoryMap in place and schedules the delayed rebuilds. Full reloads
 * through refreshSourceRows and loadCategoryMap query the repository again instead.
 */
public class SeriesFragment extends NavigationFragment implements TvRepository.SeriesCategoryListener, TvRatingManager.RatingsListener {
    /**
     * Set when a forced series sync is broadcast from the sync result callback, and cleared when
     * WorkManager reports on the work with that sync tag. It is static, so every instance shares
     * it.
     */
    public static boolean syncStarted;
    /** The loading indicator is shown again on an empty result only in debug builds. */
    public static final boolean SERIES_HAS_VIEW_ANIMATION = false;
    /**
     * The source column, bound in onCreateView; updateSourceRows uses it without a null check, so
     * it must run after the view exists.
     */
    public ItemList sourcesList;
    public ItemList categoriesList;
    public SearchOrbView searchOrb;
    /**
     * Placeholder row placed alone in categoryRows when categoryMap gives no rows;
     * updateMainFragment shows EmptyFragment while it is selected.
     */
    public EmptyHeaderItem emptyItem;
    /**
     * Read from the vod_source_filter and vod_category_filter preferences in onCreate, both
     * defaulting to true. They decide which columns are visible, which take part in navigation and
     * whether the selected rows set the ids at all.
     */
    public boolean sourceFilterEnabled;
    public boolean categoryFilterEnabled;
    /**
     * Orders the source column; rebuilt in onStart, so a changed source order or sorting setting
     * is picked up on each start.
     */
    public SourceEntryComparator categoryComparator;
    /**
     * Orders the category column; also rebuilt in onStart before the first rebuild sorts with it.
     */
    public CategoryComparator seriesComparator;
    public Long lastCategoryId;
    public Integer lastSourceId;
    public Long lastFilterCategoryId;
    /**
     * Sync mode read from the fragment arguments; it is passed to every content fragment and into
     * the forced-sync broadcast.
     */
    public int syncInternal;
    /**
     * Chosen source, set by refreshSourceRows or SourceItemListener; those paths set at most one
     * of sourceId and filterCategoryId and clear the other.
     */
    public Integer sourceId;
    public Long filterCategoryId;
    /**
     * Category whose content is shown; null with a null filterCategoryId means the content
     * fragment shows every category.
     */
    public Long categoryId;
    public TvSettings settings;
    public TvRepository repository;
    /** The category being moved in the category column and its start position, or null. */
    public Long movingItem;
    public Integer movingPosition;
    /**
     * Unsorted source-column entries: top-level categories followed by enabled sources, with
     * duplicates kept out through findItem.
     */
    public final ArrayList<HeaderItem> sourceEntries = new ArrayList<>();
    /**
     * sourceEntries in display order, rebuilt by updateSourceRows and handed to sourcesList;
     * selected positions of the source column index into this list.
     */
    public final ArrayList<HeaderItem> sortedSources = new ArrayList<>();
    /**
     * Categories of the current source or filter, keyed by id. Insertion order is the query order,
     * and it decides the order of categories that compare as equal.
     */
    public final LinkedHashMap<Long, CategoryItem> categoryMap = new LinkedHashMap<>();
    /**
     * categoryMap in display order, or only emptyItem when there are no rows; selected positions
     * of the category column index into this list.
     */
    public final ArrayList<HeaderItem> categoryRows = new ArrayList<>();
    /**
     * Separate Handlers let each kind of delayed work be cancelled on its own with
     * removeCallbacksAndMessages(null): mainHandler for observer registration, dialogHandler for
     * source selection, refreshHandler and reloadHandler for the delayed rebuilds, postHandler for
     * the first focus request and loadingHandler for the loading indicator.
     */
    public final Handler mainHandler = new Handler();
    public final Handler dialogHandler = new Handler();
    public final Handler refreshHandler = new Handler();
    public final Handler postHandler = new Handler();
    public final Handler reloadHandler = new Handler();
    public final Handler loadingHandler = new Handler();
    /**
     * Loading indicator over the root view; shown from onCreateView and hidden by
     * updateCategoryRows once it has a category to place.
     */
    public final androidx.leanback.app.ProgressBarManager backgroundManager = new androidx.leanback.app.ProgressBarManager();
    /**
     * Colors per row key, filled on demand by getCategoryColors; nothing here clears it, so one
     * instance keeps the colors it first built for a key.
     */
    public final HashMap<Integer, CategoryColors> colorCache = new HashMap<>();
    public final androidx.activity.result.ActivityResultLauncher syncResultLauncher;
    public final androidx.activity.result.ActivityResultLauncher categoryResultLauncher;

    /**
     * Both launchers are registered in the constructor because the Activity Result API only
     * accepts registration before the fragment is created.
     */
    public SeriesFragment() {
        androidx.activity.result.ActivityResultCallback syncCallback = new androidx.activity.result.ActivityResultCallback() {
            @Override
            public final void onActivityResult(Object object) {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) object;
                // -1 is Activity.RESULT_OK; any other result, or an action other than
                // source_update, leaves sync state as it is.
                if (result != null && result.getResultCode() == -1) {
                    Intent data = result.getData();
                    if (data != null && "source_update".equals(data.getAction())) {
                        // Force a new series sync for the updated source
                        String syncTag = UUID.randomUUID().toString();
                        // The broadcast carries the sync mode, a fresh UUID tag and the force
                        // flag; the tag is what finds this work again below.
                        Intent syncIntent = new Intent(requireActivity(), TaskReceiver.class);
                        syncIntent.putExtra("sync_internal", syncInternal);
                        syncIntent.putExtra("sync_tag", syncTag);
                        syncIntent.putExtra("sync_force_sync", true);
                        syncIntent.setAction("se.elvinix.intent.TASK_START_SERIES_SYNC");
                        requireActivity().sendBroadcast(syncIntent);
                        syncStarted = true;
                        // Observing by the same tag ties the flag to this sync: any update of that
                        // work's info list resets syncStarted, and the observer ends with this
                        // fragment's lifecycle.
                        androidx.work.WorkManager.getInstance(requireActivity()).getWorkInfosByTagLiveData(syncTag).observe(SeriesFragment.this, workInfos -> syncStarted = false);
                    }
                }
            }
        };
        syncResultLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), syncCallback);
        androidx.activity.result.ActivityResultCallback categoryCallback = new androidx.activity.result.ActivityResultCallback() {
            @Override
            public final void onActivityResult(Object object) {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) object;
                if (result != null) {
                    Intent data = result.getData();
                    if (data != null && result.getResultCode() == -1 && data.getAction() != null) {
                        // The category id arrives as a long where 0 stands for none, so 0 becomes
                        // null and any other value, such as 42, is kept; the editor then gets a
                        // null category_id for none.
                        Long dialogCategoryId = data.getLongExtra("dialog_content", 0L) != 0L
                                ? data.getLongExtra("dialog_content", 0L) : null;
                        // A move only starts when the category is still in categoryRows, and its
                        // current index there becomes category_position; when it is gone, nothing
                        // opens.
                        if (data.getAction().equals("category_move")) {
                            int position = indexOfItem(dialogCategoryId, categoryRows);
                            if (position >= 0) {
                                // Each editor launch goes through DeviceUtils.runProtected with a
                                // flag value; move, edit and create pass 256 and manage passes
                                // 512, and the editor is only started from inside the callback.
                                DeviceUtils.runProtected(requireActivity(), getParentFragmentManager(), 256, () -> {
                                    Intent editIntent = new Intent(requireActivity(), SeriesCategoriesEditActivity.class);
                                    editIntent.setAction("category_move");
                                    editIntent.putExtra("category_id", dialogCategoryId);
                                    editIntent.putExtra("category_position", position);
                                    requireActivity().startActivity(editIntent);
                                });
                                return;
                            }
                        } else {
                            if (data.getAction().equals("category_edit")) {
                                DeviceUtils.runProtected(requireActivity(), getParentFragmentManager(), 256, () -> {
                                    Intent editIntent = new Intent(requireActivity(), SeriesCategoriesEditActivity.class);
                                    editIntent.setAction("category_edit");
                                    editIntent.putExtra("category_id", dialogCategoryId);
                                    requireActivity().startActivity(editIntent);
                                });
                                return;
                            }
                            if (data.getAction().equals("category_create")) {
                                DeviceUtils.runProtected(requireActivity(), getParentFragmentManager(), 256, () -> {
                                    Intent editIntent = new Intent(requireActivity(), SeriesCategoriesEditActivity.class);
                                    editIntent.setAction("category_create");
                                    requireActivity().startActivity(editIntent);
                                });
                                return;
                            }
                            if (data.getAction().equals("category_manage")) {
                                DeviceUtils.runProtected(requireActivity(), getParentFragmentManager(), 512, () -> {
                                    Intent editIntent = new Intent(requireActivity(), SeriesCategoriesEditActivity.class);
                                    editIntent.setAction("category_manage");
                                    editIntent.putExtra("category_id", dialogCategoryId);
                                    requireActivity().startActivity(editIntent);
                                });
                            }
                        }
                    }
                }
            }
        };
        categoryResultLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), categoryCallback);
    }

    /**
     * Looks up or builds the background tint and text colors for a row keyed by a source id. The
     * Long key is narrowed with intValue to index the cache, and a null key is stored under a null
     * map key. A cached null counts as a miss, so the enabled check runs again on every call while
     * colors are off.
     */
    public static CategoryColors getCategoryColors(SeriesFragment fragment, Context context, Long categoryIdValue) {
        HashMap<Integer, CategoryColors> cache = fragment.colorCache;
        CategoryColors cachedColors = cache.get(categoryIdValue != null ? Integer.valueOf(categoryIdValue.intValue()) : null);
        if (cachedColors != null) {
            return cachedColors;
        }
        // With category colors off there is nothing to apply; SourcePresenter then resets the row
        // to its default colors.
        if (!fragment.settings.isCategoryColorsEnabled()) {
            cache.put(categoryIdValue != null ? Integer.valueOf(categoryIdValue.intValue()) : null, null);
            return null;
        }
        // Without a key there is no source color, so there is no tint and only the theme's text
        // colors are used.
        Integer sourceColor = categoryIdValue != null ? fragment.settings.getSourceColor(categoryIdValue.intValue()) : null;
        int focusColor;
        int textColor;
        int secondaryTextColor;
        int selectedTextColor;
        // Theme attributes are read in array order, and the fallbacks apply when an attribute is
        // missing. focusColor falls back to 0, which the choices below treat as its own case.
        try (TypedArray array = context.obtainStyledAttributes(new int[]{
                R.attr.surfaceVariantSelected,
                R.attr.onSurfaceVariant,
                R.attr.onSurfaceVariantSecondary,
                R.attr.onSurfaceVariantSelected})) {
            focusColor = array.getColor(0, 0);
            textColor = array.getColor(1, Color.DKGRAY);
            secondaryTextColor = array.getColor(2, Color.GRAY);
            selectedTextColor = array.getColor(3, Color.LTGRAY);
        }
        // Source color is used for the focused and selected states
        ColorStateList accentColors;
        if (sourceColor == null) {
            accentColors = null;
        } else {
            // State sets are matched in order: a row that is activated, focused and selected at
            // once gets 0, a transparent tint, and a row that is focused without all three is
            // tinted with the source color.
            accentColors = new ColorStateList(new int[][]{
                    {android.R.attr.state_activated, android.R.attr.state_focused, android.R.attr.state_selected},
                    {android.R.attr.state_focused}
            }, new int[]{0, sourceColor});
        }
        // With a source color and a nonzero theme focus color, focused text is white on the tinted
        // row and selected text takes the source color. With a focus color of 0, focused text
        // takes the source color and selected text the theme's selected color. Without a source
        // color, focused text uses the theme's selected color and selected text the normal text
        // color.
        int focusedTextColor = sourceColor != null ? (focusColor != 0 ? Color.WHITE : sourceColor.intValue()) : selectedTextColor;
        int checkedTextColor;
        if (sourceColor != null) {
            checkedTextColor = focusColor != 0 ? sourceColor : selectedTextColor;
        } else {
            checkedTextColor = textColor;
        }
        // ColorStateList uses the first matching row, so activated wins over focus, and the empty
        // set at the end is the color for every state not listed.
        ColorStateList textColors = new ColorStateList(new int[][]{
                // Selected (active)
                {android.R.attr.state_activated},
                // Focused but not pressed
                {android.R.attr.state_focused, -android.R.attr.state_pressed},
                // Focused and pressed
                {android.R.attr.state_focused, android.R.attr.state_pressed},
                // Selected
                {android.R.attr.state_selected},
                // Default
                new int[0]
        }, new int[]{textColor, focusedTextColor, textColor, checkedTextColor, secondaryTextColor});
        CategoryColors colors = new CategoryColors(accentColors, textColors);
        cache.put(categoryIdValue != null ? Integer.valueOf(categoryIdValue.intValue()) : null, colors);
        return colors;
    }

    /**
     * Finds the entry in targetList that stands for object, matching by id. CategoryItem entries
     * match a SeriesCategory or another CategoryItem; SourceItem entries match an EpgSource by
     * providerId or another SourceItem. A SourceItem never matches a SeriesCategory, and null is
     * returned when nothing matches.
     */
    public static HeaderItem findItem(Object object, ArrayList<HeaderItem> targetList) {
        for (HeaderItem targetItem : targetList) {
            if (targetItem instanceof CategoryItem) {
                Long itemId = targetItem.id;
                if (object instanceof SeriesCategory && Objects.equals(itemId, ((SeriesCategory) object).id)
                        || object instanceof CategoryItem && Objects.equals(itemId, ((CategoryItem) object).id)) {
                    return targetItem;
                }
                continue;
            }
            if (targetItem instanceof SourceItem) {
                Long itemId = targetItem.id;
                if (object instanceof EpgSource && Objects.equals(itemId, Long.valueOf(((EpgSource) object).providerId))
                        || object instanceof SourceItem && Objects.equals(itemId, ((SourceItem) object).id)) {
                    return targetItem;
                }
            }
        }
        return null;
    }

    /**
     * Returns the position of object in targetList, or -1. A CategoryItem entry matches a
     * CategoryItem by id, a Long by id or a String by seriesCategoryId; a SourceItem entry only
     * matches another SourceItem by id. For example, with rows [category 7, source 7], a
     * SourceItem with id 7 gives 1 even though the category has the same id.
     */
    public static int indexOfItem(Object object, ArrayList<?> targetList) {
        for (int i = 0; i < targetList.size(); i++) {
            if (targetList.get(i) instanceof CategoryItem && (object instanceof CategoryItem
                    ? Objects.equals(((HeaderItem) targetList.get(i)).id, ((HeaderItem) object).id)
                    : object instanceof Long ? Objects.equals(((HeaderItem) targetList.get(i)).id, (Long) object)
                    : object instanceof String && Objects.equals(((CategoryItem) targetList.get(i)).category.seriesCategoryId, (String) object))
                    || targetList.get(i) instanceof SourceItem && object instanceof SourceItem
                    && Objects.equals(((HeaderItem) targetList.get(i)).id, ((HeaderItem) object).id)) {
                return i;
            }
        }
        return -1;
    }

    /** The activity hosting this fragment, for the column listeners. */
    public final androidx.fragment.app.FragmentActivity getHostActivity() {
        return requireActivity();
    }

    /**
     * Column ids in left-to-right focus order; a disabled filter column is left out, and the
     * content container is always last.
     */
    @Override
    public final List<Integer> getNavigationIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        if (sourceFilterEnabled) {
            ids.add(Integer.valueOf(R.id.series_sources));
        }
        if (categoryFilterEnabled) {
            ids.add(Integer.valueOf(R.id.series_categories));
        }
        ids.add(Integer.valueOf(R.id.series_items_container));
        return ids;
    }

    /**
     * Back is handled here only in navigation mode 0 while focus is in the category column or on
     * the search orb.
     */
    @Override
    public final boolean hasBackHandler() {
        return settings.getNavigationMode() == 0 && (categoriesList.hasFocus() || searchOrb.hasFocus());
    }

    /**
     * The orb sits with the category column and is only shown while that column is expanded with
     * its first row selected.
     */
    @Override
    public final void setGroupExpanded(View groupRow, boolean expanded) {
        if (searchOrb != null && groupRow.getId() == R.id.series_categories) {
            searchOrb.setVisibility(expanded && categoriesList.getSelectedPosition() == 0 ? View.VISIBLE : View.GONE);
        }
        super.setGroupExpanded(groupRow, expanded);
    }

    /**
     * Rebuilds categoryMap for the current sourceId and filterCategoryId, then picks categoryId.
     * Callers run refreshSourceRows first when the source may have changed, because the query
     * reads the ids that method sets. Detaching the listener and observer first keeps them
     * registered once, even when this runs repeatedly; the observer comes back 100 ms later.
     */
    public final void loadCategoryMap() {
        // Stop any previous observer
        repository.seriesCategoryListeners.remove(this);
        Handler handler = mainHandler;
        // Clearing mainHandler also drops an observer registration still pending from an earlier
        // call, so only the one posted below remains.
        handler.removeCallbacksAndMessages(null);
        repository.contentResolver.unregisterContentObserver(repository.seriesCategoryObserver);
        categoryMap.clear();
        for (SeriesCategory category : repository.getSeriesCategories(
                SeriesCategoryContract.buildSeriesCategoryFilterUri(sourceId, Boolean.TRUE, true, filterCategoryId))) {
            // Skip other top level categories when filtering on a category, and skip existing
            if (filterCategoryId != null && category.sourceId == null && !category.id.equals(filterCategoryId)
                    || categoryMap.containsKey(category.id)) {
                continue;
            }
            // Each item records the sourceId in force at load time, which CategoryItem.equals
            // compares.
            categoryMap.put(category.id, new CategoryItem(requireActivity(), sourceId, category));
        }
        repository.seriesCategoryListeners.add(this);
        // Post content update event on handler to prevent force loading before content update event
        handler.postDelayed(() -> repository.registerSeriesCategoryObserver(), 100L);
        // With the category column off the list is emptied, but categoryMap still decides in
        // updateMainFragment between ItemListFragment and EmptyFragment.
        if (categoryFilterEnabled) {
            updateCategoryRows();
        } else {
            categoriesList.setItems(new ArrayList<>());
        }
        if (categoryFilterEnabled && !categoryMap.isEmpty()) {
            // The selected position indexes the sorted categoryRows. A position past the end
            // falls back to the first category in the map.
            int position = Math.max(0, categoriesList.getSelectedPosition());
            CategoryItem category;
            if (categoryRows.size() > position && categoryRows.get(position) instanceof CategoryItem) {
                category = (CategoryItem) categoryRows.get(position);
            } else {
                category = categoryMap.values().iterator().next();
            }
            // A row whose seriesCategoryId is the fixed key leaves categoryId null, which shows
            // every category when no filter is set; any other row's id becomes categoryId.
            // Example: selected position 2 with three sorted rows picks the third row's id, and
            // position 5 with three rows falls back to the first category in the map.
            categoryId = category != null && !Objects.equals(category.category.seriesCategoryId, "270ec227-ac22-4f32-91c7-f0c453ec9e98")
                    ? category.id : null;
            return;
        }
        // Without the category column, or with no categories, the chosen top-level category itself
        // is shown, or everything when it is null.
        categoryId = filterCategoryId;
    }

    /**
     * Shows ItemListFragment for the current ids, or EmptyFragment when there are no categories or
     * the empty row is selected. With reloadData false, an ItemListFragment already built for the
     * same five values is kept; true always replaces it, so callers pass true after sources or a
     * sync changed the content.
     */
    public final void updateMainFragment(boolean reloadData) {
        androidx.fragment.app.Fragment currentFragment = getChildFragmentManager().findFragmentByTag("main_fragment");
        androidx.fragment.app.Fragment mainFragment;
        // The empty row is found by its type at the selected position; a position of -1 skips that
        // check.
        if (!categoryMap.isEmpty() && !(categoriesList.getSelectedPosition() >= 0
                && categoryRows.get(categoriesList.getSelectedPosition()) instanceof EmptyHeaderItem)) {
            // showAll is true only when neither a category nor a filter is chosen;
            // ItemListFragment then builds the row-per-category view instead of a single grid.
            boolean showAll = categoryId == null && filterCategoryId == null;
            if (!reloadData && currentFragment instanceof ItemListFragment) {
                // Keep the current fragment if it already shows the same content
                ItemListFragment itemListFragment = (ItemListFragment) currentFragment;
                if (itemListFragment.syncInternal == syncInternal
                        && Objects.equals(itemListFragment.sourceId, sourceId)
                        && Objects.equals(itemListFragment.categoryId, categoryId)
                        && Objects.equals(itemListFragment.filterCategoryId, filterCategoryId)
                        && itemListFragment.showAll == showAll) {
                    return;
                }
            }
            Bundle arguments = new Bundle();
            // Null ids are left out of the bundle, and ItemListFragment.onCreate turns a missing
            // key back into null.
            arguments.putInt("sync_internal", syncInternal);
            if (sourceId != null) {
                arguments.putInt("sync_source_id", sourceId);
            }
            if (categoryId != null) {
                arguments.putLong("category_id", categoryId);
            }
            if (filterCategoryId != null) {
                arguments.putLong("filter_category_id", filterCategoryId);
            }
            arguments.putBoolean("show_all", showAll);
            mainFragment = new ItemListFragment();
            mainFragment.setArguments(arguments);
        } else {
            if (currentFragment instanceof EmptyFragment) {
                return;
            }
            mainFragment = new EmptyFragment();
        }
        // FragmentManager throws on a commit after state is saved, so the swap is skipped then;
        // onStart calls this method again and repeats the choice.
        if (!getChildFragmentManager().isStateSaved()) {
            androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.series_items_container, mainFragment, "main_fragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Focus moves onto the orb are not passed to the navigation logic, so the columns do not react
     * to them.
     */
    @Override
    public final void onChildFocusChanged(View child, View focused) {
        if (child == searchOrb) {
            return;
        }
        super.onChildFocusChanged(child, focused);
    }

    /**
     * Rebuilds sourceEntries from the visible top-level categories and the enabled sources, sorts
     * them, and derives sourceId and filterCategoryId from the selected source row. The category
     * query still uses the previous ids. Detaching and the delayed re-registration work as in
     * loadCategoryMap.
     */
    public final void refreshSourceRows() {
        // Stop any previous observer
        repository.seriesCategoryListeners.remove(this);
        Handler handler = mainHandler;
        handler.removeCallbacksAndMessages(null);
        repository.contentResolver.unregisterContentObserver(repository.seriesCategoryObserver);
        sourceEntries.clear();
        for (SeriesCategory category : repository.getSeriesCategories(
                SeriesCategoryContract.buildSeriesCategoryFilterUri(sourceId, Boolean.TRUE, true, filterCategoryId))) {
            // Only top level categories that are not added yet
            if (category.sourceId == null && findItem(category, sourceEntries) == null) {
                sourceEntries.add(new CategoryItem(requireActivity(), null, category));
            }
        }
        repository.seriesCategoryListeners.add(this);
        // Post content update event on handler to prevent force loading before content update event
        handler.postDelayed(() -> repository.registerSeriesCategoryObserver(), 100L);
        // Sources come in settings order; a source is added only when it is enabled on the device,
        // a record can be built for it and no entry with its provider id exists yet.
        for (Integer value : (ArrayList<Integer>) settings.getSourceIds(true)) {
            int sourceIdValue = value;
            if (DeviceUtils.isSourceEnabled(requireActivity(), sourceIdValue)) {
                EpgSource source = ChannelKind.createRecord(requireActivity(), settings, null, sourceIdValue);
                if (source != null && findItem(source, sourceEntries) == null) {
                    sourceEntries.add(new SourceItem(DeviceUtils.toHeaderItem(source)));
                }
            }
        }
        if (sourceFilterEnabled) {
            updateSourceRows();
        } else {
            sourcesList.setItems(new ArrayList<>());
        }
        // The selected position indexes sortedSources, and -1 becomes 0. A top-level category row
        // sets the filter, a source row sets the source, and a category row with the fixed key
        // changes neither id.
        if (sourceFilterEnabled && !sourceEntries.isEmpty()) {
            int position = Math.max(0, sourcesList.getSelectedPosition());
            if (sortedSources.get(position) instanceof CategoryItem
                    && !Objects.equals(((CategoryItem) sortedSources.get(position)).category.seriesCategoryId, "270ec227-ac22-4f32-91c7-f0c453ec9e98")) {
                sourceId = null;
                filterCategoryId = sortedSources.get(position).id;
                return;
            }
            if (sortedSources.get(position) instanceof SourceItem) {
                sourceId = sortedSources.get(position).id.intValue();
                filterCategoryId = null;
            }
            return;
        }
        // With the source column off, or nothing to list, no source or filter applies.
        sourceId = null;
        filterCategoryId = null;
    }

    /**
     * Delays category rebuilds: each call cancels the pending one, so a burst of repository
     * callbacks leads to one rebuild 150 ms after the last call.
     */
    public final void scheduleCategoryUpdate() {
        Handler handler = reloadHandler;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            updateCategoryRows();
            updateMainFragment(false);
        }, 150L);
    }

    /**
     * Rebuilds categoryRows from categoryMap by insertion: for each category the loop finds the
     * first row the comparator puts after it and inserts there, so equal items keep map order.
     * Example: with rows [A (order 1), C (order 3)], B (order 2) stops at C, position 1, giving
     * [A, B, C].
     */
    public final void updateCategoryRows() {
        ArrayList<HeaderItem> rows = categoryRows;
        rows.clear();
        for (CategoryItem value : categoryMap.values()) {
            // A category already in rows is moved rather than inserted again; the position math
            // below allows for the copy that is removed.
            int index = indexOfItem(value, rows);
            // Find the first row that sorts after this category
            int position;
            for (position = 0; position < rows.size(); position++) {
                if (rows.get(position) instanceof HeaderItem) {
                    CategoryItem existing = categoryMap.get(rows.get(position).id);
                    if (seriesComparator.compare(existing != null ? existing.category : null, value.category) > 0) {
                        break;
                    }
                }
            }
            // Remove loading handler because we have new content
            loadingHandler.removeCallbacksAndMessages(null);
            // This runs for each category placed, so the loading indicator goes away as soon as
            // there is at least one category.
            backgroundManager.hide();
            if (index != -1) {
                // position is where the row would go with its old copy still present; when the old
                // copy sits before that point, removing it shifts later rows left by one, hence
                // position - 1. Example: index 1 and position 4 in five rows moves the row to 3;
                // when the row already sits right before position, it is only replaced.
                int previousPosition = position - 1;
                if (index != previousPosition) {
                    if (position > index) {
                        position = previousPosition;
                    }
                    int targetPosition = Math.min(position, rows.size() - 1);
                    if (index != targetPosition) {
                        rows.add(targetPosition, rows.remove(index));
                    }
                    continue;
                }
                rows.set(index, value);
                continue;
            }
            // Hide empty category item
            if (rows.size() == 1 && rows.get(0) == emptyItem) {
                rows.remove(emptyItem);
            }
            if (position >= rows.size()) {
                rows.add(value);
            } else {
                rows.add(position, value);
            }
        }
        // The empty row keeps the column from being blank and is what updateMainFragment looks
        // for.
        if (rows.isEmpty()) {
            rows.add(emptyItem);
        }
        // The null check lets the rebuild run before onCreateView has bound the list.
        if (categoriesList != null) {
            categoriesList.setItems((List) rows);
        }
    }

    /**
     * The same insertion sort as updateCategoryRows, over sourceEntries with
     * SourceEntryComparator. Each row already placed is mapped back to its entry through findItem
     * before comparing. Unlike the category rebuild, it does not touch the loading indicator.
     */
    public final void updateSourceRows() {
        ArrayList<HeaderItem> rows = sortedSources;
        rows.clear();
        ArrayList<HeaderItem> entries = sourceEntries;
        for (HeaderItem value : entries) {
            int index = indexOfItem(value, rows);
            // Find the first row that sorts after this entry
            int position;
            for (position = 0; position < rows.size()
                    && (!(rows.get(position) instanceof HeaderItem)
                    || categoryComparator.compare(findItem(rows.get(position), entries), value) <= 0); position++) {
            }
            if (index != -1) {
                int previousPosition = position - 1;
                if (index != previousPosition) {
                    if (position > index) {
                        position = previousPosition;
                    }
                    int targetPosition = Math.min(position, rows.size() - 1);
                    if (index != targetPosition) {
                        rows.add(targetPosition, rows.remove(index));
                    }
                    continue;
                }
                // When the row is already in place, a source row is replaced; a category row is
                // replaced only when its title changed, and otherwise only its category object is
                // swapped, keeping the row object the list already shows.
                if (rows.get(index) instanceof SourceItem && value instanceof SourceItem) {
                    rows.set(index, value);
                    continue;
                }
                if (rows.get(index) instanceof CategoryItem && value instanceof CategoryItem) {
                    String currentName = ((CategoryItem) rows.get(index)).category.title;
                    CategoryItem categoryEntry = (CategoryItem) value;
                    if (!Objects.equals(currentName, categoryEntry.category.title)) {
                        rows.set(index, value);
                        continue;
                    }
                    ((CategoryItem) rows.get(index)).category = categoryEntry.category;
                }
                continue;
            }
            if (position >= rows.size()) {
                rows.add(value);
                continue;
            }
            rows.add(position, value);
        }
        // Requires sourcesList to be bound, since it is used without a null check.
        sourcesList.setItems((List) rows);
    }

    /**
     * While a transition runs, focus stays put. From the orb, down goes into the category column
     * and left or right are searched as if from the category column, so horizontal moves leave the
     * orb the same way they leave the column.
     */
    @Override
    public final View onFocusSearch(View focused, int direction) {
        if (isTransitioning()) {
            return focused;
        }
        View orb = searchOrb;
        if (orb != null && orb.hasFocus()) {
            if (direction == View.FOCUS_DOWN) {
                return categoriesList;
            }
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                return super.onFocusSearch(categoriesList, direction);
            }
        }
        return super.onFocusSearch(focused, direction);
    }

    /**
     * Reads the sync mode, creates settings and repository, builds the empty row and subscribes to
     * four LiveData sources before any view exists; each of them leads to a reload of categories
     * and of the content fragment.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        syncInternal = requireArguments().getInt("sync_internal", 0);
        settings = new TvSettings(requireContext());
        repository = new TvRepository(requireContext());
        // Create empty item
        String emptyText = "[" + requireContext().getString(R.string.series_category_empty) + "]";
        HeaderItem header = new HeaderItem(emptyText, 0L);
        emptyItem = new EmptyHeaderItem(header);
        sourceFilterEnabled = settings.preferences.getBoolean("vod_source_filter", true);
        categoryFilterEnabled = settings.preferences.getBoolean("vod_category_filter", true);
        // A source change rebuilds both columns and forces new content; a category change only
        // reloads categories and keeps content whose ids did not change.
        TvSettings.SettingsLiveData.getInstance(requireContext()).sourcesChanged.observe(this, value -> {
            refreshSourceRows();
            loadCategoryMap();
            updateMainFragment(true);
        });
        TvSettings.SettingsLiveData.getInstance(requireContext()).categoriesChanged.observe(this, value -> {
            loadCategoryMap();
            updateMainFragment(false);
        });
        // LiveData hands its current value to each new observer; when nothing observes yet, a
        // stored value predates this fragment and is cleared so it does not trigger a reload on
        // start. The observers skip that null.
        androidx.lifecycle.MutableLiveData categoryEvents = SeriesCategoriesEditActivity.CategoryEditBus.getInstance().categoryEvents;
        // Clear events from before this fragment was created
        if (!categoryEvents.hasActiveObservers() && categoryEvents.getValue() != null) {
            categoryEvents.setValue(null);
        }
        categoryEvents.observe(this, value -> {
            if (value != null) {
                loadCategoryMap();
                updateMainFragment(false);
            }
        });
        androidx.lifecycle.MutableLiveData syncEvents = SeriesSyncService.SeriesSyncMonitor.getInstance().syncTime;
        // Clear events from before this fragment was created
        if (!syncEvents.hasActiveObservers() && syncEvents.getValue() != null) {
            syncEvents.setValue(null);
        }
        // A finished sync can change everything, so it rebuilds sources and categories and forces
        // new content.
        syncEvents.observe(this, value -> {
            if (value != null) {
                refreshSourceRows();
                loadCategoryMap();
                updateMainFragment(true);
            }
        });
        // Removed again in onDestroy.
        TvRatingManager.getInstance().addListener(this);
    }

    /**
     * A rating change can block or unblock categories, which changes the titles CategoryItem
     * builds, so every category is run through the add path again and both columns are rebuilt
     * after the usual delay.
     */
    @Override
    public final void onRatingsChanged() {
        onSeriesCategoriesAdded(repository.getAllSeriesCategories().toArray(new SeriesCategory[0]));
    }

    /**
     * Inflates the navigation layout into the base fragment's container and sets up both columns
     * and the orb. The source column is visible only when it is the only filter; with the category
     * filter on, it stays invisible and focus starts in the category column.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = super.onCreateView(inflater, group, bundle);
        inflater.inflate(R.layout.series_navigation, (ViewGroup) view.findViewById(R.id.navigation_container));
        Integer alignmentPosition = 0;
        sourcesList = (ItemList) view.findViewById(R.id.series_sources);
        sourcesList.setVisibility(sourceFilterEnabled && !categoryFilterEnabled ? View.VISIBLE : View.INVISIBLE);
        androidx.leanback.widget.ClassPresenterSelector sourcePresenterSelector = new androidx.leanback.widget.ClassPresenterSelector();
        sourcePresenterSelector.addClassPresenter(HeaderItem.class, new SourcePresenter(this));
        sourcesList.setPresenterSelector(sourcePresenterSelector);
        sourcesList.setAlignmentPosition(alignmentPosition);
        sourcesList.setStaticPosition(true);
        sourcesList.setAutoSelect(true);
        sourcesList.setItems(new ArrayList<>());
        sourcesList.setItemListener(new SourceItemListener(this));
        sourcesList.setSelectedPosition(0);
        if (sourceFilterEnabled && !categoryFilterEnabled) {
            sourcesList.requestFocus();
        }
        categoriesList = (ItemList) view.findViewById(R.id.series_categories);
        categoriesList.setVisibility(categoryFilterEnabled ? View.VISIBLE : View.INVISIBLE);
        androidx.leanback.widget.ClassPresenterSelector categoryPresenterSelector = new androidx.leanback.widget.ClassPresenterSelector();
        categoryPresenterSelector.addClassPresenter(HeaderItem.class, new CategoryPresenter(this));
        categoriesList.setPresenterSelector(categoryPresenterSelector);
        categoriesList.setAlignmentPosition(alignmentPosition);
        categoriesList.setStaticPosition(true);
        categoriesList.setAutoSelect(true);
        categoriesList.setItems(new ArrayList<>());
        categoriesList.setItemListener(new CategoryItemCallbacks(this));
        categoriesList.setSelectedPosition(0);
        if (categoryFilterEnabled) {
            categoriesList.requestFocus();
        }
        searchOrb = (SearchOrbView) view.findViewById(R.id.series_search_orb);
        searchOrb.setVisibility(categoryFilterEnabled ? View.VISIBLE : View.INVISIBLE);
        int primaryColor = getResources().getColor(R.color.primary);
        searchOrb.setOrbColors(new SearchOrbView.Colors(primaryColor, primaryColor, 0));
        searchOrb.setOnOrbClickedListener(orb -> requireActivity().onSearchRequested());
        // With neither filter there is nothing in the navigation to focus, so focus is requested
        // on the first child on the next main-loop pass.
        if (!sourceFilterEnabled && !categoryFilterEnabled && view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            if (viewGroup.getChildCount() > 0) {
                // Without filters, focus goes straight to the content
                View firstChild = viewGroup.getChildAt(0);
                postHandler.post(firstChild::requestFocus);
            }
        }
        ViewGroup rootView = (ViewGroup) view;
        androidx.leanback.app.ProgressBarManager manager = backgroundManager;
        manager.setRootView(rootView);
        Handler handler = loadingHandler;
        handler.removeCallbacksAndMessages(null);
        // The indicator is shown at once and asked to show again after one second unless the
        // activity is finishing; updateCategoryRows removes that pending call and hides the
        // indicator when content arrives.
        manager.hide();
        manager.show();
        handler.removeCallbacksAndMessages(null);
        androidx.fragment.app.FragmentActivity activity = requireActivity();
        // The activity is captured here because requireActivity throws once the fragment is
        // detached.
        handler.postDelayed(() -> {
            if (activity != null && !activity.isFinishing()) {
                backgroundManager.show();
            }
        }, 1000L);
        return view;
    }

    /**
     * Removes the ratings listener added in onCreate and drops the repository; onStop checks for a
     * null repository.
     */
    @Override
    public final void onDestroy() {
        TvRatingManager.getInstance().removeListener(this);
        if (repository != null) {
            repository = null;
        }
        super.onDestroy();
    }

    /**
     * Applies added or changed categories to both collections, then schedules the rebuilds. A
     * visible top-level category is added to sourceEntries or replaces its entry at the same
     * position, while a hidden one, or one that now has a source, is removed. categoryMap takes a
     * visible category when it is already there or matches the current selection, and drops it
     * otherwise.
     */
    @Override
    public final void onSeriesCategoriesAdded(SeriesCategory... categories) {
        boolean sourcesChanged = false;
        boolean categoriesChanged = false;
        for (SeriesCategory seriesCategory : categories) {
            ArrayList<HeaderItem> entries = sourceEntries;
            HeaderItem sourceEntry = findItem(seriesCategory, entries);
            Long categorySourceId = seriesCategory.sourceId;
            Long id = seriesCategory.id;
            // Only an explicit FALSE hides a category; a null browsable flag counts as visible.
            boolean visible = !Boolean.FALSE.equals(seriesCategory.browsable);
            if (visible && categorySourceId == null) {
                CategoryItem sourceCategoryEntry = new CategoryItem(requireActivity(), null, seriesCategory);
                if (sourceEntry == null) {
                    entries.add(sourceCategoryEntry);
                } else {
                    // Maintain position
                    entries.set(entries.indexOf(sourceEntry), sourceCategoryEntry);
                }
                sourcesChanged = true;
            } else if (sourceEntry != null) {
                entries.remove(sourceEntry);
                sourcesChanged = true;
            }
            CategoryItem existing = categoryMap.get(id);
            // Existing categories stay, new ones only when they match the current source or filter
            boolean matchesFilter = existing != null
                    || sourceId == null && filterCategoryId == null
                    || filterCategoryId != null && id.equals(filterCategoryId)
                    || sourceId != null && (categorySourceId == null
                    || Integer.valueOf(categorySourceId.intValue()).equals(sourceId));
            // Example: with sourceId 3, a new category of source 3 or without a source is taken
            // and one of source 5 is not; with filterCategoryId 9, only a new category with id 9
            // is taken; with no selection, every visible category is taken.
            if (visible && matchesFilter) {
                // The new item takes the current sourceId, so it may differ from the item it
                // replaces.
                categoryMap.put(id, new CategoryItem(requireActivity(), sourceId, seriesCategory));
            } else if (existing != null) {
                categoryMap.remove(existing.id);
            }
            // Set for every category, so any non-empty call schedules a category rebuild.
            categoriesChanged = true;
        }
        // The source rebuild is delayed by 150 ms on its own Handler, so a burst of calls sorts
        // the source column once.
        if (sourcesChanged) {
            Handler handler = refreshHandler;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(this::updateSourceRows, 150L);
        }
        if (categoriesChanged) {
            scheduleCategoryUpdate();
        }
    }

    /**
     * Detaches the loading indicator from the root view before the view goes away.
     */
    @Override
    public final void onDestroyView() {
        androidx.leanback.app.ProgressBarManager manager = backgroundManager;
        manager.hide();
        manager.setRootView(null);
        super.onDestroyView();
    }

    /**
     * Comparators are rebuilt first because the rebuilds below sort with them; then sources,
     * categories and content load in that order, since each step reads ids the one before sets.
     */
    @Override
    public final void onStart() {
        super.onStart();
        categoryComparator = new SourceEntryComparator(requireActivity());
        seriesComparator = new CategoryComparator(requireActivity());
        refreshSourceRows();
        loadCategoryMap();
        updateMainFragment(false);
    }

    /**
     * Updates take the same path as additions.
     */
    @Override
    public final void onSeriesCategoriesUpdated(SeriesCategory... categories) {
        onSeriesCategoriesAdded(categories);
    }

    /**
     * Detaches from the repository and cancels every pending delayed task, so no rebuild runs
     * while stopped; onStart loads everything and registers again.
     */
    @Override
    public final void onStop() {
        mainHandler.removeCallbacksAndMessages(null);
        TvRepository currentRepository = this.repository;
        if (currentRepository != null) {
            currentRepository.seriesCategoryListeners.remove(this);
            TvRepository observedRepository = this.repository;
            observedRepository.contentResolver.unregisterContentObserver(observedRepository.seriesCategoryObserver);
        }
        dialogHandler.removeCallbacksAndMessages(null);
        refreshHandler.removeCallbacksAndMessages(null);
        postHandler.removeCallbacksAndMessages(null);
        reloadHandler.removeCallbacksAndMessages(null);
        loadingHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * Removes the categories by id and rebuilds the category column after the usual delay.
     */
    @Override
    public final void onSeriesCategoriesRemoved(SeriesCategory... categories) {
        for (SeriesCategory seriesCategory : categories) {
            categoryMap.remove(seriesCategory.id);
        }
        scheduleCategoryUpdate();
    }

    /**
     * Result of getCategoryColors: a background tint, null when there is no source color, and the
     * row's text colors.
     */
    public static final class CategoryColors {
        public final ColorStateList accentColors;
        public final ColorStateList textColors;

        public CategoryColors(ColorStateList accentColors, ColorStateList textColors) {
            this.accentColors = accentColors;
            this.textColors = textColors;
        }
    }

    /**
     * Marker type, so the placeholder row can be told apart from real categories with instanceof.
     */
    public static final class EmptyHeaderItem extends HeaderItem {
        public EmptyHeaderItem(HeaderItem categoryHeaderItem) {
            super(categoryHeaderItem);
        }
    }

    /**
     * Orders source-column entries: top-level CategoryItems first, ordered by CategoryComparator,
     * then SourceItems in the order of the configured source ids.
     */
    public static final class SourceEntryComparator implements Comparator<HeaderItem> {
        public final androidx.fragment.app.FragmentActivity activity;
        public final CategoryComparator categoryComparator;
        /**
         * Position of each source id in settings; null maps to 0, so ids [5, 3] give {null: 0, 5:
         * 1, 3: 2}.
         */
        public final HashMap<Long, Integer> sourceOrder;

        public SourceEntryComparator(androidx.fragment.app.FragmentActivity activity) {
            this.activity = activity;
            categoryComparator = new CategoryComparator(activity);
            sourceOrder = new HashMap<>();
            reload();
        }

        /**
         * A null on either side, or a pair with no rule, gives 0, which keeps the insertion sort's
         * current order. Two sources missing from sourceOrder also compare as 0.
         */
        @Override
        public final int compare(HeaderItem first, HeaderItem second) {
            if (first != null) {
                Long firstId = first.id;
                if (second != null) {
                    Long secondId = second.id;
                    // Categories are listed before sources
                    if (first instanceof CategoryItem) {
                        if (!(second instanceof CategoryItem)) {
                            return -1;
                        }
                        int categoryOrder = categoryComparator.compare(((CategoryItem) first).category, ((CategoryItem) second).category);
                        if (categoryOrder != 0) {
                            return categoryOrder;
                        }
                    } else if (second instanceof CategoryItem) {
                        return 1;
                    }
                    if (first instanceof SourceItem) {
                        if (second instanceof SourceItem) {
                            HashMap<Long, Integer> order = this.sourceOrder;
                            if (order.containsKey(firstId) && order.containsKey(secondId)) {
                                int compare = Long.compare(order.get(firstId).intValue(), order.get(secondId).intValue());
                                if (compare != 0) {
                                    return compare;
                                }
                            }
                        }
                    } else if (second instanceof SourceItem) {
                        return 1;
                    }
                }
            }
            return 0;
        }

        /**
         * Reloads the source order from settings and refreshes the inner CategoryComparator; the
         * constructor calls it once.
         */
        public final void reload() {
            HashMap<Long, Integer> order = this.sourceOrder;
            order.clear();
            order.put(null, order.size());
            for (Integer source : new TvSettings(activity).getSourceIds(true)) {
                order.put((long) source.intValue(), order.size());
            }
            categoryComparator.reload();
        }
    }

    /**
     * Orders categories. With sorting option 0 it compares sortOrder, then source position, then
     * sortIndex, then title; with any other option only source position and title. A missing
     * sortOrder or sortIndex sorts after a present one.
     */
    public static final class CategoryComparator implements Comparator<SeriesCategory> {
        /**
         * Both fields are set by reload, and compare returns 0 for every pair while either is
         * null.
         */
        public Integer sortingOption;
        public Boolean ready;
        public final TvSettings settings;
        public final HashMap<Long, Integer> sourceOrder;

        public CategoryComparator(androidx.fragment.app.FragmentActivity activity) {
            settings = new TvSettings(activity);
            sourceOrder = new HashMap<>();
            reload();
        }

        @Override
        public final int compare(SeriesCategory first, SeriesCategory second) {
            if (first != null) {
                Long firstSourceId = first.sourceId;
                if (second != null) {
                    Long secondSourceId = second.sourceId;
                    Integer secondPriority = second.sortIndex;
                    Integer secondOrder = second.sortOrder;
                    Integer sorting = this.sortingOption;
                    if (sorting != null && ready != null) {
                        HashMap<Long, Integer> order = this.sourceOrder;
                        if (order != null) {
                            // Sort order first when sorting by default order
                            if (sorting.intValue() == 0) {
                                Integer firstOrder = first.sortOrder;
                                if (firstOrder != null) {
                                    if (secondOrder == null) {
                                        return -1;
                                    }
                                    // Example with option 0: sortOrder 2 comes before 5 and before
                                    // a missing value; equal values fall through to the next key.
                                    int compare = Long.compare(firstOrder.intValue(), secondOrder.intValue());
                                    if (compare != 0) {
                                        return compare;
                                    }
                                } else if (secondOrder != null) {
                                    return 1;
                                }
                            }
                            // Group by source
                            if (ready && order.containsKey(firstSourceId) && order.containsKey(secondSourceId)) {
                                // Source position groups categories, and categories without a
                                // source come first since null maps to 0; a source missing from
                                // the map skips this step.
                                int compare = Long.compare(order.get(firstSourceId).intValue(), order.get(secondSourceId).intValue());
                                if (compare != 0) {
                                    return compare;
                                }
                            }
                            if (this.sortingOption.intValue() == 0) {
                                Integer firstPriority = first.sortIndex;
                                if (firstPriority != null) {
                                    if (secondPriority == null) {
                                        return -1;
                                    }
                                    int compare = Integer.compare(firstPriority, secondPriority);
                                    if (compare != 0) {
                                        return compare;
                                    }
                                } else if (secondPriority != null) {
                                    return 1;
                                }
                            }
                            String firstName = first.title.toLowerCase();
                            String secondName = second.title.toLowerCase();
                            if (firstName == null) {
                                firstName = "";
                                secondName = "";
                            }
                            // Titles are lowercased and then compared with
                            // VersionComparator.compareVersions, so letter case does not change
                            // the order.
                            return VersionComparator.compareVersions(firstName, secondName);
                        }
                    }
                }
            }
            return 0;
        }

        /**
         * Reads the sorting option and the source order from settings; both stay fixed until the
         * next reload, and onStart builds new comparators that reload.
         */
        public final void reload() {
            TvSettings baseSettings = this.settings;
            sortingOption = baseSettings.getVodCategorySorting();
            ready = Boolean.TRUE;
            HashMap<Long, Integer> order = this.sourceOrder;
            order.clear();
            order.put(null, order.size());
            for (Integer source : (ArrayList<Integer>) baseSettings.getSourceIds(true)) {
                order.put((long) source.intValue(), order.size());
            }
        }
    }

    /**
     * Category row for either column. Its title is the blocked-category string when
     * TvRatingManager blocks the category's rating, so a rating change needs a new item to change
     * the title. sourceId is the selection in force when the item was made.
     */
    public static final class CategoryItem extends HeaderItem {
        public final Integer sourceId;
        /**
         * Not final: updateSourceRows swaps the category in place when the title is unchanged.
         */
        public SeriesCategory category;

        public CategoryItem(androidx.fragment.app.FragmentActivity activity, Integer sourceId, SeriesCategory category) {
            super(category.id, TvRatingManager.getInstance().isRatingBlocked(activity, category.contentRating)
                    ? activity.getString(R.string.series_blocked_category) : category.title, null);
            this.sourceId = sourceId;
            this.category = category;
        }

        /**
         * Equal when the HeaderItem parts are equal and both items carry the same sourceId, so the
         * same category built under another source selection is not equal.
         */
        @Override
        public final boolean equals(Object o) {
            if (super.equals(o)) {
                CategoryItem that = (CategoryItem) o;
                if (Objects.equals(sourceId, that.sourceId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Source row wrapping the header built from an EpgSource; findItem compares its id with
     * provider ids.
     */
    public static final class SourceItem extends HeaderItem {
        public SourceItem(HeaderItem source) {
            super(source);
        }
    }

    /**
     * Shown when there are no categories or the empty row is selected; it is as wide as the
     * display.
     */
    public static class EmptyFragment extends androidx.fragment.app.Fragment {
        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
            View view = inflater.inflate(R.layout.series_empty, group, false);
            // Fill the screen width
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = DeviceUtils.getDisplaySize(requireContext()).x;
            view.setLayoutParams(layoutParams);
            return view;
        }
    }

    /**
     * Content host for one selection. onCreate reads the ids from arguments, where a missing key
     * means null, and onCreateView builds its three child fragments. The static helpers build and
     * handle the item dialog used by both content fragments.
     */
    public static class ItemListFragment extends androidx.fragment.app.Fragment {
        public int syncInternal;
        public Integer sourceId;
        public Long categoryId;
        public Long filterCategoryId;
        public boolean showAll;

        /**
         * Applies a DialogActivity result. The action is either a dialog button action or
         * series_category_select_default from the category selector; the first carries [seriesId,
         * categoryId] as JSON in dialog_content, the second a series_id extra and the category as
         * the data URI. Any series that comes back updated is published through
         * SeriesLiveDataHolder.
         */
        public static void handleDialogResult(androidx.fragment.app.FragmentActivity activity, Intent intent, androidx.activity.result.ActivityResultLauncher resultLauncher) {
            boolean selectDefault = "series_category_select_default".equals(intent.getAction());
            Series updatedSeries = null;
            if (selectDefault) {
                long seriesId = intent.getLongExtra("series_id", 0L);
                Uri categoryUri = intent.getData();
                // Only a positive series id with a category URI goes ahead; the first category the
                // URI returns is used and the others are ignored.
                if (seriesId > 0L && categoryUri != null) {
                    TvRepository repository = new TvRepository(activity);
                    Series series = repository.getSeries(seriesId);
                    ArrayList categories = SeriesCategory.queryCategories(repository.context, categoryUri, repository.contentResolver);
                    SeriesCategory chosenCategory;
                    if (!categories.isEmpty()) {
                        chosenCategory = (SeriesCategory) categories.get(0);
                    } else {
                        chosenCategory = null;
                    }
                    if (series != null && chosenCategory != null) {
                        updatedSeries = ContentHelper.updateSeriesFavorite(activity, series, chosenCategory, true);
                        if (updatedSeries != null) {
                            DeviceUtils.showNotification(activity, activity.getString(R.string.notification_series_added), updatedSeries.title);
                        }
                    }
                }
            } else {
                // Dialog content holds series id and category id
                Long seriesId = null;
                Long categoryId;
                try {
                    // dialog_content comes from createDialogIntent as a JSON array such as [12,
                    // 7], giving series 12 and category 7; [12, null] or [12] gives a null
                    // category. Bad JSON leaves both ids null, so no action below runs.
                    Long[] dialogContent = new com.google.gson.Gson().fromJson(intent.getStringExtra("dialog_content"), Long[].class);
                    if (dialogContent.length > 0) {
                        seriesId = dialogContent[0];
                    } else {
                        seriesId = null;
                    }
                    if (dialogContent.length > 1) {
                        categoryId = dialogContent[1];
                    } else {
                        categoryId = null;
                    }
                } catch (com.google.gson.JsonSyntaxException exception) {
                    Log.e("se.elvinix.tvlibrary.core.ui.vod.m0", "Error while parsing dialog result");
                    categoryId = null;
                }
                // The two favorites actions are handled in the last branch; the others are matched
                // by name here, and an unknown action does nothing.
                if (!"series_add_favorite".equals(intent.getAction())
                        && !"series_remove_favorite".equals(intent.getAction())) {
                    if ("series_add_category".equals(intent.getAction())) {
                        if (seriesId != null) {
                            // The selector opens through the same launcher with result_action
                            // series_category_select_default, so its result comes back into this
                            // method's first branch.
                            Intent categorySelectorIntent = new Intent(activity, SeriesCategorySelectorActivity.class);
                            categorySelectorIntent.putExtra("series_id", seriesId);
                            categorySelectorIntent.putExtra("result_action", "series_category_select_default");
                            resultLauncher.launch(categorySelectorIntent);
                        }
                    } else if ("series_remove_from_category".equals(intent.getAction())) {
                        if (seriesId != null && categoryId != null) {
                            TvRepository repository = new TvRepository(activity);
                            Series series = repository.getSeries(seriesId);
                            SeriesCategory category = categoryId != null ? repository.getSeriesCategory(categoryId) : null;
                            if (series != null && category != null) {
                                updatedSeries = ContentHelper.updateSeriesFavorite(activity, series, category, false);
                                if (updatedSeries != null) {
                                    DeviceUtils.showNotification(activity, activity.getString(R.string.notification_series_removed),
                                            updatedSeries.title);
                                }
                            }
                        }
                    } else if (("series_set_watched".equals(intent.getAction())
                            || "series_set_unwatched".equals(intent.getAction())) && seriesId != null) {
                        // Update watched status at the source and in the database
                        Series series = new TvRepository(activity).getSeries(seriesId);
                        if (series == null) {
                            return;
                        }
                        TvSettings settings = new TvSettings(activity);
                        Long seriesSourceId = series.sourceId;
                        String externalSeriesId = series.seriesId;
                        // The source record is built from the series' source id with the same
                        // ChannelKind.createRecord call the source column uses; without a record
                        // nothing is changed.
                        EpgSource source = ChannelKind.createRecord(activity, settings, null, seriesSourceId.intValue());
                        if (source != null) {
                            // The per-series state is keyed by the external series id; when there
                            // is none yet, a new state holding only the watched flag is made.
                            app.iptv.model.Series seriesState = source.getSeriesRules().getSeriesById(externalSeriesId);
                            app.iptv.model.Series updatedState;
                            if (seriesState != null) {
                                app.iptv.model.Series.SeriesBuilder stateBuilder = app.iptv.model.Series.toBuilder(seriesState);
                                // Unwatched stores null rather than FALSE, both in the source's
                                // series rules and in the database row below.
                                stateBuilder.watched = "series_set_watched".equals(intent.getAction()) ? Boolean.TRUE : null;
                                updatedState = stateBuilder.build();
                            } else {
                                Boolean watched = "series_set_watched".equals(intent.getAction()) ? Boolean.TRUE : null;
                                updatedState = new app.iptv.model.Series(null, null, null, null, null, null, null, null, null, null, null, null,
                                        null, null, null, null, null, watched);
                            }
                            Series.SeriesBuilder seriesBuilder = Series.toBuilder(series);
                            seriesBuilder.watched = "series_set_watched".equals(intent.getAction()) ? Boolean.TRUE : null;
                            updatedSeries = seriesBuilder.build();
                            // The rules are saved before the content provider row is updated from
                            // the rebuilt Series.
                            source.getSeriesRules().getSeries().put(externalSeriesId, updatedState);
                            source.saveSeriesRules();
                            ContentResolver contentResolver = source.getContext().getContentResolver();
                            long updatedSeriesId = updatedSeries.id;
                            contentResolver.update(ContentUris.withAppendedId(SeriesContract.seriesUri, updatedSeriesId),
                                    Series.toContentValues(updatedSeries), null, null);
                        }
                    }
                } else if (seriesId != null) {
                    TvRepository repository = new TvRepository(activity);
                    Series series = repository.getSeries(seriesId);
                    // The favorites category is found by its fixed seriesCategoryId with a null
                    // source; the action name decides between adding and removing.
                    SeriesCategory favoriteCategory = repository.findSeriesCategory(null, "c8e546d2-ef25-4e14-baef-0872f79fc03c");
                    if (series != null && favoriteCategory != null) {
                        updatedSeries = ContentHelper.updateSeriesFavorite(activity, series, favoriteCategory,
                                "series_add_favorite".equals(intent.getAction()));
                        if (updatedSeries != null) {
                            DeviceUtils.showNotification(activity,
                                    "series_add_favorite".equals(intent.getAction())
                                            ? activity.getString(R.string.notification_favorite_added)
                                            : activity.getString(R.string.notification_favorite_removed), updatedSeries.title);
                        }
                    }
                }
            }
            // Update live data
            if (updatedSeries != null) {
                // Observers of this LiveData, such as VodLoadTask's seriesObserver, reload the
                // pages around the series.
                SeriesDetailsActivity.SeriesLiveDataHolder.getInstance().setSeries(updatedSeries);
            }
        }

        /**
         * Builds the DialogActivity intent for one series. The first button row holds either
         * remove-from-category, when the adapter shows a user category, or the favorites toggle
         * and an optional add-to-category button; the second row holds the watched toggle. The
         * series id and categoryId go into dialog_content as JSON for handleDialogResult.
         */
        public static Intent createDialogIntent(androidx.fragment.app.FragmentActivity activity, Long categoryId, Series series, VodLoadTask adapter) {
            SeriesCategory category = categoryId != null ? new TvRepository(activity).getSeriesCategory(categoryId) : null;
            TvSettings settings = new TvSettings(activity);
            SeriesCategoryStore sourceConfig = null;
            SeriesCategoryStore globalConfig = settings.getSeriesCategoryCustom(null);
            Long categorySourceId = category != null ? category.sourceId : null;
            if (categorySourceId != null) {
                sourceConfig = settings.getSeriesCategoryCustom(categorySourceId.intValue());
            }
            ArrayList<DialogActivity.ButtonRow> dialogContent = new ArrayList<>();
            DialogActivity.ButtonRow categoryButtonRow = new DialogActivity.ButtonRow();
            if (adapter.isUserCategory) {
                categoryButtonRow.addButton(activity.getString(R.string.series_dialog_remove), "series_remove_from_category");
            } else {
                // [Add to favorites] or [Remove from favorites]
                String[] categoryKeys = series.categories;
                // The toggle depends on whether the series' category keys contain the fixed
                // favorites key; a null key array means not a favorite.
                if (categoryKeys != null && Arrays.asList(categoryKeys).contains("c8e546d2-ef25-4e14-baef-0872f79fc03c")) {
                    categoryButtonRow.addButton(activity.getString(R.string.series_dialog_remove_favorite),
                            "series_remove_favorite");
                } else {
                    categoryButtonRow.addButton(activity.getString(R.string.series_dialog_add_favorite), "series_add_favorite");
                }
                // [Add to category] if there are categories to choose from
                if (globalConfig != null && globalConfig.getSeriesCategories().size() > 3
                        || sourceConfig != null && !sourceConfig.getSeriesCategories().isEmpty()) {
                    // Shown when the global store holds more than 3 categories or the category's
                    // source store holds any; a global store of exactly 3 with no source store
                    // gives no button.
                    categoryButtonRow.addButton(activity.getString(R.string.series_dialog_add_category), "series_add_category");
                }
            }
            dialogContent.add(categoryButtonRow);
            // Only TRUE counts as watched, so a null flag offers set-watched.
            if (!Boolean.TRUE.equals(series.watched)) {
                DialogActivity.ButtonRow watchedButtonRow = new DialogActivity.ButtonRow();
                watchedButtonRow.addButton(activity.getString(R.string.movies_dialog_set_watched), "series_set_watched");
                dialogContent.add(watchedButtonRow);
            } else {
                DialogActivity.ButtonRow watchedButtonRow = new DialogActivity.ButtonRow();
                watchedButtonRow.addButton(activity.getString(R.string.movies_dialog_set_unwatched), "series_set_unwatched");
                dialogContent.add(watchedButtonRow);
            }
            Intent intent = new Intent(activity, DialogActivity.class);
            intent.putExtra("dialog_button_rows", dialogContent);
            // categoryId may be null and is written as JSON null, which handleDialogResult reads
            // back as no category.
            intent.putExtra("dialog_content", new com.google.gson.Gson().toJson(new Long[]{series.id, categoryId}));
            return intent;
        }

        /**
         * Reads the ids back from arguments; a missing key means null, matching how
         * updateMainFragment leaves null ids out.
         */
        @Override
        public final void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            syncInternal = requireArguments().getInt("sync_internal", 0);
            sourceId = requireArguments().containsKey("sync_source_id") ? Integer.valueOf(requireArguments().getInt("sync_source_id")) : null;
            categoryId = requireArguments().containsKey("category_id") ? Long.valueOf(requireArguments().getLong("category_id")) : null;
            filterCategoryId = requireArguments().containsKey("filter_category_id") ? Long.valueOf(requireArguments().getLong("filter_category_id")) : null;
            showAll = requireArguments().getBoolean("show_all");
        }

        /**
         * On first creation adds the background, the content fragment and the header; on
         * recreation finds them by tag, since the child manager restores them. Selection and
         * sorting links are set on both paths because they live in plain fields that a recreated
         * fragment starts without.
         */
        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
            View view = (ViewGroup) inflater.inflate(R.layout.series_grid, group, false);
            // Fill the screen width
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = DeviceUtils.getDisplaySize(requireContext()).x;
            view.setLayoutParams(layoutParams);
            androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
            SeriesBackgroundFragment backgroundFragment;
            androidx.fragment.app.Fragment mainFragment;
            SeriesHeaderFragment headerFragment;
            if (bundle == null) {
                backgroundFragment = SeriesBackgroundFragment.newInstance(this.syncInternal);
                androidx.fragment.app.FragmentTransaction backgroundTransaction = fragmentManager.beginTransaction();
                backgroundTransaction.replace(R.id.series_background, backgroundFragment, "background_fragment");
                backgroundTransaction.commit();
                // showAll picks the row-per-category view, otherwise a single paged grid; both
                // receive the same ids.
                if (showAll) {
                    Integer sourceId = this.sourceId;
                    Long categoryId = this.categoryId;
                    Long filterCategoryId = this.filterCategoryId;
                    int syncInternal = this.syncInternal;
                    Bundle arguments = new Bundle();
                    if (sourceId != null) {
                        arguments.putInt("sync_source_id", sourceId);
                    }
                    if (categoryId != null) {
                        arguments.putLong("category_id", categoryId);
                    }
                    if (filterCategoryId != null) {
                        arguments.putLong("filter_category_id", filterCategoryId);
                    }
                    arguments.putInt("sync_internal", syncInternal);
                    mainFragment = new SeriesGridFragment();
                    mainFragment.setArguments(arguments);
                } else {
                    Integer sourceId = this.sourceId;
                    Long categoryId = this.categoryId;
                    Long filterCategoryId = this.filterCategoryId;
                    int syncInternal = this.syncInternal;
                    Bundle arguments = new Bundle();
                    if (sourceId != null) {
                        arguments.putInt("sync_source_id", sourceId);
                    }
                    if (categoryId != null) {
                        arguments.putLong("category_id", categoryId);
                    }
                    if (filterCategoryId != null) {
                        arguments.putLong("filter_category_id", filterCategoryId);
                    }
                    arguments.putInt("sync_internal", syncInternal);
                    mainFragment = new SeriesBrowseFragment();
                    mainFragment.setArguments(arguments);
                }
                androidx.fragment.app.FragmentTransaction mainTransaction = fragmentManager.beginTransaction();
                mainTransaction.add(R.id.series_main, mainFragment, "main_fragment");
                mainTransaction.commit();
                headerFragment = SeriesHeaderFragment.newInstance(0, this.categoryId, this.syncInternal);
                androidx.fragment.app.FragmentTransaction headerTransaction = fragmentManager.beginTransaction();
                headerTransaction.add(R.id.series_header, headerFragment, "header_fragment");
                headerTransaction.commit();
            } else {
                backgroundFragment = (SeriesBackgroundFragment) fragmentManager.findFragmentByTag("background_fragment");
                mainFragment = fragmentManager.findFragmentByTag("main_fragment");
                headerFragment = (SeriesHeaderFragment) fragmentManager.findFragmentByTag("header_fragment");
            }
            if (mainFragment != null) {
                // The background and the header both follow the selected series.
                if (SeriesSelectionSource.class.isAssignableFrom(mainFragment.getClass())) {
                    SeriesSelectionSource selectionSource = (SeriesSelectionSource) mainFragment;
                    selectionSource.addSeriesSelectionListener(backgroundFragment);
                    selectionSource.addSeriesSelectionListener(headerFragment);
                }
                // The header's sort control reports to the content fragment when that fragment
                // supports sorting.
                if (headerFragment != null && VodSortFragment.SortingListener.class.isAssignableFrom(mainFragment.getClass())) {
                    headerFragment.sortingOption = (VodSortFragment.SortingListener) mainFragment;
                }
            }
            return view;
        }
    }

    /**
     * Grid presenter for SeriesBrowseFragment: no shadows, no item animations, items aligned to
     * the top with a fixed offset, and a column width matching the card style.
     */
    public static final class SeriesGridPresenter extends VerticalGridPresenter {
        public final Context context;

        public SeriesGridPresenter(androidx.fragment.app.FragmentActivity activity) {
            setShadowEnabled(false);
            context = activity;
        }

        @Override
        public final void initializeGridViewHolder(VerticalGridPresenter.ViewHolder viewHolder) {
            super.initializeGridViewHolder(viewHolder);
            VerticalGridView gridView = viewHolder.getGridView();
            gridView.setItemAnimator(null);
            // 10 dp in pixels, for example 20 at density 2.0; it is used both as the alignment
            // offset and as the top padding.
            int offset = (int) (gridView.getContext().getResources().getDisplayMetrics().density * 10.0F);
            if (DeviceUtils.alignedScrolling) {
                gridView.setFocusScrollStrategy(1);
            }
            // Align items to the top edge with a fixed offset
            gridView.setWindowAlignment(1);
            gridView.setWindowAlignmentOffset(offset);
            // A percent of -1 turns the percent part off, so only the pixel offset places the
            // focused row.
            gridView.setWindowAlignmentOffsetPercent(-1.0F);
            gridView.setItemAlignmentOffset(0);
            gridView.setItemAlignmentOffsetPercent(0.0F);
            ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            gridView.setLayoutParams(layoutParams);
            // Card style 1 uses the landscape card width; SeriesBrowseFragment sets 4 columns for
            // that style and VodLoadTask uses the same count.
            gridView.setColumnWidth(gridView.getContext().getResources()
                    .getDimensionPixelSize(new TvSettings(context).getSeriesCardStyle() == 1
                            ? R.dimen.series_image_card_landscape_width
                            : R.dimen.series_image_card_width));
            gridView.setPaddingRelative(gridView.getPaddingStart(), offset, gridView.getPaddingEnd(), gridView.getPaddingBottom());
        }
    }

    /**
     * Paged ObjectAdapter for one category or filter. Pages of Series are kept by page number and
     * filled by tasks on a single-thread executor; positions count through the pages in the map's
     * iteration order, and each method here that reads pages locks on the adapter. The constructor
     * queues a full reload, start hooks up the repository and the series LiveData, and stop shuts
     * everything down.
     */
    public static final class VodLoadTask extends androidx.leanback.widget.ObjectAdapter implements TvRepository.SeriesCategoryListener {
        /**
         * Cards per row, shared by all instances: 4 for card style 1 and 6 otherwise; each
         * constructor sets it, so the adapter built last decides.
         */
        public static int columns = 6;
        public Future pendingLoad;
        public final HashMap<Integer, List<Series>> pages = new HashMap<>();
        /**
         * Pending page loads by page number; a null key holds the load queued when loadAround
         * could not find the pages.
         */
        public final HashMap<Integer, Future<?>> pageLoads = new HashMap<>();
        public final Handler mainHandler = new Handler(Looper.getMainLooper());
        public final Handler updateHandler = new Handler(Looper.getMainLooper());
        /**
         * When the shared series LiveData changes, the pages around that series are loaded again;
         * a null value passes a null series.
         */
        public final Observer<Object> seriesObserver = value -> loadAround(this, value != null ? ((SeriesDetailsActivity.SeriesLiveDataHolder.SeriesHolder) value).series : null);
        public final Context context;
        public final Integer sourceId;
        public final Long categoryId;
        public final Long filterCategoryId;
        public final Listener listener;
        public final TvSettings settings;
        public final TvRepository repository;
        public SeriesCategory category;
        public final boolean isUserCategory;
        /**
         * A single thread runs queued loads one at a time in submission order; stop sets it to
         * null.
         */
        public ExecutorService executor;
        /** The names app.epg.ui.UpdateTask (kind 1, a reload of every page) reads. */
        public final HashMap<Integer, Future<?>> items = pageLoads;
        public final Handler handler = mainHandler;
        public TvRepository repo;
        public boolean hidden;
        public Long filter;
        public Long sourceFilter;

        public final int getPendingCount() {
            return pageLoads.size();
        }

        public VodLoadTask(Context context, androidx.leanback.widget.ClassPresenterSelector presenterSelector, int syncInternal, Integer sourceId,
                                 Long categoryId, Long filterCategoryId, Listener listener) {
            super(presenterSelector);
            this.context = context;
            this.sourceId = sourceId;
            this.categoryId = categoryId;
            this.filterCategoryId = filterCategoryId;
            this.listener = listener;
            settings = new TvSettings(context);
            repository = new TvRepository(context);
            // The category is looked up once here; onSeriesCategoriesUpdated replaces it when the
            // repository reports a change.
            SeriesCategory seriesCategory = category = categoryId != null ? repository.getSeriesCategory(categoryId) : null;
            SeriesCategoryStore globalConfig = null;
            SeriesCategoryStore sourceConfig = null;
            // The stores are read only when the category exists; with no category both stay null,
            // so isUserCategory is false and the dialog offers the favorites buttons.
            if (seriesCategory != null) {
                globalConfig = settings.getSeriesCategoryCustom(null);
                Long categorySourceId = category.sourceId;
                if (categorySourceId != null) {
                    sourceConfig = settings.getSeriesCategoryCustom(categorySourceId.intValue());
                }
            }
            // Categories listed in the configuration are managed by the user
            isUserCategory = globalConfig != null && globalConfig.getSeriesCategory(category.seriesCategoryId) != null
                    || sourceConfig != null && sourceConfig.getSeriesCategory(category.seriesCategoryId) != null;
            executor = Executors.newSingleThreadExecutor();
            // Must agree with the presenter's column count, which SeriesBrowseFragment sets from
            // the same setting.
            columns = settings.getSeriesCardStyle() == 1 ? 4 : 6;
            repo = repository;
            hidden = isUserCategory;
            filter = filterCategoryId;
            sourceFilter = categoryId;
            // The first full load is queued here, so loading starts before start is called.
            executor.submit(new app.epg.ui.UpdateTask(1, this));
        }

        /**
         * Reloads the pages that hold the row of series and the row after it, and cancels pending
         * loads for other pages. Example with 6 columns: a series at position 14 gives positions
         * 12 to 23, clipped to count minus 1, and every page from pageOf(12) to pageOf(23) is
         * wanted. If the series is not found, nothing is wanted and every pending load with a page
         * key is cancelled.
         */
        public static void loadAround(VodLoadTask adapter, Series series) {
            HashMap<Integer, Future<?>> futures = adapter.pageLoads;
            HashSet<Integer> wantedPages = new HashSet<>();
            Integer index = adapter.indexOf(series);
            if (index != null) {
                int position = index;
                int columnCount = columns;
                // Load the row of the series and the next row
                int firstPosition = position - position % columnCount;
                int lastPosition = Math.min(columnCount * 2 + firstPosition, adapter.count()) - 1;
                Integer firstPage = adapter.pageOf(firstPosition);
                Integer lastPage = adapter.pageOf(lastPosition);
                if (firstPage != null && lastPage != null) {
                    for (int page = firstPage; page <= lastPage.intValue(); page++) {
                        wantedPages.add(page);
                    }
                } else {
                    // When either page cannot be found, a single load with a null page is wanted
                    // instead.
                    wantedPages.add(null);
                }
            }
            // Cancel loads for pages that are no longer needed
            Iterator<Map.Entry<Integer, Future<?>>> iterator = futures.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Future<?>> entry = iterator.next();
                // cancel(false) lets a load already running finish; loads under the null key are
                // not cancelled here.
                if (entry.getKey() != null && entry.getValue() != null && !wantedPages.contains(entry.getKey())) {
                    entry.getValue().cancel(false);
                    iterator.remove();
                }
            }
            for (Integer page : wantedPages) {
                if (!futures.containsKey(page)) {
                    ExecutorService executor = adapter.executor;
                    // After stop the executor is null and no new loads are queued.
                    if (executor != null) {
                        futures.put(page, executor.submit(new app.calrarex.SeriesPageLoadTask(adapter, page)));
                    }
                }
            }
        }

        /**
         * Walks the pages in map order, counting down; a position past the end gives null.
         */
        @Override
        public final Object get(int position) {
            synchronized (this) {
                for (List<Series> page : pages.values()) {
                    for (Series item : page) {
                        if (position == 0) {
                            return item;
                        }
                        position--;
                    }
                }
                return null;
            }
        }

        @Override
        public final int size() {
            return count();
        }

        /**
         * Additions and removals need no work here; only updates matter to the held category.
         */
        @Override
        public final void onSeriesCategoriesAdded(SeriesCategory... categories) {
        }

        /**
         * Page number holding position, or null when position is past the loaded items; it walks
         * the pages the same way as get.
         */
        public final synchronized Integer pageOf(int position) {
            for (Integer page : pages.keySet()) {
                for (Series item : pages.get(page)) {
                    if (position == 0) {
                        return page;
                    }
                    position--;
                }
            }
            return null;
        }

        /**
         * Matches by identity, not equals, so a new Series object for the same series is not
         * found.
         */
        public final synchronized Integer indexOf(Series series) {
            int index = 0;
            for (List<Series> page : pages.values()) {
                for (int i = 0; i < page.size(); i++) {
                    if (page.get(i) == series) {
                        return index;
                    }
                    index++;
                }
            }
            return null;
        }

        public final synchronized int count() {
            int count = 0;
            for (List<Series> page : pages.values()) {
                count += page.size();
            }
            return count;
        }

        /**
         * Registers for category updates and the content observer, and observes the shared series
         * LiveData for the activity's lifecycle when the context is an activity; stop undoes each
         * step.
         */
        public final void start() {
            TvRepository seriesRepository = repository;
            seriesRepository.seriesCategoryListeners.add(this);
            seriesRepository.registerSeriesCategoryObserver();
            Context adapterContext = this.context;
            if (adapterContext instanceof androidx.fragment.app.FragmentActivity) {
                SeriesDetailsActivity.SeriesLiveDataHolder.getInstance().getLiveData()
                        .observe((androidx.fragment.app.FragmentActivity) adapterContext, seriesObserver);
            }
        }

        public final void stop() {
            mainHandler.removeCallbacksAndMessages(null);
            updateHandler.removeCallbacksAndMessages(null);
            ExecutorService currentExecutor = this.executor;
            if (currentExecutor != null) {
                // shutdownNow also interrupts running loads, and clearing the field stops later
                // submissions that check for null.
                currentExecutor.shutdownNow();
                this.executor = null;
            }
            if (context instanceof androidx.fragment.app.FragmentActivity) {
                SeriesDetailsActivity.SeriesLiveDataHolder.getInstance().getLiveData().removeObserver(seriesObserver);
            }
            TvRepository seriesRepository = repository;
            seriesRepository.seriesCategoryListeners.remove(this);
            seriesRepository.contentResolver.unregisterContentObserver(seriesRepository.seriesCategoryObserver);
        }

        /**
         * Keeps the held category current when the repository reports a change to it; only the
         * first match is used.
         */
        @Override
        public final void onSeriesCategoriesUpdated(SeriesCategory... categories) {
            if (category != null) {
                for (SeriesCategory updatedCategory : categories) {
                    if (Objects.equals(updatedCategory.id, category.id)) {
                        category = updatedCategory;
                        return;
                    }
                }
            }
        }

        @Override
        public final void onSeriesCategoriesRemoved(SeriesCategory... categories) {
        }

        public interface Listener {
            void onLoaded(androidx.leanback.widget.ObjectAdapter adapter);

            void onEmpty();
        }
    }

    /**
     * Single grid for one category or filter, backed by VodLoadTask. ItemListFragment adds the
     * selection listeners; settings, rating and sort changes queue a full reload on the adapter's
     * executor.
     */
    public static class SeriesBrowseFragment extends androidx.leanback.app.VerticalGridSupportFragment
            implements SeriesSelectionSource, VodSortFragment.SortingListener, TvRatingManager.RatingsListener {
        public Integer sourceId;
        public Long categoryId;
        public Long filterCategoryId;
        public int syncInternal;
        public VodLoadTask gridAdapter;
        public final ArrayList<SeriesSelectionListener> selectionListeners = new ArrayList<>();
        public final androidx.activity.result.ActivityResultLauncher dialogLauncher;

        public SeriesBrowseFragment() {
            // Registered in the constructor like the launchers of SeriesFragment; results go to
            // handleDialogResult, which may open the category selector through this same launcher.
            androidx.activity.result.ActivityResultCallback callback = new androidx.activity.result.ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object object) {
                    androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) object;
                    if (result != null) {
                        Intent data = result.getData();
                        if (data != null && result.getResultCode() == -1) {
                            // Handle dialog
                            ItemListFragment.handleDialogResult(requireActivity(), data, dialogLauncher);
                        }
                    }
                }
            };
            dialogLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), callback);
        }

        @Override
        public final void addSeriesSelectionListener(SeriesSelectionListener listener) {
            ArrayList<SeriesSelectionListener> listeners = selectionListeners;
            // Adding the same listener twice has no effect.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public final void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            sourceId = requireArguments().containsKey("sync_source_id") ? Integer.valueOf(requireArguments().getInt("sync_source_id")) : null;
            categoryId = requireArguments().containsKey("category_id") ? Long.valueOf(requireArguments().getLong("category_id")) : null;
            filterCategoryId = requireArguments().containsKey("filter_category_id") ? Long.valueOf(requireArguments().getLong("filter_category_id")) : null;
            syncInternal = requireArguments().getInt("sync_internal", 0);
            // A movies settings change reloads every page; after stop the null executor skips it.
            TvSettings.SettingsLiveData.getInstance(requireContext()).moviesChanged.observe(this, value -> {
                VodLoadTask adapter = gridAdapter;
                if (adapter != null && adapter.executor != null) {
                    adapter.executor.submit(new app.epg.ui.UpdateTask(1, adapter));
                }
            });
            VerticalGridPresenter presenter = new SeriesGridPresenter(requireActivity());
            // Must match VodLoadTask.columns: 4 for layout 1, otherwise 6.
            presenter.setNumberOfColumns(new TvSettings(requireActivity()).getSeriesCardStyle() == 1 ? 4 : 6);
            setGridPresenter(presenter);
            setOnItemViewSelectedListener(new SeriesRowSelectionCallback(this));
            SeriesClickListener clickedListener = new SeriesClickListener(this);
            VerticalGridPresenter gridPresenter = getGridPresenter();
            if (gridPresenter != null) {
                gridPresenter.setOnItemViewClickedListener(clickedListener);
            }
            androidx.leanback.widget.ClassPresenterSelector presenterSelector = new androidx.leanback.widget.ClassPresenterSelector();
            presenterSelector.addClassPresenter(Series.class, new SeriesPresenter(this, requireActivity()));
            (gridAdapter = new VodLoadTask(requireContext(), presenterSelector, syncInternal, sourceId, categoryId, filterCategoryId,
                    new SeriesRowsListener(this))).start();
            TvRatingManager.getInstance().addListener(this);
        }

        /**
         * Posted to the main looper so the selection reset runs on the UI thread; then every page
         * is reloaded.
         */
        @Override
        public final void onRatingsChanged() {
            new Handler(Looper.getMainLooper()).post(() -> {
                setSelectedPosition(0);
                VodLoadTask adapter = gridAdapter;
                if (adapter != null && adapter.executor != null) {
                    adapter.executor.submit(new app.epg.ui.UpdateTask(1, adapter));
                }
            });
        }

        @Override
        public final void onDestroy() {
            VodLoadTask adapter = gridAdapter;
            // Stopping the adapter shuts its executor down and detaches its observers.
            if (adapter != null) {
                adapter.stop();
            }
            TvRatingManager.getInstance().removeListener(this);
            super.onDestroy();
        }

        /**
         * Saves the choice under series_sorting, moves the selection to the top and reloads every
         * page.
         */
        @Override
        public final void onSortingChanged(Integer sortingOption) {
            SharedPreferences.Editor editor = new TvSettings(requireActivity()).preferences.edit();
            editor.putInt("series_sorting", sortingOption);
            editor.apply();
            setSelectedPosition(0);
            VodLoadTask adapter = gridAdapter;
            if (adapter != null) {
                adapter.executor.submit(new app.epg.ui.UpdateTask(1, adapter));
            }
        }

        @Override
        public final void onStart() {
            // The focus listener is set here because the view exists by onStart.
            super.onStart();
            ((BrowseFrameLayout) getView().findViewById(R.id.grid_frame))
                    .setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
                        @Override
                        public final View onFocusSearch(View focused, int direction) {
                            // Moving up goes to the sort button in the header
                            if (direction == View.FOCUS_UP) {
                                return ((ViewGroup) SeriesBrowseFragment.this.getView().getParent())
                                        .findViewById(R.id.series_header_button_sort);
                            }
                            // A null result lets the frame run its normal search toward the start
                            // side, left or right in RTL; every other direction returns the
                            // focused view, so the search ends where it began.
                            return direction == (focused.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                                    ? View.FOCUS_RIGHT : View.FOCUS_LEFT) ? null : focused;
                        }
                    });
        }
    }

    /**
     * Rows adapter for the row-per-category view: one row per category of the current source or
     * filter, except the one with the fixed key. Each row is built on request in get, and a
     * category without an adapter in rowAdapters gets a placeholder row adapter.
     */
    public static final class CategoryRowsAdapter extends androidx.leanback.widget.ObjectAdapter {
        public final HashMap<Long, VodLoadTask> rowAdapters = new HashMap<>();
        public final ArrayList<SeriesCategory> categories = new ArrayList<>();
        public final Context context;
        public final androidx.leanback.widget.ClassPresenterSelector presenterSelector;
        public final int syncInternal;
        public final Integer sourceId;
        public final Long filterCategoryId;

        public CategoryRowsAdapter(androidx.fragment.app.FragmentActivity context, androidx.leanback.widget.ClassPresenterSelector presenterSelector, int syncInternal,
                                   Integer sourceId, Long filterCategoryId) {
            this.context = context;
            this.presenterSelector = presenterSelector;
            this.syncInternal = syncInternal;
            this.sourceId = sourceId;
            this.filterCategoryId = filterCategoryId;
            reload();
        }

        /**
         * A new CategoryRow and HeaderItem are made on every call, with the header id and name
         * taken from the category.
         */
        @Override
        public final Object get(int position) {
            SeriesCategory category = categories.get(position);
            androidx.leanback.widget.ObjectAdapter adapter = rowAdapters.get(category.id);
            long id = category.id;
            String name = category.title;
            androidx.leanback.widget.HeaderItem headerItem = new androidx.leanback.widget.HeaderItem(id, name);
            if (adapter == null) {
                PlaceholderPresenter placeholderPresenter = new PlaceholderPresenter(context);
                adapter = new PlaceholderRowAdapter(placeholderPresenter);
            }
            return new CategoryRow(headerItem, adapter);
        }

        @Override
        public final int size() {
            return categories.size();
        }

        /**
         * Clears rowAdapters, requeries the categories and installs one SeriesRowPresenter for all
         * rows, with shadows and the select effect off.
         */
        public final void reload() {
            rowAdapters.clear();
            ArrayList<SeriesCategory> rows = categories;
            rows.clear();
            TvRepository repository = new TvRepository(context);
            for (SeriesCategory category : repository.getSeriesCategories(
                    SeriesCategoryContract.buildSeriesCategoryFilterUri(sourceId, Boolean.TRUE, true, filterCategoryId))) {
                // Skip empty category
                if (!Objects.equals(category.seriesCategoryId, "270ec227-ac22-4f32-91c7-f0c453ec9e98")) {
                    rows.add(category);
                }
            }
            SeriesRowPresenter rowPresenter = new SeriesRowPresenter(this);
            rowPresenter.setShadowEnabled(false);
            rowPresenter.setSelectEffectEnabled(false);
            setPresenterSelector(new androidx.leanback.widget.SinglePresenterSelector(rowPresenter));
        }

        /**
         * Reports removed rows to the row list. The removal notice of ObjectAdapter is protected,
         * so a row listener outside this class calls it here.
         */
        public final void notifyRowsRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        public static final class CategoryRow extends androidx.leanback.widget.ListRow {
            public final Handler handler = new Handler();

            public CategoryRow(androidx.leanback.widget.HeaderItem headerItem, androidx.leanback.widget.ObjectAdapter adapter) {
                super(headerItem, adapter);
            }
        }
    }

    /**
     * Row-per-category view for one source or filter, built on CategoryRowsAdapter; settings,
     * rating and sort changes reload the rows.
     */
    public static class SeriesGridFragment extends androidx.leanback.app.RowsSupportFragment
            implements SeriesSelectionSource, VodSortFragment.SortingListener, TvRatingManager.RatingsListener {
        public Integer sourceId;
        public Long filterCategoryId;
        public int syncInternal;
        public CategoryRowsAdapter rowsAdapter;
        public final ArrayList<SeriesSelectionListener> selectionListeners = new ArrayList<>();
        public final androidx.activity.result.ActivityResultLauncher dialogLauncher;

        public SeriesGridFragment() {
            androidx.activity.result.ActivityResultCallback callback = new androidx.activity.result.ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object object) {
                    androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) object;
                    if (result != null) {
                        Intent data = result.getData();
                        if (data != null && result.getResultCode() == -1) {
                            // Handle dialog
                            ItemListFragment.handleDialogResult(requireActivity(), data, dialogLauncher);
                        }
                    }
                }
            };
            dialogLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), callback);
        }

        @Override
        public final void addSeriesSelectionListener(SeriesSelectionListener listener) {
            ArrayList<SeriesSelectionListener> listeners = selectionListeners;
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public final void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            boolean hasSourceId = requireArguments().containsKey("sync_source_id");
            sourceId = hasSourceId ? Integer.valueOf(requireArguments().getInt("sync_source_id")) : null;
            if (requireArguments().containsKey("category_id")) {
                requireArguments().getLong("category_id");
            }
            filterCategoryId = requireArguments().containsKey("filter_category_id") ? Long.valueOf(requireArguments().getLong("filter_category_id")) : null;
            syncInternal = requireArguments().getInt("sync_internal", 0);
            TvSettings.SettingsLiveData.getInstance(requireContext()).moviesChanged.observe(this, value -> {
                CategoryRowsAdapter adapter = rowsAdapter;
                if (adapter != null) {
                    adapter.reload();
                }
            });
            setOnItemViewSelectedListener(new SeriesItemSelectedListener(this));
            setOnItemViewClickedListener(new SeriesClickListener2(this));
            androidx.leanback.widget.ClassPresenterSelector presenterSelector = new androidx.leanback.widget.ClassPresenterSelector();
            presenterSelector.addClassPresenter(Series.class, new SeriesPresenter2(this, requireActivity()));
            setAdapter(rowsAdapter = new CategoryRowsAdapter(requireActivity(), presenterSelector, syncInternal, sourceId, filterCategoryId));
            TvRatingManager.getInstance().addListener(this);
        }

        /**
         * The reload is posted to the main looper so it runs on the UI thread.
         */
        @Override
        public final void onRatingsChanged() {
            new Handler(Looper.getMainLooper()).post(() -> {
                CategoryRowsAdapter adapter = rowsAdapter;
                if (adapter != null) {
                    adapter.reload();
                }
            });
        }

        @Override
        public final void onDestroy() {
            TvRatingManager.getInstance().removeListener(this);
            super.onDestroy();
        }

        /**
         * Saves the choice under series_sorting and reloads the rows.
         */
        @Override
        public final void onSortingChanged(Integer sortingOption) {
            SharedPreferences.Editor editor = new TvSettings(requireActivity()).preferences.edit();
            editor.putInt("series_sorting", sortingOption);
            editor.apply();
            CategoryRowsAdapter adapter = rowsAdapter;
            if (adapter != null) {
                adapter.reload();
            }
        }

        /**
         * The focus-scroll setting follows DeviceUtils.alignedScrolling as in SeriesGridPresenter,
         * and item animations are off so row changes are not animated.
         */
        @Override
        public final void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);
            if (DeviceUtils.alignedScrolling) {
                getVerticalGridView().setFocusScrollStrategy(1);
            }
            getVerticalGridView().setItemAnimator(null);
        }
    }

    /**
     * Backdrop behind the content: shows an image for the selected series, or for an episode when
     * the series has none, in the activity's ImageSwitcher.
     */
    public static class SeriesBackgroundFragment extends androidx.fragment.app.Fragment
            implements SeriesSelectionListener, SeriesEpisodesActivity.SeriesEpisodesFragment.EpisodeActionListener {
        public com.bumptech.glide.request.target.CustomTarget<Drawable> imageTarget;
        public ImageSource imageSource;

        public static SeriesBackgroundFragment newInstance(int syncInternal) {
            Bundle arguments = new Bundle();
            arguments.putInt("sync_internal", syncInternal);
            SeriesBackgroundFragment backgroundFragment = new SeriesBackgroundFragment();
            backgroundFragment.setArguments(arguments);
            return backgroundFragment;
        }

        /**
         * The image order is backdrop, then poster, then episode image; each is loaded from the
         * content URI of its kind together with the remote URL. A locked category or a null series
         * blanks the image, and the same source as last time is not loaded again.
         */
        public final void updateBackground(Series series, Episode episode) {
            androidx.fragment.app.FragmentActivity activity = requireActivity();
            if (activity == null) {
                return;
            }
            ImageSwitcher headerImage = (ImageSwitcher) activity.findViewById(R.id.series_header_image);
            if (series != null) {
                String posterUrl = series.image;
                Long seriesId = series.id;
                String backdropUrl = series.backgroundImage;
                if (!ContentHelper.isSeriesCategoryLocked(activity, series)) {
                    // Prefer backdrop, then poster, then episode image
                    ImageSource source;
                    if (backdropUrl != null) {
                        long id = seriesId;
                        Uri imageUri = ContentUris.withAppendedId(ImageUris.seriesBackgroundUri, id);
                        source = new ImageSource(imageUri, backdropUrl);
                    } else if (posterUrl != null) {
                        long id = seriesId;
                        Uri imageUri = ContentUris.withAppendedId(ImageUris.seriesUri, id);
                        source = new ImageSource(imageUri, posterUrl);
                    } else if (episode != null) {
                        String episodeImageUrl = episode.image;
                        if (episodeImageUrl != null) {
                            long id = episode.id;
                            Uri imageUri = ContentUris.withAppendedId(ImageUris.seriesEpisodeUri, id);
                            source = new ImageSource(imageUri, episodeImageUrl);
                        } else {
                            source = null;
                        }
                    } else {
                        source = null;
                    }
                    if (source != null) {
                        // Only a new source starts a load; a pending load of the previous one is
                        // cleared first so its result cannot replace the new image.
                        if (!source.equals(imageSource)) {
                            if (imageTarget != null) {
                                com.bumptech.glide.Glide.with(activity).clear(imageTarget);
                                imageTarget = null;
                            }
                            com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(activity).load(source);
                            com.bumptech.glide.request.BaseRequestOptions<com.bumptech.glide.request.RequestOptions> options = new com.bumptech.glide.request.RequestOptions();
                            // The signature ties the cached image to the source id, URL and
                            // lastModified, with -1 when there is no source id, so a newer
                            // lastModified gives a new cache key.
                            String signature = DeviceUtils.getImageKey(activity, series.sourceId != null ? series.sourceId.intValue() : -1, source.url, series.lastModified);
                            com.bumptech.glide.RequestBuilder<Drawable> sizedRequest = request.apply(options.signature(new com.bumptech.glide.signature.ObjectKey(signature))
                                    .override(requireActivity().getResources()
                                                    .getDimensionPixelSize(R.dimen.series_image_background_width),
                                            requireActivity().getResources()
                                                    .getDimensionPixelSize(R.dimen.series_image_background_height)).centerCrop());
                            // Each outcome, including failure and clearing, fills the switcher's
                            // next view with the drawable or nothing, shows it and clears
                            // imageTarget.
                            com.bumptech.glide.request.target.CustomTarget viewTarget = new com.bumptech.glide.request.target.CustomTarget() {
                                @Override
                                public final void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {
                                    Drawable drawable = (Drawable) resource;
                                    imageTarget = null;
                                    ((ImageView) headerImage.getNextView()).setImageDrawable(drawable);
                                    headerImage.showNext();
                                }

                                @Override
                                public final void onLoadFailed(Drawable placeholder) {
                                    imageTarget = null;
                                    ((ImageView) headerImage.getNextView()).setImageDrawable(null);
                                    headerImage.showNext();
                                }

                                @Override
                                public final void onLoadCleared(Drawable drawable) {
                                    imageTarget = null;
                                    ((ImageView) headerImage.getNextView()).setImageDrawable(drawable);
                                    headerImage.showNext();
                                }
                            };
                            sizedRequest.into(viewTarget);
                            imageTarget = viewTarget;
                        }
                    } else {
                        ((ImageView) headerImage.getNextView()).setImageDrawable(null);
                        headerImage.showNext();
                    }
                    // Kept even when null, so the next series with an image always starts a load.
                    imageSource = source;
                    return;
                }
            }
            ((ImageView) headerImage.getNextView()).setImageDrawable(null);
            headerImage.showNext();
        }

        @Override
        public final void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            requireArguments().getInt("sync_internal", 0);
        }

        /**
         * ImageSwitcher needs a factory for the views it switches between; each is full size with
         * center crop, and showNext alternates them.
         */
        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
            View view = inflater.inflate(R.layout.series_background, group, false);
            ((ImageSwitcher) view.findViewById(R.id.series_header_image)).setFactory(() -> {
                ImageView imageView = new ImageView(view.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new ImageSwitcher.LayoutParams(
                        ImageSwitcher.LayoutParams.MATCH_PARENT,
                        ImageSwitcher.LayoutParams.MATCH_PARENT));
                return imageView;
            });
            return view;
        }

        /**
         * A null selection keeps the current image.
         */
        @Override
        public final void onSeriesSelected(Series series) {
            if (series == null) {
                return;
            }
            updateBackground(series, null);
        }

        @Override
        public final void onEpisodeAction(Series series, Episode episode) {
            if (series == null) {
                return;
            }
            updateBackground(series, episode);
        }
    }

    /**
     * Header presenter for the source column. Source rows are tinted with their source color
     * when source colors are on.
     */
    public static class SourcePresenter extends app.ui.NavigationHeaderPresenter {
        public final SeriesFragment fragment;

        public SourcePresenter(SeriesFragment fragment) {
            this.fragment = fragment;
        }

        /** The source whose color a row takes, or null for none. */
        public Long colorKey(Object item) {
            return item instanceof SourceItem ? ((SourceItem) item).id : null;
        }

        /**
         * Applies or removes per-source colors on each bind. Views are reused, so a row bound
         * without colors is reset to the holder's default colors, but only when a tint is left
         * from an earlier bind.
         */
        @Override
        public void onBindViewHolder(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object item) {
            super.onBindViewHolder(viewHolder, item);
            if (viewHolder instanceof HeaderViewHolder && item instanceof HeaderItem) {
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
                View view = holder.view;
                CategoryColors colors = getCategoryColors(fragment, view.getContext(), colorKey(item));
                if (colors != null) {
                    view.setBackgroundTintList(colors.accentColors);
                    holder.titleView.setTextColor(colors.textColors);
                    holder.descriptionView.setTextColor(colors.textColors);
                } else if (view.getBackgroundTintList() != null) {
                    view.setBackgroundTintList(null);
                    holder.titleView.setTextColor(holder.titleColors);
                    holder.descriptionView.setTextColor(holder.descriptionColors);
                }
            }
        }
    }

    /**
     * Header presenter for the category column. A category row takes the color of the source it
     * belongs to.
     */
    public static final class CategoryPresenter extends SourcePresenter {
        public CategoryPresenter(SeriesFragment fragment) {
            super(fragment);
        }

        /**
         * Uses the category's own sourceId, so categories without a source get no tint.
         */
        @Override
        public Long colorKey(Object item) {
            return item instanceof CategoryItem ? ((CategoryItem) item).category.sourceId : null;
        }
    }

    /**
     * Listener of the source column. Choosing a top-level category filters on it, choosing a
     * source shows that source's categories; the category column and content follow after a
     * short delay.
     */
    public static final class SourceItemListener implements ItemList.ItemListener {
        public final SeriesFragment fragment;

        public SourceItemListener(SeriesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public View findItemView(int direction) {
            return null;
        }

        /**
         * Acts only while the source column has focus, so selection changes made by list updates
         * are ignored. The change is applied 100 ms later, and a newer selection cancels an older
         * pending one, so scrolling past several rows loads only the last.
         */
        @Override
        public boolean onItemSelect(int position, Object item) {
            if (!fragment.sourcesList.hasFocus()) {
                return false;
            }
            Handler handler = fragment.dialogHandler;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                // The same rules as refreshSourceRows: an entry with the special key changes
                // nothing.
                if (item instanceof CategoryItem
                        && !Objects.equals(((CategoryItem) item).category.seriesCategoryId, "270ec227-ac22-4f32-91c7-f0c453ec9e98")) {
                    fragment.sourceId = null;
                    fragment.filterCategoryId = ((CategoryItem) item).id;
                } else if (item instanceof SourceItem) {
                    fragment.sourceId = ((SourceItem) item).id.intValue();
                    fragment.filterCategoryId = null;
                } else {
                    return;
                }
                fragment.loadCategoryMap();
                fragment.updateMainFragment(false);
            }, 100L);
            return false;
        }

        @Override
        public void onItemFocus(View view, int position, Object item) {
            fragment.focusNextGroup(view);
        }

        @Override
        public boolean onItemKeyEvent(int position, Object item, android.view.KeyEvent event) {
            return false;
        }

        @Override
        public boolean onItemLongClick(Object item) {
            return false;
        }
    }

    /**
     * Implemented by the background and header fragments to follow the focused series.
     */
    public interface SeriesSelectionListener {
        void onSeriesSelected(Series series);
    }

    /**
     * Implemented by the content fragments, so ItemListFragment can attach the background and
     * header to them.
     */
    public interface SeriesSelectionSource {
        void addSeriesSelectionListener(SeriesSelectionListener listener);
    }
}
