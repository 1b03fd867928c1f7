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

import androidx.leanback.widget.g1_2;

import ui.cards.VideoCardView;
import app.catalog.provider.Episode;
import app.catalog.provider.Series;
import app.catalog.provider.TvRepository;
import app.contenturi.ImageUris;
import app.contenturi.SeriesEpisodeContract;
import image.ImageSource;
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

/**
 * Hosts three fragments for one series: background, header and the season grid. The grid reports
 * to the other two through its listeners list.
 */
public class SeriesEpisodesActivity extends KeyNavigationActivity {
    public int syncType;
    public Long seriesId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives 0. The same value is handed to all three fragments.
        this.syncType = getIntent().getIntExtra("sync_internal", 0);

        // Only a positive id is accepted. A missing extra (0) or a negative id finishes the
        // activity before any layout or fragment is set up.
        long seriesId = getIntent().getLongExtra("SERIES_ID", 0);
        if (seriesId > 0) {
            this.seriesId = seriesId;
        }
        else {
            finish();
            return;
        }

        setContentView(R.layout.series_episodes);

        // On recreation each fragment is looked up by the tag it was first added under, so the
        // tags here and in the transactions below must stay identical.
        SeriesBackground.SeriesBackgroundFragment backgroundFragment = savedInstanceState != null ?
                (SeriesBackground.SeriesBackgroundFragment)y().D("series_background_fragment") :
                SeriesBackground.SeriesBackgroundFragment.newInstance(syncType);

        // Added only on first creation. On recreation the instance found by tag is reused rather
        // than added again.
        if (savedInstanceState == null) {
            androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(y());
            fragmentTransaction.e(R.id.series_episodes_background, backgroundFragment, "series_background_fragment");
            fragmentTransaction.g(false);
        }

        SeriesHeaderFragment headerFragment = savedInstanceState != null ?
            (SeriesHeaderFragment)y().D("series_header_fragment") :
            SeriesHeaderFragment.newInstance(1, null, syncType);

        if (savedInstanceState == null) {
            androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(y());
            fragmentTransaction.e(R.id.series_episodes_header, headerFragment, "series_header_fragment");
            fragmentTransaction.g(false);
        }

        SeriesEpisodesFragment seasonFragment;
        if (savedInstanceState != null) {
            seasonFragment = (SeriesEpisodesFragment)y().D("series_season_fragment");
        } else {
            // These keys must match the ones SeriesEpisodesFragment reads in d1.
            Bundle arguments = new Bundle();
            arguments.putLong("series_id", this.seriesId);
            arguments.putInt("sync_internal", syncType);
            seasonFragment = new SeriesEpisodesFragment();
            seasonFragment.y1(arguments);
        }

        if (savedInstanceState == null){
            androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(y());
            fragmentTransaction.e(R.id.series_episodes_grid, seasonFragment, "series_season_fragment");
            fragmentTransaction.g(false);
        }

