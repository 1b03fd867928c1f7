/*
 * Builds and runs a TV program guide screen: the constructor finds the timeline, clock,
 * now-indicator, channel grid, details container and no-channels panel in the host view, gives
 * them adapters and listeners, and registers the controller as a listener on the guide manager.
 * Screen geometry comes from TvSettings (layout mode, text scale, image scale, which channel
 * columns show), and the update methods reapply it only when the values they last cached have
 * changed. Time maps to pixels through one static per-hour width that every instance shares.
 * Separate Handlers debounce work by cancelling anything pending before each post. Most guide
 * callbacks are empty; channel updates and guide invalidation schedule a details refresh.
 */
package se.quanotec.sparkle.epg;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import se.quanotec.sparkle.R;

import app.epg.ProgramGuideManager;

import app.epg.ui.ProgramEntry;
import app.epg.ui.TimelineAdapter;
import app.epg.ui.ProgramSelectionHandler;
import app.epg.ui.EpgLongClickListener;
import app.epg.ui.ViewLocationRunnable;
import app.epg.ui.EpgFocusRunnable;
import app.epg.ui.FadeInAnimatorListener;
import app.epg.ui.HeightUpdateListener;
import app.epg.ui.ExpandAnimatorListener;
import app.epg.ui.TimelineScrollListener;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.RecordingTimer;

import app.dvr.GridClockRunner;

import app.settings.TvSettings;

