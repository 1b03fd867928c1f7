/*
 * Presents a single playback-controls row in a Leanback list: a title and subtitle, a row of main
 * action buttons, a row of extra option actions, a timeline, and current and total time labels.
 * createRowViewHolder inflates the layout into a PlaybackViewHolder. onBindRowViewHolder copies
 * the row's ProgressAction into the views and then registers the holder's rowCallback on that
 * action, so later progress and duration changes redraw the same holder until
 * onUnbindRowViewHolder clears it. Every timeline value is a position scaled into
 * 0..Integer.MAX_VALUE against the holder's cached duration. The nested ActionPresenter draws each
 * action as just its icon.
 */
package se.elvinix.tvlibrary.core.ui.view;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackRowPresenter;
import androidx.leanback.widget.Presenter;

import app.epg.ClickActionListener;
import ui.cards.MovieCategoryEditListener;
import ui.cards.MultiActionListener;
import app.settings2.DeviceUtils;
import focus.AddFocusablesListener;
import app.playback.PlaybackControlGlue;

import java.util.Arrays;

import se.quanotec.sparkle.R;

public final class PlaybackControlsPresenter extends PlaybackRowPresenter {

    public PlaybackControlGlue glue;

    /**
     * Set to null whenever the row reappears; nothing in this class assigns it any other value.
     */
    public ItemList itemList;

    /**
     * Caches the row's child views and the last duration and position shown, so time labels are
     * reformatted only when a value actually changes.
     */
    public static final class PlaybackViewHolder extends RowPresenter.ViewHolder {

        public final ImageView expanderView;

        public final TextView subtitleView;

        public final TextView titleView;

        public PlaybackControlsRow.PlayPauseAction rowViewHolder;

        public final ItemList actionButtons;

        public final ItemList actionOptions;

        public final PlaybackTimeline timeline;

        public final View timeContainer;

        public final TextView currentTimeView;

        public final TextView totalTimeView;

        /**
         * Shared scratch buffer for formatTime; every caller reads it with toString() right after
         * formatting, before the next reuse.
         */
        public final StringBuilder timeBuilder = new StringBuilder();

        /**
         * Both start at Long.MIN_VALUE, which no real time equals, so the first bind or update
         * always writes the labels.
         */
        public long durationMs = Long.MIN_VALUE;

        public long positionMs = Long.MIN_VALUE;

        /**
         * Receives updates from the bound ProgressAction once onBindRowViewHolder has installed it
         * as the action's listener. Each callback repeats the bind's steps in order: position
         * label and progress, buffered progress from the action's duration field, then the
         * timeshift and live markers.
         */
        public final PlaybackControlGlue.ProgressAction.Listener rowCallback = new PlaybackControlGlue.ProgressAction.Listener() {
            @Override
            public void onProgressUpdated(PlaybackControlGlue.ProgressAction progressAction) {
                updatePosition(PlaybackViewHolder.this, progressAction.position);
                int percent = (int) ((double) progressAction.duration / durationMs * 2147483647d);
                timeline.setBufferedProgress(percent);
                updateTimeshiftBuffer(PlaybackViewHolder.this, progressAction.maxPosition);
                updateLivePosition(PlaybackViewHolder.this, progressAction.endTime);
            }

            @Override
            public void onDurationUpdated(PlaybackControlGlue.ProgressAction progressAction) {
                // The row's startTime field is what this presenter treats as the total duration.
                // It is stored before updatePosition runs because the progress fraction divides by
                // durationMs.
                if(durationMs != progressAction.startTime) {
                    durationMs = progressAction.startTime;
                    PlaybackViewHolder.formatTime(durationMs, timeBuilder);
                    totalTimeView.setText(timeBuilder.toString());
                }
                updatePosition(PlaybackViewHolder.this, progressAction.position);
                int percent = (int) ((double) progressAction.duration / durationMs * 2147483647d);
                timeline.setBufferedProgress(percent);
                updateTimeshiftBuffer(PlaybackViewHolder.this, progressAction.maxPosition);
                updateLivePosition(PlaybackViewHolder.this, progressAction.endTime);
            }
        };