        // The contains checks keep each fragment in the listener list at most once.
        if (!seasonFragment.listeners.contains(backgroundFragment)) {
            seasonFragment.listeners.add(backgroundFragment);
        }
        if (!seasonFragment.listeners.contains(headerFragment)) {
            seasonFragment.listeners.add(headerFragment);
        }
    }

    /**
     * Shows one row per season for a single series. Rows are built and kept current from
     * repository episode callbacks.
     */
    public static class SeriesEpisodesFragment extends androidx.leanback.app.o_2 implements TvRepository.EpisodeListener {
        public interface EpisodeActionListener {
            void onEpisodeAction(Series series, Episode episode);
        }

        /**
         * Shared ordering used when an episode is inserted into its season row.
         */
        public static final EpisodeComparator EPISODE_COMPARATOR = new EpisodeComparator();

        /**
         * With reducedEffects, each row's grid uses leanback's item focus-scroll strategy (1).
         */
        public static final class EpisodeGridPresenter extends androidx.leanback.widget.j0_2 {
            public EpisodeGridPresenter(int zoomFactor, int numberOfColumns) {
                super(zoomFactor, numberOfColumns);
            }

            @Override
            public final void m(g1_2.b_2 holder) {
                super.m(holder);
                if (DeviceUtils.reducedEffects) {
                    ((androidx.leanback.widget.j0_2.e_2) holder).F.setFocusScrollStrategy(1);
                }
            }
        }

        public long seriesId;
        public int syncType;
        public androidx.leanback.widget.b_2 rowsAdapter;
        public LinkedHashMap<String, androidx.leanback.widget.i0_2> seasonRows;
        public TvRepository database;
        public Series series;
        public Episode currentEpisode;

        public final ArrayList<Object> listeners = new ArrayList<>();

        public final Handler handler = new Handler();

        /**
         * Whatever value a caller passes, the superclass always receives 48.
         */
        @Override
        public final void G1(int zoomIndex) {
            super.G1(48);
        }

        @Override
        public final void d1(Bundle savedInstanceState) {
            super.d1(savedInstanceState);

            // A missing series_id reads as 0, which matches no episode's seriesId in the callbacks
            // below.
            seriesId = x.getLong("series_id");
            syncType = x.getInt("sync_internal", 0);

            TvSettings.SettingsLiveData.getInstance(u1()).liveData.f(this, new b4.l0_2(3, this));
            SeriesDetailsActivity.SeriesLiveDataHolder.getInstance().getLiveData().f(this, new cj.d_2(2, this));

            I1(new h0_2(this));
            H1(new i0_2(this));

            final androidx.fragment.app.y_2 context = M0();
            final EpisodeGridPresenter presenter = new EpisodeGridPresenter(4, 0);
            presenter.u = !DeviceUtils.reducedEffects;
            presenter.y = false;
            presenter.t = new SeasonRowHeaderPresenter(context);
            C1(rowsAdapter = new androidx.leanback.widget.b_2(presenter));

            final androidx.fragment.app.y_2 loaderContext = M0();
            // LinkedHashMap keeps seasons in the order their first episode arrived.
            seasonRows = new LinkedHashMap<>();

            database = new TvRepository(M0());
            series = database.getSeries(seriesId);

            // A sync is requested only for a series already stored locally. It passes false here,
            // while the update dialog action passes true.
            if (series != null) {
                SeriesSyncer.submitSync(M0(), series.id, null, false);
            }

            handler.postDelayed(new j0_2(this, loaderContext), 250);

            // The listener is added before the load so that any episodes the load reports reach
            // onEpisodesAdded.
            database.episodeListeners.add(this);
            database.loadEpisodes(false, seriesId);

            ContentResolver contentResolver = database.contentResolver;
            Uri episodesUri = SeriesEpisodeContract.seriesEpisodeUri;
            // This registration is undone in f1; the two must stay paired.
            contentResolver.registerContentObserver(episodesUri, true, database.contentObserver);
            database.onContentChange(false, episodesUri);
        }

        /**
         * The listener and observer are removed, then database is nulled, so a second call does
         * nothing.
         */
        @Override
        public final void f1() {
            if (database != null) {
                database.episodeListeners.remove(this);
                database.contentResolver.unregisterContentObserver(database.contentObserver);
                database = null;
            }
            super.f1();
        }

        @Override
        public final void q1(View view, Bundle savedInstanceState) {
            super.q1(view, savedInstanceState);
            // Same reduced-effects scroll strategy as the row presenter uses.
            if (DeviceUtils.reducedEffects) {
                o0.setFocusScrollStrategy(1);
            }

            // A long press on the empty fragment area offers only the update action. Its value is
            // handled in dialogLauncher.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Intent intent = new Intent(M0(), DialogActivity.class);
                    intent.putExtra("dialog_button_1_text", S0(R.string.series_dialog_update));
                    intent.putExtra("dialog_button_1_value", "series_episode_update");
                    dialogLauncher.a(intent);
                    return true;
                }
            });
        }

        /**
         * Matches by id. entity may be an Episode or a Long id; any other type never matches.
         * Items that are not Episodes are skipped, and -1 means not found.
         */
        public static int findEpisodeIndex(androidx.leanback.widget.b_2 adapter, Object entity) {
            for (int i = 0; i < adapter.e(); i++) {
                if (adapter.a(i) instanceof Episode) {
                    if (entity instanceof Episode) {
                        if (((Episode)adapter.a(i)).id.equals(((Episode)entity).id)) {
                            return i;
                        }
                    }
                    else if (entity instanceof Long) {
                        if (((Episode)adapter.a(i)).id.equals(entity)) {
                            return i;
                        }
                    }
                }
            }
            return -1;
        }

        /**
         * Episodes of other series are ignored. The first episode of a season creates that
         * season's row. The row title becomes the season label plus the season, e.g. "2" gives
         * "<label> 2", only when DeviceUtils.parseNumber returns more than 0; otherwise the bare
         * season text is used.
         */
        @Override
        public final void onEpisodesAdded(Episode ... episodes) {
            for (Episode episode : episodes) {
                if (seriesId == episode.seriesId) {
                    if (!seasonRows.containsKey(episode.season)) {
                        seasonRows.put(
                            episode.season,
                            new androidx.leanback.widget.i0_2(
                                new androidx.leanback.widget.b0_2(DeviceUtils.parseNumber(episode.season) > 0 ?
                                    S0(R.string.series_details_play_next_season) + " " + episode.season : episode.season),
                                new androidx.leanback.widget.b_2(
                                    new EpisodePresenter(M0(), this) {
                                        @Override
                                        public final void c(androidx.leanback.widget.z0_2.a_2 viewHolder, Object item) {
                                            if (item instanceof Episode) {
                                                Episode episode = (Episode)item;
                                                String image = episode.image;
                                                Integer duration = episode.runtime;
                                                String title = episode.title;
                                                Long seriesId = episode.seriesId;

                                                Context context = viewHolder.s.getContext();
                                                boolean blocked;
                                                // With rating control off, nothing is ever blocked
                                                // and the series cache is not touched.
                                                if (!TvRatingManager.isEnabled(context)) {
                                                    blocked = false;
                                                } else {
                                                    TvRatingManager ratingManager = TvRatingManager.getInstance();
                                                    // Reload the cached series when missing or older than 30 seconds
                                                    HashMap seriesCache = ContentHelper.seriesCache;
                                                    // A cached null Series is also reloaded, so an
                                                    // unknown series is looked up again on every bind.
                                                    // Example: an entry loaded at t is reused until t +
                                                    // 30000 ms.
                                                    if (seriesCache == null || seriesCache.get(seriesId) == null
                                                            || (Long) ((Pair) ContentHelper.seriesCache.get(seriesId)).first
                                                            + 30000L < System.currentTimeMillis()
                                                            || ((Pair) ContentHelper.seriesCache.get(seriesId)).second == null) {
                                                        TvRepository repository = new TvRepository(context);
                                                        // The cache is created lazily and is shared by every
                                                        // bind.
                                                        if (ContentHelper.seriesCache == null) {
                                                            ContentHelper.seriesCache = new HashMap<>();
                                                        }
                                                        HashMap cache = ContentHelper.seriesCache;
                                                        Long loadedAt = System.currentTimeMillis();
                                                        Series cachedSeries = repository.getSeries(seriesId);
                                                        cache.put(seriesId, new Pair<>(loadedAt, cachedSeries));
                                                    }
                                                    // By this point an entry for seriesId always exists,
                                                    // but its Series may be null.
                                                    blocked = ratingManager.isBlocked(context,
                                                            ContentHelper.getSeriesRating(context,
                                                                    (Series) ((Pair) ContentHelper.seriesCache.get(seriesId)).second));
                                                }

                                                final VideoCardView cardView = (VideoCardView)viewHolder.s;
                                                cardView.setTextScale(settings.getTextScale());
                                                cardView.setTag(item);

                                                // The blocked text replaces the episode number as
                                                // well as the title.
                                                if (blocked) {
                                                    title = viewHolder.s.getContext().getString(R.string.series_blocked);
                                                } else if (episode.episodeNum != null) {
                                                    // Example: episodeNum "3" with title "Pilot" gives
                                                    // "3 - Pilot"; with no title it gives "3".
                                                    title = (title != null ? episode.episodeNum + " - " + title : episode.episodeNum);
                                                }

                                                cardView.setTitleText(title);

                                                cardView.setWatched(Boolean.TRUE.equals(episode.watched));
                                                // Percent of runtime watched, capped at 100, and
                                                // null if either value is missing. Example: 1500 of
                                                // 3000 gives 50. Float division does not throw, so a
                                                // runtime of 0 gives 100 for a positive position and
                                                // 0 for position 0.
                                                cardView.setProgressBar(episode.playbackPosition != null && duration != null ?
                                                        Math.min(
                                                                100,
                                                                (int) (episode.playbackPosition * 100f / duration)) :
                                                        null);

                                                // Image order: lock when blocked, then the episode
                                                // image, then the series background, then the series
                                                // image, then the recording drawable.
                                                Series series;
                                                if (blocked) {
                                                    cardView.setMainImage(viewHolder.s.getContext().getDrawable(R.drawable.locked));
                                                } else if (image != null) {
                                                    l6.k_2<ImageView, Drawable> futureTarget =
                                                            com.bumptech.glide.c_2.e(viewHolder.s.getContext())
                                                                    .r(new ImageSource(ContentUris.withAppendedId(
                                                                            ImageUris.seriesEpisodeImageUri, episode.id), image))
                                                                    .G_2(((k6.g_2)new k6.g_2().i())
                                                                            .h(R.drawable.recording))
                                                                    .J(cardView.getMainImageView());

                                                    // Each started load is stored under its episode.
                                                    pendingLoads.put(episode, futureTarget);
                                                } else if ((series = store.getSeries(seriesId)) != null) {
                                                    final String originalImage = series.image;
                                                    final Long originalImageId = series.id;

                                                    String backgroundImage = series.backgroundImage;
                                                    if (backgroundImage != null) {
                                                        l6.k_2<ImageView, Drawable> futureTarget =
                                                                com.bumptech.glide.c_2
                                                                        .e(viewHolder.s.getContext())
                                                                        .r(new ImageSource(ContentUris.withAppendedId(
                                                                                ImageUris.seriesBackgroundImageUri,
                                                                                originalImageId),
                                                                                backgroundImage))
                                                                        .G_2(((k6.g_2)new k6.g_2().i())
                                                                                .h(R.drawable.recording))
                                                                        .J(cardView
                                                                                .getMainImageView());

                                                        pendingLoads.put(episode, futureTarget);
                                                    } else if (originalImage != null) {
                                                        l6.k_2<ImageView, Drawable> futureTarget = com
                                                                .bumptech.glide.c_2
                                                                .e(viewHolder.s.getContext())
                                                                .r(new ImageSource(ContentUris.withAppendedId(
                                                                        ImageUris.seriesImageUri, originalImageId),
                                                                        originalImage))
                                                                .G_2(((k6.g_2)new k6.g_2().i())
                                                                        .h(R.drawable.recording))
                                                                .J(cardView.getMainImageView());

                                                        pendingLoads.put(episode, futureTarget);
                                                    } else {
                                                        cardView.setMainImage(viewHolder.s.getContext().getDrawable(R.drawable.recording));
                                                    }
                                                } else {
                                                    cardView.setMainImage(viewHolder.s.getContext().getDrawable(R.drawable.recording));
                                                }

                                                // The key listener is set only for Episode items.
                                                // The long-click listener below is set for every
                                                // item.
                                                viewHolder.s.setOnKeyListener(
                                                    new EpisodeKeyListener(this, episode, viewHolder));
                                            }

                                            viewHolder.s.setOnLongClickListener(new View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View view) {
                                                    final ArrayList<DialogActivity.ButtonRow> buttonRows = new ArrayList<>();

                                                    // For items that are not Episodes, only the update
                                                    // row is offered and dialog_content is null.
                                                    // dialogLauncher then reads 0 and skips.
                                                    Episode entity = item instanceof Episode ? (Episode)item : null;
                                                    if (entity != null) {
                                                        // A null watched flag counts as unwatched, so "set
                                                        // watched" is offered.
                                                        if (!Boolean.TRUE.equals(entity.watched)) {
                                                            DialogActivity.ButtonRow row = new DialogActivity.ButtonRow();
                                                            row.addButton(SeriesEpisodesFragment.this.S0(R.string.movies_dialog_set_watched), "series_episode_set_watched");
                                                            buttonRows.add(row);
                                                        } else {
                                                            DialogActivity.ButtonRow row = new DialogActivity.ButtonRow();
                                                            row.addButton(SeriesEpisodesFragment.this.S0(R.string.movies_dialog_set_unwatched), "series_episode_set_unwatched");
                                                            buttonRows.add(row);
                                                        }
                                                    }

                                                    DialogActivity.ButtonRow row = new DialogActivity.ButtonRow();
                                                    row.addButton(SeriesEpisodesFragment.this.S0(R.string.series_dialog_update), "series_episode_update");
                                                    buttonRows.add(row);

                                                    Intent intent = new Intent(SeriesEpisodesFragment.this.M0(), DialogActivity.class);
                                                    intent.putExtra("dialog_button_rows", buttonRows);
                                                    intent.putExtra("dialog_content", entity != null ? entity.id : null);
                                                    dialogLauncher.a(intent);
                                                    return true;
                                                }
                                            });
                                        }
                                    }
                                )
                            )
                        );
                    }

                    // The row always exists here, because it was created above when missing.
                    androidx.leanback.widget.b_2 arrayObjectAdapter = (androidx.leanback.widget.b_2)seasonRows.get(episode.season).d;
                    boolean added = false;
                    // Inserts before the first episode that compares greater, so equal ones keep
                    // arrival order; with none greater it appends. Ids are not checked here,
                    // unlike in onEpisodesUpdated.
                    for (int j = 0; j < arrayObjectAdapter.e(); j++) {
                        if (arrayObjectAdapter.a(j) instanceof Episode) {
                            Episode episodeItem = (Episode)arrayObjectAdapter.a(j);

                            if (EPISODE_COMPARATOR.compare(episodeItem, episode) > 0) {
                                arrayObjectAdapter.f(j, episode);
                                added = true;
                                break;
                            }
                        }
                    }

                    if (!added) {
                        arrayObjectAdapter.h(episode);
                    }
                }
            }
            // One follow-up task per batch, posted to this thread's looper so it runs after the
            // current callback.
            new Handler().post(new k0_2(this));
        }

        @Override
        public final void onEpisodesUpdated(Episode... episodes) {
            for (Episode episode : episodes) {
                if (seriesId == episode.seriesId && seasonRows.containsKey(episode.season)) {
                    androidx.leanback.widget.b_2 arrayObjectAdapter = (androidx.leanback.widget.b_2)seasonRows.get(episode.season).d;
                    int index = findEpisodeIndex(arrayObjectAdapter, episode);

                    if (index == -1) {
                        arrayObjectAdapter.h(episode);
                    }
                    else {
                        arrayObjectAdapter.m(index, episode);
                    }
                }
            }
            new Handler().post(new k0_2(this));
        }

        @Override
        public final void onEpisodesRemoved(Episode... episodes) {
            for (Episode episode : episodes) {
                if (seriesId == episode.seriesId && seasonRows.containsKey(episode.season)) {
                    androidx.leanback.widget.b_2 arrayObjectAdapter = (androidx.leanback.widget.b_2)seasonRows.get(episode.season).d;
                    int index = findEpisodeIndex(arrayObjectAdapter, episode);
                    if (index != -1) {
                        arrayObjectAdapter.k(arrayObjectAdapter.a(index));
                    }
                }
            }
            new Handler().post(new k0_2(this));
        }

        /**
         * A returned episode id above 0 selects the first row that holds that episode, together
         * with its index in that row.
         */
        public final androidx.fragment.app.r_2 episodeLauncher =
                (androidx.fragment.app.r_2) t1(result -> {
                    androidx.activity.result.a_2 activityResult = (androidx.activity.result.a_2) result;
                    if (activityResult != null && activityResult.t != null) {
                        final long episodeId = activityResult.t.getLongExtra("SERIES_EPISODE_ID", 0);
                        if (episodeId > 0) {
                            for (int i = 0; i < rowsAdapter.u.size(); i++) {
                                final androidx.leanback.widget.i0_2 row = (androidx.leanback.widget.i0_2)rowsAdapter.u.get(i);
                                final int index = findEpisodeIndex(
                                        (androidx.leanback.widget.b_2)row.d, episodeId);
                                if (index >= 0) {
                                    K1(i, true, new
                                        androidx.leanback.widget.j0_2.d_2(index));
                                    break;
                                }
                            }
                        }
                    }
                }, new d.c_2());

        public final androidx.fragment.app.r_2 dialogLauncher =
                (androidx.fragment.app.r_2) t1(result -> {
                    androidx.activity.result.a_2 activityResult = (androidx.activity.result.a_2) result;
                    // Acts only on RESULT_OK with data. The action carries the value of the button
                    // that was pressed.
                    if (activityResult != null && activityResult.t != null &&
                            /* RESULT_OK */ activityResult.s == -1) {
                        if ("series_episode_set_watched".equals(
                                activityResult.t.getAction()) || "series_episode_set_unwatched".equals(
                                    activityResult.t.getAction())) {
                            long episodeId = activityResult.t.getLongExtra(
                                    "dialog_content", 0);
                            // A missing dialog_content reads as 0 and does nothing.
                            if (episodeId > 0) {
                                TvRepository database = new TvRepository(M0());

                                Episode episode = database.getEpisode(
                                        ContentUris.withAppendedId(SeriesEpisodeContract.seriesEpisodeUri, episodeId));
                                Series series = database.getSeries(episode.seriesId);
                                if (series != null) {
                                    androidx.fragment.app.y_2 context = M0();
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
                                activityResult.t.getAction())) {
                            // Uses the fragment's series loaded in d1, and passes true, unlike the
                            // automatic sync in d1.
                            SeriesSyncer.submitSync(M0(), series.id, null, true);
                        }
                    }
                }, new d.c_2());
    }
}
