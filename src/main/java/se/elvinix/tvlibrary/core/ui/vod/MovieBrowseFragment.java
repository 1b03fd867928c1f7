/*
 * Drives a TV movie browse screen where a source list and a category list at the side choose what
 * fills the items container. onStart creates the comparators. reloadSourceRows turns the source
 * selection into sourceId or filterCategoryId, loadCategories fills categoryMap for that filter
 * and picks lastCategoryId, and updateMainFragment then shows an EmptyMoviesFragment or a
 * MovieContainerFragment built from those values. Repository, rating and LiveData callbacks edit
 * sourceItems and categoryMap in place, then rebuild the sorted sourceRows and categoryRows
 * through delayed handler posts that merge bursts. The nested container stacks a background, a
 * header and a movie grid, linked through the selection listener interfaces.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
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

import app.calrarex.OpenSearchClickListener;
import browse.PlaceholderPresenter;
import app.calrarex.ReloadWhenReadyTask;
import app.calrarex.CallbackDispatchTask;
import app.calrarex.MovieSyncObserver;
import app.catalog.provider.MovieCategory;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.TvRepository;
import app.settings2.DeviceUtils;
import app.settings2.VersionComparator;
import app.contenturi.ImageUris;
import app.contenturi.MovieCategoryContract;
import app.sourcefactory.ChannelKind;
import images.ImageSource;
import app.ui.HeaderItem;
import app.iptv.model.MovieCategoryStore;
import app.calrarex.ApplyPositionTask;
import app.tvrating.TvRatingManager;
import app.callbacks.CategoryRowsRefreshRunnable;
import app.ui.ActionRunnable2;
import app.callbacks.VodRefreshRunnable;
import app.settings.TvSettings;
import app.epg2.EpgSource;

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
import se.elvinix.tvlibrary.core.data.MovieSyncService;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.elvinix.tvlibrary.core.ui.view.NavigationFragment;
import se.quanotec.sparkle.R;

/**
 * Registered as a TvRepository category listener by loadCategories and reloadSourceRows, and as a
 * ratings listener from onCreate until onDestroy. Both kinds of callback end in the debounced
 * rebuild of the side lists and the main fragment.
 */
public class MovieBrowseFragment extends NavigationFragment implements TvRepository.ChannelCategoryListener, TvRatingManager.RatingsListener {
    /**
     * Static, so one value is shared by every instance. It is set to true when the sync result
     * callback broadcasts a forced movie sync.
     */
    public static boolean syncPending;
    /** Debug builds only (there is no debug build here): MovieLoadListener then shows the loading indicator on an empty grid. */
    public static final boolean DEBUG = false;

    /**
     * Assigned in onCreateView. updateSourceRows writes to this list without a null check, so it
     * must not run before the view exists.
     */
    public ItemList sourcesList;
    /**
     * Assigned in onCreateView. updateCategoryRows checks it for null and otherwise hands it a
     * copy of categoryRows.
     */
    public ItemList categoriesList;

    public SearchOrbView searchOrb;

    /**
     * Placeholder row labelled with the bracketed empty-category string and id 0.
     * updateCategoryRows adds it when no categories remain and matches it by identity when
     * removing it. updateMainFragment detects it by type.
     */
    public EmptyCategoryItem emptyItem;
    /**
     * Read from the "vod_source_filter" and "vod_category_filter" preferences in onCreate, both
     * defaulting to true. They decide list visibility, initial focus, the navigation ids and
     * whether the rows are filled at all.
     */
    public boolean sourceFilterEnabled;
    public boolean categoryFilterEnabled;
    /**
     * Orders sourceRows. Both comparators are recreated on each onStart, so changes to source
     * order or movie sorting in the settings are picked up on the next start.
     */
    public CategoryComparator rowComparator;
    /**
     * Orders categoryRows through the MovieCategory of each row, looked up in categoryMap by id.
     */
    public CategoryRowComparator categoryComparator;

    public Long categoryId;
    public Integer lastSourceId;
    public Long lastFilterCategoryId;

    /**
     * The "sync_internal" argument, defaulting to 0. It is forwarded unchanged into sync intents,
     * the category editor intent and the arguments of every child container.
     */
    public int syncInternal;

    /**
     * Set by reloadSourceRows from the selected source row. At most one of this and
     * filterCategoryId is non-null afterwards, and both are null when the source filter is off or
     * no source rows exist.
     */
    public Integer sourceId;
    public Long filterCategoryId;
    /**
     * The category whose movies the container shows. It is null when no category is chosen or the
     * chosen one has the fixed identifier; when it and filterCategoryId are both null, the
     * container shows every category.
     */
    public Long lastCategoryId;

    public TvSettings settings;
    public TvRepository repository;

    /**
     * Unsorted pool of source-list entries: source-less categories as CategoryItem and enabled
     * settings sources as SourceItem. updateSourceRows copies them into sourceRows in sorted
     * order.
     */
    public final ArrayList<HeaderItem> sourceItems = new ArrayList<>();
    public final ArrayList<HeaderItem> sourceRows = new ArrayList<>();
    /**
     * Insertion-ordered, keyed by MovieCategory.rowId, so one category appears once.
     * updateCategoryRows sorts its values into categoryRows, and the fallback selection in
     * loadCategories takes its first value.
     */
    public final LinkedHashMap<Long, CategoryItem> categoryMap = new LinkedHashMap<>();
    public final ArrayList<HeaderItem> categoryRows = new ArrayList<>();

    /**
     * Separate handlers let one kind of pending work be cancelled without touching the others.
     * mainHandler delays observer re-registration, refreshHandler and reloadHandler merge row
     * rebuilds, postHandler defers the initial focus, and loadingHandler holds the reload task.
     * onStop clears all six.
     */
    public final Handler mainHandler = new Handler();
    public final Handler dialogHandler = new Handler();
    public final Handler refreshHandler = new Handler();
    public final Handler postHandler = new Handler();
    public final Handler reloadHandler = new Handler();
    public final Handler loadingHandler = new Handler();

    /**
     * Progress indicator attached to the root view in onCreateView and shown there.
     * updateCategoryRows hides it once categoryMap holds at least one entry, and onDestroyView
     * detaches it.
     */
    public final androidx.leanback.app.ProgressBarManager backgroundManager = new androidx.leanback.app.ProgressBarManager();
    /**
     * Keyed by the category id cut to int, with a null key for no category. Entries live for the
     * fragment's lifetime, so a color changed in the settings shows only after the fragment is
     * recreated.
     */
    public final HashMap<Integer, CategoryColors> colorCache = new HashMap<>();

    public final androidx.activity.result.ActivityResultLauncher syncResultLauncher;
    public final androidx.activity.result.ActivityResultLauncher categoryResultLauncher;