        public PlaybackViewHolder(View view) {
            super(view);
            this.expanderView = (ImageView) view.findViewById(R.id.playback_details_expander);
            this.subtitleView = (TextView) view.findViewById(R.id.playback_subtitle);
            this.titleView = (TextView) view.findViewById(R.id.playback_title);
            ItemList progressActionList = (ItemList) view.findViewById(R.id.playback_action_buttons);
            this.actionButtons = progressActionList;
            // Both action lists run without an item animator, so rebinding actions changes them in
            // place.
            progressActionList.setItemAnimator(null);
            ItemList progressActionList2 = (ItemList) view.findViewById(R.id.playback_action_options);
            this.actionOptions = progressActionList2;
            progressActionList2.setItemAnimator(null);
            PlaybackTimeline timeline = (PlaybackTimeline) view.findViewById(R.id.playback_progress);
            timeline.setOnClickListener(new ClickActionListener(1, this));
            // Every progress value handed to the timeline is a fraction of the duration multiplied
            // by Integer.MAX_VALUE (2147483647), which matches this maximum.
            timeline.setMax(Integer.MAX_VALUE);
            this.timeline = timeline;
            this.timeContainer = view.findViewById(R.id.playback_time);
            this.currentTimeView = (TextView) view.findViewById(R.id.current_time);
            this.totalTimeView = (TextView) view.findViewById(R.id.total_time);
            View separate = view.findViewById(R.id.separate_time);
            // Applies the user's text scale to the header views, both time labels and the
            // separate_time view between them.
            DeviceUtils.applyUserTextScale(view.getContext(), Arrays.asList(new View[]{expanderView, titleView, subtitleView, currentTimeView, separate, totalTimeView}));
        }

        /**
         * Redraws the current-time label only when the position changed, but always recomputes the
         * bar, since durationMs may have changed in the meantime. Example: position 30000 with
         * duration 60000 gives 0.5 × 2147483647 = 1073741823. With a duration of zero or less, the
         * bar is set to 0.
         */
        public static void updatePosition(PlaybackViewHolder holder, long position) {
            StringBuilder builder = holder.timeBuilder;
            if (position != holder.positionMs) {
                holder.positionMs = position;
                formatTime(position, builder);
                holder.currentTimeView.setText(builder.toString());
            }
            long duration = holder.durationMs;
            int value = duration > 0 ? (int) ((((double) holder.positionMs) / duration) * 2147483647d) : 0;
            holder.timeline.setProgress(value);
        }

        /**
         * A negative position passes null to the timeline instead of a fraction; otherwise the
         * position is scaled against durationMs, like the progress value.
         */
        public static void updateTimeshiftBuffer(PlaybackViewHolder holder, long position) {
            Integer value = position >= 0 ? (int) (((double) position) / holder.durationMs * 2147483647d) : null;
            holder.timeline.setTimeshiftBuffer(value);
        }

        /**
         * Same scaling and negative-to-null rule as updateTimeshiftBuffer, applied to the
         * live-position marker.
         */
        public static void updateLivePosition(PlaybackViewHolder holder, long position) {
            Integer value = position >= 0 ? (int) (((double) position) / holder.durationMs * 2147483647d) : null;
            holder.timeline.setLivePosition(value);
        }

        /**
         * Clears the builder and writes a negative time as "--". Otherwise it writes m:ss, or
         * h:mm:ss once an hour is reached; minutes are not zero-padded when there are no hours.
         * Example: 3725000 ms gives 3725 s, 62 total minutes, 1 hour, 2 minutes and 5 seconds, so
         * "1:02:05"; 65000 ms gives "1:05".
         */
        public static void formatTime(long timeMs, StringBuilder sb) {
            sb.setLength(0);
            if (timeMs < 0) {
                sb.append("--");
                return;
            }
            long totalSeconds = timeMs / 1000;
            long totalMinutes = totalSeconds / 60;
            long hours = totalMinutes / 60;
            long seconds = totalSeconds - (totalMinutes * 60);
            long minutes = totalMinutes - (hours * 60);
            if (hours > 0) {
                sb.append(hours);
                sb.append(':');
                if (minutes < 10) {
                    sb.append('0');
                }
            }
            sb.append(minutes);
            sb.append(':');
            if (seconds < 10) {
                sb.append('0');
            }
            sb.append(seconds);
        }
    }

    /**
     * Draws one Action as its icon only; unbinding leaves the drawable in place until the next
     * bind replaces it.
     */
    public static final class ActionPresenter extends Presenter {
        public static final class ActionViewHolder extends Presenter.ViewHolder {

