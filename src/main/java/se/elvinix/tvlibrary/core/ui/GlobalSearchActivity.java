/*
 * Runs a TV global search screen: an activity hosts a leanback search fragment that shows saved
 * search history as its first row and, for each query, a background search across channels,
 * programs, recordings, movies and series. Activity intent extras are copied into fragment
 * arguments, which choose the source filter and whether a click returns a result or opens a
 * details screen. Text changes pass through a debounced search method that cancels any earlier
 * work. The search task publishes one row per category to the UI thread, and rows sharing a header
 * are merged. Removing history entries goes through a dialog whose result updates both the history
 * adapter and the saved settings.
 */
package se.elvinix.tvlibrary.core.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.VerticalGridView;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ui.cards.TextCardView;
import app.settings2.DeviceUtils;
import app.contenturi.MovieContract;
import app.contenturi.SeriesContract;
import app.db.ChannelContract;
import app.db.ProgramContract;
import app.db.RecordedProgramContract;
import app.dvr.ProgramCardPresenter;
import app.dvr.RecordingCardPresenter;
import app.catalog.provider.Channel;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.ContentItem;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.Series;
import app.catalog.provider.TvRepository;
import se.elvinix.tvlibrary.core.ui.dvr.ProgramActivity;
import se.elvinix.tvlibrary.core.ui.dvr.RecordingActivity;
import se.elvinix.tvlibrary.core.ui.multiview.ChannelPresenter;
import se.elvinix.tvlibrary.core.ui.vod.MovieDetailsActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesEpisodesActivity;
import se.quanotec.sparkle.R;
import app.calrarex.MovieCardPresenter;
import app.calrarex.SeriesCardPresenter;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.settings.UriHelper;
import app.ui.BaseSearchFragment;

/**
 * Activity shell that creates the search fragment, hands it the launch options and places it in
 * the layout's container.
 */
public class GlobalSearchActivity extends KeyNavigationActivity {
    /**
     * Search fragment that owns the results adapter, the history row, the debounce handler and the
     * running search task. It registers itself as its own search result provider.
     */
    public static class GlobalSearchFragment extends BaseSearchFragment {
        public static final int defaultIndex = 0;
        /**
         * Carries the delayed start-search runnables; search() clears every pending message on it
         * before posting a new one.
         */
        public final Handler searchHandler = new Handler();
        public final Handler uiHandler = new Handler();
        /**
         * Last query that was accepted for searching. It is used to ignore repeated identical text
         * and is reset to null for queries shorter than two characters.
         */
        public String lastQuery;
        public GlobalSearchTask searchTask;
        /**
         * Holds every row on screen, including the history row when it exists. onProgressUpdate
         * clears this adapter and fills it again for each search.
         */
        public androidx.leanback.widget.ArrayObjectAdapter rowsAdapter;
        /**
         * Items here stay index-aligned with historyQueries, so every removal is applied to both
         * at the same position.
         */
        public androidx.leanback.widget.ArrayObjectAdapter historyAdapter;
        public List<String> historyQueries;
        public TvRepository searchRepository;
        public LayoutInflater emptyInflater;
        public int syncInternal;
        /**
         * Null means no source filter. It stays null when the arguments have no "source" key, and
         * the search task then searches every source.
         */
        public Integer source;
        public int type;
        public boolean returnResult;
        /**
         * Gets the history dialog's result. The dialog's action is "search_history_remove_all" or
         * "search_history_remove_single", and a single removal also returns the query in
         * "dialog_content".
         */
        public final androidx.activity.result.ActivityResultLauncher removeHistoryLauncher;

