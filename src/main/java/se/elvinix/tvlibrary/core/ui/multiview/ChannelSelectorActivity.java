/*
 * Hosts a leanback rows screen for picking a channel. The top row lists categories, with an
 * optional recent-channels entry first, and the second row lists the channels of the selected
 * category. The activity copies the channel_uri, category_id and sync_internal extras into
 * fragment arguments. The fragment builds both rows, preselects the requested category and wires
 * up ItemSelectedListener and ItemClickListener. Selecting a category posts a delayed call to
 * loadCategoryChannels, which queries on the ChannelAdapter's single-thread executor and hands the
 * list back to the main thread through setChannels.
 */
package se.elvinix.tvlibrary.core.ui.multiview;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ObjectAdapter;

import app.db.ChannelContract;
import channelselector.ui.TextCardPresenter;
import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;
import app.catalog.provider.TvRepository;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.settings.UriHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.quanotec.sparkle.R;

public class ChannelSelectorActivity extends KeyNavigationActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        String channelUri = null;
        Long categoryId = null;
        int syncInternal = 0;
        if (intent != null)
        {
            channelUri = intent.getStringExtra("channel_uri");
            // A category_id of 0 or a missing one means no category.
            categoryId = intent.getLongExtra("category_id", 0) != 0 ? intent.getLongExtra("category_id", 0) : null;
            syncInternal = getIntent().getIntExtra("sync_internal", 0);
        }
        // The extras key names, including sync_internal, must match the ones the fragment reads
        // back.
        setContentView(R.layout.multiview_channels);
        Bundle extras = new Bundle();
        extras.putString("channel_uri", channelUri);
        if (categoryId != null)
            extras.putLong("category_id", categoryId);
        extras.putInt("sync_internal", syncInternal);
        Fragment fragment = new ChannelSelectorFragment();
        fragment.setArguments(extras);

        FragmentManager transaction = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = transaction.beginTransaction();
        // Replaces whatever the container holds, so a recreated activity gets a freshly built
        // fragment.
        ft.replace(R.id.multiview_channels_container, fragment, null);
        ft.commit();
    }

    /**
     * Row 0 holds categories and row 1 holds channels; other classes in this package read and
     * write its public fields directly.
     */
    public static class ChannelSelectorFragment extends RowsSupportFragment implements ChannelPresenter.SelectionListener
    {
        /**
         * Holds settings, not the repository; onCreate also has a local TvRepository of the same
         * name, and that local is what the listeners receive.
         */
        public TvSettings dataManager;
        public Uri channelUri;
        /**
         * The category requested at start. ItemSelectedListener ignores other categories until
         * this one is selected, then clears it.
         */
        public Long categoryId;
        public int syncInterval;
        /**
         * Holds the id of the category whose channels were last requested; ItemClickListener
         * returns it as category_id.
         */
        public Long selectedChannelId;
        public androidx.leanback.widget.ArrayObjectAdapter rowsAdapter;
        public androidx.leanback.widget.ArrayObjectAdapter channelRowAdapter;
        public ChannelAdapter channelAdapter;
        public int recentCount;
        /**
         * Main-thread handler for the delayed category loads, cleared in onDestroy.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            dataManager = new TvSettings(getActivity());
            // Recent channels row, only if enabled in the on-screen menus
            recentCount = (dataManager.getOnScreenVisibleMenus() & 0x80) != 0 ? dataManager.getRecentChannelsCount() : 0;
            channelUri = getArguments().getString("channel_uri") != null ? Uri.parse(getArguments().getString("channel_uri")) : null;
            categoryId = getArguments().getLong("category_id", 0) != 0 ? getArguments().getLong("category_id", 0) : null;
            syncInterval = getArguments().getInt("sync_internal", 0);
            channelRowAdapter = new androidx.leanback.widget.ArrayObjectAdapter(new TextCardPresenter(getActivity()));
            // The fragment is passed to the channel presenter both as its selector and as its key
            // wrap-around listener.
            channelAdapter = new ChannelAdapter(recentCount, new MultiviewChannelPresenter(this, getActivity(), syncInterval, this));

            ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
            ChannelGridPresenter presenter = new ChannelGridPresenter(0, 0);
            presenter.setShadowEnabled(false);
            presenter.setSelectEffectEnabled(false);
            // The presenter is chosen by row class: the category row gets a plain grid without
            // shadow or select effect, and the ListRow channel row gets ChannelViewPresenter.
            presenterSelector.addClassPresenter(ChannelItemBridgeAdapter.class, presenter);
            presenterSelector.addClassPresenter(ListRow.class, new ChannelViewPresenter());

            rowsAdapter = new androidx.leanback.widget.ArrayObjectAdapter(presenterSelector);
            // The add order fixes the row indexes at 0 for categories and 1 for channels, which
            // the click, selection and scroll code depend on.
            rowsAdapter.add(new ChannelItemBridgeAdapter(channelRowAdapter));
            rowsAdapter.add(new ListRow(channelAdapter));
            setAdapter(rowsAdapter);

            TvRepository dataManager = new TvRepository(getActivity());
            if (recentCount > 0)
            {
                // Adds a synthetic entry with id -1, which loadCategoryChannels treats as the
                // recent-channels list.
                ChannelEntry.Builder builder = new app.epg.db.CategoryDao.CategoryRecordBuilder();
                builder.id = -1L;
                builder.name = getString(R.string.multiview_selector_recent_channels);
                channelRowAdapter.add(builder.build());
            }
            // The offset is 1 with the recent entry and 0 without, so the loaded categories follow
            // it.
            int offset = channelRowAdapter.size();
            ArrayList channels = dataManager.loadChannels(true, UriHelper.buildChannelUri(null, true, true, null));
            int count = channels.size();
            if (count != 0)
            {
                channelRowAdapter.addAll(offset, channels);
            }

            // Define initial category selection
            int position = -1;
            // Example: categoryId 42 found at index 3 scrolls the category row to 3, a category
            // that is not found gives -1 and no scroll, and without a category the first entry is
            // used when any exists. The scroll is posted so it runs after the fragment's views
            // exist, through a new Handler rather than the field cleared in onDestroy.
            if (categoryId != null)
                position = findPosition(channelRowAdapter, categoryId);
            else if (channelRowAdapter.size() > 0)
                position = 0;

            // Scroll rows to initial position
            if (position >= 0)
                new Handler().post(new ScrollToPositionRunnable(this, position));

            // The listener receives the local TvRepository, not the settings field.
            setOnItemViewSelectedListener(new ItemSelectedListener(this, dataManager));
            setOnItemViewClickedListener(new ItemClickListener(this));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View result = super.onCreateView(inflater, container, savedInstanceState);

            // The bottom padding is used as a negative window alignment offset with percent
            // alignment disabled (-1), and also as the grid's bottom padding.
            int bottomPadding = getResources().getDimensionPixelSize(R.dimen.multiview_selector_padding_bottom);
            getVerticalGridView().setWindowAlignmentOffset(-bottomPadding);
            getVerticalGridView().setWindowAlignmentOffsetPercent(-1);
            getVerticalGridView().setPaddingRelative(getVerticalGridView().getPaddingStart(), getVerticalGridView().getPaddingTop(), getVerticalGridView().getPaddingEnd(), bottomPadding);
            // 2: align to the high edge
            getVerticalGridView().setWindowAlignment(2);

            return result;
        }

        @Override
        public void onDestroy()
        {
            // Drops pending category loads so that none is queued after the executor stops.
            handler.removeCallbacksAndMessages(null);

            // shutdownNow also interrupts a query that is in progress.
            if (channelAdapter != null && channelAdapter.executor != null)
                channelAdapter.executor.shutdownNow();

            super.onDestroy();
        }

        /**
         * Channel row adapter whose contents change through setChannels on the main thread, which
         * keeps pendingItems and items identical; size reads pendingItems and get reads items.
         */
        public static final class ChannelAdapter extends ObjectAdapter
        {
            /**
             * A single thread, so category queries run one at a time in request order.
             */
            public final ExecutorService executor = Executors.newSingleThreadExecutor();
            /**
             * Also read by the key wrap-around in ChannelPresenter and by the subtitle in
             * MultiviewChannelPresenter.
             */
            public final LinkedList pendingItems = new LinkedList<>();
            public final LinkedList<Object> items = new LinkedList<>();
            public final Handler handler = new Handler(Looper.getMainLooper());
            public final boolean hasStableIds;
            /**
             * The length passed to the recent-channels URI.
             */
            public final int recentCount;

            public ChannelAdapter(int recentCount, MultiviewChannelPresenter presenter)
            {
                super(presenter);
                hasStableIds = true;
                this.recentCount = recentCount;
            }

            @Override
            public Object get(int position)
            {
                return items.get(position);
            }

            @Override
            public int size()
            {
                return pendingItems.size();
            }

            /**
             * Lets the channel update task report rows dropped from the end of the list.
             */
            public final void notifyRemoved(int positionStart, int itemCount)
            {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            /**
             * Lets the channel update task report rows added at the end of the list.
             */
            public final void notifyInserted(int positionStart, int itemCount)
            {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            /**
             * Replaces the row's channels with a newly loaded list (main thread).
             */
            public final void setChannels(ArrayList<Channel> channels)
            {
                // Both lists are replaced before notifyChanged, so size and get agree when the row
                // rebinds.
                pendingItems.clear();
                pendingItems.addAll(channels);
                items.clear();
                items.addAll(channels);
                notifyChanged();
            }
        }

        /**
         * Loads the channels of a category on the adapter's executor and shows them in the channel
         * row. The synthetic entry with id -1 loads the recent channels.
         */
        public final void loadCategoryChannels(final TvRepository dataManager, final ChannelEntry category)
        {
            final ChannelAdapter adapter = channelAdapter;
            // The query runs off the main thread, and the result is posted back through the
            // handler so the adapter changes on the main thread.
            adapter.executor.execute(() -> {
                // Example: id -1 with recentCount 10 builds the recent URI for 10 channels; any
                // other id filters channels by that category.
                Uri uri = category.id == -1L ? ChannelContract.buildRecentIdUri(adapter.recentCount)
                        : ChannelContract.buildFilterUri(null, null, category.id, null, true, null, null);
                final ArrayList<Channel> channels = dataManager.queryChannelInfo(uri, null);
                adapter.handler.post(() -> adapter.setChannels(channels));
            });
        }

        /**
         * Returns the first index whose item matches. A Long selection matches a ChannelEntry id,
         * and a Uri selection matches a Channel's content URI built from its id. Returns -1 when
         * nothing matches or the selection is of another type.
         */
        public static int findPosition(ObjectAdapter adapter, Object selection)
        {
            int position = -1;
            for (int i = 0; i < adapter.size(); i++)
            {
                final Object item = adapter.get(i);
                if (item instanceof ChannelEntry && selection instanceof Long && ((Long) ((ChannelEntry)item).id).equals(selection))
                    return i;
                else if (item instanceof Channel && selection instanceof Uri && ContentUris.withAppendedId(ChannelContract.CONTENT_URI, ((Channel)item).id).equals((Uri) selection))
                    return i;
            }
            return position;
        }

        /**
         * Adds nothing to ListRow; it serves as a separate class key so the presenter selector can
         * tell the category row apart.
         */
        public static final class ChannelItemBridgeAdapter extends ListRow
        {
            public ChannelItemBridgeAdapter(ObjectAdapter adapter)
            {
                super(adapter);
            }
        }

        public static final class ChannelGridPresenter extends ListRowPresenter
        {
            public ChannelGridPresenter(int focusZoomFactor, int focusDimmer)
            {
                // A nonzero focusDimmer turns dimming on; with (0, 0), as used here, there is no
                // zoom and no dimming.
                super(focusZoomFactor, focusDimmer != 0);
            }

            @Override
            public RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent)
            {
                // Sets a spacing of 25 pixels between the category cards.
                RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);
                ((ListRowPresenter.ViewHolder) vh).getGridView().setItemSpacing(25);
                return vh;
            }

            @Override
            public void onRowViewSelected(RowPresenter.ViewHolder holder, boolean selected)
            {
                super.onRowViewSelected(holder, selected);
                if (holder instanceof ListRowPresenter.ViewHolder)
                {
                    View view = ((ListRowPresenter.ViewHolder) holder).getGridView();
                    // Resets top and bottom padding to 0 on each selection change and keeps the
                    // row un-activated.
                    view.setPaddingRelative(view.getPaddingStart(), 0, view.getPaddingEnd(), 0);
                    holder.setActivated(false);
                }
            }
        }

        public static final class ChannelViewPresenter extends ListRowPresenter
        {
            /**
             * Maps each row id to the grid view from its latest bind; a later bind with the same
             * id replaces the entry.
             */
            public final HashMap<Long, HorizontalGridView> channelViews = new HashMap<>();

            public ChannelViewPresenter()
            {
                // Zoom factor 1 on focus and no focus dimmer.
                super(1, false);
                setShadowEnabled(false);
            }

            @Override
            public void onBindRowViewHolder(RowPresenter.ViewHolder viewHolder, Object item)
            {
                super.onBindRowViewHolder(viewHolder, item);
                if (item instanceof ListRow)
                {
                    final Long id = ((ListRow) item).getId();
                    channelViews.put(id, ((ListRowPresenter.ViewHolder) viewHolder).getGridView());
                }
            }
        }
    }
}
