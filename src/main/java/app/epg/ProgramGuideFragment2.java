package app.epg;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.epg.ui.EpgHolder;
import app.epg.ui.TimelineAdapter;
import app.epg.ui.MixedTaskRunnable;
import app.settings.TvSettings;
import app.dependency.GuideSeriesUpdateRunnable;
import app.settings2.DeviceUtils;
import se.quanotec.sparkle.R;
import se.quanotec.sparkle.epg.EpgChannelAdapter;
import se.quanotec.sparkle.epg.EpgController;
import se.quanotec.sparkle.epg.TimedItemPair;

public class ProgramGuideFragment2 extends ProgramGuideFragment {

    public static final int INITIAL_INDEX = 0;

    /**
     *  The guide controller.
     */
    public EpgController guide;

    /////////////////////////////////////////////////////////////////////
    //                                                                 //
    //  Channel guide creation                                         //
    //                                                                 //
    /////////////////////////////////////////////////////////////////////

    /**
     *  Clears the guide contents.
     */
    @Override
    public final void updateGuideView() {
        // Reset guide contents
        if (guide != null) {
            guide.noChannels.noChannelsView.setVisibility(View.GONE);
            EpgChannelAdapter adapter = guide.channelAdapter;
            // Rows and index are replaced together under the loader's lock, so code holding the
            // same lock never sees a new row list paired with an old index.
            synchronized (adapter.channelData.lock) {
                adapter.channelIds = new ArrayList<>();
                adapter.channelEntries = new HashMap<>();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     *  Flags the guide for an update.
     */
    @Override
    public final void updateNavigation() {
        if (guide != null) {
            // This only raises a flag and reloads nothing here; before bindGuide has created the
            // controller the call has no effect.
            guide.paused = true;
        }
    }

    /**
     *  Initializes the guide view.
     *
     * @param view The content view.
     * @param index The initial guide index.
     * @param loader The EPG data loader.
     * @param channels The list of channels.
     * @param startTime The guide start time.
     */
    @Override
    public final void bindGuide(View view, int index, ProgramGuideManager loader, ArrayList channels, Long startTime)
    {
        // Ensure data loader was initialized
        if (loader == null) return;

        // Set program guide controller
        if (guide == null) {
            // The controller is created once and reused on later binds, so index and channels only
            // take effect on the first call.
           guide = new EpgController(requireActivity(), view.findViewById(R.id.container), loader, index, channels);
        }

        // Start thread pool and load channels and programs
        EpgController controller = guide;
        // A new single-thread executor is created on every bind. Its tasks run one at a time in
        // submit order, so the channel load finishes before the program load starts.
        controller.executor = Executors.newSingleThreadExecutor();
        // Channel state and the program cache are cleared so results of this load don't mix with
        // those of an earlier bind.
        controller.lastTime = null;
        controller.loaded = false;
        controller.selectedProgram = null;
        controller.channelAdapter.programAdapters.clear();
        TimelineAdapter channelLoader = controller.timelineAdapter;
        ExecutorService service = controller.executor;
        EpgHolder channelCallback = new EpgHolder(controller);
        service.submit(new MixedTaskRunnable(channelLoader, 0, channelCallback));
        EpgChannelAdapter adapter = controller.channelAdapter;
        ExecutorService adapterService = controller.executor;
        TimedItemPair programCallback = new TimedItemPair(controller, startTime);
        // Dropping the loaded range means no range from an earlier bind counts as already loaded.
        adapter.channelData.clearCaches();
        adapter.executor = adapterService;
        adapterService.submit(new GuideSeriesUpdateRunnable(adapter, 2, programCallback));

        // Observe settings changes
        TvSettings.SettingsLiveData.getInstance(requireContext()).epgSortingData.removeObservers(this);
        TvSettings.SettingsLiveData.getInstance(requireContext()).epgSortingData.observe(this, new ViewListener(1, loader));
    }

    /**
     *  Stops the guide loader.
     *
     * @param loader The EPG data loader.
     */
    @Override
    public final void bindController(ProgramGuideManager loader)
    {
        // Clean up guide components
        if (guide != null)
        {
            guide.timelineAdapter.forceRebind = false;
            View view = guide.epg;
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);

            // Kill thread pool etc.
            ExecutorService service = guide.executor;
            if (service != null) {
                // shutdownNow interrupts the running task and discards queued ones. The wait is
                // capped at 1000 ms, so this call blocks the caller for at most about a second.
                service.shutdownNow();
                try {
                    guide.executor.awaitTermination(1000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interrupt while waiting is only logged; the executor reference is still
                    // cleared below.
                    Log.w("se.quanotec.sparkle.epg.m", "Timeout while waiting on loader to terminate");
                }
                // With the reference cleared, a second stop skips the shutdown and the next
                // bindGuide installs a fresh executor.
                guide.executor = null;
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    //                                                                 //
    //  Fragment handling                                              //
    //                                                                 //
    /////////////////////////////////////////////////////////////////////

    /**
     *  Creates the fragment content view.
     *
     * @param inflater The layout inflater tool.
     * @param container The view group that contains the fragment.
     * @param savedInstanceState The previously saved instance state.
     *
     * @return The fragment content view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create base view
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Inflate and add guide view
        View guideView = inflater.inflate(R.layout.epg, (ViewGroup) view.findViewById(R.id.guide_container),false);
        // Set guide view size
        ViewGroup.LayoutParams lp = guideView.getLayoutParams();
        // The guide is as wide as the full physical display, not as the container it is added to.
        lp.width = DeviceUtils.getRealDisplaySize(requireContext()).x;
        guideView.setLayoutParams(lp);

        // Add guide controller view
        ((ViewGroup) view.findViewById(R.id.guide_container)).addView(guideView);

        return view;
    }

    /**
     *  Releases the guide when the fragment is torn down.
     */
    @Override
    public final void onDestroyView()
    {
        // Clean up listeners
        super.onDestroyView();

        // Delete guide
        EpgController controller = guide;
        if (controller != null) {
            RecyclerView view = controller.epg;
            // The destroyed flag makes this release run once per controller.
            if (!controller.destroyed) {
                controller.destroyed = true;
                // The adapter is released only when one is attached to the grid. Pending messages
                // go first, so none run against the cleared cache and pool.
                if (view != null && view.getAdapter() != null) {
                    EpgChannelAdapter adapter = (EpgChannelAdapter) view.getAdapter();
                    adapter.refreshHandler.removeCallbacksAndMessages(null);
                    adapter.channelData.removeListener(adapter);
                    adapter.programAdapters.clear();
                    adapter.recycledViewPool.clear();
                }
                // Pending callbacks on every controller handler are dropped, so none fire after
                // teardown.
                controller.mainHandler.removeCallbacksAndMessages(null);
                controller.scrollHandler.removeCallbacksAndMessages(null);
                controller.fadeHandler.removeCallbacksAndMessages(null);
                controller.delayHandler.removeCallbacksAndMessages(null);
                controller.previewHandler.removeCallbacksAndMessages(null);
                controller.host.removeListener(controller);
            }
            // After this, updateGuideView and updateNavigation do nothing until bindGuide creates
            // a new controller.
            guide = null;
        }
    }
}