            public final ImageView iconView;

            public ActionViewHolder(View view) {
                super(view);
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                this.iconView = icon;
                DeviceUtils.applyUserTextScale(view.getContext(), Arrays.asList(new View[]{icon}));
            }
        }

        @Override
        public final Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.playback_action, viewGroup, false);
            return new ActionViewHolder(inflate);
        }

        @Override
        public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            ActionViewHolder actionViewHolder = (ActionViewHolder) viewHolder;
            // Items that are not Action get a cleared icon, so a reused view never keeps an earlier
            // drawable.
            if (item instanceof Action) {
                Action action = (Action) item;
                actionViewHolder.iconView.setImageDrawable(action.getIcon());
                return;
            }
            actionViewHolder.iconView.setImageDrawable(null);
        }

        @Override
        public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        }
    }

    /**
     * The row has no header and no select dimming from the base class; onRowViewSelected applies
     * its own alpha instead.
     */
    public PlaybackControlsPresenter() {
        setHeaderPresenter(null);
        setSelectEffectEnabled(false);
    }

    @Override 
    public final RowPresenter.ViewHolder createRowViewHolder(ViewGroup viewGroup) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.playback_controls, viewGroup, false);
        return new PlaybackViewHolder(inflate);
    }

    @Override
    public final void onBindRowViewHolder(RowPresenter.ViewHolder viewHolder, Object item) {
        // Base binding runs first. The rest reads holder.getRow() as the ProgressAction and holder.view as a
        // NavigationLayout.
        super.onBindRowViewHolder(viewHolder, item);
        PlaybackViewHolder holder = (PlaybackViewHolder) viewHolder;
        ItemList actionOptions = holder.actionOptions;
        ItemList actionButtons = holder.actionButtons;

        PlaybackControlGlue.ProgressAction action = (PlaybackControlGlue.ProgressAction) holder.getRow();
        NavigationLayout layout = (NavigationLayout) holder.view;
        layout.setFocusInDescendantsListener(new focus.DescendantFocusHandler(this, layout));
        layout.setAddFocusablesListener(new AddFocusablesListener(this, holder, layout));
        layout.setFocusSearchListerner(new MultiActionListener(this, holder));
        // A vertically flipped expander (scaleY -1) marks an action whose enabled flag is set.
        holder.expanderView.setScaleY(action.enabled ? -1.0f : 1.0f);
        holder.subtitleView.setText(action.description);
        holder.titleView.setText(action.name);
        // The item listener and presenter selector are rebuilt only when the main-row adapter is a
        // different object, so rebinding the same action leaves the list untouched. Only Action
        // items have a presenter in the selector.
        if(actionButtons.getAdapter() != action.mainRow) {
            Presenter presenter = new ActionPresenter();
            actionButtons.setItemListener(new ItemList.ItemListener() {
                @Override
                public View findItemView(int position) {
                    return null;
                }
                @Override
                public boolean onItemLongClick(Object item) {
                    return false;
                }
                @Override
                public boolean onItemKeyEvent(int position, Object item, KeyEvent event) {
                    return false;
                }
                @Override
                public boolean onItemSelect(int position, Object item) {
                    // Main buttons report selection as handled, while the options list below
                    // returns false.
                    return true;
                }
                @Override
                public final void onItemFocus(View view, int position, Object item) {
                    // Forwards focus to the row's item-selected listener with the focused item's
                    // presenter holder. If no view holder is laid out at that position yet,
                    // nothing is sent.
                    if (holder.getOnItemViewSelectedListener() != null) {
                        ItemList.ItemViewHolder vh = ((ItemList.ItemViewHolder) holder.actionButtons.findViewHolderForLayoutPosition(position));
                        if(vh != null) {
                            holder.getOnItemViewSelectedListener().onItemSelected(vh.presenterHolder,
                                    item, holder, holder.getRow());
                        }
                    }
                }
            });
            actionButtons.setAdapter(action.mainRow);
            ClassPresenterSelector selector = new ClassPresenterSelector();
            selector.addClassPresenter(Action.class, presenter);
            actionButtons.setPresenterSelector(selector);
        }
        if(actionOptions.getAdapter() != action.extraRow) {
            Presenter presenter = new ActionPresenter();
            actionOptions.setItemListener(new ItemList.ItemListener() {
                @Override
                public View findItemView(int position) {
                    return null;
                }
                @Override
                public boolean onItemLongClick(Object item) {
                    return false;
                }
                @Override
                public boolean onItemKeyEvent(int position, Object item, KeyEvent event) {
                    return false;
                }
                @Override
                public boolean onItemSelect(int position, Object item) {
                    return false;
                }
                @Override
                public final void onItemFocus(View view, int position, Object item) {
                    ItemList.ItemViewHolder vh = ((ItemList.ItemViewHolder) holder.actionOptions.findViewHolderForLayoutPosition(position));
                    if(vh != null && holder.getOnItemViewSelectedListener() != null) {
                        holder.getOnItemViewSelectedListener().onItemSelected(vh.presenterHolder,
                                item, holder, holder.getRow());
                    }
                }
            });
            actionOptions.setAdapter(action.extraRow);
            ClassPresenterSelector selector = new ClassPresenterSelector();
            selector.addClassPresenter(Action.class, presenter);
            actionOptions.setPresenterSelector(selector);
        }
        // Copies the action's values into locals and runs the same steps as
        // rowCallback.onDurationUpdated, so the views are current before any callback arrives.
        long startTime = action.startTime, position = action.position, maxPosition = action.maxPosition,
                endTime = action.endTime, duration = action.duration;
        StringBuilder builder = holder.timeBuilder;
        if (holder.durationMs != startTime) {
            holder.durationMs = startTime;
            PlaybackViewHolder.formatTime(startTime, builder);
            holder.totalTimeView.setText(builder.toString());
        }
        PlaybackViewHolder.updatePosition(holder, position);
        int percent = (int) ((double) duration / (double) holder.durationMs * 2147483647d);
        holder.timeline.setBufferedProgress(percent);
        PlaybackViewHolder.updateTimeshiftBuffer(holder, maxPosition);
        PlaybackViewHolder.updateLivePosition(holder, endTime);
        // Installed last, after the views hold the bound values; onUnbindRowViewHolder sets it
        // back to null.
        action.listener = holder.rowCallback;
    }

    @Override
    public final void onRowViewSelected(RowPresenter.ViewHolder viewHolder, boolean selected) {
        PlaybackViewHolder holder = (PlaybackViewHolder) viewHolder;
        // An unselected row dims its header and timeline to 0.3 alpha and hides both action lists
        // and the time labels, leaving a compact row.
        int visibility = selected ? View.VISIBLE : View.GONE;
        float alpha = selected ? 1.0f : 0.3f;

        holder.expanderView.setAlpha(alpha);
        holder.subtitleView.setAlpha(alpha);
        holder.subtitleView.setSelected(selected);

        holder.titleView.setAlpha(alpha);
        holder.timeline.setAlpha(alpha);
        holder.actionButtons.setVisibility(visibility);
        holder.actionOptions.setVisibility(visibility);
        holder.timeContainer.setVisibility(visibility);
        super.onRowViewSelected(viewHolder, selected);
    }

    @Override
    public final void onUnbindRowViewHolder(RowPresenter.ViewHolder holder) {
        PlaybackViewHolder playbackViewHolder = (PlaybackViewHolder) holder;
        PlaybackControlGlue.ProgressAction action = (PlaybackControlGlue.ProgressAction) playbackViewHolder.getRow();
        // Every listener set in onBindRowViewHolder is cleared, so this action stops updating a holder that may be
        // reused for another row.
        NavigationLayout layout = (NavigationLayout) playbackViewHolder.view;
        layout.setFocusInDescendantsListener(null);
        layout.setAddFocusablesListener(null);
        layout.setFocusSearchListerner(null);
        action.listener = null;
        super.onUnbindRowViewHolder(holder);
    }

    @Override
    public final void onReappear(RowPresenter.ViewHolder viewHolder) {
        PlaybackViewHolder holder = (PlaybackViewHolder) viewHolder;
        // Focus returns to the middle child of the main buttons; for example, 5 children give
        // index 2. Neither list keeps a selected position, and the options list also loses its
        // focus position.
        int center = holder.actionButtons.getChildCount() / 2;
        ItemList itemList = holder.actionButtons;
        itemList.setFocusedPosition(center);
        itemList.setSelectedPosition(-1);

        ItemList itemList2 = holder.actionOptions;
        itemList2.setFocusedPosition(-1);
        itemList2.setSelectedPosition(-1);

        this.itemList = null;
    }
}
