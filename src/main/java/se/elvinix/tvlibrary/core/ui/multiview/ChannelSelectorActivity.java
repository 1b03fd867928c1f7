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

import androidx.fragment.app.l0_2;
import androidx.fragment.app.s_2;
import androidx.leanback.app.o_2;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.g1_2;
import androidx.leanback.widget.i0_2;
import androidx.leanback.widget.j0_2;
import androidx.leanback.widget.k_2;
import androidx.leanback.widget.m0_2;

import app.db.ChannelContract;
import epg.CategoryRecord;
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

/**
 * Hosts the channel selector fragment and hands it the launching intent's channel_uri, category_id
 * and sync_internal extras unchanged.
 */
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
            // A category id of 0 counts as absent, so 0 can never be passed through as a real
            // category.
            categoryId = intent.getLongExtra("category_id", 0) != 0 ? intent.getLongExtra("category_id", 0) : null;
            syncInternal = getIntent().getIntExtra("sync_internal", 0);
        }
        setContentView(R.layout.multiview_channels);
        Bundle extras = new Bundle();
        extras.putString("channel_uri", channelUri);
        // The category is only put when present, so the fragment's default of 0 again reads as "no
        // category".
        if (categoryId != null)
            extras.putLong("category_id", categoryId);
        extras.putInt("sync_internal", syncInternal);
        s_2 fragment = new ChannelSelectorFragment();
        fragment.y1(extras);

        l0_2 transaction = y();
        androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(transaction);
        ft.e(R.id.multiview_channels_container, fragment, null);
        ft.g(false);
    }

    /**
     * Two rows: row 0 lists categories, led by a recent-channels entry when enabled, and row 1
     * holds the channel cards.
     */
    public static class ChannelSelectorFragment extends o_2 implements ChannelPresenter.SelectionListener
    {
        public TvSettings dataManager;
        public Uri channelUri;
        public Long categoryId;
        public int syncInterval;
        public Long selectedChannelId;
        public androidx.leanback.widget.b_2 rowsAdapter;
        public androidx.leanback.widget.b_2 channelRowAdapter;
        public ChannelAdapter channelAdapter;
        public int recentCount;
        public final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void d1(Bundle savedInstanceState)
        {
            super.d1(savedInstanceState);
            dataManager = new TvSettings(M0());
            // Recent channels row, only if enabled in the on-screen menus
            recentCount = (dataManager.getOnScreenVisibleMenus() & 0x80) != 0 ? dataManager.getRecentChannelsCount() : 0;
            channelUri = x.getString("channel_uri") != null ? Uri.parse(x.getString("channel_uri")) : null;
            categoryId = x.getLong("category_id", 0) != 0 ? x.getLong("category_id", 0) : null;
            syncInterval = x.getInt("sync_internal", 0);
            channelRowAdapter = new androidx.leanback.widget.b_2(new TextCardPresenter(M0()));
            // The channel presenter is built before channelAdapter is assigned, so it must cope
            // with channelAdapter still being null.
            channelAdapter = new ChannelAdapter(recentCount, new MultiviewChannelPresenter(this, M0(), syncInterval, this));

            k_2 presenterSelector = new k_2();
            ChannelGridPresenter presenter = new ChannelGridPresenter(0, 0);
            presenter.y = false;
            presenter.u = false;
            // Rows are matched to presenters by class, so the category row is wrapped in its own
            // subclass to get a different presenter from the plain channel row.
            presenterSelector.c(ChannelItemBridgeAdapter.class, presenter);
            presenterSelector.c(i0_2.class, new ChannelViewPresenter());

            rowsAdapter = new androidx.leanback.widget.b_2(presenterSelector);
            // Row order matters: the initial scroll targets row 0 and both listeners act on row 1.
            rowsAdapter.h(new ChannelItemBridgeAdapter(channelRowAdapter));
            rowsAdapter.h(new i0_2(channelAdapter));
            C1(rowsAdapter);

            // This local repository shadows the TvSettings field of the same name and is the one
            // handed to the selection listener.
            TvRepository dataManager = new TvRepository(M0());
            if (recentCount > 0)
            {
                ChannelEntry.Builder builder = new CategoryRecord.Builder();
                // The synthetic recent entry is marked with id -1, and it is matched by that id
                // like any category.
                builder.id = -1L;
                builder.name = S0(R.string.multiview_selector_recent_channels);
                channelRowAdapter.h(builder.build());
            }
            // The offset is 1 when the recent entry was added and 0 otherwise, so loaded
            // categories always follow it.
            int offset = channelRowAdapter.u.size();
            ArrayList channels = dataManager.loadChannels(true, UriHelper.buildChannelUri(null, true, true, null));
            int count = channels.size();
            if (count != 0)
            {
                // For example, offset 1 with 12 categories fills positions 1 to 12, and the same
                // range is then reported.
                channelRowAdapter.u.addAll(offset, channels);
                channelRowAdapter.s.d(offset, count);
            }

            // Define initial category selection
            int position = -1;
            // A requested category that is not found gives -1 and no scroll. Without a request,
            // the first entry is used, which is the recent entry when enabled.
            if (categoryId != null)
                position = findPosition(channelRowAdapter, categoryId);
            else if (channelRowAdapter.u.size() > 0)
                position = 0;

            // Scroll rows to initial position
            if (position >= 0)
                new Handler().post(new ScrollToPositionRunnable(this, position));

            I1(new ItemSelectedListener(this, dataManager));
            H1(new ItemClickListener(this));
        }

        @Override
        public View e1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View result = super.e1(inflater, container, savedInstanceState);

            int bottomPadding = R0().getDimensionPixelSize(R.dimen.multiview_selector_padding_bottom);
            o0.setWindowAlignmentOffset(-bottomPadding);
            // -1 turns off the percentage part, so only the pixel offset positions the focused
            // row.
            o0.setWindowAlignmentOffsetPercent(-1);
            // Bottom padding equals the negative alignment offset, so the aligned row keeps that
            // space beneath it.
            o0.setPaddingRelative(o0.getPaddingStart(), o0.getPaddingTop(), o0.getPaddingEnd(), bottomPadding);
            // 2: align to the high edge
            o0.setWindowAlignment(2);

            return result;
        }

        @Override
        public void f1()
        {
            // Delayed category loads are dropped first, so none of them runs against a fragment
            // that is being torn down.
            handler.removeCallbacksAndMessages(null);

            // The adapter's single-thread executor is stopped here and is never restarted by this
            // fragment.
            if (channelAdapter != null && channelAdapter.executor != null)
                channelAdapter.executor.shutdownNow();

            super.f1();
        }

        /**
         * Adapter for the channel row. It owns the background executor and the recent-channel
         * count.
         */
        public static final class ChannelAdapter extends m0_2
        {
            public final ExecutorService executor = Executors.newSingleThreadExecutor();
            public final LinkedList pendingItems = new LinkedList<>();
            public final LinkedList<Object> items = new LinkedList<>();
            public final Handler handler = new Handler(Looper.getMainLooper());
            public final boolean hasStableIds;
            public final int recentCount;

            public ChannelAdapter(int recentCount, MultiviewChannelPresenter presenter)
            {
                super(presenter);
                hasStableIds = true;
                this.recentCount = recentCount;
            }

            @Override
            public Object a(int position)
            {
                return items.get(position);
            }

            @Override
            public int e()
            {
                return pendingItems.size();
            }
        }

        /**
         * A Long selection matches a ChannelEntry by id, and a Uri selection matches a Channel by
         * its content URI. The first match wins, and -1 is returned when nothing matches.
         */
        public static int findPosition(m0_2 adapter, Object selection)
        {
            int position = -1;
            for (int i = 0; i < adapter.e(); i++)
            {
                final Object item = adapter.a(i);
                if (item instanceof ChannelEntry && selection instanceof Long && ((ChannelEntry)item).id.equals((Long)selection))
                    return i;
                else if (item instanceof Channel && selection instanceof Uri && ContentUris.withAppendedId(ChannelContract.CONTENT_URI, ((Channel)item).id).equals((Uri) selection))
                    return i;
            }
            return position;
        }

        /**
         * This exists only as a distinct class for the presenter selector.
         */
        public static final class ChannelItemBridgeAdapter extends i0_2
        {
            public ChannelItemBridgeAdapter(m0_2 adapter)
            {
                super(adapter);
            }
        }

        public static final class ChannelGridPresenter extends j0_2
        {
            public ChannelGridPresenter(int focusZoomFactor, int focusDimmer)
            {
                super(focusZoomFactor, focusDimmer);
            }

            @Override
            public g1_2.b_2 i(ViewGroup parent)
            {
                g1_2.b_2 vh = super.i(parent);
                ((j0_2.e_2)vh).F.setItemSpacing(25);
                return vh;
            }

            @Override
            public void q(g1_2.b_2 holder, boolean selected)
            {
                super.q(holder, selected);
                if (holder instanceof j0_2.e_2)
                {
                    View view = ((j0_2.e_2)holder).F;
                    // Top and bottom padding are cleared on every selection change, not only on
                    // creation.
                    view.setPaddingRelative(view.getPaddingStart(), 0, view.getPaddingEnd(), 0);
                    holder.x = 2;
                }
            }
        }

        public static final class ChannelViewPresenter extends j0_2
        {
            /**
             * Keyed by row id. A later bind with the same id replaces the earlier view.
             */
            public final HashMap<Long, HorizontalGridView> channelViews = new HashMap<>();

            public ChannelViewPresenter()
            {
                super(1, 0);
                y = false;
            }

            @Override
            public void o(g1_2.b_2 viewHolder, Object item)
            {
                super.o(viewHolder, item);
                if (item instanceof i0_2)
                {
                    final Long id = ((i0_2) item).a();
                    channelViews.put(id, ((j0_2.e_2)viewHolder).F);
                }
            }
        }
    }
}
