/*
 * Lets the user find an EPG channel in one source's XMLTV data and hands the chosen channel's id
 * and logotype back to the caller. The activity reads SOURCE_ID and places an EpgSearchFragment
 * carrying it in its layout. The fragment debounces text by one second on searchHandler, after
 * which searchRunnable builds a fresh executor, adds a spinner fragment and submits an
 * EpgSearchTask. updateResultRow files each found channel into a row per display name,
 * refreshEmptyState removes the spinner and shows an empty layout when nothing was found, and
 * cancelSearch stops the executor whenever the query changes or the fragment is destroyed.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;

import app.settings.BaseActivity;
import app.settings.TvSettings;
import epg.Channel;
import app.sourcefactory.ChannelKind;
import logging.LogHelper;
import icons.Icon;
import app.iptv.model.StreamSource;
import search.EpgResultPresenter;
import search.EpgSearchTask;
import search.ResultCallback;
import se.quanotec.sparkle.R;
import app.epg2.EpgSource;
import app.epg2.ScheduleBackend;
import app.ui.BackStackTag;
import app.ui.BaseSearchFragment;
import app.ui.DeferredAction2;
import app.ui.FragmentTransactionAction;
import app.settings2.DeviceUtils;
import app.xmltv.XmltvParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SearchEpgActivity extends BaseActivity {
    /**
     * Log tag for the warning written when cancelSearch is interrupted.
     */
    private static final String TAG = SearchEpgActivity.class.getName();

    /**
     * Result code sent with a chosen channel; 0 is also the value of Activity.RESULT_CANCELED, so
     * the extra_epg_id extra, not the code, marks a selection.
     */
    public static final int RESULT_NONE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        int sourceId = intent.getIntExtra("SOURCE_ID", -1);

        setContentView(R.layout.channel_epg_search);

        // finish does not stop onCreate, so the fragment below is still added with -1, and its
        // search runnable then skips every search because the id is negative.
        if (sourceId == -1) {
            finish();
        }

        Fragment fragment = new EpgSearchFragment();
        Bundle args = new Bundle();
        args.putInt("SOURCE_ID", sourceId);
        fragment.setArguments(args);

        FragmentManager transaction = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction aTransaction = transaction.beginTransaction();
        // replace puts a single fresh search fragment in the container, removing any fragment
        // already there.
        aTransaction.replace(R.id.channel_epg_search, fragment, null);
        aTransaction.commit();
    }

    /**
     * Leanback search fragment that supplies its own results and handles clicks on them;
     * rowsAdapter holds one ListRow per channel display name, ordered by the offset stored as each
     * row's header id.
     */
    public static class EpgSearchFragment extends BaseSearchFragment implements OnItemViewClickedListener {
        public static final int DEFAULT_POSITION = 0;

        public androidx.leanback.widget.ArrayObjectAdapter rowsAdapter;

        /**
         * Last accepted text; it starts null, so the first non-null text always counts as a
         * change.
         */
        public String query;

        public final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Created anew on each search run and set to null by cancelSearch, so null means no search
         * has run since the last cancel.
         */
        public ExecutorService searchExecutor;
        /**
         * Debounce handler on the looper of the thread that builds the fragment; its pending
         * runnable is dropped on every accepted text change.
         */
        public final Handler searchHandler = new Handler();
        /**
         * Runs once the text has rested for one second; it searches only when the source id is
         * non-negative and the source built from it is a ScheduleBackend.
         */
        public final Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                searchExecutor = Executors.newCachedThreadPool();

                Bundle args = getArguments();
                int sourceId = args.getInt("SOURCE_ID", -1);
                if (sourceId >= 0) {
                    EpgSource source = ChannelKind.createRecord(EpgSearchFragment.this.requireActivity(), new TvSettings(EpgSearchFragment.this.requireActivity()), null, sourceId);
                    if (source != null && source instanceof ScheduleBackend) {
                        LogHelper logHelper = new LogHelper(6);
                        ResultCallback callback = new ResultCallback(0, EpgSearchFragment.this);
                        // Lowercased once here with the default locale, so the task receives the
                        // case-folded query.
                        String lowerQuery = query.toLowerCase();
                        // The spinner is added under spinner_tag, the tag refreshEmptyState looks
                        // up to remove it.
                        BackStackTag spinner = new BackStackTag(false);
                        FragmentManager fragmentManager = EpgSearchFragment.this.getParentFragmentManager();
                        int containerId = android.R.id.content;
                        FragmentTransactionAction.addFragment(fragmentManager, containerId, spinner, "spinner_tag", 1).commit();
                        searchExecutor.submit(new EpgSearchTask(EpgSearchFragment.this, source, logHelper,
                                callback, lowerQuery));
                    }
                }
            }
        };

        /**
         * Returns early while any task in the executor other than the posting one is still active,
         * so the spinner stays until the last one ends. It then removes the spinner and shows the
         * empty-results layout only
         * if no row was added. If the wait is cut short by an interrupt, no completion action is
         * posted; after a plain timeout it still is.
         */
        public static void refreshEmptyState(EpgSearchFragment fragment) {
            try {
                // After cancelSearch the executor is null, so this check fails and cleanup runs at
                // once.
                if (fragment.searchExecutor instanceof ThreadPoolExecutor &&
                        ((ThreadPoolExecutor)fragment.searchExecutor).getActiveCount() > 1)
                    return;

                FragmentManager fragmentManager = fragment.getParentFragmentManager();
                String TAG = "spinner_tag";
                Fragment spinner = fragmentManager.findFragmentByTag(TAG);
                if (spinner != null) {
                    androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(spinner);
                    // commitAllowingStateLoss lets the removal go through after the activity has
                    // saved its state, where commit would throw.
                    transaction.commitAllowingStateLoss();
                }

                // A destroyed view or any row already present means no empty layout is needed.
                if (fragment.getView() == null || fragment.rowsAdapter.size() != 0)
                    return;

                View gridFrame = fragment.getView().findViewById(R.id.lb_search_frame);
                View emptyResultsView = gridFrame.findViewById(R.id.global_search_empty_container);
                // Looking up the container first keeps repeated calls from inflating the empty
                // layout twice.
                if (emptyResultsView == null) {
                    LayoutInflater b0 = fragment.getLayoutInflater();
                    // Falls back to an inflater from the context when the fragment returns none.
                    if (b0 == null) {
                        b0 = LayoutInflater.from(fragment.requireContext());
                    }
                    b0.inflate(R.layout.global_search_empty, (ViewGroup)gridFrame, true);
                }
            } catch (IllegalStateException exc) {
                // An exception can happen if fragment is not "mounted", ignore
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Created here so that getResultsAdapter has an adapter before the search UI asks for
            // results.
            rowsAdapter = new androidx.leanback.widget.ArrayObjectAdapter(new ListRowPresenter(2, false));

            setOnItemViewClickedListener(this);
            // The fragment is its own result provider, so query callbacks land in
            // onSearchTextChanged.
            setSearchResultProvider(this);
        }

        @Override
        public final androidx.leanback.widget.ObjectAdapter getResultsAdapter() {
            return rowsAdapter;
        }

        @Override
        public final boolean onQueryTextChange(String query) {
            return this.onSearchTextChanged(query);
        }

        @Override
        public final boolean onQueryTextSubmit(String newQuery) {
            // Submitting and typing share one path, so submitting text that was already typed
            // starts no second search.
            return this.onSearchTextChanged(newQuery);
        }

        /**
         * Accepts a new query: with 2 or more characters it schedules a search one second later
         * and returns true, while shorter text only clears the results and returns false. For
         * example, typing a, then ab, then abc within one second runs only the abc search.
         */
        public final boolean onSearchTextChanged(String newQuery) {
            if (newQuery.equals(query)) {
                // Query didn't change
                return false;
            }

            // The running search is stopped and any pending debounced run dropped before the rows
            // are cleared; cancelSearch may block this thread for up to 500 ms.
            cancelSearch();
            searchHandler.removeCallbacksAndMessages(null);
            rowsAdapter.clear();

            query = newQuery;
            if (query.length() >= 2) {
                searchHandler.postDelayed(searchRunnable, 1000);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Opens the source's XMLTV stream for one stream source from its cache file and URL and
         * parses it, with a SearchEpgResultListener carrying this query and offset. A completion
         * action is posted only when parsing finishes; runtime failures, such as requireActivity
         * on a detached fragment, and interrupts from cancelSearch are swallowed. The stream is
         * closed in every case and close errors are ignored.
         */
        public final void searchEpg(EpgSource source, LogHelper logHelper, ResultCallback callback, String query, StreamSource stream, int offset) {
            InputStream response = null;
            try {
                ScheduleBackend backend = (ScheduleBackend)source;
                response = backend.openEpgStream(stream.getCacheFile(requireActivity()), stream.getUrl());
                new XmltvParser(logHelper).parse(response,
                        new SearchEpgResultListener(EpgSearchFragment.this, callback, query, stream, offset));
                mainHandler.post(new DeferredAction2(1, EpgSearchFragment.this));
            } catch (RuntimeException | InterruptedException e) {
                // Failed or cancelled
            } finally {
                if (response != null) {
                    try { response.close(); } catch (IOException ignored) {}
                }
            }
        }

        /**
         * Interrupts the current executor's tasks and waits up to 500 ms on the calling thread
         * before posting a completion action; the field is cleared in every case, so a later
         * search builds a new pool.
         */
        public final void cancelSearch() {
            if (searchExecutor == null)
                return;

            searchExecutor.shutdownNow();
            try {
                searchExecutor.awaitTermination(500, TimeUnit.MILLISECONDS);
                mainHandler.post(new DeferredAction2(1, this));
            } catch (InterruptedException e) {
                Log.w(TAG, "Timeout while waiting on task to terminate");
            }
            searchExecutor = null;
        }

        @Override
        public final void onDestroy() {
            // Cancels first, so running tasks are interrupted before the fragment's own teardown.
            cancelSearch();
            super.onDestroy();
        }

        /**
         * Adds one channel to the row for its display name, creating the row when needed. Rows are
         * matched by masked name ignoring case, and a new row goes before the first row with a
         * larger header id, which keeps ids ascending: with rows of ids 0 and 5 and offset 3 the
         * new row lands at index 1, while a second id 5 goes after the existing 5.
         */
        public static void updateResultRow(EpgSearchFragment fragment, String displayName, Channel channel, Integer offset) {
            FragmentActivity activity = fragment.requireActivity();
            if (activity == null)
                return;

            // Without a name there is no row to file the channel under, so it is dropped.
            if (displayName == null)
                return;

            // Masking happens before matching, so headers both show and compare the masked name.
            displayName = DeviceUtils.maskCredentials(displayName);

            // Find the event row
            androidx.leanback.widget.ListRow eventRow = null;
            int rowIndex = -1;
            for (int i = 0; i < fragment.rowsAdapter.size(); i++) {
                if (fragment.rowsAdapter.get(i) instanceof androidx.leanback.widget.ListRow) {
                    androidx.leanback.widget.ListRow row = (androidx.leanback.widget.ListRow) fragment.rowsAdapter.get(i);
                    if (row != null &&
                            row.getHeaderItem() != null &&
                            displayName.equalsIgnoreCase(row.getHeaderItem().getName())) {
                        rowIndex = i;
                        break;
                    }
                }
            }

            // Create a new row if not found
            if (rowIndex == -1) {
                int count = fragment.rowsAdapter.size();
                int insertIndex = count;
                for (int i = 0; i < count; i++) {
                    if (fragment.rowsAdapter.get(i) instanceof androidx.leanback.widget.ListRow &&
                            ((androidx.leanback.widget.ListRow)fragment.rowsAdapter.get(i)).getId() > offset) {
                        insertIndex = i;
                        break;
                    }
                }

                EpgResultPresenter presenter = new EpgResultPresenter();
                TvSettings.applyTheme(activity);
                androidx.leanback.widget.ArrayObjectAdapter rowAdapter = new androidx.leanback.widget.ArrayObjectAdapter(presenter);
                // The header id stores the offset that the insertion scan above compares.
                HeaderItem header = new HeaderItem(offset.longValue(), displayName);
                eventRow = new androidx.leanback.widget.ListRow(header, rowAdapter);
                if (insertIndex >= fragment.rowsAdapter.size())
                    fragment.rowsAdapter.add(eventRow);
                else
                    fragment.rowsAdapter.add(insertIndex, eventRow);
            } else {
                if (fragment.rowsAdapter.get(rowIndex) instanceof androidx.leanback.widget.ListRow)
                    eventRow = (androidx.leanback.widget.ListRow) fragment.rowsAdapter.get(rowIndex);
            }

            if (eventRow != null &&
                    eventRow.getAdapter() instanceof androidx.leanback.widget.ArrayObjectAdapter) {
                androidx.leanback.widget.ArrayObjectAdapter rowAdapter =
                        (androidx.leanback.widget.ArrayObjectAdapter) eventRow.getAdapter();
                rowAdapter.add(channel);
            }

            // Remove the empty results view
            if (fragment.getView() == null)
                return;

            View gridFrame = fragment.getView().findViewById(R.id.lb_search_frame);
            // Once any row exists the empty layout, if present, is removed, which undoes
            // refreshEmptyState.
            if (fragment.rowsAdapter.size() > 0) {
                View emptyResultsView = gridFrame.findViewById(R.id.global_search_empty_container);
                if (emptyResultsView != null) {
                    ((ViewGroup) gridFrame).removeView(emptyResultsView);
                }
            }
        }

        @Override
        public final void onItemClicked(androidx.leanback.widget.Presenter.ViewHolder itemViewHolder, Object item,
                        RowPresenter.ViewHolder rowViewHolder, Row row) {
            Intent intent;
            // Only EPG channel items react; the epg id and the logotype source, or null when the
            // channel has no icon, go back to the caller before the activity finishes.
            if (item instanceof Channel) {
                Channel epgChannel = (Channel) item;
                intent = new Intent();
                intent.putExtra("extra_epg_id", epgChannel.id);
                Icon logotype = epgChannel.icon;
                intent.putExtra("extra_logotype", logotype != null ? logotype.src : null);
                requireActivity().setResult(SearchEpgActivity.RESULT_NONE, intent);
                requireActivity().finish();
            }
        }
    }
}
