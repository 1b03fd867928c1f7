/*
 * Runs the filter columns beside a program guide: up to three ItemLists of sources, categories and
 * genres, next to a guide container that subclasses fill through bindGuide. Data comes from the
 * ProgramGuideManager in guideController. refreshAll rebuilds each shown column and selects the
 * entry matching the controller's current filter. refreshSelection rebinds the guide only when its
 * FilterState snapshot changed. Repository channel callbacks patch sourceItems and sourceMap and
 * debounce refreshes through 50 ms handler posts, while delayHandler runs an auto-hide timer that
 * calls stopGuide.
 */
package app.epg;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.leanback.widget.ClassPresenterSelector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.db.ProgramContract;
import app.enigma2.timers.TimerEditCallback;
import app.epg.ui.ProgramEntry;
import app.epg2.EpgSource;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.settings2.VersionComparator;
import app.sourcefactory.ChannelKind;
import app.tvrating.TvRatingManager;
import app.ui.HeaderItem;

import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.elvinix.tvlibrary.core.ui.view.NavigationFragment;
import se.elvinix.tvlibrary.core.ui.view.NavigationLayout;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;
import se.quanotec.sparkle.epg.CategoryEditActivity;
import se.quanotec.sparkle.epg.EpgController;

/**
 * Subclasses supply bindController, bindGuide, updateNavigation and updateGuideView. Most row,
 * scroll, program and recording callbacks below have empty bodies, so only channel, source and
 * focus events change this fragment's state.
 */
