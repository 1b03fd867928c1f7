/*
 * Shows one series' episodes as one row per season. The activity reads the series id and sync type
 * from its intent and finishes when the id is not positive. It places background, header and
 * episode fragments in three containers and adds the first two as action listeners of the episode
 * fragment. That fragment gets batches of added, updated and removed episodes from a TvRepository
 * and a content observer, keeps them per season in comparator order, and after each batch posts
 * refreshSeasonRows so only non-empty seasons are shown. Long-press dialogs return through
 * dialogLauncher to mark episodes watched or unwatched or to resync the series.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import androidx.leanback.widget.RowPresenter;

import ui.cards.VideoCardView;
import app.catalog.provider.Episode;
import app.catalog.provider.Series;
import app.catalog.provider.TvRepository;
import app.contenturi.ImageUris;
import app.contenturi.SeriesEpisodeContract;
import images.ImageSource;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.data.SeriesSyncer;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.quanotec.sparkle.R;
import app.calrarex.EpisodeComparator;
import app.calrarex.EpisodeKeyListener;
import app.calrarex.EpisodePresenter;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;
import app.tvrating.TvRatingManager;
import app.settings2.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SeriesEpisodesActivity extends KeyNavigationActivity {
    /**
     * Taken from the "sync_internal" extra with default 0, and handed on unchanged to all three
     * fragments.
     */
    public int syncType;
    /**
     * Set only for a positive "SERIES_ID" extra; a missing extra reads as 0.
     */
    public Long seriesId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.syncType = getIntent().getIntExtra("sync_internal", 0);

        long seriesId = getIntent().getLongExtra("SERIES_ID", 0);
        // A missing or non-positive id finishes the activity before any layout or fragment is
        // created, and the return stops the rest of onCreate.
        if (seriesId > 0) {
            this.seriesId = seriesId;
        }
        else {
            finish();
            return;
        }

        setContentView(R.layout.series_episodes);

        // After recreation the fragment manager has already restored the fragments, so they are
        // found by tag and no transaction runs. New instances and replace transactions happen only
        // on a first create, which keeps any container from holding two copies.
        SeriesFragment.SeriesBackgroundFragment backgroundFragment = savedInstanceState != null ?
                (SeriesFragment.SeriesBackgroundFragment)getSupportFragmentManager().findFragmentByTag("series_background_fragment") :
                SeriesFragment.SeriesBackgroundFragment.newInstance(syncType);

        if (savedInstanceState == null) {
            androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.series_episodes_background, backgroundFragment, "series_background_fragment");
            fragmentTransaction.commit();
        }

        SeriesHeaderFragment headerFragment = savedInstanceState != null ?
            (SeriesHeaderFragment)getSupportFragmentManager().findFragmentByTag("series_header_fragment") :
            SeriesHeaderFragment.newInstance(1, null, syncType);

        if (savedInstanceState == null) {
            androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.series_episodes_header, headerFragment, "series_header_fragment");
            fragmentTransaction.commit();
        }

        SeriesEpisodesFragment seasonFragment;
        if (savedInstanceState != null) {
            seasonFragment = (SeriesEpisodesFragment)getSupportFragmentManager().findFragmentByTag("series_season_fragment");
        } else {
            // These argument keys are the ones SeriesEpisodesFragment.onCreate reads back.
            Bundle arguments = new Bundle();
            arguments.putLong("series_id", this.seriesId);
            arguments.putInt("sync_internal", syncType);
            seasonFragment = new SeriesEpisodesFragment();
            seasonFragment.setArguments(arguments);
        }

        if (savedInstanceState == null){
            androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.series_episodes_grid, seasonFragment, "series_season_fragment");
            fragmentTransaction.commit();
        }

        // The contains checks keep each listener in the list once.
        if (!seasonFragment.listeners.contains(backgroundFragment)) {
            seasonFragment.listeners.add(backgroundFragment);
        }
        if (!seasonFragment.listeners.contains(headerFragment)) {
            seasonFragment.listeners.add(headerFragment);
        }
    }

    /**
     * Row fragment holding one ListRow per season of the series. It is registered with the
     * repository as an episode listener from onCreate until onDestroy.
     */
    public static class SeriesEpisodesFragment extends androidx.leanback.app.RowsSupportFragment implements TvRepository.EpisodeListener {
        public interface EpisodeActionListener {
            void onEpisodeAction(Series series, Episode episode);
        }

        /**
         * Shared by every insertion in onEpisodesAdded to keep the episodes within a season
         * ordered.
         */
        public static final EpisodeComparator EPISODE_COMPARATOR = new EpisodeComparator();

        public static final class EpisodeGridPresenter extends androidx.leanback.widget.ListRowPresenter {
            public EpisodeGridPresenter(int zoomFactor, int numberOfColumns) {
                // A column count of 0, as passed from onCreate, turns the focus dimmer off; the
                // zoom factor goes straight to ListRowPresenter.
                super(zoomFactor, numberOfColumns != 0);
            }

            @Override
            protected final void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
                super.initializeRowViewHolder(holder);
                // With reduced effects, each season row's grid switches to focus scroll strategy
                // 1, matching what onViewCreated does for the outer grid.
                if (DeviceUtils.reducedEffects) {
                    ((androidx.leanback.widget.ListRowPresenter.ViewHolder) holder).getGridView().setFocusScrollStrategy(1);
                }
            }
        }

        public long seriesId;
        public int syncType;
        /**
         * Holds the visible season rows; refreshSeasonRows keeps them in the order of seasonRows.
         */
        public androidx.leanback.widget.ArrayObjectAdapter rowsAdapter;
        /**
         * Keyed by the episode's season text, in the order seasons first arrive. Emptied rows stay
         * here, so later episodes of that season reuse them.
         */
        public LinkedHashMap<String, androidx.leanback.widget.ListRow> seasonRows;
        /**
         * Set to null in onDestroy, which makes a second onDestroy skip the unregistering.
         */
        public TvRepository database;
        /**
         * May be null when the repository has no such series. onSeriesChanged replaces it, and the
         * update dialog action reads it.
         */
        public Series series;
        public Episode currentEpisode;

        public final ArrayList<EpisodeActionListener> listeners = new ArrayList<>();

        /**
         * Bound to the thread that builds the fragment and used for the delayed first refresh.
         */
        public final Handler handler = new Handler();

        @Override
        public final void setAlignment(int zoomIndex) {
            // The requested value is ignored, and 48 is always used.
            super.setAlignment(48);
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            seriesId = requireArguments().getLong("series_id");
            syncType = requireArguments().getInt("sync_internal", 0);

            // Any settings change rebinds every episode card; observing with this fragment ties
            // the subscription to its lifecycle.
            TvSettings.SettingsLiveData.getInstance(requireContext()).liveData.observe(this, value -> notifyEpisodeRowsChanged());
            // Series updates pass through onSeriesChanged, which drops updates for other series.
            SeriesDetailsActivity.SeriesLiveDataHolder.getInstance().getLiveData().observe(this, this::onSeriesChanged);

            setOnItemViewClickedListener(new SeriesEpisodeClickListener(this));
            setOnItemViewSelectedListener(new SeriesEpisodeSelectionListener(this));

            final androidx.fragment.app.FragmentActivity context = requireActivity();
            // The header presenter set below is what makes each season row show the label built in
            // onEpisodesAdded.
            final EpisodeGridPresenter presenter = new EpisodeGridPresenter(4, 0);
            presenter.setSelectEffectEnabled(!DeviceUtils.reducedEffects);
            presenter.setShadowEnabled(false);
            presenter.setHeaderPresenter(new androidx.leanback.widget.RowHeaderPresenter());
            setAdapter(rowsAdapter = new androidx.leanback.widget.ArrayObjectAdapter(presenter));

            final androidx.fragment.app.FragmentActivity loaderContext = requireActivity();
            seasonRows = new LinkedHashMap<>();

            database = new TvRepository(requireActivity());
            // A null series skips the sync here, but the episode loading below still runs for the
            // id.
            series = database.getSeries(seriesId);

            if (series != null) {
                // The sync is submitted with false as its last flag here, while the update dialog
                // action submits it with true.
                SeriesSyncer.submitSync(requireActivity(), series.id, null, false);
            }

            // EpisodeRefreshRunnable runs once on the handler 250 ms after creation, and again at
            // once from onSeriesChanged.
            handler.postDelayed(new EpisodeRefreshRunnable(this, loaderContext), 250);

            // The listener is added before the first load so the loaded episodes reach
            // onEpisodesAdded.
            database.episodeListeners.add(this);
            database.loadEpisodesForSeries(false, seriesId);

            ContentResolver contentResolver = database.contentResolver;
            Uri episodesUri = SeriesEpisodeContract.seriesEpisodeUri;
            // The observer watches the episode URI and its descendants. It is registered before
            // the second load and removed in onDestroy.
            contentResolver.registerContentObserver(episodesUri, true, database.episodeObserver);
            database.loadEpisodesForSeries(true, seriesId);
        }

        @Override
        public final void onDestroy() {
            // Both registrations made in onCreate, the episode listener and the content observer,
            // are undone here.
            if (database != null) {
                database.episodeListeners.remove(this);
                database.contentResolver.unregisterContentObserver(database.episodeObserver);
                database = null;
            }
            super.onDestroy();
        }

        @Override
        public final void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (DeviceUtils.reducedEffects) {
                getVerticalGridView().setFocusScrollStrategy(1);
            }

            // A long press on the fragment's root offers only the update button. Its value is the
            // action that dialogLauncher answers by resyncing the series.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Intent intent = new Intent(requireActivity(), DialogActivity.class);
                    intent.putExtra("dialog_button_1_text", getString(R.string.series_dialog_update));
                    intent.putExtra("dialog_button_1_value", "series_episode_update");
                    dialogLauncher.launch(intent);
                    return true;
                }
            });
        }

        /**
         * A linear scan that returns the adapter position of the episode with a matching id, or
         * -1. The entity may be an Episode, compared by its id, or a Long id. Items that are not
         * episodes are skipped, and any other entity type gives -1. For example, with episodes of
         * ids 5 and 9 and entity 9L the result is 1.
         */
        public static int findEpisodeIndex(androidx.leanback.widget.ArrayObjectAdapter adapter, Object entity) {
            for (int i = 0; i < adapter.size(); i++) {
                if (adapter.get(i) instanceof Episode) {
                    if (entity instanceof Episode) {
                        if (((Episode)adapter.get(i)).id.equals(((Episode)entity).id)) {
                            return i;
                        }
                    }
                    else if (entity instanceof Long) {
                        if (((Episode)adapter.get(i)).id.equals(entity)) {
                            return i;
                        }
                    }
                }
            }
            return -1;
        }

        /**
         * Rebinds every card in every season row, shown or not, without changing which episodes
         * are present.
         */
        public final void notifyEpisodeRowsChanged() {
            for (androidx.leanback.widget.ListRow row : seasonRows.values()) {
                row.getAdapter().notifyItemRangeChanged(0, row.getAdapter().size());
            }
        }

        public final void onSeriesChanged(SeriesDetailsActivity.SeriesLiveDataHolder.SeriesHolder holder) {
            // Only an update for this fragment's series is taken, and it triggers an immediate
            // refresh instead of the delayed one.
            if (holder != null && holder.series != null && holder.series.id == seriesId) {
                series = holder.series;
                new EpisodeRefreshRunnable(this, requireActivity()).run();
            }
        }

        /**
         * Shows the season rows that hold episodes, in the order of seasonRows, and drops the rows
         * that became empty.
         */
        public final void refreshSeasonRows() {
            // position counts the rows kept so far, so a row not yet shown is added right after
            // the earlier non-empty seasons. Example: seasons A with 2 episodes, B with 0 and C
            // with 3, with only A and B shown; B is removed and C is added at position 1. This
            // relies on rowsAdapter holding only season rows, in seasonRows order.
            int position = 0;
            for (androidx.leanback.widget.ListRow row : seasonRows.values()) {
                int index = rowsAdapter.indexOf(row);
                if (row.getAdapter().size() == 0) {
                    if (index >= 0) {
                        rowsAdapter.removeItems(index, 1);
                    }
                    continue;
                }
                if (index < 0) {
                    rowsAdapter.add(position, row);
                }
                position++;
            }
        }

        @Override
        public final void onEpisodesAdded(Episode ... episodes) {
            // Episodes of other series are ignored. A season seen for the first time gets a new
            // row with its own adapter and presenter; the row is kept in seasonRows but is only
            // shown by refreshSeasonRows.
            for (Episode episode : episodes) {
                if (seriesId == episode.seriesId) {
                    if (!seasonRows.containsKey(episode.season)) {
                        // A season whose parsed number is above zero is labeled with the localized
                        // season string followed by the season text. Any other season text is used
                        // as the label unchanged.
                        seasonRows.put(
                            episode.season,
                            new androidx.leanback.widget.ListRow(
                                new androidx.leanback.widget.HeaderItem(DeviceUtils.parseNumber(episode.season) > 0 ?
                                    getString(R.string.series_details_play_next_season) + " " + episode.season : episode.season),
                                new androidx.leanback.widget.ArrayObjectAdapter(
                                    new EpisodePresenter(requireActivity(), this) {
                                        // Binds one card. Episode items get the rating block,
                                        // title, watched mark, progress, image and key handling,
                                        // and every item gets a long-press menu.
                                        @Override
                                        public final void onBindViewHolder(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object item) {
                                            if (item instanceof Episode) {
                                                Episode episode = (Episode)item;
                                                String image = episode.image;
                                                Integer duration = episode.runtime;
                                                String title = episode.title;
                                                Long seriesId = episode.seriesId;

                                                Context context = viewHolder.view.getContext();
                                                boolean blocked;
                                                // With ratings disabled nothing is blocked, and the
                                                // series cache is not touched.
                                                if (!TvRatingManager.isEnabled(context)) {
                                                    blocked = false;
                                                } else {
                                                    TvRatingManager ratingManager = TvRatingManager.getInstance();
                                                    // Reload the cached series when missing or older than 30 seconds
                                                    HashMap seriesCache = ContentHelper.channelCache;
                                                    // The cache is a shared static map whose entries for
                                                    // a series id pair the load time in milliseconds
                                                    // with the Series. Example: an entry loaded at
                                                    // 100000 is reloaded once the clock passes 130000. A
                                                    // stored null Series is also reloaded.
                                                    if (seriesCache == null || seriesCache.get(seriesId) == null
                                                            || (Long) ((Pair) ContentHelper.channelCache.get(seriesId)).first
                                                            + 30000L < System.currentTimeMillis()
                                                            || ((Pair) ContentHelper.channelCache.get(seriesId)).second == null) {
                                                        TvRepository repository = new TvRepository(context);
                                                        if (ContentHelper.channelCache == null) {
                                                            ContentHelper.channelCache = new HashMap<>();
                                                        }
                                                        HashMap cache = ContentHelper.channelCache;
                                                        Long loadedAt = System.currentTimeMillis();
                                                        Series cachedSeries = repository.getSeries(seriesId);
                                                        // The map is created on first use, and the freshly
                                                        // read Series, possibly null, replaces the old entry
                                                        // together with the current time.
                                                        cache.put(seriesId, new Pair<>(loadedAt, cachedSeries));
                                                    }
                                                    // The card is blocked when the rating manager blocks
                                                    // the category names of the cached series.
                                                    blocked = ratingManager.isRatingListBlocked(context,
                                                            ContentHelper.getSeriesCategoryNames(context,
                                                                    (Series) ((Pair) ContentHelper.channelCache.get(seriesId)).second));
                                                }

                                                final VideoCardView cardView = (VideoCardView)viewHolder.view;
                                                cardView.animateAlpha(settings.getTextScale());
                                                // The card's tag holds the bound item.
                                                cardView.setTag(item);

                                                // A blocked card hides the real title. Otherwise the
                                                // episode number is prefixed, so number "3" and
                                                // title "Pilot" give "3 - Pilot", and a null title
                                                // shows just "3".
                                                if (blocked) {
                                                    title = viewHolder.view.getContext().getString(R.string.series_blocked);
                                                } else if (episode.episodeNum != null) {
                                                    title = (title != null ? episode.episodeNum + " - " + title : episode.episodeNum);
                                                }

                                                cardView.setTitleText(title);

                                                // A null watched flag counts as not watched.
                                                cardView.setWatched(Boolean.TRUE.equals(episode.watched));
                                                // Progress is the position over the runtime as a
                                                // percentage capped at 100, or null when either is
                                                // missing. Example: 1800 of 3600 gives 50, and 5000
                                                // of 3600 gives 100. A zero runtime with a positive
                                                // position divides to infinity and also gives 100.
                                                cardView.setProgressBar(episode.playbackPosition != null && duration != null ?
                                                        Math.min(
                                                                100,
                                                                (int) (episode.playbackPosition * 100f / duration)) :
                                                        null);

                                                Series series;
                                                // Image order: a lock for blocked cards, then the
                                                // episode image, then the series background, then
                                                // the series image. The recording drawable is used
                                                // when none of these exist or the series is not
                                                // found.
                                                if (blocked) {
                                                    cardView.setMainImage(viewHolder.view.getContext().getDrawable(R.drawable.locked));
                                                } else if (image != null) {
                                                    // Each ImageSource pairs a content URI built from
                                                    // the owning id with the stored image string. Every
                                                    // load shows the recording drawable on error and is
                                                    // stored in pendingLoads under the episode.
                                                    com.bumptech.glide.request.target.ViewTarget<ImageView, Drawable> futureTarget =
                                                            com.bumptech.glide.Glide.with(viewHolder.view.getContext())
                                                                    .load(new ImageSource(ContentUris.withAppendedId(
                                                                            ImageUris.seriesEpisodeUri, episode.id), image))
                                                                    .apply(new com.bumptech.glide.request.RequestOptions().centerInside()
                                                                            .error(R.drawable.recording))
                                                                    .into(cardView.getMainImageView());

                                                    pendingLoads.put(episode, futureTarget);
                                                } else if ((series = store.getSeries(seriesId)) != null) {
                                                    final String originalImage = series.image;
                                                    final Long originalImageId = series.id;

                                                    String backgroundImage = series.backgroundImage;
                                                    if (backgroundImage != null) {
                                                        com.bumptech.glide.request.target.ViewTarget<ImageView, Drawable> futureTarget =
                                                                com.bumptech.glide.Glide
                                                                        .with(viewHolder.view.getContext())
                                                                        .load(new ImageSource(ContentUris.withAppendedId(
                                                                                ImageUris.seriesBackgroundUri,
                                                                                originalImageId),
                                                                                backgroundImage))
                                                                        .apply(new com.bumptech.glide.request.RequestOptions().centerInside()
                                                                                .error(R.drawable.recording))
                                                                        .into(cardView
                                                                                .getMainImageView());

                                                        pendingLoads.put(episode, futureTarget);
                                                    } else if (originalImage != null) {
                                                        com.bumptech.glide.request.target.ViewTarget<ImageView, Drawable> futureTarget = com
                                                                .bumptech.glide.Glide
                                                                .with(viewHolder.view.getContext())
                                                                .load(new ImageSource(ContentUris.withAppendedId(
                                                                        ImageUris.seriesUri, originalImageId),
                                                                        originalImage))
                                                                .apply(new com.bumptech.glide.request.RequestOptions().centerInside()
                                                                        .error(R.drawable.recording))
                                                                .into(cardView.getMainImageView());

                                                        pendingLoads.put(episode, futureTarget);
                                                    } else {
                                                        cardView.setMainImage(viewHolder.view.getContext().getDrawable(R.drawable.recording));
                                                    }
                                                } else {
                                                    cardView.setMainImage(viewHolder.view.getContext().getDrawable(R.drawable.recording));
                                                }

                                                // The key listener is rebuilt on every bind so it
                                                // refers to the episode now shown.
                                                viewHolder.view.setOnKeyListener(
                                                    new EpisodeKeyListener(this, episode, viewHolder));
                                            }

                                            // Set for every bound item. Episodes get a watched or
                                            // an unwatched button depending on their flag, and
                                            // every item gets the update button. "dialog_content"
                                            // carries the episode id, or null for other items, and
                                            // dialogLauncher reads that key back as the id.
                                            viewHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View view) {
                                                    final ArrayList<DialogActivity.ButtonRow> buttonRows = new ArrayList<>();

                                                    Episode entity = item instanceof Episode ? (Episode)item : null;
                                                    if (entity != null) {
                                                        if (!Boolean.TRUE.equals(entity.watched)) {
                                                            DialogActivity.ButtonRow row = new DialogActivity.ButtonRow();
                                                            row.addButton(SeriesEpisodesFragment.this.getString(R.string.movies_dialog_set_watched), "series_episode_set_watched");
                                                            buttonRows.add(row);
                                                        } else {
                                                            DialogActivity.ButtonRow row = new DialogActivity.ButtonRow();
                                                            row.addButton(SeriesEpisodesFragment.this.getString(R.string.movies_dialog_set_unwatched), "series_episode_set_unwatched");
                                                            buttonRows.add(row);
                                                        }
                                                    }

                                                    DialogActivity.ButtonRow row = new DialogActivity.ButtonRow();
                                                    row.addButton(SeriesEpisodesFragment.this.getString(R.string.series_dialog_update), "series_episode_update");
                                                    buttonRows.add(row);

                                                    Intent intent = new Intent(SeriesEpisodesFragment.this.requireActivity(), DialogActivity.class);
                                                    intent.putExtra("dialog_button_rows", buttonRows);
                                                    intent.putExtra("dialog_content", entity != null ? entity.id : null);
                                                    dialogLauncher.launch(intent);
                                                    return true;
                                                }
                                            });
                                        }
                                    }
                                )
                            )
                        );
                    }

                    // The row exists by this point, either from before or created just above.
                    androidx.leanback.widget.ArrayObjectAdapter arrayObjectAdapter = (androidx.leanback.widget.ArrayObjectAdapter)seasonRows.get(episode.season).getAdapter();
                    boolean added = false;
                    // Inserts the episode before the first one the comparator places after it, or
                    // appends it. Example: with e1 and e3 present and e3 ordered after e2, e2
                    // lands at position 1. An episode that compares equal goes after the equal
                    // ones.
                    for (int j = 0; j < arrayObjectAdapter.size(); j++) {
                        if (arrayObjectAdapter.get(j) instanceof Episode) {
                            Episode episodeItem = (Episode)arrayObjectAdapter.get(j);

                            if (EPISODE_COMPARATOR.compare(episodeItem, episode) > 0) {
                                arrayObjectAdapter.add(j, episode);
                                added = true;
                                break;
                            }
                        }
                    }

                    if (!added) {
                        arrayObjectAdapter.add(episode);
                    }
                }
            }
            // Posting once per batch defers showing or hiding season rows until every episode of
            // the batch is placed.
            new Handler().post(this::refreshSeasonRows);
        }

        @Override
        public final void onEpisodesUpdated(Episode... episodes) {
            for (Episode episode : episodes) {
                // Updates only reach seasons that already have a row. The episode is replaced in
                // place by id, or appended at the end of the row when its id is not found.
                if (seriesId == episode.seriesId && seasonRows.containsKey(episode.season)) {
                    androidx.leanback.widget.ArrayObjectAdapter arrayObjectAdapter = (androidx.leanback.widget.ArrayObjectAdapter)seasonRows.get(episode.season).getAdapter();
                    int index = findEpisodeIndex(arrayObjectAdapter, episode);

                    if (index == -1) {
                        arrayObjectAdapter.add(episode);
                    }
                    else {
                        arrayObjectAdapter.replace(index, episode);
                    }
                }
            }
            new Handler().post(this::refreshSeasonRows);
        }

        @Override
        public final void onEpisodesRemoved(Episode... episodes) {
            for (Episode episode : episodes) {
                // Removal matches by id within the episode's season row. The row itself stays in
                // seasonRows, and refreshSeasonRows hides it once it is empty.
                if (seriesId == episode.seriesId && seasonRows.containsKey(episode.season)) {
                    androidx.leanback.widget.ArrayObjectAdapter arrayObjectAdapter = (androidx.leanback.widget.ArrayObjectAdapter)seasonRows.get(episode.season).getAdapter();
                    int index = findEpisodeIndex(arrayObjectAdapter, episode);
                    if (index != -1) {
                        arrayObjectAdapter.remove(arrayObjectAdapter.get(index));
                    }
                }
            }
            new Handler().post(this::refreshSeasonRows);
        }

        /**
         * Handles the return from an episode screen. A positive "SERIES_EPISODE_ID" scans the
         * shown rows in order and moves focus to the first row containing that episode, at the
         * episode's position within the row.
         */
        public final androidx.activity.result.ActivityResultLauncher<Intent> episodeLauncher =
                registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
                    androidx.activity.result.ActivityResult activityResult = result;
                    if (activityResult != null && activityResult.getData() != null) {
                        final long episodeId = activityResult.getData().getLongExtra("SERIES_EPISODE_ID", 0);
                        if (episodeId > 0) {
                            for (int i = 0; i < rowsAdapter.size(); i++) {
                                final androidx.leanback.widget.ListRow row = (androidx.leanback.widget.ListRow)rowsAdapter.get(i);
                                final int index = findEpisodeIndex(
                                        (androidx.leanback.widget.ArrayObjectAdapter)row.getAdapter(), episodeId);
                                if (index >= 0) {
                                    setSelectedPosition(i, true, new
                                        androidx.leanback.widget.ListRowPresenter.SelectItemViewHolderTask(index));
                                    break;
                                }
                            }
                        }
                    }
                });

        public final androidx.activity.result.ActivityResultLauncher<Intent> dialogLauncher =
                registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
                    androidx.activity.result.ActivityResult activityResult = result;
                    // Only accepted results that carry data are handled; the branch is chosen by
                    // the result intent's action.
                    if (activityResult != null && activityResult.getData() != null &&
                            /* RESULT_OK */ activityResult.getResultCode() == -1) {
                        if ("series_episode_set_watched".equals(
                                activityResult.getData().getAction()) || "series_episode_set_unwatched".equals(
                                    activityResult.getData().getAction())) {
                            // Both watched actions reload the episode by the id in
                            // "dialog_content" and then its series from a new repository. They
                            // pass both to ContentHelper.updateEpisode with a
                            // WatchedFilterCustomizer built from the result.
                            long episodeId = activityResult.getData().getLongExtra(
                                    "dialog_content", 0);
                            if (episodeId > 0) {
                                TvRepository database = new TvRepository(requireActivity());

                                Episode episode = database.getEpisode(
                                        ContentUris.withAppendedId(SeriesEpisodeContract.seriesEpisodeUri, episodeId));
                                Series series = database.getSeries(episode.seriesId);
                                if (series != null) {
                                    androidx.fragment.app.FragmentActivity context = requireActivity();
                                    // The record used for the update is created from the series'
                                    // source id.
                                    int sourceId = series.sourceId.intValue();
                                    WatchedFilterCustomizer customizer = new WatchedFilterCustomizer(activityResult);
                                    if (context != null) {
                                        ContentHelper.updateEpisode(
                                                ChannelKind.createRecord(
                                                    context,
                                                    new TvSettings(context),
                                                    null,
                                                    sourceId),
                                                    episode,
                                                    customizer);
                                    }
                                }
                            }
                        } else if ("series_episode_update".equals(
                                activityResult.getData().getAction())) {
                            // The update action resyncs the series this fragment holds, with the
                            // last flag true; nothing happens while that series is null.
                            if (series != null) {
                                SeriesSyncer.submitSync(requireActivity(), series.id, null, true);
                            }
                        }
                    }
                });
    }
}