import app.settings2.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class EpgController implements ProgramGuideManager.GuideListener {

    public boolean paused;
    public boolean detailsPending;
    public final EpgChannelAdapter channelAdapter;
    public boolean loaded;
    public boolean inflated;
    public AnimatorSet detailsAnimator;
    /**
     * Width of the now-indicator, measured once on first use; 0 means it has not been measured
     * yet.
     */
    public int indicatorWidth;
    public AnimatorSet showAnimator;
    /**
     * In layout 1 this row view is where the preview is placed; onLoadStarted clears it so a stale
     * row is not used.
     */
    public View focusedView;
    public Long pendingTimestamp;
    public Handler callbackHandler;

    public Boolean focusFlag;
    /**
     * Text scale last applied by updateTimelineScale; it starts null, so the first call always
     * applies the scale.
     */
    public Float lastScale;
    /**
     * Raw list whose entries are iterated as EpgRowListener; it is filled from the constructor's
     * capabilities list.
     */
    public final ArrayList listeners = new ArrayList<>();

    public ExecutorService executor;
    public final ProgramGuideManager host;
    public final Context context;
    /**
     * Lazy cache for getIndicatorAlpha; null until the theme has been read.
     */
    public Float indicatorAlpha;
    /**
     * Column states the layout is assumed to start in (name column hidden, number column shown);
     * updateChannelColumnWidth shifts the timeline relative to these and then updates them.
     */
    public boolean channelNameShown = false;
    public final ViewGroup detailsContainer;
    public final Timeline timeline;
    /**
     * With lastDisplayMode, the image scale and layout mode last applied; lastDetailsRatio starts
     * null, so the first updateChannelColumnWidth always runs updateLayoutMargins.
     */
    public Float lastDetailsRatio;
    public int lastDisplayMode;
    public final TextView clock;
    public final View indicator;
    public boolean channelNumberShown = true;
    public final ChannelGrid epg;
    /**
     * Static, so each new controller overwrites the value every instance uses in millisToPixels.
     */
    public static int timelineWidthPerHour;
    public final View timelineContainer;
    public Channel selectedProgram;
    public final TvSettings settings;

    /**
     * Set by EpgKeyHandler on every key event: true while a held key repeats.
     */
    public boolean repeating;
    /**
     * Armed by a back key press on the grid to catch a long press; null when not armed.
     */
    public Handler timerHandler;
    /**
     * The channel whose details were shown last, so a repeated selection does not reload them.
     */
    public Long lastTime;
    /**
     * Set once the hosting guide fragment has released this controller.
     */
    public boolean destroyed;

    /**
     * Handlers built with no Looper bind to the creating thread's Looper, so the controller must
     * be created on a thread that has one, normally the main thread.
     */
    public final Handler mainHandler = new Handler();
    public final Handler scrollHandler = new Handler();
    public final Handler fadeHandler = new Handler();

    /**
     * Walks up the parent chain only, so it returns false when view is root itself, and false for
     * a null view.
     */
    public static boolean isDescendantOf(ViewGroup root, View view) {
        if (view == null) return false;

        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == root) return true;

            parent = parent.getParent();
        }

        return false;
    }

    /**
     * Order matters: timelineWidthPerHour is read by millisToPixels, and noChannels must exist
     * before updateTimelineScale and updateChannelColumnWidth run, because both can reach
     * updateLayoutMargins, which sets the no-channels view's margins.
     */
    public EpgController(FragmentActivity activity, View hostFragment, ProgramGuideManager host, int sourceId, List capabilities) {
        context = activity;
        this.host = host;
        settings = new TvSettings(activity);

        if (capabilities != null)
            listeners.addAll(capabilities);

        final Resources resources = activity.getResources();
        timelineWidthPerHour = resources.getDimensionPixelSize(R.dimen.epg_timeline_width_per_hour);

        detailsContainer = (ViewGroup) hostFragment.findViewById(R.id.program_details_global);
        timelineContainer = hostFragment.findViewById(R.id.timeline_container);

        timelineAdapter = new TimelineAdapter(this, host);
        timeline = (Timeline) hostFragment.findViewById(R.id.timeline);
        timeline.setItemAnimator(null);
        // Keeps up to 7 recycled views of this view type for the timeline, and 8 for the channel
        // rows below.
        timeline.getRecycledViewPool().setMaxRecycledViews(R.layout.epg_timeline_item, 7);
        timeline.setAdapter(timelineAdapter);
        timeline.addOnScrollListener(new TimelineScrollListener(this));
        clock = (TextView) hostFragment.findViewById(R.id.clock);
        clock.post(new GridClockRunner(1, this));
        indicator = hostFragment.findViewById(R.id.timeline_indicator);
        // Only the alpha of the theme colour is used, so the indicator fades without changing
        // colour.
        Float alpha = getIndicatorAlpha();
        indicator.setAlpha(alpha.floatValue());

        channelAdapter = new EpgChannelAdapter(this, host, sourceId);
        epg = (ChannelGrid) hostFragment.findViewById(R.id.epg);
        epg.setOnKeyInterceptListener(new EpgKeyHandler(this, activity, hostFragment));
        epg.setItemAnimator(null);
        epg.getRecycledViewPool().setMaxRecycledViews(R.layout.epg_channel_row, 8);
        epg.setAdapter(channelAdapter);
        if (DeviceUtils.allowIncompatible) epg.setFocusScrollStrategy(1);
        // The alignment offset is two full row heights, so it follows the text scale through
        // getRowHeight.
        epg.setWindowAlignmentOffset(getRowHeight() * 2);
        epg.setWindowAlignmentOffsetPercent(-1f);
        epg.setItemAlignmentOffset(0);
        epg.setItemAlignmentOffsetPercent(-1f);
        epg.setChildFocusListener(new EpgGridClickListener(this));
        epg.setPageScrollListener(new EpgGridFocusListener(this));
        epg.setOnChildViewHolderSelectedListener(new ProgramSelectionHandler(this));

        final View noChannelsView = hostFragment.findViewById(R.id.no_channels);
        noChannels = new NoChannelsPanel(noChannelsView, new EpgFragmentHolder(this));
        noChannelsView.setOnLongClickListener(new EpgLongClickListener(this));
        noChannelsView.setOnKeyListener(new EpgLongBackKeyListener(this));

        host.addListener(this);

        // Because lastScale and lastDetailsRatio are still null, both calls apply the full layout
        // on first construction.
        updateTimelineScale();
        updateChannelColumnWidth();

        hostFragment.requestFocus();
    }

    /**
     * Places the now-line at x = pixels(now) - pixels(startTime) - timeline scroll offset. With
     * 300 px per hour, now 1.5 h after startTime and a scroll offset of 200, x = 450 - 200 = 250,
     * and the padding is set to 250 - width/2 so the line is centred on x. A negative x means now
     * lies left of the visible area, so the indicator is hidden (8 is GONE, 0 is VISIBLE).
     */
    public static void updateIndicatorPosition(EpgController controller) {
        long timeMillis = System.currentTimeMillis();
        View indicator = controller.indicator;
        final long startTime = controller.timelineAdapter.startTime;
        final int x = millisToPixels(timeMillis) - millisToPixels(startTime) - controller.timeline.getScrollOffset();
        if (x >= 0) {
            if (controller.indicatorWidth == 0) {
                // Passing 0 for both specs measures with no size limit, giving the view's natural
                // width.
                indicator.measure(0, 0);
                controller.indicatorWidth = indicator.getMeasuredWidth();
            }
            indicator.setPaddingRelative(x - controller.indicatorWidth / 2, 0, 0, 0);
            indicator.setVisibility(0);
        } else {
            indicator.setVisibility(8);
        }
    }

    /**
     * Marks the row's channel name selected, and when the row holds a program_details view, opens
     * it in sequence: its height grows from 0 to getDetailsHeight after 100 ms over 100 ms, then
     * the content fades from alpha 0 to 1 over 100 ms. Rows without that view only get the name
     * selection.
     */
    public static void showProgramDetails(EpgController controller, View view) {
        setChannelNameSelected(view, true);

        final View localDetails = view.findViewById(R.id.program_details);
        if (localDetails != null) {
            final View details = localDetails.findViewById(R.id.program_details_content);

            ValueAnimator heightAnimator = ValueAnimator.ofInt(
                    new int[]{0, controller.getDetailsHeight()});
            heightAnimator.setStartDelay(100L);
            heightAnimator.setDuration(100);
            heightAnimator.addListener(new FadeInAnimatorListener(details));
            heightAnimator.addUpdateListener(new HeightUpdateListener(localDetails));
            final Animator fadeInAnimator = ObjectAnimator.ofPropertyValuesHolder(details,
                    PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{0f, 1f}),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, new float[]{0f, 0f}));
            fadeInAnimator.setDuration(100L);

            // Each call replaces detailsAnimator with the new set, so the field always holds the
            // latest expansion.
            controller.detailsAnimator = new AnimatorSet();
            controller.detailsAnimator.playSequentially(new Animator[]{heightAnimator, fadeInAnimator});
            controller.detailsAnimator.addListener(new ExpandAnimatorListener(controller, view));
            controller.detailsAnimator.start();
        }
    }

    /**
     * Multiplies before dividing, in long arithmetic, so the per-hour width keeps full precision;
     * 90 min is 5,400,000 ms, and at 300 px per hour gives 300 * 5,400,000 / 3,600,000 = 450. The
     * result is truncated toward zero.
     */
    public static int millisToPixels(long millis) {
        return (int) ((long) timelineWidthPerHour * millis / 3600000L);
    }

    @Override
    public final void onProgramsAdded(ChannelItem... items) {
    }

    @Override
    public final void onProgramsRemoved(ChannelItem... items) {
    }

    @Override
    public final void onProgramsUpdated(ChannelItem... items) {
    }

    @Override
    public final void onSourceSelected(Integer count) {
    }

    @Override
    public final void onChannelPositionChanged(Channel channel, int from, int to) {
    }

    @Override
    public final void onChannelMoved(int newIndex, Channel channel) {
        // The only guide callback here that changes state: the moved channel becomes
        // selectedProgram.
        selectedProgram = channel;
    }

    @Override
    public final void onChannelSelected(Channel channel) {
    }

    @Override
    public final void onChannelReordered(int newIndex, Channel channel) {
    }

    public final Handler delayHandler = new Handler();
    public final NoChannelsPanel noChannels;

    /**
     * The 100 ms delay matches the start delay of the details height animation, so the name
     * highlight and the expansion begin together. Items without a channel_name view are ignored.
     */
    public static void setChannelNameSelected(View item, boolean selected) {
        final View channelName = item.findViewById(R.id.channel_name);
        if (channelName != null)
            channelName.postDelayed(() -> {
                channelName.setSelected(selected);
            }, 100L);
    }

    /**
     * Debounces details refreshes: all pending work on delayHandler is dropped first, so of
     * several calls within 100 ms only the last runs, with its own instant flag. For example,
     * onChannelUpdated then onGuideInvalidated 50 ms later runs a single update with instant
     * false.
     */
    public final void scheduleDetailsUpdate(boolean instant) {
        Handler handler = delayHandler;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new EpgFocusRunnable(this, instant), 100L);
    }

    @Override
    public final void onChannelInserted(long timestamp) {
    }

    @Override
    public final void onCleared() {
    }

    @Override
    public final void onRecordingsAdded(RecordingTimer... records) {
    }

    @Override
    public final void onRecordingsChanged(RecordingTimer... records) {
    }

    @Override
    public final void onRecordingsRemoved(RecordingTimer... records) {
    }

    @Override
    public final void onChannelUpdated(ProgramGuideManager manager, Channel channel) {
        scheduleDetailsUpdate(true);
    }

    @Override
    public final void onGuideInvalidated(ProgramGuideManager manager) {
        scheduleDetailsUpdate(false);
    }

    /**
     * Layout 1 has no details panel, so the preview is placed from the focused row; other layouts
     * use the shared details container. Hiding does not touch the preview views; instead each row
     * listener gets empty focus bounds (-1, -1, 0, 0).
     */
    public final void setPreviewVisible(boolean visible) {
        if (visible) {
            if (settings.getEpgLayout() == 1) {
                final View root = focusedView;
                if (root != null) {
                    schedulePreview(root, 0);
                }
            } else {
                final View root = detailsContainer;
                if (root != null) {
                    schedulePreview(root, 0);
                }
            }
        } else {
            for (EpgRowListener listener : (ArrayList<EpgRowListener>) listeners) {
                listener.setFocusBounds(-1, -1, 0, 0);
            }
        }
    }

    public final Handler previewHandler = new Handler();

    @Override
    public final void onSegmentUpdated(ProgramEntry segment) {
    }

    /**
     * Only layout 2, with details at the bottom, reserves bottom space. Each scale step is
     * rounded: 200 px at text scale 1.25 gives 250, then at image scale 0.9 gives 225. Because
     * getDetailsHeight rounds once, the two can differ by a pixel.
     */
    public final int getDetailsOffsetBottom() {
        if (settings.getEpgLayout() == 2) {
            float originalHeight = context.getResources().getDimensionPixelSize(R.dimen.epg_program_details_height);
            float scaledByText = Math.round(originalHeight * settings.getTextScale());
            float scaledByRatio = Math.round(scaledByText * settings.getEpgProgramImageScale());
            return (int) scaledByRatio;
        }
        return 0;
    }

    /**
     * A new load drops the old focused row, rechecks the column widths and reapplies the preview
     * setting.
     */
    @Override
    public final void onLoadStarted() {
        focusedView = null;
        updateChannelColumnWidth();
        boolean shouldShow = settings.isEpgPreviewChannel();
        setPreviewVisible(shouldShow);
    }

    /**
     * Rounds only once, after both scales are applied.
     */
    public final int getDetailsHeight() {
        float height = context.getResources().getDimensionPixelSize(R.dimen.epg_program_details_height);
        float adjusted = settings.getTextScale() * height;
        adjusted = settings.getEpgProgramImageScale() * adjusted;
        return Math.round(adjusted);
    }

    @Override
    public final void onLoadFinished() {
    }

    /**
     * Only the row body scales with text; the margin is counted for both sides and is not scaled.
     * A 60 px row at scale 1.5 gives 90, plus 2 × 4 px margin, for 98.
     */
    public final int getRowHeight() {
        float height = context.getResources().getDimensionPixelSize(R.dimen.epg_program_row_height);
        int scaledHeight = Math.round(height * settings.getTextScale());
        int margin = Math.round(context.getResources().getDimensionPixelSize(R.dimen.epg_program_row_margin) * 2);
        return scaledHeight + margin;
    }

    /**
     * Results are cached per channel, keyed by the int value of the id; a null channel uses the
     * null key, which HashMap allows. A stored null reads the same as a miss, so when there is no
     * source colour the hasSourceColor check runs again on every call.
     */
    public final ChannelColors getColorsForChannel(Long channel) {
        final Integer key = channel != null ? Integer.valueOf(channel.intValue()) : null;
        ChannelColors cached = (ChannelColors) colorCache.get(key);
        if (cached != null) {
            return cached;
        }

        if (!settings.hasSourceColor()) {
            colorCache.put(channel != null ? Integer.valueOf(channel.intValue()) : null, null);
            return null;
        }

        final Integer color = channel != null ? settings.getSourceColorValue(channel.intValue()) : null;

        // Theme colours, each with a fallback used when the attribute is not set.
        int[] attrs = {R.attr.surface, R.attr.surfaceSelected, R.attr.onSurface, R.attr.onSurfaceSelected};
        int surface;
        int surfaceSelected;
        int onSurface;
        int onSurfaceSelected;
        try (TypedArray ta = context.obtainStyledAttributes(attrs)) {
            surface = ta.getColor(0, 0xFF888888);
            surfaceSelected = ta.getColor(1, Color.WHITE);
            onSurface = ta.getColor(2, Color.WHITE);
            onSurfaceSelected = ta.getColor(3, 0xFF888888);
        }

        int[] defaultSelected = new int[0];
        // ColorStateList takes the first state set that matches, and an empty set matches
        // anything, so the empty array has to come last as the default.
        int[][] states = {{android.R.attr.state_selected}, defaultSelected};
        // Selected text uses the channel's source colour, or onSurface when it has none;
        // unselected text is always onSurface.
        int[] tssColors = {color != null ? color.intValue() : onSurface, onSurface};
        final ColorStateList tss = new ColorStateList(states, tssColors);
        ColorStateList tsc;
        if (color == null) {
            tsc = null;
        } else {
            int[] defaultStateSet2 = new int[0];
            // A negative attribute means the state must be absent, so the first entry matches
            // focused without pressed and the second matches focused with pressed.
            int[][] tss_sd = {
                    {android.R.attr.state_focused, -android.R.attr.state_pressed},
                    {android.R.attr.state_focused, android.R.attr.state_pressed},
                    defaultStateSet2
            };
            // The default entry 0 is fully transparent, so this list only shows colour while the
            // view is focused.
            int[] tsc_sd = {color, surfaceSelected == 0 ? surfaceSelected : surface, 0};
            tsc = new ColorStateList(tss_sd, tsc_sd);
        }
        int[] defaultStateSet3 = new int[0];
        int[][] color_sd = {{android.R.attr.state_focused}, defaultStateSet3};
        // Focused rows use white when a source colour exists and onSurfaceSelected otherwise;
        // unfocused rows use onSurface.
        int[] color_sc = {color == null ? onSurfaceSelected : Color.WHITE, onSurface};
        final ColorStateList color_s = new ColorStateList(color_sd, color_sc);
        ChannelColors result = new ChannelColors(tss, tsc, color_s);
        colorCache.put(channel != null ? Integer.valueOf(channel.intValue()) : null, result);
        return result;
    }

    /**
     * When the theme has no surfaceAlpha, the fallback's alpha byte 0x80 gives 128 / 255, about
     * 0.5.
     */
    public final Float getIndicatorAlpha() {
        if (indicatorAlpha == null) {
            int[] top = {R.attr.surfaceAlpha};
            TypedArray ta = context.obtainStyledAttributes(top);
            int color = ta.getColor(0, Color.parseColor("#80000000"));
            indicatorAlpha = Color.alpha(color) / 255f;
            ta.recycle();
        }
        return indicatorAlpha;
    }

    /**
     * Maps Integer channel keys, or null, to ChannelColors for getColorsForChannel.
     */
    public final HashMap colorCache = new HashMap<>();

    @Override
    public final void onDataRefreshed() {
    }

    /**
     * Only layout 0, with details above the timeline, reserves top space, using the same two-step
     * rounding as getDetailsOffsetBottom.
     */
    public final int getDetailsOffsetTop() {
        if (settings.getEpgLayout() == 0) {
            float originalHeight = context.getResources().getDimensionPixelSize(R.dimen.epg_program_details_height);
            float scaledByText = Math.round(originalHeight * settings.getTextScale());
            float scaledByRatio = Math.round(scaledByText * settings.getEpgProgramImageScale());
            return (int) scaledByRatio;
        }
        return 0;
    }

    /**
     * Returns without cancelling anything when the source has no preview placeholder. Otherwise
     * any pending preview is dropped and a new one runs after 200 ms, so quick focus changes only
     * place the preview for the last one.
     */
    public final void schedulePreview(View source, int delayIndex) {
        View placeholder = source.findViewById(R.id.preview_placeholder);
        if (placeholder == null) return;
        Handler handler = previewHandler;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new ViewLocationRunnable(this, placeholder, delayIndex), 200L);
    }

    /**
     * A one-shot listener: when scrolling goes idle (state 0), it removes itself before telling
     * each row listener, so it has to be added again for every scroll it should watch.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == 0) {
                recyclerView.removeOnScrollListener(this);

                for (EpgRowListener listener : (ArrayList<EpgRowListener>) listeners) {
                    listener.onScrollStopped();
                }
            }
        }
    };

    public final boolean isHostAlive() {
        if (context != null) {
            // Contexts that are not a FragmentActivity count as alive; only a destroyed activity
            // makes this false.
            return context instanceof FragmentActivity ? !((FragmentActivity) context).isDestroyed() : true;
        }
        return false;
    }

    public final TimelineAdapter timelineAdapter;

    /**
     * A reset can change the text scale and the preview setting, so both are reapplied here.
     */
    @Override
    public final void onReset() {
        updateTimelineScale();

        boolean shouldShow = settings.isEpgPreviewChannel();
        setPreviewVisible(shouldShow);
    }

    /**
     * Does nothing unless the text scale differs from lastScale. Swapping the timeline adapter for
     * itself forces its items to be rebound, which is skipped until the adapter has been updated
     * once. The timeline container and clock are then rescaled by the ratio of old to new scale,
     * so the ratio must be taken before lastScale is overwritten.
     */
    public final void updateTimelineScale() {
        if (!Float.valueOf(settings.getTextScale()).equals(lastScale)) {
            TimelineAdapter adapter = timelineAdapter;
            if (adapter.lastUpdate > 0L) {
                timeline.swapAdapter(adapter, false);
            }
            DeviceUtils.applyScale(DeviceUtils.scaleRatio(lastScale, settings.getTextScale()),
                    Arrays.asList(new View[]{timelineContainer, clock}));
            updateLayoutMargins();
            lastScale = settings.getTextScale();
        }
    }

    /**
     * Two independent checks. The first relays out the details area when the image scale or layout
     * mode changed. The second moves the timeline, indicator and (in layout 2) the details padding
     * sideways by the net width change of the channel columns. Because the shift is added to the
     * current margins, the tracked flags must match what is on screen, or the same width would be
     * added twice.
     */
    public final void updateChannelColumnWidth() {
        if (!Float.valueOf(settings.getEpgProgramImageScale()).equals(lastDetailsRatio) || !Integer.valueOf(settings.getEpgLayout()).equals(lastDisplayMode)) {
            updateLayoutMargins();
            lastDetailsRatio = Float.valueOf(settings.getEpgProgramImageScale());
            lastDisplayMode = settings.getEpgLayout();
        }

        // Horizontal shift caused by showing or hiding channel number and name columns
        int shift = 0;
        // Example: the number column was shown and is now hidden, with a 60 px width, so shift
        // becomes -60 and the timeline moves 60 px toward the start.
        if (!Boolean.valueOf(settings.isEpgShowChannelNumber()).equals(channelNumberShown)) {
            if (settings.isEpgShowChannelNumber()) {
                int numW = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_number_width);
                shift += numW;
            } else {
                int numW = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_number_width);
                shift -= numW;
            }
            channelNumberShown = settings.isEpgShowChannelNumber();
        }

        // The wide name column counts as shown only when both the name and the logotype are
        // enabled; switching replaces the plain row width with the name width.
        if (!Boolean.valueOf(settings.isEpgShowChannelName() && settings.isEpgShowChannelLogotype()).equals(channelNameShown)) {
            if (settings.isEpgShowChannelName() && settings.isEpgShowChannelLogotype()) {
                int nameW = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_row_channel_name_width);
                int rowW = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_row_width);
                shift += nameW - rowW;
            } else {
                int nameW = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_row_channel_name_width);
                int rowW = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_row_width);
                shift -= nameW - rowW;
            }
            channelNameShown = settings.isEpgShowChannelName() && settings.isEpgShowChannelLogotype();
        }

        if (shift != 0) {
            Timeline timelineRecycler = timeline;
            RelativeLayout.LayoutParams timelineParams = (RelativeLayout.LayoutParams) timelineRecycler.getLayoutParams();
            // These params are changed in place, so invalidate and requestLayout are what make the
            // new margin take effect.
            timelineParams.setMarginStart(timelineParams.getMarginStart() + shift);
            timelineRecycler.invalidate();
            timelineRecycler.requestLayout();

            View indicator = this.indicator;
            FrameLayout.LayoutParams indicatorParams = (FrameLayout.LayoutParams) indicator.getLayoutParams();
            indicatorParams.setMarginStart(indicatorParams.getMarginStart() + shift);
            indicator.setLayoutParams(indicatorParams);


            // Only layout 2 pads the details panel to line up with the program columns; in the
            // other layouts it is not shifted.
            if (settings.getEpgLayout() == 2) {
                View details = detailsContainer;
                details.setPaddingRelative(details.getPaddingStart() + shift, details.getPaddingTop(), details.getPaddingEnd(), details.getPaddingBottom());
            }
        }
    }

    /**
     * Sets the details panel's size and placement for the layout mode, then gives the timeline,
     * grid, indicator and no-channels panel matching vertical insets. Layout 1 only hides the
     * details panel and leaves its params as they were.
     */
    public final void updateLayoutMargins() {
        // Layout 0 shows the details above the timeline, 2 below the grid, 1 hides the details panel
        int visibility = settings.getEpgLayout() != 1 ? 0 : 8;

        View detailsContainer = this.detailsContainer;
        detailsContainer.setVisibility(visibility);

        if (settings.getEpgLayout() == 0) {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) detailsContainer.getLayoutParams();
            p.gravity = Gravity.NO_GRAVITY;
            // In layout 0 the panel also covers the timeline strip, so its height is
            // (round(details × image scale) + timeline height) × text scale; the first assignment
            // to p.height is overwritten. With 200 px details, scale 1.0 and a 40 px timeline the
            // height is 240.
            float originalHeight = context.getResources().getDimensionPixelSize(R.dimen.epg_program_details_height);
            float scaledByRatio = Math.round(originalHeight * settings.getEpgProgramImageScale());
            int ratioHeight = (int) scaledByRatio;
            p.height = ratioHeight;
            int h = ratioHeight + context.getResources().getDimensionPixelSize(R.dimen.epg_timeline_height);
            p.height = (int) Math.round(h * settings.getTextScale());
            detailsContainer.setLayoutParams(p);
            int pad = 0;
            detailsContainer.setPaddingRelative(pad, pad, pad, pad);
        } else if (settings.getEpgLayout() == 2) {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) detailsContainer.getLayoutParams();
            p.gravity = Gravity.BOTTOM;
            float originalHeight = context.getResources().getDimensionPixelSize(R.dimen.epg_program_details_height);
            int ratioHeight = (int) Math.round(originalHeight * settings.getEpgProgramImageScale());
            p.height = ratioHeight;
            p.height = (int) Math.round(ratioHeight * settings.getTextScale());
            detailsContainer.setLayoutParams(p);
            // Start padding of one channel column lines the bottom details up with the program
            // area.
            int channelWidth = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_row_width);
            detailsContainer.setPaddingRelative(channelWidth, detailsContainer.getPaddingTop(), detailsContainer.getPaddingEnd(), detailsContainer.getPaddingBottom());
        }

        FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) timelineContainer.getLayoutParams();
        rlp.topMargin = getDetailsOffsetTop();
        rlp.bottomMargin = getDetailsOffsetBottom();
        timelineContainer.setLayoutParams(rlp);

        View grid = epg;
        FrameLayout.LayoutParams rlpChannel = (FrameLayout.LayoutParams) grid.getLayoutParams();
        // The grid sits below the timeline container, using its declared layout height, so that
        // height has to be a pixel value for the grid to start right under it. With a 200 px top
        // offset and a 40 px timeline the grid starts 240 px down.
        rlpChannel.topMargin = rlp.height + getDetailsOffsetTop();
        rlpChannel.bottomMargin = getDetailsOffsetBottom();
        grid.setLayoutParams(rlpChannel);

        FrameLayout.LayoutParams flpIn = (FrameLayout.LayoutParams) indicator.getLayoutParams();
        flpIn.topMargin = getDetailsOffsetTop();
        flpIn.bottomMargin = getDetailsOffsetBottom();
        indicator.setLayoutParams(flpIn);

        NoChannelsPanel panel = noChannels;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) panel.noChannelsView.getLayoutParams();
        flp.topMargin = getDetailsOffsetTop();
        flp.bottomMargin = getDetailsOffsetBottom();
        panel.noChannelsView.setLayoutParams(flp);
    }

    /**
     * Moves the visible time window by delta while keeping its width. Here adapter.visibleEnd
     * holds the window start and scrollTime its end. The window is clamped to the adapter's
     * startTime and endTime and, unless forceRebind is set, to no earlier than lastUpdate. With
     * startTime T, a window from T+0.5 h to T+2.5 h shifted by -1 h becomes T-0.5 h to T+1.5 h,
     * then is clamped to T to T+2 h.
     */
    public final void shiftTimeWindow(long delta) {
        TimelineAdapter adapter = timelineAdapter;
        long windowStart = adapter.visibleEnd;
        long newStart = windowStart + delta;
        long windowEnd = adapter.scrollTime;
        long newEnd = windowEnd + delta;
        // Keep the shifted window inside the timeline bounds
        long startTime = adapter.startTime;
        if (newStart < startTime) {
            newEnd += startTime - newStart;
            newStart = startTime;
        }
        long endTime = adapter.endTime;
        if (newEnd > endTime) {
            newStart -= newEnd - endTime;
            newEnd = endTime;
        }
        if (!adapter.forceRebind) {
            long minTime = adapter.lastUpdate;
            if (newStart < minTime) {
                newEnd += minTime - newStart;
                newStart = minTime;
            }
        }
        if (newStart != windowStart || newEnd != windowEnd) {
            adapter.visibleEnd = newStart;
            adapter.scrollTime = newEnd;
        }
        ChannelGrid grid = epg;
        // Stops the grid scrolling before the timeline jumps, so a running grid scroll does not
        // continue past the new offset.
        grid.stopScroll();
        int offset = millisToPixels(adapter.visibleEnd - adapter.startTime);
        timeline.scrollToOffset(offset, true);
        EpgChannelAdapter rowsAdapter = (EpgChannelAdapter) grid.getAdapter();
        int childCount = grid.getChildCount();
        // Only attached rows are refreshed; a position of -1 means a child has no adapter position
        // yet, and channels with no loaded entries are skipped.
        for (int i = 0; i < childCount; i++) {
            int position = grid.getChildAdapterPosition(grid.getChildAt(i));
            if (position != -1) {
                long time = rowsAdapter.epg.timelineAdapter.visibleEnd;
                Long channelId = (Long) rowsAdapter.channelIds.get(position);
                if (channelId != null && rowsAdapter.channelEntries.containsKey(channelId)) {
                    rowsAdapter.updateChannelPrograms(time, channelId, true);
                }
            }
        }
    }

    /**
     * Shows or hides the no-channels view and switches focus between it and the grid; it reaches
     * the controller through presenterRef.fragment.
     */
    public static final class NoChannelsPanel {
        public final View noChannelsView;
        public final EpgFragmentHolder presenterRef;

        public NoChannelsPanel(View view, EpgFragmentHolder presenter) {
            noChannelsView = view;
            presenterRef = presenter;
        }

        public final void setNoChannelsVisibility(int i) {
            final View view = noChannelsView;

            // Acts only on a real change, so repeated calls with the same visibility leave focus
            // alone.
            if (view.getVisibility() != i) {
                view.setVisibility(i);

                EpgController presenter = presenterRef.fragment;
                View detailsPanel = presenter.detailsContainer;
                TvSettings settings = presenter.settings;
                View grid = presenter.epg;

                // With the panel visible (0), the grid is made unfocusable so focus cannot move
                // into an empty grid. The details panel becomes invisible (4) rather than gone, so
                // it keeps its space and the margins set by updateLayoutMargins stay valid. Layout
                // 1 keeps its details panel hidden either way.
                if (i == 0) {
                    grid.setFocusable(false);
                    grid.setFocusableInTouchMode(false);

                    if (settings.getEpgLayout() != 1) {
                        detailsPanel.setVisibility(4);
                    }
                } else {
                    grid.setFocusable(true);
                    grid.setFocusableInTouchMode(true);

                    if (settings.getEpgLayout() != 1) {
                        detailsPanel.setVisibility(0);
                    }
                }
            }
        }
    }

    /**
     * Per-row callbacks; the entries of the controller's listeners list are used through this
     * type, and here only setFocusBounds and onScrollStopped are called.
     */
    public interface EpgRowListener {
        void scrollToTime(long time);
        boolean canScrollTo(long time);
        void onTimeChanged(long time);
        void setFocusBounds(int left, int top, int right, int bottom);
        void setScrollState(int scrollOffset);
        void showTime(long time, ProgramEntry segment);
        void onScrollStopped();
        boolean isAttached();
        void release();
        void hide();
        void refresh();
    }

    /**
     * The three colour lists built by getColorsForChannel: selectedColors for the selected state,
     * pressedColors for focused and pressed states (null when the channel has no source colour),
     * and focusedColors for the focused state.
     */
    public static final class ChannelColors {
        public final ColorStateList selectedColors;
        public final ColorStateList pressedColors;
        public final ColorStateList focusedColors;

        public ChannelColors(ColorStateList selected, ColorStateList pressed, ColorStateList focused) {
            selectedColors = selected;
            pressedColors = pressed;
            focusedColors = focused;
        }
    }
}