        public GlobalSearchFragment() {
            // Registration happens in the constructor so the launcher exists before the fragment
            // is created, as the activity result API requires.
            removeHistoryLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new androidx.activity.result.ActivityResultCallback() {
                @Override
                public void onActivityResult(Object o) {
                    androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) o;
                    // Ignores a cancelled dialog or a result without data or action, so the saved
                    // history is only rewritten after a real choice.
                    if (result == null || result.getData() == null || result.getResultCode() != Activity.RESULT_OK || result.getData().getAction() == null) {
                        return;
                    }
                    androidx.fragment.app.FragmentActivity context = requireActivity();
                    if (context == null) {
                        return;
                    }

                    final String action = result.getData().getAction();
                    switch (action) {
                        case "search_history_remove_all":
                            androidx.leanback.widget.ArrayObjectAdapter adapter = historyAdapter;
                            adapter.removeItems(0, adapter.size());
                            historyQueries.clear();
                            break;
                        case "search_history_remove_single":
                            String query = result.getData().getStringExtra("dialog_content");
                            if (query != null) {
                                // indexOf finds the first equal entry. With duplicate queries only
                                // the first one is removed, and the adapter is removed at the same
                                // index to keep both lists aligned.
                                int index = historyQueries.indexOf(query);
                                if (index >= 0) {
                                    historyAdapter.removeItems(index, 1);
                                    historyQueries.remove(index);
                                }
                            }
                            break;
                    }

                    // Saves the list after any action that gets here, including an action that
                    // matched no case.
                    new TvSettings(context).setSearchHistory(historyQueries);
                    // Once the history is empty, its row is removed, but only when it is still row
                    // 0 and its adapter is historyAdapter. This avoids removing a result row by
                    // mistake.
                    if (historyAdapter.size() == 0 && rowsAdapter.size() > 0) {
                        if ((rowsAdapter.get(0) instanceof androidx.leanback.widget.ListRow) && ((androidx.leanback.widget.ListRow) rowsAdapter.get(0)).getAdapter() == historyAdapter) {
                            rowsAdapter.removeItems(0, 1);
                        }
                    }
                }
            });
        }

        @Override
        public final boolean onQueryTextChange(String query) {
            return search(query);
        }

        @Override
        public final androidx.leanback.widget.ArrayObjectAdapter getResultsAdapter() {
            return rowsAdapter;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle bundle = requireArguments();
            syncInternal = bundle.getInt("sync_internal", 0);
            // Uses containsKey instead of a default value so that a missing source gives null
            // rather than a sentinel id.
            source = bundle.containsKey("source") ? bundle.getInt("source") : null;
            type = bundle.getInt("type", 0);
            returnResult = bundle.getBoolean("return_result", false);

            // History is loaded before the adapters are built so the history row can be added at
            // once if it has entries.
            historyQueries = new TvSettings(requireActivity()).getSearchHistory();

            FocusScrollGridPresenter gridPresenter = new FocusScrollGridPresenter(4, false);
            gridPresenter.setShadowEnabled(false);
            gridPresenter.enableChildRoundedCorners(false);
            rowsAdapter = new androidx.leanback.widget.ArrayObjectAdapter(gridPresenter);
            // Anonymous presenter for history labels. Its initializer gives it a themed context,
            // because LabelCardPresenter builds its card views from that field.
            historyAdapter = new androidx.leanback.widget.ArrayObjectAdapter(new LabelCardPresenter() {
                {
                    // Runs during onCreate, when the fragment is attached, so requireActivity()
                    // returns the host here.
                    Activity activity = requireActivity();
                    ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.Theme_TvLibrary_LabelCard);
                    TvSettings.applyTheme(context);
                    this.context = context;
                }

                @Override
                public void onBindViewHolder(final Presenter.ViewHolder viewHolder, final Object item) {
                    if (item instanceof String) {
                        ((TextCardView) viewHolder.view)
                                .setTitleText((String) item);
                    }

                    // The listener is set again on every bind so the captured item always matches
                    // the view currently shown.
                    viewHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (item instanceof String) {
                                String query = (String) item;

                                Context context = requireActivity();
                                Intent intent = new Intent(context, DialogActivity.class);
                                intent.putExtra("dialog_description", requireActivity().getString(R.string.search_history_description));
                                intent.putExtra("dialog_button_1_text", requireActivity().getString(R.string.search_history_clear_item));
                                // These button values are the action strings that
                                // removeHistoryLauncher's switch handles. The query travels in
                                // "dialog_content" so a single entry can be found again.
                                intent.putExtra("dialog_button_1_value", "search_history_remove_single");
                                intent.putExtra("dialog_button_2_text", requireActivity().getString(R.string.search_history_clear_all));
                                intent.putExtra("dialog_button_2_value", "search_history_remove_all");
                                intent.putExtra("dialog_content", query);
                                removeHistoryLauncher.launch(intent);

                                return true;
                            }
                            return false;
                        }
                    });
                }
            });

            for (final String query : historyQueries) {
                historyAdapter.add(query);
            }
            // The history row is added only when there are saved queries, so an empty history
            // shows no header.
            if (historyQueries.size() > 0) {
                rowsAdapter.add(new androidx.leanback.widget.ListRow(new androidx.leanback.widget.HeaderItem(getString(R.string.search_history)), historyAdapter));
            }

            searchRepository = new TvRepository(requireActivity());

            setSearchResultProvider(this);

            OnItemViewClickedListener clickListener = new OnItemViewClickedListener() {
                @Override
                public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, androidx.leanback.widget.Row row) {
                    // Clicking a history label runs that query again through setSearchQuery.
                    if (item instanceof String) {
                        String query = (String) item;
                        setSearchQuery(query, true);
                    } else if (returnResult) {
                        final Intent intent;
                        if (item instanceof Channel) {
                            intent = new Intent(String.valueOf(1), ContentUris.withAppendedId(ChannelContract.CONTENT_URI, ((Channel) item).id));
                        } else if (item instanceof ContentItem) {
                            intent = new Intent(String.valueOf(2), ContentUris.withAppendedId(ProgramContract.CONTENT_URI, ((ContentItem) item).rowId));
                        } else if (item instanceof ChannelItem) {
                            intent = new Intent(String.valueOf(4), ContentUris.withAppendedId(RecordedProgramContract.CONTENT_URI, ((ChannelItem) item).rowId));
                        } else if (item instanceof MovieRecord) {
                            intent = new Intent(String.valueOf(8), ContentUris.withAppendedId(MovieContract.movieUri, ((MovieRecord) item).rowId));
                        } else if (item instanceof Series) {
                            intent = new Intent(String.valueOf(16), ContentUris.withAppendedId(SeriesContract.seriesUri, ((Series) item).id));
                        } else {
                            // An item of an unknown kind sets a cancelled result but does not
                            // finish, so the user stays on the search screen.
                            requireActivity().setResult(Activity.RESULT_CANCELED);
                            return;
                        }
                        requireActivity().setResult(Activity.RESULT_OK, intent);
                        requireActivity().finish();
                    } else if (item instanceof Channel) {
                        Context context = requireActivity();
                        context.startActivity(DeviceUtils.buildMainActivityIntent(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, ((Channel) item).id)));
                    } else if (item instanceof ContentItem) {
                        Activity activity = requireActivity();
                        Intent intent = new Intent(activity, ProgramActivity.class);
                        intent.putExtra("sync_internal", syncInternal);
                        intent.putExtra("PROGRAM_ID", ((ContentItem) item).rowId);
                        requireActivity().startActivity(intent);
                    } else if (item instanceof ChannelItem) {
                        Activity activity = requireActivity();
                        Intent intent = new Intent(activity, RecordingActivity.class);
                        intent.putExtra("RECORDING_ID", ((ChannelItem) item).rowId);
                        intent.putExtra("sync_internal", syncInternal);
                        requireActivity().startActivity(intent);
                    } else if (item instanceof MovieRecord) {
                        Activity activity = requireActivity();
                        Intent intent = new Intent(activity, MovieDetailsActivity.class);
                        intent.putExtra("sync_internal", syncInternal);
                        intent.putExtra("MOVIE_ID", ((MovieRecord) item).rowId);
                        requireActivity().startActivity(intent);
                    } else if (item instanceof Series) {
                        Activity activity = requireActivity();
                        Intent intent = new Intent(activity, SeriesEpisodesActivity.class);
                        intent.putExtra("sync_internal", syncInternal);
                        intent.putExtra("SERIES_ID", ((Series) item).id);
                        requireActivity().startActivity(intent);
                    }
                }
            };
            setOnItemViewClickedListener(clickListener);
        }

        @Override
        public final void onDestroy() {
            // Cancels with interruption so a task blocked in its latch waits stops when the
            // fragment goes away.
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            super.onDestroy();
        }

        @Override
        public final void onStart() {
            super.onStart();

            // Only on devices flagged by DeviceUtils.allowIncompatible, the rows grid gets a
            // different focus scroll strategy. Its top padding is set to the browse-rows alignment
            // minus the search bar's top margin.
            if (DeviceUtils.allowIncompatible) {
                VerticalGridView rowsView = getRowsSupportFragment().getVerticalGridView();
                rowsView.setFocusScrollStrategy(1);
                int paddingTop = getResources().getDimensionPixelSize(R.dimen.lb_search_browse_rows_align_top)
                        - getResources().getDimensionPixelSize(R.dimen.lb_search_bar_items_layout_margin_top);
                rowsView.setPaddingRelative(
                        rowsView.getPaddingStart(), paddingTop,
                        rowsView.getPaddingEnd(), rowsView.getPaddingBottom()
                );
            }
        }

        public final boolean search(final String newQuery) {
            // Identical text returns false and leaves the current search, or the pending one,
            // running.
            if (newQuery.equals(lastQuery)) {
                return false;
            }

            if (searchTask != null) {
                searchTask.cancel(true);
            }
            // Drops any search that is still waiting for its debounce delay, so only the latest
            // text reaches the search.
            searchHandler.removeCallbacksAndMessages(null);
            // Queries shorter than 2 characters still cancel the previous search, but they start
            // nothing and clear lastQuery. Typing the same text again later will
            // therefore search.
            if (newQuery.length() < 2) {
                lastQuery = null;
                return false;
            }
            lastQuery = newQuery;

            // Debounce typing before starting a new search
            searchHandler.postDelayed(new StartSearchRunnable(this, newQuery), 500L);
            return true;
        }

        /**
         * Row presenter that applies the same focus scroll setting as onStart to each row's
         * horizontal grid, again only when allowIncompatible is set.
         */
        public static final class FocusScrollGridPresenter extends androidx.leanback.widget.ListRowPresenter {
            @Override
            public final void initializeRowViewHolder(RowPresenter.ViewHolder viewHolder) {
                super.initializeRowViewHolder(viewHolder);
                androidx.leanback.widget.HorizontalGridView gridView = ((androidx.leanback.widget.ListRowPresenter.ViewHolder) viewHolder).getGridView();
                if (DeviceUtils.allowIncompatible) {
                    gridView.setFocusScrollStrategy(1);
                }
            }

            public FocusScrollGridPresenter(int focusZoomFactor, boolean useFocusDimmer) {
                super(focusZoomFactor, useFocusDimmer);
            }
        }

        /**
         * Background search. Each category with a non-null presenter and header is queried in
         * turn, results are sent as ListRow progress, and cancellation is checked between
         * categories. Paged VOD sources are searched on extra threads that are given this task and
         * a latch.
         */
        public class SearchTask extends AsyncTask<String, Object, Void> {
            public final Integer sourceId;
            public final androidx.fragment.app.FragmentActivity activity;

            public final ChannelPresenter multiView;
            public final androidx.leanback.widget.HeaderItem channelHeader;

            public final ProgramCardPresenter programPresenter;
            public final androidx.leanback.widget.HeaderItem programHeader;

            public final RecordingCardPresenter recordingPresenter;
            public final androidx.leanback.widget.HeaderItem recordingHeader;

            public final MovieCardPresenter moviePresenter;
            public final androidx.leanback.widget.HeaderItem movieHeader;

            public final SeriesCardPresenter seriesPresenter;
            public final androidx.leanback.widget.HeaderItem seriesHeader;

            public SearchTask(
                    androidx.fragment.app.FragmentActivity activity,
                    int type,
                    Integer sourceId,
                    ChannelPresenter presenter,
                    androidx.leanback.widget.HeaderItem channelHeader,
                    ProgramCardPresenter programPresenter,
                    androidx.leanback.widget.HeaderItem programHeader,
                    RecordingCardPresenter recordingPresenter,
                    androidx.leanback.widget.HeaderItem recordingHeader,
                    MovieCardPresenter moviePresenter,
                    androidx.leanback.widget.HeaderItem movieHeader,
                    SeriesCardPresenter seriesPresenter,
                    androidx.leanback.widget.HeaderItem seriesHeader
            ) {
                this.activity = activity;
                this.sourceId = sourceId;
                this.multiView = presenter;
                this.channelHeader = channelHeader;
                this.programPresenter = programPresenter;
                this.programHeader = programHeader;
                this.recordingPresenter = recordingPresenter;
                this.recordingHeader = recordingHeader;
                this.moviePresenter = moviePresenter;
                this.movieHeader = movieHeader;
                this.seriesPresenter = seriesPresenter;
                this.seriesHeader = seriesHeader;
            }

            /**
             * Builds a single movie row from one query over all the given source ids. The row is
             * published only if it has at least one item.
             */
            public final void searchMovies(Integer[] sourceIds, String query) {
                androidx.leanback.widget.ArrayObjectAdapter adapter = new androidx.leanback.widget.ArrayObjectAdapter(moviePresenter);
                List<MovieRecord> items = searchRepository.queryMovies(
                        MovieContract.buildMovieFilterUri(sourceIds, null, null, Boolean.TRUE, null, null, null, query)
                );
                for (MovieRecord item : items) {
                    adapter.add(item);

                    // The check runs after adding, so the row stops at exactly 100 items.
                    if (adapter.size() >= 100) {
                        break;
                    }
                }
                if (adapter.size() > 0) {
                    androidx.leanback.widget.ListRow row = new androidx.leanback.widget.ListRow(movieHeader, adapter);
                    publishProgress(row);
                }
            }

            /**
             * Same as searchMovies, but for series: one query over the given sources, up to 100
             * items, and published only when not empty.
             */
            public final void searchSeries(Integer[] sourceIds, String query) {
                androidx.leanback.widget.ArrayObjectAdapter adapter = new androidx.leanback.widget.ArrayObjectAdapter(seriesPresenter);
                List<Series> items = searchRepository.querySeries(
                        SeriesContract.buildSeriesFilterUri(sourceIds, null, null, Boolean.TRUE, null, null, null, query)
                );
                for (Series item : items) {
                    adapter.add(item);

                    if (adapter.size() >= 100) {
                        break;
                    }
                }
                if (adapter.size() > 0) {
                    androidx.leanback.widget.ListRow row = new androidx.leanback.widget.ListRow(seriesHeader, adapter);
                    publishProgress(row);
                }
            }

            @Override
            public final Void doInBackground(String... params) {
                try {
                    // Without a query the task ends before the clear, so the rows on screen stay
                    // as they are.
                    if (params == null || params.length == 0) {
                        return null;
                    }
                    String query = params[0];
                    // A null progress clears the current results
                    publishProgress((Object[]) null);

                    if (multiView != null && channelHeader != null) {
                        androidx.leanback.widget.ArrayObjectAdapter adapter = new androidx.leanback.widget.ArrayObjectAdapter(multiView);
                        // When the helper builds no filter URI, the query is passed separately
                        // with the plain channels URI.
                        Uri channelsUri = UriHelper.buildProgramUri(sourceId, null, null, true, null, query);
                        List<Channel> items = channelsUri != null ?
                                searchRepository.queryChannelInfo(channelsUri, null) :
                                searchRepository.queryChannelInfo(ChannelContract.CONTENT_URI, query);
                        for (Channel item : items) {
                            adapter.add(item);

                            if (adapter.size() >= 100) {
                                break;
                            }
                        }
                        if (adapter.size() > 0) {
                            androidx.leanback.widget.ListRow row = new androidx.leanback.widget.ListRow(channelHeader, adapter);
                            publishProgress(row);
                        }
                    }

                    // Cancellation is only seen at these checkpoints, so a running repository
                    // query always finishes before the task stops.
                    if (isCancelled()) {
                        return null;
                    }

                    if (programPresenter != null && programHeader != null) {
                        androidx.leanback.widget.ArrayObjectAdapter adapter = new androidx.leanback.widget.ArrayObjectAdapter(programPresenter);
                        Uri programsUri = ProgramContract.buildFilterUri(sourceId, null, null, null, query, Boolean.TRUE);
                        // Same fallback as for channels. The plain programs URI is queried with
                        // the source id and query given directly.
                        List<ContentItem> programs = programsUri != null ?
                                searchRepository.queryRecordings(programsUri, null, null) :
                                searchRepository.queryRecordings(ProgramContract.CONTENT_URI, sourceId, query);
                        long now = System.currentTimeMillis();
                        for (ContentItem program : programs) {
                            // Keeps a program only if its durationMillis is greater than the
                            // current time or its watchNext flag is TRUE. The 100 cap counts kept
                            // programs only.
                            if (program.durationMillis > now || Boolean.TRUE.equals(program.watchNext)) {
                                adapter.add(program);
                            }

                            if (adapter.size() >= 100) {
                                break;
                            }
                        }
                        if (adapter.size() > 0) {
                            publishProgress(new androidx.leanback.widget.ListRow(programHeader, adapter));
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    if (recordingPresenter != null && recordingHeader != null) {
                        androidx.leanback.widget.ArrayObjectAdapter adapter = new androidx.leanback.widget.ArrayObjectAdapter(recordingPresenter);
                        // This call fills the repository cache and returns its recordings, read on
                        // the next line. The values are copied into a new list before iterating. Unlike the
                        // other categories, this row has no 100-item cap.
                        ArrayList<ChannelItem> recordings = searchRepository.loadPrograms(UriHelper.SETTINGS_URI, sourceId, query, true);
                        for (Object item : new ArrayList<>(recordings)) {
                            adapter.add((ChannelItem) item);
                        }
                        if (adapter.size() > 0) {
                            publishProgress(new androidx.leanback.widget.ListRow(recordingHeader, adapter));
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    // Divides the enabled sources into paged and unpaged VOD sources. With a
                    // source filter, only that id can be in either list. For example, with sources
                    // 1, 2 and 3, a filter of 2, and paging on for 2, the result is paged [2] and
                    // unpaged [].
                    List<Integer> pagedVodSourceIds = new ArrayList<>();
                    List<Integer> unPagedVodSourceIds = new ArrayList<>();
                    if (activity != null) {
                        TvSettings settings = new TvSettings(activity);
                        for (Integer id : (ArrayList<Integer>) settings.getSourceIds(true)) {
                            if (sourceId == null || sourceId.equals(id)) {
                                if (settings.isVodPagingEnabled(id)) {
                                    pagedVodSourceIds.add(id);
                                } else {
                                    unPagedVodSourceIds.add(id);
                                }
                            }
                        }
                    }

                    // A zero-count latch is the default, so the later wait is skipped when movies
                    // are not searched or no source is paged.
                    CountDownLatch movieLatch = new CountDownLatch(0);
                    if (moviePresenter != null && movieHeader != null && activity != null) {
                        // One count for each paged source, matching the one thread started for
                        // each.
                        movieLatch = new CountDownLatch(pagedVodSourceIds.size());
                        for (Integer id : pagedVodSourceIds) {
                            new Thread(new ChannelLookupTask(this, activity, id, query, id, query, movieLatch)).start();
                        }
                        if (!unPagedVodSourceIds.isEmpty()) {
                            // All unpaged sources are searched together in one query on the task's
                            // own thread.
                            searchMovies(unPagedVodSourceIds.toArray(new Integer[0]), query);
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    CountDownLatch seriesLatch = new CountDownLatch(0);
                    if (seriesPresenter != null && seriesHeader != null && activity != null) {
                        seriesLatch = new CountDownLatch(pagedVodSourceIds.size());
                        for (Integer id : pagedVodSourceIds) {
                            new Thread(new ProgramLookupTask(this, activity, id, query, id, query, seriesLatch)).start();
                        }
                        if (!unPagedVodSourceIds.isEmpty()) {
                            searchSeries(unPagedVodSourceIds.toArray(new Integer[0]), query);
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    // Each wait ends when the threads have brought the latch to zero, or after 30
                    // seconds. Two waits in a row can take up to 60 seconds.
                    if (movieLatch.getCount() > 0) {
                        movieLatch.await(30000L, TimeUnit.MILLISECONDS);
                    }
                    if (seriesLatch.getCount() > 0) {
                        seriesLatch.await(30000L, TimeUnit.MILLISECONDS);
                    }
                } catch (Exception e) {
                    // Do nothing
                }

                // Any exception, including the InterruptedException from a latch wait after
                // cancel(true), ends the task quietly with no result.
                return null;
            }

            @Override
            public final void onProgressUpdate(Object... values) {
                if (values == null) {
                    rowsAdapter.clear();
                } else {
                    for (Object item : values) {
                        androidx.leanback.widget.ListRow row = (androidx.leanback.widget.ListRow) item;

                        // Looks for an existing ListRow whose header equals the new one by
                        // Objects.equals, so that rows from several paged-source threads join one
                        // row.
                        int index = -1;
                        for (int i = 0; i < rowsAdapter.size(); i++) {
                            if (rowsAdapter.get(i) instanceof androidx.leanback.widget.ListRow && Objects.equals(((androidx.leanback.widget.ListRow) rowsAdapter.get(i)).getHeaderItem(), row.getHeaderItem())) {
                                index = i;
                                break;
                            }
                        }
                        if (index != -1) {
                            androidx.leanback.widget.ArrayObjectAdapter oldAdapter = (androidx.leanback.widget.ArrayObjectAdapter) ((androidx.leanback.widget.ListRow) rowsAdapter.get(index)).getAdapter();
                            for (int i = 0; i < row.getAdapter().size(); i++) {
                                // Null items are skipped when merging, and merged rows have no
                                // 100-item cap.
                                if (row.getAdapter().get(i) != null) {
                                    oldAdapter.add(row.getAdapter().get(i));
                                }
                            }
                        } else {
                            // Inserts before the first ListRow whose id is greater than the new
                            // row's id, passing over rows that are not ListRows. For example, with
                            // row ids 1 and 3 and a new row with id 2, the loop stops at index 1,
                            // so the new row lands between them.
                            index = 0;
                            while (index < rowsAdapter.size() && (
                                    !(rowsAdapter.get(index) instanceof androidx.leanback.widget.ListRow) ||
                                            ((androidx.leanback.widget.ListRow) rowsAdapter.get(index)).getId() <= row.getId()
                            )) {
                                index++;
                            }
                            // An index at the end means no larger id was found, so the row is
                            // added at the end.
                            if (index >= rowsAdapter.size()) {
                                rowsAdapter.add(row);
                            } else {
                                rowsAdapter.add(index, row);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Factory for the channel row presenter for a given playlist type.
         */
        public ChannelPresenter createMultiView(androidx.fragment.app.FragmentActivity activity, int playlistType) {
            return new ChannelPresenter(activity, playlistType);
        }

        @Override
        public final boolean onQueryTextSubmit(String query) {
            return search(query);
        }

        /**
         * Base presenter for text label cards. Subclasses must set context before the first view
         * is created, since onCreateViewHolder builds each TextCardView from that field.
         */
        public static abstract class LabelCardPresenter extends Presenter {
            public ContextThemeWrapper context;

            @Override
            public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
                TextCardView cardView = new TextCardView(context);
                return new Presenter.ViewHolder(cardView);
            }

            @Override
            public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
                //Do nothing
            }
        }
    }

    /**
     * onCreate gets its fragment through this method.
     */
    public GlobalSearchFragment newSearchFragment() {
        return new GlobalSearchFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.global_search);

        int syncInternal = getIntent().getIntExtra("sync_internal", 0);
        // The default -1 is never used, because the extra is read only when it is present.
        // Otherwise source stays null and no "source" argument is written.
        Integer source = getIntent().hasExtra("source") ? getIntent().getIntExtra("source", -1) : null;
        int type = getIntent().getIntExtra("type", 0);
        boolean returnResult = getIntent().getBooleanExtra("return_result", false);

        Bundle bundle = new Bundle();
        bundle.putInt("sync_internal", syncInternal);
        if (source != null) {
            bundle.putInt("source", source);
        }
        bundle.putInt("type", type);
        bundle.putBoolean("return_result", returnResult);
        androidx.fragment.app.Fragment fragment = newSearchFragment();
        fragment.setArguments(bundle);

        androidx.fragment.app.FragmentActivity activity = this;
        androidx.fragment.app.FragmentManager manager = activity.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
        // replace swaps out whatever fragment is already in the container for the new one.
        transaction.replace(R.id.global_search, fragment, null);
        transaction.commit();
    }
}