    /**
     * Both launchers are registered from the constructor, which runs before the fragment is
     * created; registerForActivityResult has to be called that early. Each callback goes back to
     * this fragment instance.
     */
    public MovieBrowseFragment() {
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult syncContract = new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult();
        syncResultLauncher = registerForActivityResult(syncContract, new androidx.activity.result.ActivityResultCallback() {
            @Override
            public final void onActivityResult(Object object) {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) object;
                // Only a successful result (code -1, Activity.RESULT_OK) whose intent action is
                // "source_update" triggers a sync. Any other result is ignored.
                if (result != null && result.getResultCode() == -1) {
                    Intent data = result.getData();
                    if (data != null && "source_update".equals(data.getAction())) {
                        // Start a forced movie sync and follow its progress by tag
                        String syncTag = UUID.randomUUID().toString();
                        MovieBrowseFragment fragment = MovieBrowseFragment.this;
                        // The broadcast targets TaskReceiver with the forced-sync action. The
                        // random tag links it to the WorkManager work infos observed just after,
                        // and that observer is bound to this fragment's lifecycle.
                        Intent intent = new Intent(fragment.requireActivity(), TaskReceiver.class);
                        intent.putExtra("sync_internal", fragment.syncInternal);
                        intent.putExtra("sync_tag", syncTag);
                        intent.putExtra("sync_force_sync", true);
                        intent.setAction("se.elvinix.intent.TASK_START_MOVIE_SYNC");
                        fragment.requireActivity().sendBroadcast(intent);
                        syncPending = true;
                        androidx.work.WorkManager.getInstance(fragment.requireActivity()).getWorkInfosByTagLiveData(syncTag).observe(fragment, new MovieSyncObserver(0));
                    }
                }
            }
        });
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult categoryContract = new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult();
        categoryResultLauncher = registerForActivityResult(categoryContract, new androidx.activity.result.ActivityResultCallback() {
            @Override
            public final void onActivityResult(Object object) {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) object;
                if (result != null) {
                    Intent data = result.getData();
                    // Needs a successful result with a non-null action. The action decides which
                    // category operation runs, and the selected category id rides in the long
                    // extra "dialog_content".
                    if (data != null && result.getResultCode() == -1 && data.getAction() != null) {
                        Long selectedCategoryId;
                        // A missing extra reads back as the default 0, and 0 becomes null. For
                        // example, an extra of 42 gives 42L, while no extra, or a real id of 0,
                        // gives null.
                        if (data.getLongExtra("dialog_content", 0L) != 0L) {
                            selectedCategoryId = data.getLongExtra("dialog_content", 0L);
                        } else {
                            selectedCategoryId = null;
                        }
                        MovieBrowseFragment fragment = MovieBrowseFragment.this;
                        if (data.getAction().equals("category_move")) {
                            // The Long id is looked up in the sorted categoryRows. A null id or a
                            // category no longer listed gives -1, and then nothing runs.
                            int position = indexOfItem(selectedCategoryId, fragment.categoryRows);
                            if (position >= 0) {
                                // Every category action goes through DeviceUtils.runProtected with
                                // the parent fragment manager. Move, edit and create pass the same
                                // code, and manage passes a different one.
                                DeviceUtils.runProtected(fragment.requireActivity(), fragment.getParentFragmentManager(), 256,
                                        new ApplyPositionTask(fragment, selectedCategoryId, position));
                            }
                        } else if (data.getAction().equals("category_edit")) {
                            DeviceUtils.runProtected(fragment.requireActivity(), fragment.getParentFragmentManager(), 256,
                                    new ui.cards.MovieCategoryEditListener(new CategoryEditor(fragment), selectedCategoryId));
                        } else if (data.getAction().equals("category_create")) {
                            // Opens the category editor for the current source, or -1 when the
                            // fragment has no source filter.
                            DeviceUtils.runProtected(fragment.requireActivity(), fragment.getParentFragmentManager(), 256, () -> fragment.startActivity(new Intent(fragment.requireActivity(), MovieCategoriesEditActivity.class).putExtra("sync_internal", fragment.syncInternal).putExtra("movie_source_id", fragment.sourceId != null ? fragment.sourceId : -1)));
                        } else if (data.getAction().equals("category_manage")) {
                            DeviceUtils.runProtected(fragment.requireActivity(), fragment.getParentFragmentManager(), 512,
                                    new ui.cards.MultiActionListener(new CategoryEditor(fragment), selectedCategoryId));
                        }
                    }
                }
            }
        });
    }

    /**
     * Static helper that takes the owning fragment explicitly. It returns a cached pair of color
     * lists for a category, building the pair from the theme and the configured category color on
     * first use. It returns null when category colors are switched off in the settings.
     */
    public static CategoryColors getCategoryColors(MovieBrowseFragment fragment, Context context, Long categoryId) {
        HashMap<Integer, CategoryColors> colorCache = fragment.colorCache;
        // A cached null reads back the same as a miss, so while colors are off the settings check
        // runs again on each call and stores null again.
        CategoryColors cached = colorCache.get(categoryId != null ? Integer.valueOf(categoryId.intValue()) : null);
        if (cached != null) {
            return cached;
        }

        if (!fragment.settings.isCategoryColorsEnabled()) {
            colorCache.put(categoryId != null ? Integer.valueOf(categoryId.intValue()) : null, null);
            return null;
        }

        Integer color;
        if (categoryId != null) {
            // The configured color for this category may itself be null. Then no custom list is
            // built, and the state list below uses theme colors only.
            color = fragment.settings.getCategoryColor(categoryId.intValue());
        } else {
            color = null;
        }

        int selectedBackgroundColor;
        int textColor;
        int secondaryTextColor;
        int selectedTextColor;
        // Four theme attributes are read in one TypedArray, which the try-with-resources block
        // closes. If the theme lacks an attribute, the fallback values given to getColor are used,
        // and 0 for the selected background.
        try (TypedArray array = context.obtainStyledAttributes(new int[]{
                R.attr.surfaceVariantSelected,
                R.attr.onSurfaceVariant,
                R.attr.onSurfaceVariantSecondary,
                R.attr.onSurfaceVariantSelected})) {
            selectedBackgroundColor = array.getColor(0, 0);
            textColor = array.getColor(1, -12303292);
            secondaryTextColor = array.getColor(2, -7829368);
            selectedTextColor = array.getColor(3, -3355444);
        }

        ColorStateList customColors;
        if (color == null) {
            customColors = null;
        } else {
            // First match wins: activated, focused and selected together map to 0, and focused
            // alone maps to the category color. ColorStateList falls back to the first color, 0,
            // for states that match neither entry.
            int[][] states = {
                    {android.R.attr.state_activated, android.R.attr.state_focused, android.R.attr.state_selected},
                    {android.R.attr.state_focused}
            };
            int[] colors = {0, color};
            customColors = new ColorStateList(states, colors);
        }

        // Five entries checked in order, ending with an empty set that matches anything. Activated
        // comes first, so an activated row keeps textColor even while focused; focused without
        // press takes focusedColor.
        int[][] states = {
                {android.R.attr.state_activated},
                {android.R.attr.state_focused, -android.R.attr.state_pressed},
                {android.R.attr.state_focused, android.R.attr.state_pressed},
                {android.R.attr.state_selected},
                new int[0]
        };

        // Worked cases: with a category color C and a non-zero theme selected background, focused
        // text becomes -1 and selected text becomes C. With a zero background, focused text is C
        // and selected keeps the theme selected color. With no C, focused uses the theme selected
        // color and selected drops to textColor.
        int focusedColor = color != null ? (selectedBackgroundColor != 0 ? -1 : color.intValue()) : selectedTextColor;
        if (color != null) {
            if (selectedBackgroundColor != 0) {
                selectedTextColor = color;
            }
        } else {
            selectedTextColor = textColor;
        }

        int[] colors = {textColor, focusedColor, textColor, selectedTextColor, secondaryTextColor};
        ColorStateList stateListColor = new ColorStateList(states, colors);

        // The two-state custom list goes in the first field and the five-state list in the second,
        // then the pair is cached under the int key.
        CategoryColors result = new CategoryColors(customColors, stateListColor);
        colorCache.put(categoryId != null ? Integer.valueOf(categoryId.intValue()) : null, result);
        return result;
    }

    /**
     * Linear search that pairs types: a CategoryItem row matches a MovieCategory by rowId or
     * another CategoryItem by id, and a SourceItem row matches an EpgSource by providerId or
     * another SourceItem by id. Other pairings, and a null object, give null.
     */
    public static HeaderItem findItem(Object object, ArrayList<HeaderItem> items) {
        for (HeaderItem item : items) {
            if (item instanceof CategoryItem) {
                if ((object instanceof MovieCategory &&
                        Objects.equals(item.id, ((MovieCategory) object).rowId)) ||
                        (object instanceof CategoryItem &&
                                Objects.equals(item.id, ((CategoryItem) object).id))) {
                    return item;
                }
                // A CategoryItem row that did not match goes straight to the next row, skipping
                // the SourceItem test.
                continue;
            }
            if (item instanceof SourceItem) {
                if ((object instanceof EpgSource &&
                        Objects.equals(item.id, Long.valueOf(((EpgSource) object).providerId))) ||
                        (object instanceof SourceItem &&
                                Objects.equals(item.id, ((SourceItem) object).id))) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first position whose row matches, or -1. A CategoryItem row accepts another
     * CategoryItem or a Long by id, or a String compared with its movieCategoryId; a SourceItem
     * row accepts only a SourceItem with the same id. A null item matches nothing.
     */
    public static int indexOfItem(Object item, ArrayList<HeaderItem> array) {
        for (int i = 0; i < array.size(); i++) {
            if ((array.get(i) instanceof CategoryItem &&
                    (item instanceof CategoryItem
                            ? Objects.equals(array.get(i).id, ((HeaderItem) item).id)
                            : item instanceof Long
                            ? Objects.equals(array.get(i).id, (Long) item)
                            : item instanceof String &&
                            Objects.equals(((CategoryItem) array.get(i)).movie.movieCategoryId, (String) item))) ||
                    (array.get(i) instanceof SourceItem &&
                            item instanceof SourceItem &&
                            Objects.equals(array.get(i).id, ((HeaderItem) item).id))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final void onChannelCategoriesAdded(MovieCategory... categories) {
        // An added category goes through the update path, which decides whether it belongs in the
        // source pool and in categoryMap.
        onChannelCategoriesUpdated(categories);
    }

    @Override
    public final void onChannelCategoriesRemoved(MovieCategory... categories) {
        // Prunes categoryMap by row id, then lets the debounced task re-sort categoryRows and
        // refresh the main fragment.
        for (MovieCategory category : categories) {
            categoryMap.remove(category.rowId);
        }
        scheduleSourceUpdate();
    }

    @Override
    public final List<Integer> getNavigationIds() {
        // Navigation order is sources, then categories, then the items container. A disabled list
        // is left out, so focus moves straight past it.
        ArrayList<Integer> navigationIds = new ArrayList<>();
        if (sourceFilterEnabled) {
            navigationIds.add(R.id.movies_sources);
        }
        if (categoryFilterEnabled) {
            navigationIds.add(R.id.movies_categories);
        }
        navigationIds.add(R.id.movies_items_container);
        return navigationIds;
    }

    @Override
    public final boolean hasBackHandler() {
        // The back key is claimed only in navigation mode 0, and only while focus is in the
        // category list or on the search orb.
        return settings.getNavigationMode() == 0 && (categoriesList.hasFocus() || searchOrb.hasFocus());
    }

    @Override
    public final void setGroupExpanded(View group, boolean expanded) {
        if (searchOrb != null && group.getId() == R.id.movies_categories) {
            // The search orb is only shown above the first category
            boolean isFirstCategory = (categoriesList.getSelectedPosition() == 0);
            searchOrb.setVisibility((expanded && isFirstCategory) ? View.VISIBLE : View.GONE);
        }
        super.setGroupExpanded(group, expanded);
    }

    /**
     * Detaches this listener and the content observer before querying, so repository callbacks
     * cannot edit categoryMap while it is being rebuilt. Both are attached again afterwards, the
     * observer after a 100 ms delay. The result depends on sourceId and filterCategoryId, so
     * reloadSourceRows must run first.
     */
    public final void loadCategories() {
        repository.channelCategoryListeners.remove(this);
        mainHandler.removeCallbacksAndMessages(null);
        repository.contentResolver.unregisterContentObserver(repository.contentObserver);

        categoryMap.clear();
        // The filter URI combines the current source, a TRUE flag and the filter category. The
        // loop below then narrows the result further.
        ArrayList<MovieCategory> categories = repository.getChannelCategories(
                MovieCategoryContract.buildMovieCategoryFilterUri(
                        sourceId,
                        Boolean.TRUE, true,
                        filterCategoryId));
        for (MovieCategory category : categories) {
            // With a filter category set, only categories that have a sourceId, or that are the
            // filter category itself, are kept. For example, with filter 7: row 7 without a source
            // is kept, row 9 with source 3 is kept, row 9 without a source is dropped.
            if (filterCategoryId == null || category.sourceId != null || category.rowId.equals(filterCategoryId)) {
                // On duplicate row ids the first category returned wins.
                if (!categoryMap.containsKey(category.rowId)) {
                    CategoryItem categoryData = new CategoryItem(requireActivity(), sourceId, category);
                    categoryMap.put(category.rowId, categoryData);
                }
            }
        }

        repository.channelCategoryListeners.add(this);
        // The delayed registration is posted on mainHandler, so loadCategories, reloadSourceRows
        // and onStop can cancel it if they run within the delay.
        mainHandler.postDelayed(() -> repository.registerChannelCategoryObserver(), 100L);

        if (categoryFilterEnabled) {
            updateCategoryRows();
        } else {
            // With the category filter off, the list gets no rows, but categoryMap is still filled
            // and drives updateMainFragment.
            categoriesList.setItems(new ArrayList<>());
        }

        if (categoryFilterEnabled && !categoryMap.isEmpty()) {
            // The current selection indexes the sorted categoryRows. A selection past the end
            // falls back to the first entry. A negative selection counts as 0.
            int current = Math.max(0, categoriesList.getSelectedPosition());
            CategoryItem category;
            if (categoryRows.size() > current && categoryRows.get(current) instanceof CategoryItem) {
                category = (CategoryItem) categoryRows.get(current);
            } else {
                category = categoryMap.values().iterator().next();
            }
            // A category whose movieCategoryId equals the fixed identifier leaves lastCategoryId
            // null, just as having no category does. With no filterCategoryId, the container then
            // switches to its show-all layout.
            lastCategoryId = category != null && !Objects.equals(category.movie.movieCategoryId, "49cae091-f714-4520-87fc-a9d2b3b67e0b") ?
                    category.id : null;
            return;
        }
        // Without category rows, the container shows the source-level filter category, or null,
        // which means show everything.
        lastCategoryId = filterCategoryId;
    }

    /**
     * Shows the empty fragment when categoryMap is empty or the selected category row is the
     * placeholder. Otherwise it builds a MovieContainerFragment for the current selection. Unless
     * force is true, a container already built from the same five values is kept, so repeated
     * refreshes do not restart its loading.
     */
    public final void updateMainFragment(boolean force) {
        androidx.fragment.app.Fragment mainFragment = getChildFragmentManager().findFragmentByTag("main_fragment");
        androidx.fragment.app.Fragment newFragment;
        if (categoryMap.isEmpty() || categoriesList.getSelectedPosition() >= 0 && categoryRows.get(categoriesList.getSelectedPosition()) instanceof EmptyCategoryItem) {
            if (mainFragment instanceof EmptyMoviesFragment) {
                return;
            }
            newFragment = new EmptyMoviesFragment();
        } else {
            // showAll holds only when neither a category nor a filter category is chosen. For
            // example, null and null gives true, while lastCategoryId 5 gives false.
            boolean showAllLocal = (lastCategoryId == null && filterCategoryId == null);
            if (!force && mainFragment instanceof MovieContainerFragment) {
                MovieContainerFragment f = (MovieContainerFragment) mainFragment;
                if (f.syncInternal == syncInternal &&
                        Objects.equals(f.sourceId, sourceId) &&
                        Objects.equals(f.categoryId, lastCategoryId) &&
                        Objects.equals(f.filterCategoryId, filterCategoryId) &&
                        f.showAll == showAllLocal) {
                    return;
                }
            }
            Integer capturedSourceId = sourceId;
            Long capturedCategoryId = lastCategoryId;
            Long capturedFilterId = filterCategoryId;
            int capturedSyncInternal = syncInternal;
            Bundle arguments = androidx.core.os.BundleKt.bundleOf(new kotlin.Pair<>("sync_internal", capturedSyncInternal));
            // A null value is left out of the bundle. MovieContainerFragment uses containsKey to
            // turn a missing key back into null.
            if (capturedSourceId != null) arguments.putInt("sync_source_id", capturedSourceId);
            if (capturedCategoryId != null) arguments.putLong("category_id", capturedCategoryId);
            if (capturedFilterId != null) arguments.putLong("filter_category_id", capturedFilterId);
            arguments.putBoolean("show_all", showAllLocal);
            MovieContainerFragment grid = new MovieContainerFragment();
            grid.setArguments(arguments);
            newFragment = grid;
        }

        // A transaction committed after state saving would throw. Here the swap is simply skipped,
        // and the old child stays until the next call after the fragment resumes.
        if (!getChildFragmentManager().isStateSaved()) {
            androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.movies_items_container, newFragment, "main_fragment");
            transaction.commit();
        }
    }

    @Override
    public final void onChildFocusChanged(View view, View focused) {
        // Focus changes on the search orb are not forwarded to NavigationFragment. onFocusSearch
        // handles moves off the orb instead.
        if (view == searchOrb) {
            return;
        }
        super.onChildFocusChanged(view, focused);
    }

    /**
     * Rebuilds the source pool from two inputs: source-less categories from the repository, and
     * settings sources that DeviceUtils reports as enabled. findItem keeps each entry once. At the
     * end, the selected source row is turned into sourceId or filterCategoryId for loadCategories.
     */
    public final void reloadSourceRows() {
        repository.channelCategoryListeners.remove(this);
        mainHandler.removeCallbacksAndMessages(null);
        repository.contentResolver.unregisterContentObserver(repository.contentObserver);

        sourceItems.clear();
        // The query is built from the sourceId and filterCategoryId of the previous selection.
        // This method rewrites both at its end.
        ArrayList<MovieCategory> sources = repository.getChannelCategories(MovieCategoryContract.buildMovieCategoryFilterUri(sourceId, Boolean.TRUE, true, filterCategoryId));
        for (MovieCategory source : sources) {
            if (source.sourceId == null && findItem(source, sourceItems) == null) {
                HeaderItem newItem = new CategoryItem(requireActivity(), null, source);
                sourceItems.add(newItem);
            }
        }

        repository.channelCategoryListeners.add(this);
        mainHandler.postDelayed(() -> repository.registerChannelCategoryObserver(), 100L);

        // Sources are added in the order getSourceIds(true) returns them. A source whose record
        // cannot be created (null) is skipped.
        for (Integer id : settings.getSourceIds(true)) {
            int sourceIdValue = id;
            if (DeviceUtils.isSourceEnabled(requireActivity(), sourceIdValue)) {
                EpgSource source = ChannelKind.createRecord(requireActivity(), settings, null, sourceIdValue);
                if (source != null && findItem(source, sourceItems) == null) {
                    HeaderItem newOtherItem = new SourceItem(DeviceUtils.toHeaderItem(source));
                    sourceItems.add(newOtherItem);
                }
            }
        }

        // With the source filter off, the list is emptied and both selection fields end up null.
        if (sourceFilterEnabled) {
            updateSourceRows();
        } else {
            sourcesList.setItems(new ArrayList<>());
        }

        if (sourceFilterEnabled && !sourceItems.isEmpty()) {
            // A negative selection counts as 0. A CategoryItem row (other than the
            // fixed-identifier one) sets filterCategoryId to its id and clears sourceId. A
            // SourceItem row sets sourceId to its id cut to int and clears filterCategoryId. Any
            // other row leaves both unchanged.
            int current = Math.max(0, sourcesList.getSelectedPosition());
            if (sourceRows.get(current) instanceof CategoryItem &&
                    !Objects.equals(((CategoryItem) sourceRows.get(current)).movie.movieCategoryId, "49cae091-f714-4520-87fc-a9d2b3b67e0b")) {
                sourceId = null;
                filterCategoryId = sourceRows.get(current).id;
            } else if (sourceRows.get(current) instanceof SourceItem) {
                sourceId = sourceRows.get(current).id.intValue();
                filterCategoryId = null;
            }
        } else {
            sourceId = null;
            filterCategoryId = null;
        }
    }

    /**
     * Merges bursts of category callbacks: each call cancels the pending task and starts a fresh
     * 150 ms delay. For example, three callbacks 50 ms apart lead to one rebuild, 150 ms after the
     * last.
     */
    public final void scheduleSourceUpdate() {
        reloadHandler.removeCallbacksAndMessages(null);
        reloadHandler.postDelayed(() -> { updateCategoryRows(); updateMainFragment(false); }, 150L);
    }

    /**
     * categoryRows is cleared first and categoryMap keys are row ids, so each item is placed
     * before the first row that compares greater, which is an insertion sort. On ties the order of
     * categoryMap is kept. For example, order keys b, a, c placed in that order give a, b, c.
     */
    public final void updateCategoryRows() {
        categoryRows.clear();
        for (CategoryItem item : categoryMap.values()) {
            int existingIndex = indexOfItem(item, categoryRows);

            int lowerPriorityIndex;
            for (lowerPriorityIndex = 0; lowerPriorityIndex < categoryRows.size(); lowerPriorityIndex++) {
                if (!(categoryRows.get(lowerPriorityIndex) instanceof HeaderItem)) {
                    continue;
                }
                // The comparator sees each row's MovieCategory as stored in categoryMap. A row
                // without a map entry yields null, and the comparator treats null as equal.
                CategoryItem existingItem = categoryMap.get(categoryRows.get(lowerPriorityIndex).id);
                MovieCategory existingCategory = existingItem != null ? existingItem.movie : null;
                if (categoryComparator.compare(existingCategory, item.movie) > 0) {
                    break;
                }
            }

            // The progress bar is hidden from inside the loop. If categoryMap is empty the loop
            // never runs, and the bar stays as it is.
            loadingHandler.removeCallbacksAndMessages(null);
            backgroundManager.hide();
            if (existingIndex != -1) {
                if (existingIndex != lowerPriorityIndex - 1) {
                    if (lowerPriorityIndex > existingIndex) {
                        lowerPriorityIndex--;
                    }
                    lowerPriorityIndex = Math.min(lowerPriorityIndex, categoryRows.size() - 1);
                    if (existingIndex != lowerPriorityIndex) {
                        categoryRows.add(lowerPriorityIndex, categoryRows.remove(existingIndex));
                    }
                } else {
                    categoryRows.set(existingIndex, item);
                }
            } else {
                // The placeholder is removed before the first real row is inserted, so it never
                // sits beside real categories.
                if (categoryRows.size() == 1 && categoryRows.get(0) == emptyItem) {
                    categoryRows.remove(emptyItem);
                }
                if (lowerPriorityIndex >= categoryRows.size()) {
                    categoryRows.add(item);
                } else {
                    categoryRows.add(lowerPriorityIndex, item);
                }
            }
        }
        // The list is never left empty: the placeholder stands in, and updateMainFragment shows
        // the empty fragment when it is selected.
        if (categoryRows.isEmpty()) {
            categoryRows.add(emptyItem);
        }
        if (categoriesList != null) {
            // The list gets a copy, so later edits to categoryRows do not change its items until
            // the next call.
            categoriesList.setItems(new ArrayList<>(categoryRows));
        }
    }

    /**
     * Same insertion sort as updateCategoryRows, using rowComparator on the entries as found in
     * sourceItems. Ties keep the order of sourceItems. An entry whose id is already in sourceRows
     * is moved or refreshed instead of added twice.
     */
    public final void updateSourceRows() {
        sourceRows.clear();
        for (HeaderItem item : sourceItems) {
            int newCategoryIndex = indexOfItem(item, sourceRows);

            int lowerPriorityIndex;
            for (lowerPriorityIndex = 0; lowerPriorityIndex < sourceRows.size(); lowerPriorityIndex++) {
                if (!(sourceRows.get(lowerPriorityIndex) instanceof HeaderItem)) {
                    continue;
                }
                // Looking each row up in sourceItems lets the comparator see the newest pool entry
                // for that id.
                HeaderItem existingItem = findItem(sourceRows.get(lowerPriorityIndex), sourceItems);
                if (rowComparator.compare(existingItem, item) > 0) {
                    break;
                }
            }
            if (newCategoryIndex != -1) {
                // When the entry already sits just before the insertion point, it stays in place
                // and is only refreshed, so its selection and view are not disturbed.
                if (newCategoryIndex != lowerPriorityIndex - 1) {
                    if (lowerPriorityIndex > newCategoryIndex) {
                        lowerPriorityIndex--;
                    }
                    lowerPriorityIndex = Math.min(lowerPriorityIndex, sourceRows.size() - 1);
                    if (newCategoryIndex != lowerPriorityIndex) {
                        sourceRows.add(lowerPriorityIndex, sourceRows.remove(newCategoryIndex));
                    }
                } else if (sourceRows.get(newCategoryIndex) instanceof SourceItem && item instanceof SourceItem) {
                    sourceRows.set(newCategoryIndex, item);
                } else if (sourceRows.get(newCategoryIndex) instanceof CategoryItem && item instanceof CategoryItem) {
                    // Don't replace unless name has changed
                    String oldName = ((CategoryItem) sourceRows.get(newCategoryIndex)).movie.title;
                    String newName = ((CategoryItem) item).movie.title;
                    if (!Objects.equals(oldName, newName)) {
                        sourceRows.set(newCategoryIndex, item);
                        continue;
                    }
                    ((CategoryItem) sourceRows.get(newCategoryIndex)).movie = ((CategoryItem) item).movie;
                }
            } else {
                if (lowerPriorityIndex >= sourceRows.size()) {
                    sourceRows.add(item);
                } else {
                    sourceRows.add(lowerPriorityIndex, item);
                }
            }
        }
        // Requires sourcesList, so this must not run before onCreateView.
        sourcesList.setItems(new ArrayList<>(sourceRows));
    }

    @Override
    public final View onFocusSearch(View focused, int direction) {
        // While the navigation transition runs, focus stays where it is.
        if (isTransitioning()) {
            return focused;
        }

        // Leaving the search orb moves focus to the category list
        if (searchOrb != null && searchOrb.hasFocus()) {
            if (direction == View.FOCUS_DOWN) {
                // Down from the orb lands on the category list. Left and right are searched as if
                // they started from the category list.
                return categoriesList;
            }
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                return super.onFocusSearch(categoriesList, direction);
            }
        }
        return super.onFocusSearch(focused, direction);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // syncInternal, settings and repository are set before the observers below, because every
        // callback path reads them.
        syncInternal = requireArguments().getInt("sync_internal", 0);

        settings = new TvSettings(requireContext());
        repository = new TvRepository(requireContext());

        emptyItem = new EmptyCategoryItem(new HeaderItem("[" + requireContext().getString(R.string.movie_category_empty) + "]", 0L));
        // The preferences are read once per creation, so a change needs the fragment to be
        // recreated.
        sourceFilterEnabled = settings.preferences.getBoolean("vod_source_filter", true);
        categoryFilterEnabled = settings.preferences.getBoolean("vod_category_filter", true);

        // A category change re-runs loadCategories and a non-forced refresh. A source change
        // rebuilds both lists and forces a new container, because the source arguments may differ.
        TvSettings.SettingsLiveData.getInstance(requireContext()).categoriesChanged.observe(this, value -> { loadCategories(); updateMainFragment(false); });
        TvSettings.SettingsLiveData.getInstance(requireContext()).sourcesChanged.observe(this, value -> { reloadSourceRows(); loadCategories(); updateMainFragment(true); });

        // Drop a stale value so that only new events are observed
        androidx.lifecycle.MutableLiveData categoryEvents = MovieCategoriesEditActivity.CategorySelectionHolder.getInstance().categoryLiveData;
        // The observers below ignore null, so resetting a stale value causes no reload. The reset
        // happens only when no other observer is active.
        if (!categoryEvents.hasActiveObservers() && categoryEvents.getValue() != null) {
            categoryEvents.postValue(null);
        }
        categoryEvents.observe(this, value -> { if (value != null) { loadCategories(); updateMainFragment(false); } });

        androidx.lifecycle.MutableLiveData syncEvents = MovieSyncService.MovieSyncMonitor.getInstance().syncTime;
        if (!syncEvents.hasActiveObservers() && syncEvents.getValue() != null) {
            syncEvents.postValue(null);
        }
        // A finished sync reloads both lists and forces a new container even if the selection is
        // unchanged, so the grid reloads its movies.
        syncEvents.observe(this, value -> { if (value != null) { reloadSourceRows(); loadCategories(); updateMainFragment(true); } });

        // Removed again in onDestroy.
        TvRatingManager.getInstance().addListener(this);
    }

    @Override
    public final void onRatingsChanged() {
        // Every category is passed back through the update path. This rebuilds each CategoryItem,
        // whose label is fixed when it is constructed and depends on whether its rating is
        // blocked.
        onChannelCategoriesUpdated(repository.getAllChannelCategories().toArray(new MovieCategory[0]));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The navigation layout is inflated into the base class's navigation container, and the
        // lists below are looked up from the root.
        inflater.inflate(R.layout.movies_navigation, (ViewGroup) root.findViewById(R.id.navigation_container));

        Integer alignmentPosition = 0;
        sourcesList = (ItemList) root.findViewById(R.id.movies_sources);
        // The source list shows only when it is the sole filter. With both filters on, it stays
        // invisible even though getNavigationIds still lists it.
        sourcesList.setVisibility((sourceFilterEnabled && !categoryFilterEnabled) ? View.VISIBLE : View.INVISIBLE);
        androidx.leanback.widget.ClassPresenterSelector presenter = new androidx.leanback.widget.ClassPresenterSelector();
        presenter.addClassPresenter(HeaderItem.class, new SourceItemPresenter(this));
        sourcesList.setPresenterSelector(presenter);
        sourcesList.setAlignmentPosition(alignmentPosition);
        sourcesList.setStaticPosition(true);
        sourcesList.setAutoSelect(true);
        sourcesList.setItems(new ArrayList<>());
        sourcesList.setItemListener(new VodItemListener(this));
        // Both lists start at position 0. The first reloadSourceRows and loadCategories read this
        // position to choose the initial filter.
        sourcesList.setSelectedPosition(0);
        if (sourceFilterEnabled && !categoryFilterEnabled) {
            sourcesList.requestFocus();
        }

        categoriesList = (ItemList) root.findViewById(R.id.movies_categories);
        categoriesList.setVisibility(categoryFilterEnabled ? View.VISIBLE : View.INVISIBLE);
        androidx.leanback.widget.ClassPresenterSelector categoryPresenter = new androidx.leanback.widget.ClassPresenterSelector();
        categoryPresenter.addClassPresenter(HeaderItem.class, new CategoryItemPresenter(this));
        categoriesList.setPresenterSelector(categoryPresenter);
        categoriesList.setAlignmentPosition(alignmentPosition);
        categoriesList.setStaticPosition(true);
        categoriesList.setAutoSelect(true);
        categoriesList.setItems(new ArrayList<>());
        categoriesList.setItemListener(new CategoryItemListener(this));
        categoriesList.setSelectedPosition(0);
        if (categoryFilterEnabled) {
            categoriesList.requestFocus();
        }

        searchOrb = (SearchOrbView) root.findViewById(R.id.movies_search_orb);
        searchOrb.setVisibility(categoryFilterEnabled ? View.VISIBLE : View.INVISIBLE);
        int color = getResources().getColor(R.color.primary);
        SearchOrbView.Colors orbViewColors = new SearchOrbView.Colors(color, color, 0);
        searchOrb.setOrbColors(orbViewColors);
        searchOrb.setOnOrbClickedListener(new OpenSearchClickListener(this));

        // With both filters off, focus goes to the root's first child. It is posted so the request
        // runs after the view is attached.
        if (!sourceFilterEnabled && !categoryFilterEnabled && root instanceof ViewGroup) {
            ViewGroup rootGroup = (ViewGroup) root;
            if (rootGroup.getChildCount() > 0) {
                postHandler.post(rootGroup.getChildAt(0)::requestFocus);
            }
        }

        backgroundManager.setRootView((ViewGroup) root);
        loadingHandler.removeCallbacksAndMessages(null);
        backgroundManager.hide();
        // Shows the progress indicator until updateCategoryRows hides it. The reload task then
        // runs after one second unless onStop cancels it.
        backgroundManager.show();

        loadingHandler.removeCallbacksAndMessages(null);
        loadingHandler.postDelayed(new ReloadWhenReadyTask(this, requireActivity()), 1000L);

        return root;
    }

    @Override
    public final void onDestroy() {
        // Remove listeners
        TvRatingManager.getInstance().removeListener(this);
        // onStop checks repository for null, since it may run after the repository has been
        // cleared here.
        if (repository != null) {
            repository = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        // Detaches the progress manager from the view being destroyed. onCreateView attaches it to
        // the new root.
        backgroundManager.hide();
        backgroundManager.setRootView(null);
        super.onDestroyView();
    }

    /**
     * Runs two independent checks for each category. A browsable (null counts as browsable)
     * source-less category is added to or replaced in the source pool; otherwise a matching entry
     * is removed. A separate test decides whether it stays in categoryMap. Both lists are rebuilt
     * through delayed posts.
     */
    @Override
    public final void onChannelCategoriesUpdated(MovieCategory... updatedCategories) {
        boolean sourceUpdate = false;
        boolean categoryUpdate = false;
        for (MovieCategory category : updatedCategories) {
            HeaderItem item = findItem(category, sourceItems);
            if (!Boolean.FALSE.equals(category.browsable) && category.sourceId == null) {
                CategoryItem newItem = new CategoryItem(requireActivity(), null, category);
                if (item == null) {
                    sourceItems.add(newItem);
                } else {
                    sourceItems.set(sourceItems.indexOf(item), newItem);
                }
                sourceUpdate = true;
            } else if (item != null) {
                sourceItems.remove(item);
                sourceUpdate = true;
            }

            CategoryItem curMovieData = categoryMap.get(category.rowId);
            boolean keep = !Boolean.FALSE.equals(category.browsable);
            // A category not yet in categoryMap is added only when the screen is unfiltered, when
            // it is the filter category, or when a source is set and it has no source or the same
            // one. For example, with sourceId 3, a new category of source 5 is dropped and one
            // without a source is kept.
            if (keep && curMovieData == null && (sourceId != null || filterCategoryId != null)) {
                // New categories are only added when they match the current filter
                boolean matchesFilter = filterCategoryId != null && category.rowId.equals(filterCategoryId);
                boolean matchesSource = sourceId != null &&
                        (category.sourceId == null || Integer.valueOf(category.sourceId.intValue()).equals(sourceId));
                keep = matchesFilter || matchesSource;
            }
            if (keep) {
                // Kept categories are rebuilt every time, so title and blocked label stay current.
                CategoryItem movieData = new CategoryItem(requireActivity(), sourceId, category);
                categoryMap.put(category.rowId, movieData);
            } else if (curMovieData != null) {
                categoryMap.remove(curMovieData.id);
            }
            // Set for every category passed in, so any non-empty call schedules a category
            // rebuild.
            categoryUpdate = true;
        }

        if (sourceUpdate) {
            // Handle updates in delayed task to avoid many small refreshes
            refreshHandler.removeCallbacksAndMessages(null);
            // Re-posting after removing merges several source changes within 150 ms into one
            // updateSourceRows.
            refreshHandler.postDelayed(this::updateSourceRows, 150L);
        }

        if (categoryUpdate) {
            scheduleSourceUpdate();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The order matters: loadCategories reads the sourceId and filterCategoryId that
        // reloadSourceRows has just set, and updateMainFragment reads the lastCategoryId that
        // loadCategories sets.
        rowComparator = new CategoryComparator(requireActivity());
        categoryComparator = new CategoryRowComparator(requireActivity());
        reloadSourceRows();
        loadCategories();
        updateMainFragment(false);
    }

    @Override
    public final void onStop() {
        // Pending delayed work and repository observation stop here. onStart rebuilds everything,
        // so nothing is missed while stopped.
        mainHandler.removeCallbacksAndMessages(null);
        if (repository != null) {
            repository.channelCategoryListeners.remove(this);
            repository.contentResolver.unregisterContentObserver(repository.contentObserver);
        }
        dialogHandler.removeCallbacksAndMessages(null);
        refreshHandler.removeCallbacksAndMessages(null);
        postHandler.removeCallbacksAndMessages(null);
        reloadHandler.removeCallbacksAndMessages(null);
        loadingHandler.removeCallbacksAndMessages(null);

        super.onStop();
    }

    /** The owner that the category PIN actions (MovieCategoryEditListener, MultiActionListener) read the fragment from. */
    public static final class CategoryEditor {
        public final MovieBrowseFragment fragment;

        public CategoryEditor(MovieBrowseFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Pair built by getCategoryColors. The first list, made from the category's configured color,
     * is null when the category has none; the second is the five-state list.
     */
    public static final class CategoryColors {
        public final ColorStateList textColors;
        public final ColorStateList backgroundColors;

        public CategoryColors(ColorStateList textColors, ColorStateList backgroundColors) {
            this.textColors = textColors;
            this.backgroundColors = backgroundColors;
        }
    }

    /**
     * A separate type lets updateMainFragment recognise the placeholder row by instanceof.
     */
    public static final class EmptyCategoryItem extends HeaderItem {
        public EmptyCategoryItem(HeaderItem item) {
            super(item);
        }
    }

    /**
     * Orders the source list: every CategoryItem comes before anything else and is ordered by
     * CategoryRowComparator. SourceItems follow in settings order. Nulls, and pairs that cannot be
     * ranked, compare as equal.
     */
    public static final class CategoryComparator implements Comparator<HeaderItem> {
        public final androidx.fragment.app.FragmentActivity context;
        public final CategoryRowComparator sortComparator;
        public final HashMap<Long, Integer> sortPositions;

        public CategoryComparator(androidx.fragment.app.FragmentActivity context) {
            this.context = context;
            this.sortComparator = new CategoryRowComparator(context);
            this.sortPositions = new HashMap<>();
            rebuildOrder();
        }

        @Override
        public final int compare(HeaderItem lhs, HeaderItem rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }

            Long sourceId1 = lhs.id;
            Long sourceId2 = rhs.id;

            // Categories come before sources
            if (lhs instanceof CategoryItem) {
                if (!(rhs instanceof CategoryItem)) {
                    return -1;
                }
                MovieCategory category1 = ((CategoryItem) lhs).movie;
                MovieCategory category2 = ((CategoryItem) rhs).movie;
                int compare = sortComparator.compare(category1, category2);
                if (compare != 0) {
                    return compare;
                }
            } else if (rhs instanceof CategoryItem) {
                return 1;
            }
            if (lhs instanceof SourceItem) {
                // A source missing from the position map compares as equal to its neighbour, which
                // keeps the insertion order.
                if (rhs instanceof SourceItem && sortPositions.containsKey(sourceId1) && sortPositions.containsKey(sourceId2)) {
                    int compare = Long.compare(sortPositions.get(sourceId1), sortPositions.get(sourceId2));
                    if (compare != 0) {
                        return compare;
                    }
                }
            } else if (rhs instanceof SourceItem) {
                return 1;
            }
            return 0;
        }

        /**
         * Gives the null key position 0, then gives sources positions 1, 2 and so on in settings
         * order. For example, source ids [4, 2] give {null: 0, 4: 1, 2: 2}, so source 4 sorts
         * before source 2.
         */
        public final void rebuildOrder() {
            sortPositions.clear();

            // Sources are ordered as in the settings
            sortPositions.put(null, sortPositions.size());
            for (Integer sourceId : new TvSettings(context).getSourceIds(true)) {
                sortPositions.put((long) sourceId.intValue(), sortPositions.size());
            }

            sortComparator.rebuildOrder();
        }
    }

    /**
     * Orders categories by a chain of keys. With sorting key 0: sortOrder, with nulls after
     * values; then the position of the source in settings; then sortIndex, with nulls last; then
     * the lower-cased titles through VersionComparator. With other sorting keys, only the source
     * position and the title are used.
     */
    public static final class CategoryRowComparator implements Comparator<MovieCategory> {
        public Integer sortingKey;
        public Boolean useSortOrder;
        public final TvSettings settings;
        public final HashMap<Long, Integer> sortPositions;

        public CategoryRowComparator(androidx.fragment.app.FragmentActivity context) {
            this.settings = new TvSettings(context);
            sortPositions = new HashMap<>();
            rebuildOrder();
        }

        @Override
        public final int compare(MovieCategory lhs, MovieCategory rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }

            Long sourceId1 = lhs.sourceId;
            Long sourceId2 = rhs.sourceId;
            Integer sortIndex2 = rhs.sortIndex;
            Integer sortOrder2 = rhs.sortOrder;

            // Any unset setting makes all categories compare equal, so insertion sort keeps the
            // incoming order.
            if (sortingKey == null || useSortOrder == null || sortPositions == null) {
                return 0;
            }
            if (sortingKey.intValue() == 0) {
                Integer sortOrder1 = lhs.sortOrder;
                if (sortOrder1 != null) {
                    // A category with a sortOrder goes before one without. For example, 2 against
                    // null returns -1, and 2 against 5 returns a negative value.
                    if (sortOrder2 == null) {
                        return -1;
                    }
                    int compare = Long.compare(sortOrder1.intValue(), sortOrder2.intValue());
                    if (compare != 0) {
                        return compare;
                    }
                } else if (sortOrder2 != null) {
                    return 1;
                }
            }
            // Category source ids index the same map as in CategoryComparator, so source-less
            // categories (key null, position 0) come before those of the listed sources.
            if (useSortOrder && sortPositions.containsKey(sourceId1) && sortPositions.containsKey(sourceId2)) {
                int compare = Long.compare(sortPositions.get(sourceId1), sortPositions.get(sourceId2));
                if (compare != 0) {
                    return compare;
                }
            }
            if (sortingKey.intValue() == 0) {
                Integer sortIndex1 = lhs.sortIndex;
                if (sortIndex1 != null) {
                    if (sortIndex2 == null) {
                        return -1;
                    }
                    int compare = Integer.compare(sortIndex1, sortIndex2);
                    if (compare != 0) {
                        return compare;
                    }
                } else if (sortIndex2 != null) {
                    return 1;
                }
            }

            String name1 = lhs.title.toLowerCase();
            String name2 = rhs.title.toLowerCase();
            if (name1 == null) {
                name1 = "";
                name2 = "";
            }
            // Last tie-break on the titles. Two categories with equal titles compare as equal.
            return VersionComparator.compareVersions(name1, name2);
        }

        public final void rebuildOrder() {
            TvSettings settings = this.settings;
            // The sorting key comes from the settings. The sort fragments write the
            // "movie_sorting" preference.
            sortingKey = settings.getMovieSorting();
            useSortOrder = Boolean.TRUE;

            sortPositions.clear();

            // Sources are ordered as in the settings
            sortPositions.put(null, sortPositions.size());
            for (Integer sourceId : settings.getSourceIds(true)) {
                sortPositions.put((long) sourceId.intValue(), sortPositions.size());
            }
        }
    }

    /**
     * Side-list entry for one MovieCategory, with the row id as id. Its label is taken at
     * construction and is the blocked-category string when TvRatingManager blocks the category's
     * rating, so a rating change needs new items.
     */
    public static final class CategoryItem extends HeaderItem {
        /**
         * Null for entries in the source pool, and the fragment's sourceId at the time of creation
         * for categoryMap entries.
         */
        public final Integer sourceId;
        /**
         * Mutable so updateSourceRows can swap in new data while keeping an unchanged row.
         */
        public MovieCategory movie;

        public CategoryItem(androidx.fragment.app.FragmentActivity context, Integer sourceId, MovieCategory movie) {
            super(movie.rowId, TvRatingManager.getInstance().isRatingBlocked(context, movie.contentRating) ? context.getString(R.string.movie_blocked_category) : movie.title, null);
            this.sourceId = sourceId;
            this.movie = movie;
        }

        @Override
        public final boolean equals(Object otherObject) {
            // Equality adds sourceId to HeaderItem's comparison, so the same category built for
            // two different sources is not equal.
            if (super.equals(otherObject)) {
                CategoryItem otherItem = (CategoryItem) otherObject;
                if (Objects.equals(sourceId, otherItem.sourceId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Source-list entry made from an EpgSource through DeviceUtils.toHeaderItem. findItem compares
     * its id with the source's providerId, and reloadSourceRows reads it back as the source id.
     */
    public static final class SourceItem extends HeaderItem {
        public SourceItem(HeaderItem item) {
            super(item);
        }
    }

    public static class EmptyMoviesFragment extends androidx.fragment.app.Fragment {
        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.movies_empty, container, false);

            ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
            // The width is set to the display width, so the empty state covers the container
            // regardless of the parent's size.
            layoutParams.width = DeviceUtils.getDisplaySize(requireContext()).x;
            root.setLayoutParams(layoutParams);

            return root;
        }
    }

    /**
     * Container for one selection, with its fields restored from the arguments that
     * updateMainFragment writes. updateMainFragment compares these fields to decide whether a new
     * container is needed.
     */
    public static class MovieContainerFragment extends androidx.fragment.app.Fragment {
        public int syncInternal;
        public Integer sourceId;
        public Long categoryId;
        public Long filterCategoryId;
        public boolean showAll;

        /**
         * Shared by both grid fragments to act on dialog results. The selector action carries a
         * movie id extra and a category URI; every other action carries the JSON pair [movieId,
         * categoryId] in "dialog_content". Any update that returns a record is posted to
         * MovieDetailsHolder at the end.
         */
        public static void handleDialogResult(androidx.fragment.app.FragmentActivity activity, Intent intent, androidx.activity.result.ActivityResultLauncher launcher) {
            MovieRecord updatedMovie = null;
            if ("movie_category_select_default".equals(intent.getAction())) {
                long movieId = intent.getLongExtra("movie_id", 0L);
                Uri data = intent.getData();
                if (movieId > 0L && data != null) {
                    TvRepository repository = new TvRepository(activity);
                    MovieRecord movie = repository.getMovie(movieId);
                    // The first category from the returned URI is used. An empty result means
                    // nothing is added.
                    ArrayList<MovieCategory> categories = MovieCategory.queryCategories(repository.context, data, repository.contentResolver);
                    MovieCategory category;
                    if (!categories.isEmpty()) {
                        category = categories.get(0);
                    } else {
                        category = null;
                    }
                    if (movie != null && category != null) {
                        updatedMovie = ContentHelper.updateMovieFavorite(activity, movie, category, true);
                        if (updatedMovie != null) {
                            DeviceUtils.showNotification(activity, activity.getString(R.string.notification_movie_added), updatedMovie.title);
                        }
                    }
                }
            } else {
                Long movieId = null;
                Long categoryId;
                try {
                    // For example, "[12,7]" gives movie 12 and category 7, "[12]" gives movie 12
                    // and no category, and "[12,null]" also leaves the category null. A syntax
                    // error leaves both null and is logged.
                    Long[] ids = new com.google.gson.Gson().fromJson(intent.getStringExtra("dialog_content"), Long[].class);
                    if (ids.length > 0) {
                        movieId = ids[0];
                    } else {
                        movieId = null;
                    }
                    if (ids.length > 1) {
                        categoryId = ids[1];
                    } else {
                        categoryId = null;
                    }
                } catch (com.google.gson.JsonSyntaxException e) {
                    Log.e("se.elvinix.tvlibrary.core.ui.vod.h", "Error while parsing dialog result");
                    categoryId = null;
                }

                if ("movie_add_favorite".equals(intent.getAction())
                        || "movie_remove_favorite".equals(intent.getAction())) {
                    if (movieId != null) {
                        TvRepository repository = new TvRepository(activity);
                        MovieRecord movie = repository.getMovie(movieId);
                        // The favourites category is found by its fixed identifier with no source.
                        // If it is missing, nothing changes.
                        MovieCategory favorites = repository.findChannelCategory(null, "462e0810-a8b7-4b84-bd54-ae5963603f1e");
                        if (movie != null && favorites != null) {
                            updatedMovie = ContentHelper.updateMovieFavorite(activity, movie, favorites,
                                    "movie_add_favorite".equals(intent.getAction()));
                            if (updatedMovie != null) {
                                DeviceUtils.showNotification(activity,
                                        "movie_add_favorite".equals(intent.getAction())
                                                ? activity.getString(R.string.notification_favorite_added)
                                                : activity.getString(R.string.notification_favorite_removed), updatedMovie.title);
                            }
                        }
                    }
                } else if ("movie_add_category".equals(intent.getAction())) {
                    if (movieId != null) {
                        // Asks the selector for the result action that the first branch handles,
                        // and launches it through the caller's launcher. That launcher's callback
                        // calls this method again with the chosen category.
                        Intent selectorIntent = new Intent(activity, MovieCategorySelectorActivity.class);
                        selectorIntent.putExtra("movie_id", movieId);
                        selectorIntent.putExtra("result_action", "movie_category_select_default");
                        launcher.launch(selectorIntent);
                    }
                } else if ("movie_remove_from_category".equals(intent.getAction())) {
                    if (movieId != null && categoryId != null) {
                        TvRepository repository = new TvRepository(activity);
                        MovieRecord movie = repository.getMovie(movieId);
                        MovieCategory category = repository.getChannelCategory(categoryId);
                        if (movie != null && category != null) {
                            updatedMovie = ContentHelper.updateMovieFavorite(activity, movie, category, false);
                            if (updatedMovie != null) {
                                DeviceUtils.showNotification(activity, activity.getString(R.string.notification_movie_removed),
                                        updatedMovie.title);
                            }
                        }
                    }
                } else if (("movie_set_watched".equals(intent.getAction())
                        || "movie_set_unwatched".equals(intent.getAction())) && movieId != null) {
                    // The update goes through the record of the movie's own source, so
                    // movie.sourceId must be set on the stored movie.
                    MovieRecord movie = new TvRepository(activity).getMovie(movieId);
                    WatchedStateUpdater watchedUpdate = new WatchedStateUpdater(intent);
                    if (movie != null) {
                        updatedMovie = ContentHelper.updateMovieEntry(ChannelKind.createRecord(activity, new TvSettings(activity), null,
                                movie.sourceId.intValue()), movie, watchedUpdate);
                    }
                }
            }
            if (updatedMovie != null) {
                MovieDetailsActivity.MovieDetailsHolder.getInstance().postMovie(updatedMovie);
            }
        }

        /**
         * Builds the DialogActivity intent for one movie. For a movie in a custom category, the
         * first row only offers removal from that category. Otherwise it offers a favourite toggle
         * and, when enough custom categories exist, adding to a category. A second row toggles
         * watched state. The JSON id pair is what handleDialogResult parses.
         */
        public static Intent createDialogIntent(androidx.fragment.app.FragmentActivity activity, Long categoryId, MovieRecord movie, AsyncMovieAdapter adapter) {
            MovieCategory category = categoryId != null ? new TvRepository(activity).getChannelCategory(categoryId) : null;
            TvSettings settings = new TvSettings(activity);
            MovieCategoryStore sourceStore = null;
            MovieCategoryStore rootStore = settings.getMovieCategoryCustom(null);
            Long sourceId = category != null ? category.sourceId : null;
            if (sourceId != null) {
                sourceStore = settings.getMovieCategoryCustom(sourceId.intValue());
            }

            ArrayList<DialogActivity.ButtonRow> rows = new ArrayList<>();
            DialogActivity.ButtonRow actionRow = new DialogActivity.ButtonRow();
            if (adapter.isBlocked) {
                actionRow.addButton(activity.getString(R.string.movies_dialog_remove), "movie_remove_from_category");
            } else {
                String[] categories = movie.categories;
                if (categories != null && Arrays.asList(categories).contains("462e0810-a8b7-4b84-bd54-ae5963603f1e")) {
                    actionRow.addButton(activity.getString(R.string.movies_dialog_remove_favorite),
                            "movie_remove_favorite");
                } else {
                    actionRow.addButton(activity.getString(R.string.movies_dialog_add_favorite), "movie_add_favorite");
                }
                // The add button needs more than three custom categories at the top level, or at
                // least one for the movie's source. For example, a root store with 4 entries shows
                // it, and one with 3 does not unless the source store has any.
                if (rootStore != null && rootStore.getMovieCategories().size() > 3 || sourceStore != null && !sourceStore.getMovieCategories().isEmpty()) {
                    actionRow.addButton(activity.getString(R.string.movies_dialog_add_category), "movie_add_category");
                }
            }
            rows.add(actionRow);

            DialogActivity.ButtonRow watchedRow = new DialogActivity.ButtonRow();
            if (!Boolean.TRUE.equals(movie.watched)) {
                watchedRow.addButton(activity.getString(R.string.movies_dialog_set_watched), "movie_set_watched");
            } else {
                watchedRow.addButton(activity.getString(R.string.movies_dialog_set_unwatched), "movie_set_unwatched");
            }
            rows.add(watchedRow);

            Intent intent = new Intent(activity, DialogActivity.class);
            intent.putExtra("dialog_button_rows", rows);
            // For example, movie 12 with no category is serialized as "[12,null]", which
            // handleDialogResult reads back as movie 12 and a null category.
            intent.putExtra("dialog_content", new com.google.gson.Gson().toJson(new Long[]{movie.rowId, categoryId}));
            return intent;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            syncInternal = requireArguments().getInt("sync_internal", 0);
            // A missing key becomes null, reversing how updateMainFragment writes the bundle.
            sourceId = requireArguments().containsKey("sync_source_id") ? Integer.valueOf(requireArguments().getInt("sync_source_id")) : null;
            categoryId = requireArguments().containsKey("category_id") ? Long.valueOf(requireArguments().getLong("category_id")) : null;
            filterCategoryId = requireArguments().containsKey("filter_category_id") ? Long.valueOf(requireArguments().getLong("filter_category_id")) : null;
            showAll = requireArguments().getBoolean("show_all");
        }

        /**
         * Without saved state, three children are created under fixed tags. After recreation, the
         * restored ones are found by tag. The listener wiring runs in both cases, because listener
         * lists are not restored with the fragments.
         */
        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = (ViewGroup) inflater.inflate(R.layout.movies_grid, container, false);

            ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
            layoutParams.width = DeviceUtils.getDisplaySize(requireContext()).x;
            root.setLayoutParams(layoutParams);

            androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
            MovieBackgroundFragment movieBackgroundFragment;
            androidx.fragment.app.Fragment mainGridFragment;
            MovieHeaderFragment movieHeaderFragment;
            if (savedInstanceState == null) {
                Bundle arguments = new Bundle(); arguments.putInt("sync_internal", this.syncInternal);
                movieBackgroundFragment = new MovieBackgroundFragment();
                movieBackgroundFragment.setArguments(arguments);

                androidx.fragment.app.FragmentTransaction transaction1 = fragmentManager.beginTransaction();
                transaction1.replace(R.id.movies_background, movieBackgroundFragment, "background_fragment");
                transaction1.commit();

                Integer sourceId = this.sourceId;
                Long categoryId = this.categoryId;
                Long filterCategoryId = this.filterCategoryId;
                int mainSyncInternal = this.syncInternal;
                Bundle b = new Bundle();
                if (sourceId != null) {
                    b.putInt("sync_source_id", sourceId);
                }
                if (categoryId != null) {
                    b.putLong("category_id", categoryId);
                }
                if (filterCategoryId != null) {
                    b.putLong("filter_category_id", filterCategoryId);
                }
                b.putInt("sync_internal", mainSyncInternal);
                // showAll selects the fragment with one row per category. Otherwise a single grid
                // of the chosen category's movies is shown.
                if (showAll) {
                    mainGridFragment = new MovieGridFragment();
                } else {
                    mainGridFragment = new MovieRowsFragment();
                }
                mainGridFragment.setArguments(b);

                androidx.fragment.app.FragmentTransaction transaction2 = fragmentManager.beginTransaction();
                transaction2.add(R.id.movies_main, mainGridFragment, "main_fragment");
                transaction2.commit();

                movieHeaderFragment = MovieHeaderFragment.newInstance(0, this.categoryId, this.syncInternal);
                androidx.fragment.app.FragmentTransaction transaction3 = fragmentManager.beginTransaction();
                transaction3.add(R.id.movies_header, movieHeaderFragment, "header_fragment");
                transaction3.commit();
            } else {
                movieBackgroundFragment = (MovieBackgroundFragment) fragmentManager.findFragmentByTag("background_fragment");
                mainGridFragment = fragmentManager.findFragmentByTag("main_fragment");
                movieHeaderFragment = (MovieHeaderFragment) fragmentManager.findFragmentByTag("header_fragment");
            }

            if (mainGridFragment != null) {
                // The background and header fragments receive selection events from the main grid,
                // and the header's sort control reports to it. If the main grid does not implement
                // the interface, there is no wiring.
                if (MovieSelectionProvider.class.isAssignableFrom(mainGridFragment.getClass())) {
                    MovieSelectionProvider provider = (MovieSelectionProvider) mainGridFragment;
                    provider.addMovieSelectionListener(movieBackgroundFragment);
                    provider.addMovieSelectionListener(movieHeaderFragment);
                }

                if (movieHeaderFragment != null && VodSortFragment.SortingListener.class.isAssignableFrom(mainGridFragment.getClass())) {
                    movieHeaderFragment.sortListener = (VodSortFragment.SortingListener) mainGridFragment;
                }
            }

            return root;
        }
    }

    /**
     * Grid presenter using leanback's large zoom focus highlight, with the focus dimmer switched
     * off by the second constructor argument.
     */
    public static final class MovieGridPresenter extends VerticalGridPresenter {
        public final Context context;

        public MovieGridPresenter(androidx.fragment.app.FragmentActivity context) {
            super(androidx.leanback.widget.FocusHighlight.ZOOM_FACTOR_LARGE, false); // no focus dimmer
            this.context = context;
        }

        @Override
        protected final void initializeGridViewHolder(VerticalGridPresenter.ViewHolder viewHolder) {
            super.initializeGridViewHolder(viewHolder);

            VerticalGridView view = viewHolder.getGridView();
            view.setItemAnimator(null);
            // 10 dp in pixels; for example, density 2.0 gives 20 px. The value is used both as the
            // window alignment offset and as the top padding.
            int alignmentPadding = (int) (view.getContext().getResources().getDisplayMetrics().density * 10.0F);
            if (DeviceUtils.alignedScrolling) {
                view.setFocusScrollStrategy(1);
            }
            view.setWindowAlignment(1);
            view.setWindowAlignmentOffset(alignmentPadding);
            view.setWindowAlignmentOffsetPercent(-1.0F);
            view.setItemAlignmentOffset(0);
            view.setItemAlignmentOffsetPercent(0.0F);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = -1;
            view.setLayoutParams(lp);

            // Card layout 1 uses the landscape card width and four columns elsewhere; other
            // layouts use the portrait width and six columns.
            view.setColumnWidth(view.getContext().getResources()
                    .getDimensionPixelSize(new TvSettings(context).getMovieCardLayout() == 1
                            ? R.dimen.movie_image_card_landscape_width
                            : R.dimen.movie_image_card_width));

            view.setPaddingRelative(view.getPaddingStart(), alignmentPadding, view.getPaddingEnd(), view.getPaddingBottom());
        }
    }

    /**
     * Grid adapter that keeps loaded movies in pages keyed by page index, loaded on one background
     * thread. Positions are counted by walking the pages in map iteration order. register must run
     * before use and unregister ends it: it stops the executor and detaches the observers.
     */
    public static final class AsyncMovieAdapter extends androidx.leanback.widget.ObjectAdapter implements TvRepository.ChannelCategoryListener {
        /**
         * Static, so every adapter shares the value last set by a constructor, 4 or 6, which
         * loadPagesAround uses as the row width.
         */
        public static int columnCount = 6;
        public Future pendingLoad;
        public final HashMap<Integer, List<MovieRecord>> loadedPages = new HashMap<>();
        public final HashMap<Integer, Future> pendingTasks = new HashMap<>();
        public final Handler uiHandler = new Handler(Looper.getMainLooper());
        public final Handler updateHandler = new Handler(Looper.getMainLooper());
        /**
         * Each selection event from MovieDetailsHolder moves the loading window. A null event
         * passes a null movie, which cancels every pending page task with a key.
         */
        public final androidx.lifecycle.Observer<Object> observer = value -> loadPagesAround(value != null ? ((MovieDetailsActivity.MovieDetailsHolder.MovieSelectionEvent) value).movie : null);
        public final Context context;
        public final Integer sourceId;
        public final Long categoryId;
        public final Long filterCategoryId;
        public final AdapterCallback listener;
        public final TvSettings settings;
        public final TvRepository repository;
        public MovieCategory category;
        public final boolean isBlocked;
        public ExecutorService executor;

        public AsyncMovieAdapter(Context context, androidx.leanback.widget.ClassPresenterSelector presenter, int syncInternal, Integer sourceId, Long categoryId, Long filterCategoryId, AdapterCallback listener) {
            super(presenter);

            this.context = context;
            this.sourceId = sourceId;
            this.categoryId = categoryId;
            this.filterCategoryId = filterCategoryId;
            this.listener = listener;

            settings = new TvSettings(context);
            repository = new TvRepository(context);

            // The category is a custom one when either category store knows it
            this.category = categoryId != null ? repository.getChannelCategory(categoryId) : null;
            MovieCategoryStore sourceMovieStore = null;
            MovieCategoryStore categoryMovieStore = null;
            if (this.category != null) {
                sourceMovieStore = settings.getMovieCategoryCustom(null);
                if (this.category.sourceId != null) {
                    categoryMovieStore = settings.getMovieCategoryCustom(this.category.sourceId.intValue());
                }
            }

            // True when the category is known to the top-level custom store or to the store of its
            // source. createDialogIntent then offers removal from the category instead of the
            // favourite and add buttons.
            this.isBlocked = (sourceMovieStore != null && sourceMovieStore.getMovieCategory(this.category.movieCategoryId) != null) ||
                    (categoryMovieStore != null && categoryMovieStore.getMovieCategory(this.category.movieCategoryId) != null);

            executor = Executors.newSingleThreadExecutor();

            columnCount = (settings.getMovieCardLayout() == 1) ? 4 : 6;

            // The first load task is queued as soon as the adapter exists, on the same single
            // thread that later page loads use.
            executor.submit(new ActionRunnable2(1, this));
        }

        @Override
        public final void onChannelCategoriesUpdated(MovieCategory... updatedCategories) {
            if (category != null) {
                for (MovieCategory updatedCategory : updatedCategories) {
                    // Keeps the adapter's category in step with repository updates. Removals are
                    // ignored.
                    if (Objects.equals(updatedCategory.rowId, category.rowId)) {
                        category = updatedCategory;
                        return;
                    }
                }
            }
        }

        @Override
        public final void onChannelCategoriesRemoved(MovieCategory... categories) {
        }

        @Override
        public final Object get(int position) {
            synchronized (this) {
                // Walks the pages in map order and counts down to the position. For example, with
                // pages {0: [a, b], 1: [c]} walked in that order, position 2 returns c. A position
                // at or past the count returns null.
                int startIndex = position;
                for (List<MovieRecord> movies : loadedPages.values()) {
                    for (MovieRecord movie : movies) {
                        if (startIndex == 0) {
                            return movie;
                        }
                        startIndex--;
                    }
                }
                return null;
            }
        }

        @Override
        public final int size() {
            // The count is recomputed by summing page sizes on every call.
            return countMovies();
        }

        public final void itemsRemoved(int start, int count) {
            notifyItemRangeRemoved(start, count);
        }

        public final synchronized int countMovies() {
            int movies = 0;
            for (List<MovieRecord> movieRecords : loadedPages.values()) {
                movies += movieRecords.size();
            }
            return movies;
        }

        /**
         * Returns the key of the page holding the n-th movie in walk order, or null when n is past
         * the end.
         */
        public final synchronized Integer getPageIndex(int index) {
            for (Integer pageIndex : loadedPages.keySet()) {
                for (MovieRecord movieRecord : loadedPages.get(pageIndex)) {
                    if (index == 0) {
                        return pageIndex;
                    }
                    index--;
                }
            }
            return null;
        }

        public final synchronized Integer indexOfMovie(MovieRecord movieRecord) {
            int index = 0;
            for (List<MovieRecord> movies : loadedPages.values()) {
                for (int j = 0; j < movies.size(); j++) {
                    // Matches by identity, so an equal record from another query is not found and
                    // the result is null.
                    if (movies.get(j) == movieRecord) {
                        return index;
                    }
                    index++;
                }
            }
            return null;
        }

        @Override
        public final void onChannelCategoriesAdded(MovieCategory... categories) {
        }

        /**
         * Keeps loading tasks only for the pages covering the selected movie's row and the row
         * after it. Tasks for other pages are cancelled without interrupting, and tasks are
         * started for window pages not yet queued. A movie that is not found, or null, gives an
         * empty window.
         */
        public final void loadPagesAround(MovieRecord movieRecord) {
            HashSet<Integer> windowPages = new HashSet<>();

            // Pages covering the current row and the next one
            Integer currentIndex = indexOfMovie(movieRecord);
            if (currentIndex != null) {
                int globalIndex = currentIndex;
                // For example, with 6 columns and index 14: start is 12, the window is 12 items,
                // and end is min(24, count) - 1, which is 23 when at least 24 movies are loaded.
                // Every page from the one holding item 12 to the one holding item 23 is loaded.
                int start = globalIndex - (globalIndex % columnCount);
                int windowSize = columnCount * 2;
                int end = Math.min(windowSize + start, countMovies()) - 1;

                Integer first = getPageIndex(start);
                Integer last = getPageIndex(end);

                if (first != null && last != null) {
                    for (int page = first; page <= last.intValue(); page++) {
                        windowPages.add(page);
                    }
                } else {
                    // If either end has no page, a null key is queued instead, and the task gets a
                    // null page.
                    windowPages.add(null);
                }
            }

            Iterator<Map.Entry<Integer, Future>> it = pendingTasks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Future> entry = it.next();
                // Entries with a null key or a null future are kept, so a queued null-page task is
                // not cancelled here.
                if (entry.getKey() != null && entry.getValue() != null && !windowPages.contains(entry.getKey())) {
                    entry.getValue().cancel(false);
                    it.remove();
                }
            }

            for (Integer page : windowPages) {
                if (!pendingTasks.containsKey(page)) {
                    ExecutorService executor = this.executor;
                    // A null executor means unregister has run, so no new tasks are started.
                    if (executor != null) {
                        pendingTasks.put(page, executor.submit(new CallbackDispatchTask(this, 0, page)));
                    }
                }
            }
        }

        public final void register() {
            repository.channelCategoryListeners.add(this);
            repository.registerChannelCategoryObserver();

            // The observer follows the activity's lifecycle, and unregister removes it explicitly.
            if (context instanceof androidx.fragment.app.FragmentActivity) {
                MovieDetailsActivity.MovieDetailsHolder.getInstance().getSelectedMovieData()
                        .observe((androidx.fragment.app.FragmentActivity) context, observer);
            }
        }

        public final void unregister() {
            uiHandler.removeCallbacksAndMessages(null);
            updateHandler.removeCallbacksAndMessages(null);

            if (executor != null) {
                // shutdownNow also interrupts a running load. Clearing the field stops
                // loadPagesAround from submitting more work.
                executor.shutdownNow();
                executor = null;
            }

            if (context instanceof androidx.fragment.app.FragmentActivity) {
                MovieDetailsActivity.MovieDetailsHolder.getInstance().getSelectedMovieData().removeObserver(observer);
            }

            repository.channelCategoryListeners.remove(this);
            repository.contentResolver.unregisterContentObserver(repository.contentObserver);
        }

        public interface AdapterCallback {
            void onAdapterReady(androidx.leanback.widget.ObjectAdapter adapter);

            void onAdapterReset();
        }
    }

    /**
     * Single-grid fragment for a chosen category or filter, backed by AsyncMovieAdapter. The
     * adapter is registered in onCreate and unregistered in onDestroy. Dialog results from its
     * cards go through handleDialogResult.
     */
    public static class MovieRowsFragment extends androidx.leanback.app.VerticalGridSupportFragment implements MovieSelectionProvider, VodSortFragment.SortingListener, TvRatingManager.RatingsListener {
        public Integer sourceId;
        public Long categoryId;
        public Long filterCategoryId;
        public int syncInternal;
        public AsyncMovieAdapter gridAdapter;
        public final ArrayList<MovieSelectionListener> movieListeners = new ArrayList<>();
        public final androidx.activity.result.ActivityResultLauncher dialogLauncher;

        public MovieRowsFragment() {
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult contract = new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult();
            dialogLauncher = registerForActivityResult(contract, new androidx.activity.result.ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object object) {
                    androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) object;
                    if (result != null) {
                        Intent data = result.getData();
                        if (data != null && result.getResultCode() == -1) {
                            MovieRowsFragment fragment = MovieRowsFragment.this;
                            MovieContainerFragment.handleDialogResult(fragment.requireActivity(), data, fragment.dialogLauncher);
                        }
                    }
                }
            });
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            sourceId = requireArguments().containsKey("sync_source_id") ? Integer.valueOf(requireArguments().getInt("sync_source_id")) : null;
            categoryId = requireArguments().containsKey("category_id") ? Long.valueOf(requireArguments().getLong("category_id")) : null;
            filterCategoryId = requireArguments().containsKey("filter_category_id") ? Long.valueOf(requireArguments().getLong("filter_category_id")) : null;
            syncInternal = requireArguments().getInt("sync_internal", 0);

            // A movies change queues a fresh load on the adapter's thread, unless the adapter has
            // already been unregistered.
            TvSettings.SettingsLiveData.getInstance(requireContext()).moviesChanged.observe(this, value -> { if (gridAdapter != null && gridAdapter.executor != null) { gridAdapter.executor.submit(new ActionRunnable2(1, gridAdapter)); } });

            VerticalGridPresenter presenter = new MovieGridPresenter(requireActivity());
            // Same layout rule as AsyncMovieAdapter.columnCount, so the presenter's columns and
            // the adapter's row width match.
            presenter.setNumberOfColumns(new TvSettings(requireActivity()).getMovieCardLayout() == 1 ? 4 : 6);
            setGridPresenter(presenter);

            setOnItemViewSelectedListener(new MovieGridSelectedListener(this));
            MovieGridClickListener clickListener = new MovieGridClickListener(this);
            VerticalGridPresenter gridPresenter = getGridPresenter();
            if (gridPresenter != null) {
                gridPresenter.setOnItemViewClickedListener(clickListener);
            }

            androidx.leanback.widget.ClassPresenterSelector selector = new androidx.leanback.widget.ClassPresenterSelector();
            selector.addClassPresenter(MovieRecord.class, new MoviePresenter(this, requireActivity()));

            gridAdapter = new AsyncMovieAdapter(requireContext(), selector, syncInternal, sourceId, categoryId, filterCategoryId, new MovieLoadListener(this));
            gridAdapter.register();

            TvRatingManager.getInstance().addListener(this);
        }

        @Override
        public final void onRatingsChanged() {
            // Reload rows
            new Handler(Looper.getMainLooper()).post(new VodRefreshRunnable(3, this));
        }

        @Override
        public final void onDestroy() {
            // Remove listeners
            if (gridAdapter != null) {
                gridAdapter.unregister();
            }
            TvRatingManager.getInstance().removeListener(this);
            super.onDestroy();
        }

        @Override
        public final void onSortingChanged(Integer sorting) {
            // Save setting
            SharedPreferences.Editor editor = new TvSettings(requireActivity()).preferences.edit();
            // Written with apply, so the write is asynchronous. The selection then goes back to
            // the first item and a reload is queued.
            editor.putInt("movie_sorting", sorting);
            editor.apply();

            setSelectedPosition(0);
            if (gridAdapter != null) {
                gridAdapter.executor.submit(new ActionRunnable2(1, gridAdapter));
            }
        }

        @Override
        public final void addMovieSelectionListener(MovieSelectionListener listener) {
            // Duplicate listeners are ignored, so wiring again after recreation does not send each
            // event twice.
            if (!movieListeners.contains(listener)) {
                movieListeners.add(listener);
            }
        }

        @Override
        public final void onStart() {
            super.onStart();

            BrowseFrameLayout contentLayout = (BrowseFrameLayout) getView().findViewById(R.id.grid_frame);
            // Up moves to the header's sort button, looked up in the parent container of this
            // fragment's view. The start direction (right when the layout direction is 1,
            // right-to-left, else left) returns null, and any other direction returns the focused
            // view itself.
            contentLayout.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
                @Override
                public final View onFocusSearch(View focused, int direction) {
                    if (direction == View.FOCUS_UP) {
                        ViewGroup container = (ViewGroup) MovieRowsFragment.this.getView().getParent();
                        return container.findViewById(R.id.movie_header_button_sort);
                    }
                    // Focus may not leave the grid towards the start side
                    int startDirection = androidx.core.view.ViewCompat.getLayoutDirection(focused) == 1 ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
                    return direction == startDirection ? null : focused;
                }
            });
        }
    }

    /**
     * Adapter with one ListRow per category matching the source and filter. get builds a new row
     * on each call and uses a placeholder row adapter when no movie adapter is stored for that
     * category.
     */
    public static final class CategoryRowAdapter extends androidx.leanback.widget.ObjectAdapter {
        public final HashMap<Long, AsyncMovieAdapter> rowAdapters = new HashMap<>();
        public final ArrayList<MovieCategory> categories = new ArrayList<>();
        public final Context context;
        public final androidx.leanback.widget.ClassPresenterSelector presenterSelector;
        public final int syncInternal;
        public final Integer sourceId;
        public final Long categoryId;

        public CategoryRowAdapter(androidx.fragment.app.FragmentActivity context, androidx.leanback.widget.ClassPresenterSelector presenterSelector, int syncInternal, Integer sourceId, Long categoryId) {
            this.context = context;
            this.presenterSelector = presenterSelector;
            this.syncInternal = syncInternal;
            this.sourceId = sourceId;
            this.categoryId = categoryId;

            loadCategories();
        }

        @Override
        public final Object get(int position) {
            MovieCategory category = categories.get(position);
            androidx.leanback.widget.ObjectAdapter rowAdapter = rowAdapters.get(category.rowId);
            long id = category.rowId;
            androidx.leanback.widget.HeaderItem header = new androidx.leanback.widget.HeaderItem(id, category.title);
            if (rowAdapter == null) {
                rowAdapter = new PlaceholderRowAdapter(new PlaceholderPresenter(context));
            }
            return new CategoryRowHolder(header, rowAdapter);
        }

        @Override
        public final int size() {
            return categories.size();
        }

        public final void loadCategories() {
            rowAdapters.clear();
            categories.clear();

            TvRepository repository = new TvRepository(context);
            ArrayList<MovieCategory> categories = repository.getChannelCategories(
                    MovieCategoryContract.buildMovieCategoryFilterUri(sourceId,
                            Boolean.TRUE, true, categoryId));
            for (MovieCategory category : categories) {
                // The category with the fixed identifier is not given a row.
                if (!Objects.equals(category.movieCategoryId, "49cae091-f714-4520-87fc-a9d2b3b67e0b")) {
                    this.categories.add(category);
                }
            }

            CategoryRowPresenter rowPresenter = new CategoryRowPresenter(this);
            rowPresenter.setShadowEnabled(false);
            rowPresenter.setSelectEffectEnabled(false);

            // The presenter selector is replaced on each reload, so each reload gets a fresh
            // CategoryRowPresenter.
            setPresenterSelector(new androidx.leanback.widget.SinglePresenterSelector(rowPresenter));
        }

        public static final class CategoryRowHolder extends androidx.leanback.widget.ListRow {
            public final Handler handler = new Handler();

            public CategoryRowHolder(androidx.leanback.widget.HeaderItem header, androidx.leanback.widget.ObjectAdapter movieAdapter) {
                super(header, movieAdapter);
            }
        }
    }

    /**
     * Fragment for the show-all case, with one row per category through CategoryRowAdapter,
     * passing filterCategoryId as the adapter's category filter. Settings changes, sorting changes
     * and rating changes rebuild the category list.
     */
    public static class MovieGridFragment extends androidx.leanback.app.RowsSupportFragment implements MovieSelectionProvider, VodSortFragment.SortingListener, TvRatingManager.RatingsListener {
        public Integer sourceId;
        public Long filterCategoryId;
        public int syncInternal;
        public CategoryRowAdapter categoryAdapter;
        public final ArrayList<MovieSelectionListener> movieListeners = new ArrayList<>();
        public final androidx.activity.result.ActivityResultLauncher dialogLauncher;

        public MovieGridFragment() {
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult contract = new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult();
            dialogLauncher = registerForActivityResult(contract, new androidx.activity.result.ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object object) {
                    androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) object;
                    if (result != null) {
                        Intent data = result.getData();
                        if (data != null && result.getResultCode() == -1) {
                            MovieGridFragment fragment = MovieGridFragment.this;
                            MovieContainerFragment.handleDialogResult(fragment.requireActivity(), data, fragment.dialogLauncher);
                        }
                    }
                }
            });
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            sourceId = requireArguments().containsKey("sync_source_id") ? Integer.valueOf(requireArguments().getInt("sync_source_id")) : null;
            if (requireArguments().containsKey("category_id")) {
                requireArguments().getLong("category_id");
            }
            filterCategoryId = requireArguments().containsKey("filter_category_id") ? Long.valueOf(requireArguments().getLong("filter_category_id")) : null;
            syncInternal = requireArguments().getInt("sync_internal", 0);

            // A movies change re-queries the categories inside the existing adapter.
            TvSettings.SettingsLiveData.getInstance(requireContext()).moviesChanged.observe(this, value -> { if (categoryAdapter != null) { categoryAdapter.loadCategories(); } });

            setOnItemViewSelectedListener(new MovieRowSelectionCallback(this));
            setOnItemViewClickedListener(new MovieClickListener2(this));

            androidx.leanback.widget.ClassPresenterSelector selector = new androidx.leanback.widget.ClassPresenterSelector();
            selector.addClassPresenter(MovieRecord.class, new MovieRowPresenter(this, requireActivity()));

            categoryAdapter = new CategoryRowAdapter(requireActivity(), selector, syncInternal, sourceId, filterCategoryId);
            setAdapter(categoryAdapter);

            TvRatingManager.getInstance().addListener(this);
        }

        @Override
        public final void onRatingsChanged() {
            // Reload rows
            new Handler(Looper.getMainLooper()).post(new CategoryRowsRefreshRunnable(this));
        }

        @Override
        public final void onDestroy() {
            // Remove listeners
            TvRatingManager.getInstance().removeListener(this);
            super.onDestroy();
        }

        @Override
        public final void onSortingChanged(Integer sorting) {
            // Save setting
            SharedPreferences.Editor editor = new TvSettings(requireActivity()).preferences.edit();
            // Written with apply, then the category rows are reloaded.
            editor.putInt("movie_sorting", sorting);
            editor.apply();

            if (categoryAdapter != null) {
                categoryAdapter.loadCategories();
            }
        }

        @Override
        public final void addMovieSelectionListener(MovieSelectionListener listener) {
            if (!movieListeners.contains(listener)) {
                movieListeners.add(listener);
            }
        }

        @Override
        public final void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);

            if (DeviceUtils.alignedScrolling) {
                getVerticalGridView().setFocusScrollStrategy(1);
            }
            // Item animations are turned off on the row grid; the scroll strategy follows
            // DeviceUtils.alignedScrolling.
            getVerticalGridView().setItemAnimator(null);
        }
    }

    /**
     * Shows a large image for the selected movie in the header ImageSwitcher, alternating its two
     * views through showNext. It holds at most one Glide request.
     */
    public static class MovieBackgroundFragment extends androidx.fragment.app.Fragment implements MovieSelectionListener {
        public com.bumptech.glide.request.target.CustomTarget pendingTarget;

        @Override
        public final void onMovieSelected(MovieRecord movie) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            // The previous request is cleared first, so a late image from an earlier selection
            // cannot replace the current one.
            if (pendingTarget != null) {
                com.bumptech.glide.Glide.with(activity).clear(pendingTarget);
                pendingTarget = null;
            }

            ImageSwitcher imageSwitcher = (ImageSwitcher) activity.findViewById(R.id.movie_header_image);
            if (movie != null) {
                String posterUrl = movie.image;
                Long movieId = movie.rowId;
                String backgroundUrl = movie.backgroundImage;
                // A movie in a locked category, and a null movie, both blank the image instead of
                // loading it.
                if (!ContentHelper.isMovieCategoryLocked(activity, movie)) {
                    // Prefer the background image over the poster
                    ImageSource imageSource;
                    // The background image wins over the poster. Each is loaded through a content
                    // URI that has the movie id appended.
                    if (backgroundUrl != null) {
                        imageSource = new ImageSource(ContentUris.withAppendedId(ImageUris.movieBackgroundUri, movieId), backgroundUrl);
                    } else if (posterUrl != null) {
                        imageSource = new ImageSource(ContentUris.withAppendedId(ImageUris.movieUri, movieId), posterUrl);
                    } else {
                        imageSource = null;
                    }
                    if (imageSource != null) {
                        com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(activity).load(imageSource);
                        com.bumptech.glide.request.BaseRequestOptions<com.bumptech.glide.request.RequestOptions> options = new com.bumptech.glide.request.RequestOptions();
                        // The signature key is built from the source id (or -1), the image URL and
                        // lastUpdated, so a changed image gets a new Glide cache entry instead of
                        // the cached one.
                        String key = DeviceUtils.getImageKey(activity, movie.sourceId != null ? movie.sourceId.intValue() : -1, imageSource.url, movie.lastUpdated);
                        com.bumptech.glide.RequestBuilder<Drawable> builder = request.apply(options.signature(new com.bumptech.glide.signature.ObjectKey(key))
                                .override(requireActivity().getResources().getDimensionPixelSize(R.dimen.movie_image_background_width),
                                        requireActivity().getResources().getDimensionPixelSize(R.dimen.movie_image_background_height))
                                .centerCrop());
                        com.bumptech.glide.request.target.CustomTarget target = new com.bumptech.glide.request.target.CustomTarget() {
                            @Override
                            public final void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {
                                Drawable drawable = (Drawable) resource;
                                // Every outcome of the request clears pendingTarget and flips the
                                // switcher, so exactly one image change follows each request.
                                MovieBackgroundFragment.this.pendingTarget = null;
                                ((ImageView) imageSwitcher.getNextView()).setImageDrawable(drawable);
                                imageSwitcher.showNext();
                            }

                            @Override
                            public final void onLoadFailed(Drawable errorDrawable) {
                                MovieBackgroundFragment.this.pendingTarget = null;
                                ((ImageView) imageSwitcher.getNextView()).setImageDrawable(null);
                                imageSwitcher.showNext();
                            }

                            @Override
                            public final void onLoadCleared(Drawable placeholder) {
                                MovieBackgroundFragment.this.pendingTarget = null;
                                ((ImageView) imageSwitcher.getNextView()).setImageDrawable(placeholder);
                                imageSwitcher.showNext();
                            }
                        };
                        builder.into(target);
                        pendingTarget = target;
                        return;
                    }
                    ((ImageView) imageSwitcher.getNextView()).setImageDrawable(null);
                    imageSwitcher.showNext();
                    return;
                }
            }

            ImageView imageView = (ImageView) imageSwitcher.getNextView();
            imageView.setImageDrawable(null);
            imageSwitcher.showNext();
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requireArguments().getInt("sync_internal", 0);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View layoutView = inflater.inflate(R.layout.movie_background, container, false);
            ImageSwitcher imageSwitcher = (ImageSwitcher) layoutView.findViewById(R.id.movie_header_image);
            // The factory supplies the two views the switcher alternates between.
            imageSwitcher.setFactory(new MovieBackgroundFactory(layoutView));
            return layoutView;
        }
    }

    /**
     * Notified by the main grid fragments when the selected movie changes; the background and
     * header fragments are the receivers wired in MovieContainerFragment.
     */
    public interface MovieSelectionListener {
        void onMovieSelected(MovieRecord movie);
    }

    /**
     * Implemented by the two grid fragments. Each keeps its listeners in a list that ignores
     * duplicates.
     */
    public interface MovieSelectionProvider {
        void addMovieSelectionListener(MovieSelectionListener listener);
    }
}