public abstract class ProgramGuideFragment extends NavigationFragment implements ProgramGuideManager.GuideListener, TvRepository.ChannelListener, EpgController.EpgRowListener, FragmentManager.OnBackStackChangedListener
{
    /**
     * A genre's position in this array is its genre id: GenreItem.itemId holds it, and loadGenres
     * and indexOfItem turn a name into it by linear search. For example "SPORTS" is id 1 and
     * "TECH_SCIENCE" is id 16, so reordering entries changes the ids that existing items and
     * filters refer to.
     */
    public static final String[] genreNames = new String[]{"FAMILY_KIDS", "SPORTS", "SHOPPING", "MOVIES", "COMEDY", "TRAVEL",
            "DRAMA", "EDUCATION", "ANIMAL_WILDLIFE", "NEWS", "GAMING", "ARTS", "ENTERTAINMENT", "LIFE_STYLE", "MUSIC", "PREMIER",
            "TECH_SCIENCE"};
    /**
     * Row listeners handed to bindGuide. This fragment adds itself in onViewCreated and removes
     * itself in onDestroyView, and stopGuide calls release on every entry present at that moment.
     */
    public final ArrayList<EpgController.EpgRowListener> listeners = new ArrayList<>();
    /**
     * Debounce for scheduleRefresh: each call drops the pending post and runs refreshAll 50 ms
     * later, so a burst of channel events causes one rebuild.
     */
    public final Handler refreshHandler = new Handler();
    public final Handler removeHandler = new Handler();
    /**
     * Unsorted source column entries: SourceItems for channel entries that have no sourceId, and
     * CategoryItems for the configured source ids. sortSources copies them in order into
     * sourceListItems, which is what the list shows and what list positions index into.
     */
    public final ArrayList<HeaderItem> sourceItems = new ArrayList<>();
    public final ArrayList<HeaderItem> sourceListItems = new ArrayList<>();
    /**
     * Debounces a full-range notifyItemRangeChanged on the category adapter, posted 50 ms after
     * the last channel update or removal.
     */
    public final Handler notifyHandler = new Handler();
    public final Handler dataHandler = new Handler();
    /**
     * Channel entries for the category column, keyed by entry id. The LinkedHashMap keeps
     * loadSources' insertion order, which is the input order for the stable insertion sort in
     * sortCategories.
     */
    public final LinkedHashMap<Long, SourceItem> sourceMap = new LinkedHashMap<>();
    /**
     * Sorted contents of the category column. When sourceMap yields nothing it holds only
     * emptyItem, so the column always has one row.
     */
    public final ArrayList<HeaderItem> categoryItems = new ArrayList<>();
    public final Handler updateHandler = new Handler();
    /**
     * Every genre item built by loadGenres, with the "all genres" entry first. displayedGenres is
     * a copy of it that is handed to genreList and searched for the selected position.
     */
    public final ArrayList<HeaderItem> genreItems = new ArrayList<>();
    public final ArrayList<HeaderItem> displayedGenres = new ArrayList<>();
    /**
     * Auto-hide timer. restartAutoHide posts stopGuide here, and onPause, onStop, stopGuide and an
     * emptied child back stack cancel it.
     */
    public final Handler delayHandler = new Handler();
    /**
     * Text and background color lists cached per source id, taken as an int, with a null key for
     * items without an id. onSourceSelected clears it whenever source records are rebuilt.
     */
    public final HashMap<Integer, ColorStateLists> colorCache = new HashMap<>();
    /**
     * When true, the lists are tagged "exclude", the back callback is registered, focus searches
     * that find nothing keep the current view, and hide does nothing.
     */
    public boolean foreground;
    /**
     * Read from the "sync_internal" argument. It is passed to bindGuide and to each
     * DeviceUtils.checkPurchase call in the category result handler.
     */
    public int syncInterval;
    public ProgramGuideManager guideController;
    /**
     * The guide fragment currently showing, set while its view exists.
     */
    public static ProgramGuideFragment currentGuide;
    public ItemList sourceList;
    public ItemList categoryList;
    public ItemList genreList;
    public TvSettings settings;
    public SourceComparator sourceComparator;
    public CategoryComparator categoryComparator;
    /**
     * When true, the next bind passes the controller's default channel id to bindGuide.
     * refreshSelection clears it after binding, so only the first bind after a reset restores that
     * channel.
     */
    public boolean restoreSelection;
    /**
     * These three flags mark that a column's items were built. The settings observers then reuse
     * the built list instead of loading it again when the column is shown.
     */
    public boolean sourcesLoaded;
    public boolean categoriesLoaded;
    public boolean genresLoaded;
    public boolean resumed;
    /**
     * Follows the channelData setting through its observer in onCreate.
     */
    public Long selectedCategoryId;
    /**
     * Set together with selectedSourcePosition when the source options result carries a move
     * action.
     */
    public Integer selectedSourceId;
    public Integer selectedSourcePosition;
    /**
     * Filter snapshot from the last bind. Setting it to null forces the next refreshSelection to
     * rebind even if the controller's filter did not change.
     */
    public FilterState lastFilterState;
    public int displayMode;
    public EmptyItem emptyItem;
    public boolean showSources;
    public boolean showCategories;
    public boolean showGenres;
    /**
     * Non-null only during the long-press timeout window that opens after a back key down handled
     * by handleBackKey.
     */
    public Handler backKeyHandler;
    /**
     * Handles the result of the source options activity. Only RESULT_OK with data is acted on, and
     * the target must be a CategoryItem in sourceListItems.
     */
    public final ActivityResultLauncher<Intent> sourceLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                if (result != null && result.getData() != null && result.getResultCode() == Activity.RESULT_OK)
                {
                    Intent data = result.getData();
                    // dialog_content carries the source id as an int, defaulting to -1. An Integer
                    // only ever matches CategoryItems in indexOfItem, so a missing or unknown id
                    // gives -1 and nothing happens.
                    int position = indexOfItem(this.sourceListItems, data.getIntExtra("dialog_content", -1));
                    if (position >= 0 && this.sourceListItems.get(position) instanceof CategoryItem)
                    {
                        int sourceId = ((CategoryItem) this.sourceListItems.get(position)).itemId.intValue();

                        if ("source_option_move".equals(data.getAction()))
                        {
                            if (this.sourceList.getAdapter() != null)
                            {
                                // A move only remembers the chosen source and redraws its row. Any
                                // further step happens in the item presenter or the listener,
                                // which read these fields.
                                this.selectedSourceId = sourceId;
                                this.selectedSourcePosition = position;
                                this.sourceList.getAdapter().notifyItemChanged(position);
                            }
                        }
                        else if ("source_option_edit".equals(data.getAction()))
                        {
                            // Editing is gated behind DeviceUtils.requirePlusFeature, which
                            // receives OpenSourceEditCallback for this source id.
                            DeviceUtils.requirePlusFeature(getActivity(), getChildFragmentManager(), 1,
                                    new OpenSourceEditCallback(this, sourceId));
                        }
                    }
                }
            });
    /**
     * Handles the category options result by its action string. The move, edit and create actions
     * need both DeviceUtils.checkPurchase and requirePlusFeature, while manage goes through
     * requirePlusFeature alone.
     */
    public final ActivityResultLauncher<Intent> categoryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                if (result != null && result.getData() != null && result.getResultCode() == Activity.RESULT_OK &&
                        result.getData().getAction() != null)
                {
                    Intent data = result.getData();
                    if (data.getAction().equals("category_option_move"))
                    {
                        // A -1 in dialog_content means no category and becomes null. A Long
                        // matches SourceItems in categoryItems by itemId, so a null id gives
                        // position -1 and the move is skipped.
                        Long categoryId = data.getLongExtra("dialog_content", -1) != -1 ?
                                data.getLongExtra("dialog_content", -1) : null;
                        int position = indexOfItem(this.categoryItems, categoryId);

                        if (position >= 0 && DeviceUtils.checkPurchase(getActivity(), syncInterval, LibUtils.b(), null))
                        {
                            DeviceUtils.requirePlusFeature(getActivity(), getChildFragmentManager(), 128,
                                    new SelectChannelCallback(this, categoryId, position));
                        }
                    }
                    else if (data.getAction().equals("category_option_edit"))
                    {
                        Long categoryId = data.getLongExtra("dialog_content", -1) != -1 ?
                                data.getLongExtra("dialog_content", -1) : null;
                        if (categoryId != null && DeviceUtils.checkPurchase(getActivity(), syncInterval, LibUtils.b(), null))
                        {
                            DeviceUtils.requirePlusFeature(getActivity(), getChildFragmentManager(), 128,
                                    new TimerEditCallback(this, categoryId));
                        }
                    }
                    else if (data.getAction().equals("category_option_create"))
                    {
                        if (DeviceUtils.checkPurchase(getActivity(), syncInterval, LibUtils.b(), null))
                        {
                            DeviceUtils.requirePlusFeature(getActivity(), getChildFragmentManager(), 128,
                                    new CategoryEditCallback(this));
                        }
                    }
                    else if (data.getAction().equals("category_option_manage"))
                    {
                        // Unlike the other branches, manage proceeds even when categoryId is null,
                        // and OpenCategoriesAction receives that null.
                        Long categoryId = data.getLongExtra("dialog_content", -1) != -1 ?
                                data.getLongExtra("dialog_content", -1) : null;
                        DeviceUtils.requirePlusFeature(getActivity(), getChildFragmentManager(), 8,
                                new OpenCategoriesAction(this, categoryId));
                    }
                }
            });
    /**
     * Registered in onStart only in foreground mode and removed in onStop, so system back closes
     * the guide through stopGuide instead of running the activity's default handling.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            stopGuide();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both values are read without a null check on getArguments, so the fragment must be
        // created with an arguments Bundle.
        this.syncInterval = getArguments().getInt("sync_internal", 0);
        this.foreground = getArguments().getBoolean("foreground", false);
        this.settings = new TvSettings(requireActivity());
        this.categoryComparator = new CategoryComparator(requireActivity());
        this.sourceComparator = new SourceComparator(requireActivity());

        // The placeholder row shown when the category column has no entries. Its label is the
        // no-categories string wrapped in square brackets, and its id is 0.
        this.emptyItem = new EmptyItem(new HeaderItem("[" + requireActivity().getString(R.string.epg_no_categories) + "]",  0L));
        this.showSources = this.settings.isShowSourcesFilter();
        this.showCategories = this.settings.isShowCategoriesFilter();
        this.showGenres = this.settings.preferences.getBoolean("show_genres_filter", false);
        this.displayMode = this.settings.getTextSize();

        // Clearing lastFilterState makes refreshSelection rebind, so the guide redraws with the
        // new channel name setting even though the filter itself is unchanged.
        TvSettings.SettingsLiveData.getInstance(requireActivity()).showChannelNameData.observe(this, value ->
        {
            this.lastFilterState = null;
            refreshSelection();
        });
        TvSettings.SettingsLiveData.getInstance(requireActivity()).showSourcesData.observe(this, value ->
        {
            this.showSources = value;
            // The column only changes while the view exists, the fragment is in foreground mode
            // and the guide container is present. Otherwise just the flag is stored, and the next
            // refreshAll uses it.
            if (getView() != null && this.foreground &&
                    getView().findViewById(R.id.guide_container) != null)
            {
                if (this.showSources)
                {
                    this.sourceList.setVisibility(View.VISIBLE);
                    if (this.sourcesLoaded)
                    {
                        // Items built earlier are reused. Otherwise loadSources fills sourceMap
                        // and the category column. It does not rebuild sourceItems; only
                        // refreshAll does that.
                        this.sourceList.setItems((List) this.sourceListItems);
                    }
                    else
                    {
                        loadSources();
                    }
                }
                else
                {
                    // Views are removed before the column is hidden. getNavigationIds then leaves
                    // this column out, and updateNavigation applies that change.
                    this.sourceList.removeAllViews();
                    this.sourceList.setVisibility(View.GONE);
                }
                refreshSelection();
                updateNavigation();
            }
        });
        TvSettings.SettingsLiveData.getInstance(requireActivity()).showGenresData.observe(this, value ->
        {
            this.showGenres = value;
            if (getView() != null && this.foreground &&
                    getView().findViewById(R.id.guide_container) != null)
            {
                if (this.showGenres)
                {
                    this.genreList.setVisibility(View.VISIBLE);
                    if (this.genresLoaded)
                    {
                        this.genreList.setItems((List) this.displayedGenres);
                    }
                    else
                    {
                        loadGenres();
                    }
                }
                else
                {
                    this.genreList.removeAllViews();
                    this.genreList.setVisibility(View.GONE);
                }
                refreshSelection();
                updateNavigation();
            }
        });

        // Layout changes reread the text size into displayMode and force a rebind, so the guide is
        // bound again with the new mode.
        TvSettings.SettingsLiveData.getInstance(requireActivity()).epgLayoutData.observe(this, value ->
        {
            this.displayMode = this.settings.getTextSize();
            this.lastFilterState = null;
            refreshSelection();
        });

        TvSettings.SettingsLiveData.getInstance(requireActivity()).channelData.observe(this,
                channelId -> this.selectedCategoryId = channelId);

        MutableLiveData categoryEdits = CategoryEditActivity.CategoryEditEvents.getInstance().events;
        // Drop a pending edit result that nobody is observing anymore
        if (!categoryEdits.hasObservers() && categoryEdits.getValue() != null)
        {
            categoryEdits.setValue(null);
        }
        // Every category edit event schedules a debounced refreshAll, which rebuilds the columns
        // from the controller.
        categoryEdits.observe(this, categoryResult -> scheduleRefresh());
    }

    @Override
    public void onDestroyView()
    {
        // Pending handler posts are dropped first so no debounced refresh or adapter update runs
        // against a destroyed view. The controller then stops calling this fragment, and
        // applyPendingChanges runs on it.
        bindController(this.guideController);
        this.removeHandler.removeCallbacksAndMessages(null);
        this.refreshHandler.removeCallbacksAndMessages(null);
        this.notifyHandler.removeCallbacksAndMessages(null);
        this.dataHandler.removeCallbacksAndMessages(null);
        this.updateHandler.removeCallbacksAndMessages(null);
        this.listeners.remove(this);
        currentGuide = null;
        if (this.guideController != null)
        {
            this.guideController.removeListener(this);
            this.guideController.unregisterObservers(this);
            this.guideController.applyPendingChanges();
        }
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflates the navigation layout into the base view's navigation container and sets up the
        // three filter lists. Each list gets a single-class presenter, starts empty and has its
        // own item listener. They are filled later by refreshAll.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        NavigationLayout navigationView = (NavigationLayout) inflater.inflate(R.layout.programguide_navigation,
                rootView.findViewById(R.id.navigation_container));
        // Any key down inside the navigation layout restarts the auto-hide timer. Returning false
        // lets the key continue to normal handling.
        navigationView.setInterceptKeyListener(event ->
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                restartAutoHide();
            }
            return false;
        });
        applyBackground(rootView.findViewById(R.id.navigation_container));

        this.sourceList = rootView.findViewById(R.id.guide_sources);
        ClassPresenterSelector selector = new ClassPresenterSelector();
        selector.addClassPresenter(HeaderItem.class, new SourceCardPresenter(this));
        this.sourceList.setPresenterSelector(selector);
        // In foreground mode each list is tagged "exclude"; otherwise the tag is cleared.
        this.sourceList.setTag(this.foreground ? "exclude" : null);
        this.sourceList.setAlignmentPosition(0);
        this.sourceList.setStaticPosition(true);
        this.sourceList.setAutoSelect(true);
        this.sourceList.setItems(new ArrayList<>());
        this.sourceList.setItemListener(new SourceListEventHandler(this));

        this.categoryList = rootView.findViewById(R.id.guide_categories);
        selector = new ClassPresenterSelector();
        selector.addClassPresenter(HeaderItem.class, new ItemCardPresenter(this));
        this.categoryList.setPresenterSelector(selector);
        this.categoryList.setTag(this.foreground ? "exclude" : null);
        this.categoryList.setAlignmentPosition(0);
        this.categoryList.setStaticPosition(true);
        this.categoryList.setAutoSelect(true);
        this.categoryList.setItems(new ArrayList<>());
        this.categoryList.setItemListener(new CategoryOptionsListener(this));

        this.genreList = rootView.findViewById(R.id.guide_genres);
        selector = new ClassPresenterSelector();
        selector.addClassPresenter(HeaderItem.class, new ChannelCardPresenter(this));
        this.genreList.setPresenterSelector(selector);
        this.genreList.setTag(this.foreground ? "exclude" : null);
        this.genreList.setAlignmentPosition(0);
        this.genreList.setStaticPosition(true);
        this.genreList.setAutoSelect(true);
        this.genreList.setItems(new ArrayList<>());
        this.genreList.setItemListener(new ItemListListener(this));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Registration and the initial build run only on a fresh creation. With a saved state,
        // neither the listener registration nor refreshAll happens here; updateChannelFocus
        // performs the same setup when the guide container becomes visible.
        this.listeners.add(this);
        currentGuide = this;
        if (savedInstanceState == null)
        {
            // The guide is bound immediately in foreground mode, or when playback will not start
            // on its own (autostart is off and no "playback_uri" argument was given).
            boolean setNavigation = foreground || !(this.settings.isPlaybackAutostart() || getArguments().containsKey("playback_uri"));
            this.restoreSelection = true;
            this.lastFilterState = null;
            refreshAll();
            if (setNavigation)
            {
                refreshSelection();
            }
            if (this.guideController != null)
            {
                this.guideController.addListener(this);
                this.guideController.registerObservers(this);
            }
        }
    }

    /**
     * Turns back into a short-press gesture. The first down without repeats starts a timer of the
     * long-press timeout and is consumed, and an up while that timer is pending calls the
     * activity's onBackPressed. If the key is held past the timeout the timer clears itself, so
     * the later up does nothing.
     */
    public static boolean handleBackKey(ProgramGuideFragment programGuideFragment, KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                // A held key's auto-repeats arm no new timer, as in EpgKeyHandler.
                if (event.getRepeatCount() > 0)
                {
                    return false;
                }
                if (programGuideFragment.backKeyHandler == null)
                {
                    programGuideFragment.backKeyHandler = new Handler();
                    // The posted runnable clears backKeyHandler when the long-press timeout ends.
                    // From then on an up no longer counts as a short press.
                    programGuideFragment.backKeyHandler.postDelayed(() -> programGuideFragment.backKeyHandler = null,
                            ViewConfiguration.getLongPressTimeout());
                    return true;
                }
            }
            else if (event.getAction() == KeyEvent.ACTION_UP)
            {
                // Returns false even when onBackPressed was triggered, so the up event is still
                // passed on.
                if (programGuideFragment.backKeyHandler != null)
                {
                    programGuideFragment.backKeyHandler.removeCallbacksAndMessages(null);
                    programGuideFragment.backKeyHandler = null;

                    if (programGuideFragment.getActivity() != null)
                    {
                        programGuideFragment.getActivity().onBackPressed();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first entry whose id matches the object, or null. SourceItems match a
     * ChannelEntry's id or another SourceItem's itemId. CategoryItems match an EpgSource's
     * providerId widened to Long, or another CategoryItem's itemId. Entries of other types never
     * match.
     */
    @Nullable
    public static HeaderItem findItem(Object object, ArrayList<? extends HeaderItem> listItems)
    {
        HeaderItem listItem = null;
        for (HeaderItem item : listItems)
        {
            if (item instanceof SourceItem)
            {
                if ((object instanceof ChannelEntry && Objects.equals(item.itemId, ((ChannelEntry) object).id)) ||
                        (object instanceof SourceItem && Objects.equals(item.itemId, ((SourceItem) object).itemId)))
                {
                    listItem = item;
                    break;
                }
            }
            else if (item instanceof CategoryItem)
            {
                if ((object instanceof EpgSource && Objects.equals(item.itemId, Long.valueOf(((EpgSource) object).providerId))) ||
                        (object instanceof CategoryItem && Objects.equals(item.itemId, ((CategoryItem) object).itemId)))
                {
                    listItem = item;
                    break;
                }
            }
        }
        return listItem;
    }

    /**
     * Returns the index of the first element that matches, or -1. Which comparison is used depends
     * on both the element type and the argument type. Any pairing not handled, such as an Integer
     * against a SourceItem, skips that element.
     */
    public static int indexOfItem(List<HeaderItem> categories, Object object)
    {
        int result = -1;

        for (int index = 0; index < categories.size(); index++)
        {
            if (categories.get(index) instanceof SourceItem)
            {
                if (object instanceof SourceItem)
                {
                    if (!Objects.equals(((SourceItem) categories.get(index)).itemId, ((SourceItem) object).itemId))
                        continue;
                }
                else if (object instanceof Long)
                {
                    if (!Objects.equals(((SourceItem) categories.get(index)).itemId, object))
                        continue;
                }
                else if (object instanceof String)
                {
                    // A String is compared with the entry's source.categoryId rather than with the
                    // item id.
                    if (!Objects.equals(((SourceItem) categories.get(index)).source.categoryId, object))
                        continue;
                }
                else continue;
            }
            else if (categories.get(index) instanceof CategoryItem)
            {
                if (object instanceof CategoryItem)
                {
                    if (!Objects.equals(((CategoryItem) categories.get(index)).itemId, ((CategoryItem) object).itemId))
                        continue;
                }
                else if (!(object instanceof Integer) ||
                        !Integer.valueOf(((CategoryItem) categories.get(index)).itemId.intValue()).equals(object))
                    continue;
            }
            else if (categories.get(index) instanceof GenreItem)
            {
                if (object instanceof String)
                {
                    Integer genreId = null;
                    // A genre name is first turned into its index in genreNames, then compared
                    // with itemId. For example "NEWS" becomes 9 and matches a GenreItem with
                    // itemId 9L; names not in the array never match.
                    for (int genreIndex = 0; genreIndex < genreNames.length; genreIndex++)
                    {
                        if (genreNames[genreIndex].equals(object))
                        {
                            genreId = genreIndex;
                            break;
                        }
                    }
                    if (genreId == null || !Objects.equals(categories.get(index).itemId, genreId.longValue()))
                        continue;
                }
                else continue;
            }
            else continue;
            result = index;
            break;
        }

        return result;
    }

    public abstract void bindController(ProgramGuideManager controller);

    public abstract void bindGuide(View containerView, int syncInterval, ProgramGuideManager controller,
                                   ArrayList<EpgController.EpgRowListener> listeners, Long defaultChannelId);

    public abstract void updateNavigation();

    public abstract void updateGuideView();

    /**
     * Pops the parent back stack only while attached, so calls after detach do nothing.
     */
    public void dismissSelf()
    {
        if (isAdded())
        {
            getParentFragmentManager().popBackStack();
        }
    }

    /**
     * Column ids are returned in the order sources, categories, genres, with hidden columns left
     * out. The guide container is always last.
     */
    @Nullable
    @Override
    public final List<Integer> getNavigationIds()
    {
        ArrayList<Integer> navigationIds = new ArrayList<>();
        if (this.showSources)
        {
            navigationIds.add(R.id.guide_sources);
        }
        if (this.showCategories)
        {
            navigationIds.add(R.id.guide_categories);
        }
        if (this.showGenres)
        {
            navigationIds.add(R.id.guide_genres);
        }
        navigationIds.add(R.id.guide_container);
        return navigationIds;
    }

    @Override
    public final boolean isAttached()
    {
        return false;
    }

    @Override
    public void onGuideInvalidated(ProgramGuideManager controller)
    {

    }

    @Override
    public final void showTime(long timeMillis, ProgramEntry segment)
    {

    }

    @Override
    public final void scrollToTime(long timeMillis)
    {
        // Ignore
    }

    @Override
    public final boolean canScrollTo(long timeMillis)
    {
        // Ignore
        return false;
    }

    @Override
    public final void setFocusBounds(int left, int top, int right, int bottom)
    {
        // Ignore
    }

    @Override
    public final void setScrollState(int allowedScrollDepth)
    {
        // Ignore
    }

    @Override
    public final void release()
    {
        // Ignore
    }

    /**
     * Keeps sourceItems and sourceMap in step with changed channel entries. guideController is
     * dereferenced without a check, so it must be set whenever this is called.
     */
    @Override
    public final void onChannelsUpdated(ChannelEntry... providers)
    {
        boolean changedSelector = false;
        boolean notifyAdapter = false;
        for (ChannelEntry provider : providers)
        {
            HeaderItem listItem = findItem(provider, this.sourceItems);
            // An entry counts as browsable unless browsable is exactly FALSE, so null means
            // browsable. Browsable entries without a sourceId are added or replaced in the source
            // column. Any other entry that already has an item there is removed.
            if (!Boolean.FALSE.equals(provider.browsable) && provider.sourceId == null)
            {
                SourceItem sourceItem = new SourceItem(getActivity(), null, provider);
                if (listItem == null)
                {
                    this.sourceItems.add(sourceItem);
                }
                else
                {
                    this.sourceItems.set(this.sourceItems.indexOf(listItem), sourceItem);
                }
                changedSelector = true;
            }
            else if (listItem != null)
            {
                this.sourceItems.remove(listItem);
                changedSelector = true;
            }

            SourceItem sourceItem = this.sourceMap.get(provider.id);
            // The category column keeps a browsable entry if it is already present, if the
            // controller has no source and no provider filter, if it is the selected provider, or
            // if a source filter is set and the entry has no sourceId or the same one. Otherwise
            // an existing entry is dropped.
            if (!Boolean.FALSE.equals(provider.browsable) && (sourceItem != null || (this.guideController.getSourceId() == null &&
                    this.guideController.getSelectedProviderId() == null) || (this.guideController.getSelectedProviderId() != null &&
                    Objects.equals(provider.id, this.guideController.getSelectedProviderId())) ||
                    (this.guideController.getSourceId() != null && (provider.sourceId == null ||
                            Integer.valueOf(provider.sourceId.intValue()).equals(this.guideController.getSourceId())))))
            {
                this.sourceMap.put(provider.id, new SourceItem(getActivity(), this.guideController.getSourceId(), provider));
            }
            else if (sourceItem != null)
            {
                this.sourceMap.remove(sourceItem.itemId);
            }
            // This is set for every entry, so any non-empty call schedules the adapter update
            // below, even if the map did not change.
            notifyAdapter = true;
        }
        if (changedSelector)
        {
            scheduleRefresh();
        }
        if (notifyAdapter)
        {
            this.notifyHandler.removeCallbacksAndMessages(null);
            // Replacing the pending post means a burst of updates redraws the category rows once,
            // 50 ms after the last call.
            this.notifyHandler.postDelayed(() ->
            {
                if (this.categoryList.getAdapter() != null)
                {
                    this.categoryList.getAdapter().notifyItemRangeChanged(0, this.categoryList.getAdapter().getItemCount());
                }
            }, 50);
        }
    }

    /**
     * Removes the entries from both the source column items and sourceMap. A refresh or adapter
     * update is scheduled only if something was actually removed.
     */
    @Override
    public final void onChannelsRemoved(ChannelEntry... providers)
    {
        boolean changedSelector = false;
        boolean changedMap = false;
        for (ChannelEntry provider : providers)
        {
            HeaderItem listItem = findItem(provider, this.sourceItems);
            if (listItem != null)
            {
                this.sourceItems.remove(listItem);
                changedSelector = true;
            }
            changedMap |= (this.sourceMap.remove(provider.id) != null);
        }
        if (changedSelector)
        {
            scheduleRefresh();
        }
        if (changedMap)
        {
            this.notifyHandler.removeCallbacksAndMessages(null);
            this.notifyHandler.postDelayed(() ->
            {
                if (this.categoryList.getAdapter() != null)
                {
                    this.categoryList.getAdapter().notifyItemRangeChanged(0, this.categoryList.getAdapter().getItemCount());
                }
            }, 50);
        }
    }

    /**
     * Rebuilds sourceMap from the controller's sources and re-sorts the category column. Without a
     * controller it does nothing, and the old map and list stay.
     */
    public final void loadSources()
    {
        if (this.guideController == null)
        {
            return;
        }
        // The controller's observers for this fragment are unregistered while getSources is read
        // and registered again afterwards.
        this.guideController.unregisterObservers(this);
        ArrayList<ChannelEntry> sources = this.guideController.getSources();
        this.guideController.registerObservers(this);

        this.sourceMap.clear();

        Long sourceId = this.guideController.getSelectedProviderId();
        Integer categoryId = this.guideController.getSourceId();
        for (ChannelEntry source : sources)
        {
            // When a provider is selected, entries without a sourceId are kept only if they are
            // that provider. Entries with a sourceId always pass, and a repeated id keeps the
            // first entry.
            if (sourceId != null && source.sourceId == null && !Objects.equals(source.id, sourceId))
                continue;
            if (this.sourceMap.containsKey(source.id))
                continue;
            this.sourceMap.put(source.id, new SourceItem(getActivity(), categoryId, source));
        }
        sortCategories();
    }

    public final void loadGenres()
    {
        if (this.guideController == null)
            return;

        // The genre list is cached on the controller for 15 minutes
        ArrayList<String> genres = this.guideController.genres;
        Long genresExpiry;
        if (genres == null || (genresExpiry = this.guideController.genresExpiry) == null ||
                genresExpiry < System.currentTimeMillis())
        {
            TvRepository repository = this.guideController.repository;
            Integer sourceId = this.guideController.getSourceId();
            Long channelId = this.guideController.getSelectedChannelId();
            Long providerId = this.guideController.getSelectedProviderId();
            Uri.Builder builder = ProgramContract.genresUri.buildUpon();
            // Each filter is added to the query only when set. Source and channel ids must also be
            // non-negative, while the provider id is added whenever it is non-null.
            if (sourceId != null && sourceId >= 0)
            {
                builder.appendQueryParameter("source_id", String.valueOf(sourceId));
            }
            if (channelId != null && channelId >= 0)
            {
                builder.appendQueryParameter("category_id", String.valueOf(channelId));
            }
            if (providerId != null)
            {
                builder.appendQueryParameter("filter_category_id", String.valueOf(providerId));
            }
            Uri uri = builder.build();
            ContentResolver contentResolver = repository.contentResolver;
            // Each cursor row contributes its first column as a genre name. A null cursor yields
            // an empty list, which is still cached for 15 minutes.
            ArrayList<String> loadedGenres = new ArrayList<>();
            Cursor cursor = null;
            try
            {
                cursor = contentResolver.query(uri, null, null, null, null);
                while (cursor != null && cursor.moveToNext())
                {
                    loadedGenres.add(cursor.getString(0));
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            this.guideController.genres = loadedGenres;
            this.guideController.genresExpiry = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15);
        }
        genres = this.guideController.genres;

        this.genreItems.clear();
        Integer categoryId = this.guideController.getSourceId();
        Long selectedChannelId = this.guideController.getSelectedChannelId();
        Long selectedProviderId = this.guideController.getSelectedProviderId();
        // The leading "all genres" item carries the current source, provider and channel filters,
        // like the items built below.
        GenreItem genreItem = new GenreItem(new HeaderItem(null, getString(R.string.epg_genres_all), null));
        genreItem.sourceId = categoryId;
        genreItem.categoryId = selectedProviderId;
        genreItem.filterId = selectedChannelId;
        this.genreItems.add(genreItem);
        // Names not found in genreNames are skipped. Each known name becomes an item whose id is
        // its index, with a localized label. For example, a row "MOVIES" yields id 3 with the
        // movies string.
        for (String genre : genres)
        {
            Integer genreId = null;
            for (int genreIndex = 0; genreIndex < genreNames.length; genreIndex++)
            {
                if (genreNames[genreIndex].equals(genre))
                {
                    genreId = genreIndex;
                    break;
                }
            }
            if (genreId != null)
            {
                categoryId = this.guideController.getSourceId();
                selectedProviderId = this.guideController.getSelectedProviderId();
                selectedChannelId = this.guideController.getSelectedChannelId();
                String genreName;
                if (genreId < genreNames.length)
                {
                    switch (genreNames[genreId])
                    {
                        case "MOVIES":
                            genreName = getString(R.string.recording_browse_genre_movies);
                            break;
                        case "NEWS":
                            genreName = getString(R.string.recording_browse_genre_news);
                            break;
                        case "SPORTS":
                            genreName = getString(R.string.recording_browse_genre_sports);
                            break;
                        case "FAMILY_KIDS":
                            genreName = getString(R.string.recording_browse_genre_family_kids);
                            break;
                        case "ANIMAL_WILDLIFE":
                            genreName = getString(R.string.recording_browse_genre_animal_wildlife);
                            break;
                        case "COMEDY":
                            genreName = getString(R.string.recording_browse_genre_comedy);
                            break;
                        case "DRAMA":
                            genreName = getString(R.string.recording_browse_genre_drama);
                            break;
                        case "EDUCATION":
                            genreName = getString(R.string.recording_browse_genre_education);
                            break;
                        case "SHOPPING":
                            genreName = getString(R.string.recording_browse_genre_shopping);
                            break;
                        case "GAMING":
                            genreName = getString(R.string.recording_browse_genre_gaming);
                            break;
                        case "ARTS":
                            genreName = getString(R.string.recording_browse_genre_arts);
                            break;
                        case "ENTERTAINMENT":
                            genreName = getString(R.string.recording_browse_genre_entertainment);
                            break;
                        case "LIFE_STYLE":
                            genreName = getString(R.string.recording_browse_genre_life_style);
                            break;
                        case "MUSIC":
                            genreName = getString(R.string.recording_browse_genre_music);
                            break;
                        case "PREMIER":
                            genreName = getString(R.string.recording_browse_genre_premier);
                            break;
                        case "TRAVEL":
                            genreName = getString(R.string.recording_browse_genre_travel);
                            break;
                        case "TECH_SCIENCE":
                            genreName = getString(R.string.recording_browse_genre_tech_science);
                            break;
                        default:
                            genreName = getString(R.string.recording_browse_other);
                            break;
                    }
                }
                else
                {
                    genreName = getString(R.string.recording_browse_other);
                }
                genreItem = new GenreItem(new HeaderItem(genreName, Long.valueOf(genreId)));
                genreItem.sourceId = categoryId;
                genreItem.categoryId = selectedProviderId;
                genreItem.filterId = selectedChannelId;
                this.genreItems.add(genreItem);
            }
        }

        // The list receives displayedGenres, a copy of genreItems, so indexOfItem in refreshAll
        // searches the same entries the list shows.
        this.displayedGenres.clear();
        this.displayedGenres.addAll(this.genreItems);
        this.genresLoaded = true;
        this.genreList.setItems((List) this.displayedGenres);
    }

    /**
     * Rebuilds every visible column and moves each selection to the controller's current filter.
     * Hidden columns get an empty item list.
     */
    public final void refreshAll()
    {
        if (this.showSources)
        {
            if (this.guideController != null)
            {
                this.guideController.unregisterObservers(this);
                ArrayList<ChannelEntry> sources = this.guideController.getSources();
                this.guideController.registerObservers(this);

                this.sourceItems.clear();
                for (ChannelEntry source : sources)
                {
                    // Only entries without a sourceId become SourceItems. Duplicate ids keep the
                    // first entry.
                    if (source.sourceId == null && findItem(source, this.sourceItems) == null)
                    {
                        this.sourceItems.add(new SourceItem(getActivity(), null, source));
                    }
                }

                // Configured source ids follow the channel entries. A CategoryItem is added only
                // when ChannelKind.createRecord returns a record whose providerId is not already
                // listed.
                for (Integer categoryId : this.settings.getSourceIds(true))
                {
                    EpgSource category = ChannelKind.createRecord(getActivity(), this.settings, null, categoryId);
                    if (category != null && findItem(category, this.sourceItems) == null)
                    {
                        this.sourceItems.add(new CategoryItem(DeviceUtils.toScheduleEntry(category)));
                    }
                }
                sortSources();
            }

            int position;
            if (this.guideController != null && this.guideController.getSourceId() != null)
                position = indexOfItem(this.sourceListItems, this.guideController.getSourceId());
            else if (this.guideController != null && this.guideController.getSelectedProviderId() != null)
                position = indexOfItem(this.sourceListItems, this.guideController.getSelectedProviderId());
            else position = indexOfItem(this.sourceListItems, "8745f8b9-1532-4feb-9119-3f68393500a4");

            // Clamping keeps the position inside the list. -1 stays -1, and an empty list gives
            // -1.
            position = Math.min(position, this.sourceListItems.size() - 1);
            if (position != this.sourceList.getSelectedPosition())
                this.sourceList.setSelectedPosition(position);
        }
        else
        {
            this.sourceList.setItems(new ArrayList<>());
        }

        if (this.showCategories)
        {
            loadSources();

            int position;
            // The category column looks up the selected channel id first, then the provider id,
            // then the same fixed key.
            if (this.guideController != null && this.guideController.getSelectedChannelId() != null)
                position = indexOfItem(this.categoryItems, this.guideController.getSelectedChannelId());
            else if (this.guideController != null && this.guideController.getSelectedProviderId() != null)
                position = indexOfItem(this.categoryItems, this.guideController.getSelectedProviderId());
            else position = indexOfItem(this.categoryItems, "8745f8b9-1532-4feb-9119-3f68393500a4");

            position = Math.min(position, this.categoryItems.size() - 1);
            if (position != this.categoryList.getSelectedPosition())
                this.categoryList.setSelectedPosition(position);
        }
        else
        {
            this.categoryList.setItems(new ArrayList<>());
        }

        if (this.showGenres)
        {
            loadGenres();

            int position;
            // Without a genre filter the selection is -1. A filter name missing from the list also
            // gives -1.
            if (this.guideController != null && this.guideController.getGenreFilter() != null)
                position = indexOfItem(this.displayedGenres, this.guideController.getGenreFilter());
            else
                position = -1;

            position = Math.min(position, this.displayedGenres.size() - 1);
            if (position != this.genreList.getSelectedPosition())
                this.genreList.setSelectedPosition(position);
        }
        else
        {
            this.genreList.setItems(new ArrayList<>());
        }
    }

    /**
     * Rebuilds the source column's CategoryItems from the configured source ids. Ids no longer
     * configured are removed, and every id whose record ChannelKind.createRecord builds is added
     * or replaced.
     */
    @Override
    public final void onSourceSelected(Integer updatedSourceId)
    {
        ArrayList<Integer> availableIds = this.settings.getSourceIds(true);
        boolean changed = false;

        for (Iterator<HeaderItem> iterator = this.sourceItems.iterator(); iterator.hasNext(); )
        {
            HeaderItem item = iterator.next();
            // Only CategoryItems are pruned here. SourceItems stay even when their ids are not
            // among the configured source ids.
            if (item instanceof CategoryItem && !availableIds.contains(item.itemId.intValue()))
            {
                iterator.remove();
            }
        }

        for (int sourceId : availableIds)
        {
            EpgSource recordCategory = ChannelKind.createRecord(getActivity(), this.settings, null, sourceId);
            if (recordCategory != null)
            {
                HeaderItem currentListItem = findItem(recordCategory, this.sourceItems);
                if (currentListItem == null)
                {
                    this.sourceItems.add(new CategoryItem(DeviceUtils.toScheduleEntry(recordCategory)));
                }
                else
                {
                    this.sourceItems.set(this.sourceItems.indexOf(currentListItem), new CategoryItem(DeviceUtils.toScheduleEntry(recordCategory)));
                }
                changed = true;
            }
        }

        if (changed)
        {
            // Source records were rebuilt, so cached colors are dropped. getCategoryColors
            // recomputes them on the next bind.
            this.colorCache.clear();
            if (this.sourceList.getSelectedPosition() != -1)
            {
                // Both adapters are used without a null check once a source is selected, so the
                // lists must have adapters by then.
                this.sourceList.getAdapter().notifyItemChanged(this.sourceList.getSelectedPosition());
                this.categoryList.getAdapter().notifyItemRangeChanged(0, this.categoryList.getAdapter().getItemCount());
            }

            // The column rebuild is debounced, while the guide rebind happens at once because
            // lastFilterState is cleared.
            scheduleRefresh();
            this.lastFilterState = null;
            refreshSelection();
        }
    }

    /**
     * Cancels auto-hide, releases every row listener, pops this fragment and then lets the
     * subclass update the guide view. The listener list is iterated directly, so release must not
     * add or remove listeners.
     */
    public final void stopGuide()
    {
        this.delayHandler.removeCallbacksAndMessages(null);
        for (EpgController.EpgRowListener listener : this.listeners)
        {
            listener.release();
        }
        this.resumed = false;
        dismissSelf();
        updateGuideView();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        restartAutoHide();
    }

    @Override
    public final void onPause()
    {
        this.delayHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * A timeout of 0 or less disables auto-hide. For example, a timeout of 30000 closes the guide
     * through stopGuide after 30 seconds without a restart.
     */
    public final void restartAutoHide()
    {
        this.delayHandler.removeCallbacksAndMessages(null);
        int timeout = this.settings.getEpgCloseTimeout();
        if (timeout > 0)
        {
            this.delayHandler.postDelayed(this::stopGuide, timeout);
        }
    }

    /**
     * Insertion sort of sourceItems into sourceListItems. Each item goes before the first entry
     * that compares greater, so equal items keep their input order. The list is then handed to
     * sourceList.
     */
    public final void sortSources()
    {
        this.sourceListItems.clear();
        for (HeaderItem item : this.sourceItems)
        {
            // The list was cleared above, so this finds an entry only when an earlier item matched
            // the same id. That case is handled below by moving or replacing the entry.
            int position = indexOfItem(this.sourceListItems, item);
            int targetPosition = 0;
            while (targetPosition < this.sourceListItems.size())
            {
                if (!(this.sourceListItems.get(targetPosition) instanceof HeaderItem))
                {
                    targetPosition++;
                    continue;
                }
                // Entries are mapped back to their sourceItems instance before comparing. With
                // order ranks {null:0, 5:1, 3:2}, CategoryItems 3 then 5 end up as 5, 3, after all
                // SourceItems.
                if (this.categoryComparator.compare(findItem(this.sourceListItems.get(targetPosition), this.sourceItems), item) <= 0)
                {
                    targetPosition++;
                    continue;
                }
                break;
            }
            if (position == -1)
            {
                if (targetPosition >= this.sourceListItems.size())
                {
                    this.sourceListItems.add(item);
                }
                else
                {
                    this.sourceListItems.add(targetPosition, item);
                }
            }
            else if (position != targetPosition - 1)
            {
                if (targetPosition > position)
                    targetPosition -= 1;
                targetPosition = Math.min(targetPosition, this.sourceListItems.size() - 1);
                if (position != targetPosition)
                    this.sourceListItems.add(targetPosition, this.sourceListItems.remove(position));
            }
            else if (this.sourceListItems.get(position) instanceof CategoryItem && item instanceof CategoryItem)
            {
                this.sourceListItems.set(position, item);
            }
            else if (this.sourceListItems.get(position) instanceof SourceItem && item instanceof SourceItem)
            {
                // When an entry with the same id is already in place, a same-name SourceItem only
                // has its source swapped. Otherwise the whole item is replaced.
                if (Objects.equals(((SourceItem) this.sourceListItems.get(position)).source.name, ((SourceItem) item).source.name))
                {
                    ((SourceItem) this.sourceListItems.get(position)).source = ((SourceItem) item).source;
                }
                else
                {
                    this.sourceListItems.set(position, item);
                }
            }
        }
        this.sourcesLoaded = true;
        this.sourceList.setItems((List) this.sourceListItems);
    }

    /**
     * Insertion sort of sourceMap values into categoryItems using sourceComparator on the
     * underlying ChannelEntry. It follows the same move and replace rules as sortSources, then
     * hands the list to categoryList.
     */
    public final void sortCategories()
    {
        this.categoryItems.clear();
        for (SourceItem categoryItem : this.sourceMap.values())
        {
            int position = indexOfItem(this.categoryItems, categoryItem);
            int targetPosition = 0;
            while (targetPosition < this.categoryItems.size())
            {
                if (!(this.categoryItems.get(targetPosition) instanceof SourceItem))
                {
                    targetPosition++;
                    continue;
                }
                // The entry already in the list is compared through its current sourceMap value. A
                // missing value compares as null, which makes SourceComparator return 0, so the
                // item is placed after it.
                SourceItem currentItem = this.sourceMap.get(this.categoryItems.get(targetPosition).itemId);
                if (this.sourceComparator.compare(currentItem != null ? currentItem.source : null,
                        categoryItem.source) <= 0)
                {
                    targetPosition++;
                    continue;
                }
                break;
            }
            if (position == -1)
            {
                if (this.categoryItems.size() == 1 && this.categoryItems.get(0) == this.emptyItem)
                {
                    this.categoryItems.remove(this.emptyItem);
                }
                if (targetPosition >= this.categoryItems.size())
                {
                    this.categoryItems.add(categoryItem);
                }
                else
                {
                    this.categoryItems.add(targetPosition, categoryItem);
                }
            }
            else if (position != targetPosition - 1)
            {
                if (targetPosition > position)
                    targetPosition -= 1;
                targetPosition = Math.min(targetPosition, this.categoryItems.size() - 1);
                if (position != targetPosition)
                    this.categoryItems.add(targetPosition, this.categoryItems.remove(position));
            }
            else if (this.categoryItems.get(position) instanceof SourceItem && categoryItem != null)
            {
                // An entry already in place keeps its row object when name and content rating are
                // unchanged, and only its source is swapped. A change in either replaces the item.
                if (Objects.equals(((SourceItem) this.categoryItems.get(position)).source.name, categoryItem.source.name) &&
                        Objects.equals(((SourceItem) this.categoryItems.get(position)).source.contentRating, categoryItem.source.contentRating))
                {
                    ((SourceItem) this.categoryItems.get(position)).source = categoryItem.source;
                }
                else
                {
                    this.categoryItems.set(position, categoryItem);
                }
            }
        }
        // The placeholder is added only when nothing was inserted, so the column never shows as
        // empty.
        if (this.categoryItems.size() == 0)
        {
            this.categoryItems.add(this.emptyItem);
        }
        this.categoriesLoaded = true;
        this.categoryList.setItems((List) this.categoryItems);
    }

    /**
     * Binds the guide for the controller's current filter. It runs only with a view and only when
     * the filter differs from the last bind or lastFilterState was cleared.
     */
    public final void refreshSelection()
    {
        if (getView() == null)
        {
            return;
        }
        if (isTransitioning())
        {
            // During a fragment transition the call is retried every 200 ms until the transition
            // ends or the view is gone.
            new Handler().postDelayed(this::refreshSelection, 200);
            return;
        }

        FilterState filterSate = new FilterState();
        if (this.guideController != null)
        {
            filterSate.sourceId = this.guideController.getSourceId();
            filterSate.categoryId = this.guideController.getSelectedProviderId();
            filterSate.filterCategoryId = this.guideController.getSelectedChannelId();
            filterSate.genreName = this.guideController.getGenreFilter();
            filterSate.filterCategoryKey = this.guideController.settings.getEpgSelectedChannelId();
        }
        // Equal snapshots skip the rebind. This is what keeps the repeated calls from observers
        // and refreshes cheap.
        if (this.lastFilterState != null && this.lastFilterState.equals(filterSate))
            return;
        this.lastFilterState = filterSate;

        bindController(this.guideController);
        View container = getView().findViewById(R.id.guide_container);
        // The default channel id is passed only while restoreSelection is set and a controller
        // exists; otherwise null is passed.
        bindGuide(container, this.syncInterval,
                this.guideController, this.listeners, (this.restoreSelection && this.guideController != null) ?
                        this.guideController.getDefaultChannelId() : null);
        this.restoreSelection = false;
    }

    /**
     * The back callback and the child back stack listener are attached here and detached in
     * onStop, so they are active only while the fragment is started.
     */
    @Override
    public final void onStart()
    {
        super.onStart();
        if (this.foreground)
            requireActivity().getOnBackPressedDispatcher().addCallback(this.backCallback);
        getChildFragmentManager().addOnBackStackChangedListener(this);
        this.resumed = true;
    }

    @Override
    public final void onStop()
    {
        this.resumed = false;
        this.delayHandler.removeCallbacksAndMessages(null);
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        if (this.foreground)
            this.backCallback.remove();
        super.onStop();
    }

    /**
     * While child fragments are on the back stack the auto-hide timer keeps restarting with each
     * change. Once the stack is empty the timer is cancelled, and the next key press or resume
     * starts it again.
     */
    @Override
    public final void onBackStackChanged()
    {
        if (getChildFragmentManager().getBackStackEntryCount() == 0)
        {
            this.delayHandler.removeCallbacksAndMessages(null);
        }
        else
        {
            restartAutoHide();
        }
    }

    @Override
    public void onReset()
    {
        // Ignore
    }

    @Override
    public void onChannelUpdated(ProgramGuideManager controller, Channel channel)
    {
        // Only a null channel rebuilds anything. Both comparators reread their order from
        // settings, and then every column is rebuilt; a non-null channel is ignored.
        if (channel != null)
            return;
        this.categoryComparator.rebuildOrder();
        this.sourceComparator.rebuildOrder();
        refreshAll();
    }

    @Override
    public final void onDataRefreshed()
    {
        // Ignore
    }

    @Override
    public void onChannelPositionChanged(Channel channel, int oldSource, int newSource)
    {
        // Ignore
    }

    @Override
    public void onChannelMoved(int sourceId, Channel channel)
    {
        // Ignore
    }

    @Override
    public void onChannelInserted(long channelId)
    {
        // Ignore
    }

    @Override
    public void onCleared()
    {
        // Ignore
    }

    @Override
    public final void onChannelSelected(Channel channel)
    {
        // Ignore
    }

    @Override
    public final void onRecordingsAdded(RecordingTimer... timers)
    {
        // Ignore
    }

    @Override
    public final void onRecordingsChanged(RecordingTimer... timers)
    {
        // Ignore
    }

    @Override
    public final void onRecordingsRemoved(RecordingTimer... timers)
    {
        // Ignore
    }

    @Override
    public final void onProgramsAdded(ChannelItem... items)
    {
        // Ignore
    }

    @Override
    public final void onProgramsUpdated(ChannelItem... items)
    {
        // Ignore
    }

    @Override
    public final void onProgramsRemoved(ChannelItem... items)
    {
        // Ignore
    }

    @Override
    public void onChannelReordered(int sourceId, Channel channel)
    {
        // Ignore
    }

    @Override
    public final void onChannelsAdded(ChannelEntry... channels)
    {
        // Added entries go through the same path as updated ones.
        onChannelsUpdated(channels);
    }

    @Override
    public final void onScrollStopped()
    {
        // Ignore
    }

    @Override
    public void onLoadStarted()
    {

    }

    @Override
    public final void onLoadFinished()
    {

    }

    /**
     * Finds the view next to the guide container through findAdjacentView with -1, reports it to
     * onChildFocusChanged with no previous view, and gives it focus. Nothing happens without a
     * view or when no such view is found.
     */
    @Override
    public final void refresh()
    {
        View rootView = getView();
        if (rootView == null)
            return;
        View navigationView = rootView.findViewById(R.id.guide_container);
        View itemView = findAdjacentView(navigationView, -1);
        if (itemView != null)
        {
            onChildFocusChanged(itemView, null);
            itemView.requestFocus();
        }
    }

    @Override
    public void onSegmentUpdated(ProgramEntry segment)
    {
        // Ignore
    }

    @Nullable
    @Override
    public final View onFocusSearch(View focused, int direction)
    {
        // In foreground mode a search that finds nothing returns the focused view, so focus stays
        // where it is.
        View nextFocus = super.onFocusSearch(focused, direction);
        if (this.foreground && nextFocus == null)
        {
            return focused;
        }
        return nextFocus;
    }

    @Override
    public final void hide()
    {
        // Only a guide not in foreground mode closes on hide.
        if (!this.foreground)
        {
            stopGuide();
        }
    }

    @Override
    public final boolean hasExpander()
    {
        return this.foreground;
    }

    @Override
    public final void onTimeChanged(long timeMillis)
    {
        // Ignore
    }

    /**
     * Reacts to visibility and focus of the guide container and the filter lists. A visible
     * container gets the same full setup as onViewCreated, and a hidden one detaches from the
     * controller.
     */
    public final void updateChannelFocus(View v)
    {
        if (v.getId() == R.id.guide_container)
        {
            if (v.getVisibility() == View.VISIBLE)
            {
                this.resumed = true;
                restartAutoHide();
                updateNavigation();
                this.restoreSelection = true;
                this.lastFilterState = null;
                refreshAll();
                refreshSelection();
                if (this.guideController != null)
                {
                    this.guideController.addListener(this);
                    this.guideController.registerObservers(this);
                }
            }
            else
            {
                if (this.guideController != null)
                {
                    this.guideController.removeListener(this);
                    this.guideController.unregisterObservers(this);
                    this.guideController.applyPendingChanges();
                }
            }
        }
        else if (v instanceof ItemList && this.resumed && this.settings.isEpgPreviewChannel())
        {
            // With channel preview enabled, each row listener gets the list width when the list is
            // at the navigation width, and its negative otherwise. For example, a width of 300 px
            // passes 300 when the list is 300 px wide, and -300 when it is any other width.
            ViewGroup.LayoutParams params = v.getLayoutParams();
            for (EpgController.EpgRowListener listener : this.listeners)
            {
                listener.setScrollState(params.width == getResources().getDimensionPixelSize(R.dimen.navigation_list_width) ?
                        getResources().getDimensionPixelSize(R.dimen.navigation_list_width) :
                        -getResources().getDimensionPixelSize(R.dimen.navigation_list_width));
            }
        }
    }

    public final void scheduleRefresh()
    {
        this.refreshHandler.removeCallbacksAndMessages(null);
        this.refreshHandler.postDelayed(this::refreshAll, 50);
    }

    /**
     * Builds text and background color lists for a source id and caches them. It returns null when
     * the settings have no source colors.
     */
    public final ColorStateLists getCategoryColors(Context context, Long categoryId)
    {
        Integer cacheKey = null;
        if (categoryId != null)
            cacheKey = categoryId.intValue();
        ColorStateLists colorStateLists = this.colorCache.get(cacheKey);
        if (colorStateLists != null)
        {
            return colorStateLists;
        }
        else if (!this.settings.hasSourceColor())
        {
            this.colorCache.put((categoryId == null ? null : ((int) categoryId.longValue())), null);
            return null;
        }

        @ColorInt Integer categoryColor = null;
        // A null categoryId leaves categoryColor null. The text list is then null and the
        // background uses the theme colors.
        if (categoryId != null)
            categoryColor = this.settings.getSourceColorValue(categoryId.intValue());

        @ColorInt int surface;
        @ColorInt int selectedSurface;
        @ColorInt int onSurfaceVariant;
        @ColorInt int onSurfaceVariantSecondary;
        @ColorInt int onSurfaceVariantSelected;
        try (TypedArray styledAttributes = context.obtainStyledAttributes(new int[]
                {R.attr.surfaceVariantSelected, R.attr.onSurfaceVariant, R.attr.onSurfaceVariantSecondary, R.attr.onSurfaceVariantSelected}))
        {
            selectedSurface = styledAttributes.getColor(0, Color.TRANSPARENT);
            onSurfaceVariant = styledAttributes.getColor(1, Color.DKGRAY);
            onSurfaceVariantSecondary = styledAttributes.getColor(2, Color.GRAY);
            onSurfaceVariantSelected = styledAttributes.getColor(3, Color.LTGRAY);
            surface = onSurfaceVariant;
        }

        ColorStateList textColorStateList;
        // The text list is null without a category color. With one, a view that is activated,
        // focused and selected gets transparent text, and a view that is only focused gets the
        // category color.
        if (categoryColor == null)
            textColorStateList = null;
        else
            textColorStateList = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_activated, android.R.attr.state_focused, android.R.attr.state_selected},
                    new int[]{android.R.attr.state_focused}},
                new int[]{Color.TRANSPARENT, categoryColor});

        // The first state set that matches wins, so order matters: activated, then focused and not
        // pressed, then focused and pressed, then selected, then the empty fallback. With a
        // category color and a non-transparent selected surface, focus gives white and selection
        // gives the category color.
        ColorStateList backgroundColorStateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_activated},
                new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused, android.R.attr.state_pressed},
                new int[]{android.R.attr.state_selected},
                new int[]{}},
                new int[]{
                        surface,
                        categoryColor == null ? onSurfaceVariantSelected : (selectedSurface != Color.TRANSPARENT ? Color.WHITE : categoryColor),
                        surface,
                        categoryColor == null ? surface : (selectedSurface != Color.TRANSPARENT ? categoryColor : onSurfaceVariantSelected),
                        onSurfaceVariantSecondary});
        colorStateLists = new ColorStateLists(textColorStateList, backgroundColorStateList);
        this.colorCache.put((categoryId == null ? null : ((int) categoryId.longValue())), colorStateLists);
        return colorStateLists;
    }

    /**
     * Fills the view with the theme's surfaceVariant at an alpha set by the transparency setting.
     * For example, transparency 40 gives 255 - 102 = 153.
     */
    public final void applyBackground(View v)
    {
        if (v == null)
            return;
        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.surfaceVariant});
        int baseColor = typedArray.getColor(0, getResources().getColor(android.R.color.darker_gray));
        int transparency = this.settings.getEpgTransparency();
        v.setBackgroundColor(Color.argb(255 - (int) (transparency / 100F * 255F), Color.red(baseColor), Color.green(baseColor),
                Color.blue(baseColor)));
        typedArray.recycle();
    }

    /**
     * Snapshot of the controller filter: source, provider and channel ids, genre name and the
     * selected channel key from settings. refreshSelection compares snapshots field by field with
     * equals to decide whether to rebind.
     */
    public static final class FilterState
    {
        public Integer sourceId;
        public Long categoryId;
        public Long filterCategoryId;
        public String genreName;
        public Long filterCategoryKey;

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            FilterState other = (FilterState) obj;
            return Objects.equals(this.sourceId, other.sourceId) &&
                    Objects.equals(this.categoryId, other.categoryId) &&
                    Objects.equals(this.filterCategoryId, other.filterCategoryId) &&
                    Objects.equals(this.genreName, other.genreName) &&
                    Objects.equals(this.filterCategoryKey, other.filterCategoryKey);
        }
    }

    /**
     * Orders the source column: SourceItems first, by their ChannelEntry through sourceOrder, then
     * CategoryItems by configured rank, then everything else. Returns 0 when either item is null.
     */
    public static final class CategoryComparator implements Comparator<HeaderItem>
    {
        public final FragmentActivity activity;
        public final SourceComparator sourceOrder;
        public final HashMap<Long, Integer> orderMap;

        public CategoryComparator(FragmentActivity context)
        {
            this.activity = context;
            this.sourceOrder = new SourceComparator(context);
            this.orderMap = new HashMap<>();
            rebuildOrder();
        }

        @Override
        public int compare(HeaderItem listItem1, HeaderItem listItem2)
        {
            int comparison = 0;

            if (listItem1 != null && listItem2 != null)
            {
                Long categoryId = listItem1.itemId;
                Long compareToId = listItem2.itemId;

                // A SourceItem always sorts before any other item type. Two SourceItems that tie
                // under sourceOrder fall through and compare equal.
                if (listItem1 instanceof SourceItem)
                {
                    if (listItem2 instanceof SourceItem)
                    {
                        ChannelEntry category = ((SourceItem) listItem1).source;
                        ChannelEntry compareTo = ((SourceItem) listItem2).source;

                        comparison = this.sourceOrder.compare(category, compareTo);
                        if (comparison != 0)
                            return comparison;
                    }
                    else
                    {
                        return -1;
                    }
                }
                else if (listItem2 instanceof SourceItem)
                {
                    return 1;
                }

                if (listItem1 instanceof CategoryItem)
                {
                    if (listItem2 instanceof CategoryItem)
                    {
                        // CategoryItems are ranked only when both ids are in orderMap. Otherwise
                        // they compare equal, so the insertion sort keeps their input order.
                        if (this.orderMap.containsKey(categoryId) && this.orderMap.containsKey(compareToId))
                        {
                            comparison = Long.compare(Objects.requireNonNull(this.orderMap.get(categoryId)),
                                    Objects.requireNonNull(this.orderMap.get(compareToId)));
                            if (comparison != 0)
                                return comparison;
                        }
                    }
                }
                else if (listItem2 instanceof CategoryItem)
                {
                    return 1;
                }
            }

            return comparison;
        }

        /**
         * Ranks are assigned by insertion: null gets 0, then each configured source id gets the
         * next number. For example, ids [5, 3] give {null:0, 5:1, 3:2}.
         */
        public final void rebuildOrder()
        {
            this.orderMap.clear();
            this.orderMap.put(null, this.orderMap.size());
            for (Integer index : new TvSettings(this.activity).getSourceIds(true))
            {
                this.orderMap.put((long) index, this.orderMap.size());
            }
            this.sourceOrder.rebuildOrder();
        }
    }

    /**
     * Orders ChannelEntry values by the settings' sort mode and grouping flag, ending with a name
     * comparison through VersionComparator. If the mode or flag is null, every pair compares
     * equal.
     */
    public static final class SourceComparator implements Comparator<ChannelEntry>
    {
        public Integer sortMode;
        public Boolean sortDescending;
        public final TvSettings settings;
        public final HashMap<Long, Integer> orderMap;

        public SourceComparator(FragmentActivity context)
        {
            this.settings = new TvSettings(context);
            this.orderMap = new HashMap<>();
            rebuildOrder();
        }

        @Override
        public int compare(ChannelEntry category1, ChannelEntry category2)
        {
            int comparison = 0;

            if (category1 != null && category2 != null)
            {
                Long sourceId = category1.sourceId;
                Long compareToId = category2.sourceId;

                if (this.sortMode != null && this.sortDescending != null && this.orderMap != null)
                {
                    // In mode 0, entries with a sortIndex come before those without one. Two
                    // indexed entries compare by index, and an exact tie moves on to the next
                    // rule.
                    if (this.sortMode == 0)
                    {
                        if (category1.sortIndex != null && category2.sortIndex != null)
                        {
                            comparison = Long.compare(category1.sortIndex, category2.sortIndex);
                            if (comparison != 0)
                                return comparison;
                        }
                        else if (category2.sortIndex != null)
                        {
                            return 1;
                        }
                        else if (category1.sortIndex != null)
                        {
                            return -1;
                        }
                    }

                    // With grouping on, entries are ordered by the rank of their sourceId. A null
                    // sourceId has rank 0 and so comes before any configured source.
                    if (this.sortDescending)
                    {
                        if (this.orderMap.containsKey(sourceId) && this.orderMap.containsKey(compareToId))
                        {
                            comparison = Long.compare(Objects.requireNonNull(this.orderMap.get(sourceId)),
                                    Objects.requireNonNull(this.orderMap.get(compareToId)));
                            if (comparison != 0)
                                return comparison;
                        }
                    }

                    if (this.sortMode == 0)
                    {
                        if (category1.sortOrder != null && category2.sortOrder != null)
                        {
                            comparison = Integer.compare(category1.sortOrder, category2.sortOrder);
                            if (comparison != 0)
                                return comparison;
                        }
                        else if (category2.sortOrder != null)
                        {
                            return 1;
                        }
                        else if (category1.sortOrder != null)
                        {
                            return -1;
                        }
                    }

                    // Names are lowercased before comparing, so case alone never decides the
                    // order. The name must not be null here.
                    String name1 = category1.name.toLowerCase();
                    String name2 = category2.name.toLowerCase();
                    if (name1 == null)
                    {
                        name1 = "";
                        name2 = "";
                    }

                    return VersionComparator.compareVersions(name1, name2);
                }
            }

            return comparison;
        }

        /**
         * Rereads sort mode and grouping from settings and rebuilds the rank map the same way as
         * CategoryComparator: null is rank 0, then configured ids in order.
         */
        public final void rebuildOrder()
        {
            this.sortMode = this.settings.getEpgCategorySorting();
            this.sortDescending = this.settings.isEpgGroupSources();
            this.orderMap.clear();
            this.orderMap.put(null, this.orderMap.size());
            for (Integer index : this.settings.getSourceIds(true))
            {
                this.orderMap.put((long) index, this.orderMap.size());
            }
        }
    }

    /**
     * Pair of color lists from getCategoryColors. textColors may be null when the source has no
     * color.
     */
    public static final class ColorStateLists
    {
        public final ColorStateList textColors;
        public final ColorStateList backgroundColors;

        public ColorStateLists(ColorStateList textStateList, ColorStateList backgroundStateList)
        {
            this.textColors = textStateList;
            this.backgroundColors = backgroundStateList;
        }
    }

    /**
     * Source column entry for a configured source record. Its itemId is the source id, and
     * indexOfItem matches it with an Integer.
     */
    public static final class CategoryItem extends HeaderItem
    {
        public CategoryItem(HeaderItem listItem)
        {
            super(listItem);
        }
    }

    /**
     * Placeholder type for the empty category row. indexOfItem and findItem never match it, so
     * selection lookups skip it.
     */
    public static final class EmptyItem extends HeaderItem
    {
        public EmptyItem(HeaderItem listItem)
        {
            super(listItem);
        }
    }

    /**
     * Row for a channel entry. The id must be non-null, and the label becomes the blocked-category
     * string when TvRatingManager blocks the entry's content rating. sortOrder holds the source id
     * passed in, and equality requires it to match.
     */
    public static final class SourceItem extends HeaderItem
    {
        public final Integer sortOrder;
        public ChannelEntry source;

        public SourceItem(FragmentActivity context, Integer sortOrder, ChannelEntry source)
        {
            super(new HeaderItem(Objects.requireNonNull(source.id),
                    TvRatingManager.getInstance().isRatingBlocked(context, source.contentRating) ? context.getString(R.string.epg_blocked_category) :
                            source.name, null));
            this.sortOrder = sortOrder;
            this.source = source;
        }

        @Override
        public boolean equals(Object obj)
        {
            // The cast below relies on super.equals returning true only for another SourceItem.
            if (super.equals(obj))
            {
                SourceItem other = (SourceItem) obj;
                return Objects.equals(this.sortOrder, other.sortOrder);
            }

            return false;
        }
    }

    /**
     * Genre row whose itemId is the genre index, or the "all" row. It also records the source,
     * provider and channel filters in force when loadGenres built it, and equality compares those
     * too.
     */
    public static final class GenreItem extends HeaderItem
    {
        public Integer sourceId;
        public Long categoryId;
        public Long filterId;

        public GenreItem(HeaderItem listItem)
        {
            super(listItem);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (super.equals(obj))
            {
                GenreItem other = (GenreItem) obj;
                return Objects.equals(this.sourceId, other.sourceId) &&
                        Objects.equals(this.categoryId, other.categoryId) &&
                        Objects.equals(this.filterId, other.filterId);
            }

            return false;
        }
    }
}
