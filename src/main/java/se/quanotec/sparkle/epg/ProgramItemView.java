/*
 * A single program cell in the EPG grid, inflated with a title and a shimmer view. setEpg must be
 * called before setEntry or any key event, since both read the controller's timeline adapter,
 * settings and context. setEntry colors the background from genre or channel colors, sets the
 * width from the program's start and end times, and shows the title and icons only for programs
 * longer than five minutes. The forward key (left in left-to-right layouts, right in
 * right-to-left) is tracked on key down: a long press shifts the time window back one hour, and a
 * release scrolls the timeline and notifies the row listeners. requestLayout is held back while
 * the title padding changes.
 */
package se.quanotec.sparkle.epg;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.settings2.SettingsStore;
import app.epg.ui.ProgramAnimationListener;
import app.epg.ui.ProgramEntry;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.ui.view.CompatTextView;
import se.quanotec.sparkle.R;

public class ProgramItemView extends FrameLayout {
    /**
     * Replaced only by setEntry; the key handlers and shimmer read it.
     */
    public ProgramEntry entry;
    public EpgController epg;
    public final TextView title;
    public final ColorStateList defaultTextColors;
    public final View shimmer;
    public final int iconPadding;
    /**
     * Static, so the row margin is read once and shared by every cell; it holds twice the margin
     * dimension, one for each side.
     */
    public static Integer rowMargin;
    /**
     * Set for 500 ms after a long press so the key downs that follow are swallowed instead of
     * moving focus.
     */
    public boolean longPressHandled;
    /**
     * True only inside setTitlePadding, so requestLayout can tell padding changes apart from other
     * layout requests.
     */
    public boolean paddingUpdating;
    public Float textScale;

    public static final long shimmerInterval = TimeUnit.MINUTES.toMillis(15); // programs shorter than this won't have shimmer animation

    /**
     * Keeps the inflated title's default colors so setEntry can restore them after a channel color
     * was applied.
     */
    public ProgramItemView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);

        View.inflate(context, R.layout.epg_program_item, this);
        title = findViewById(R.id.title);
        defaultTextColors = title.getTextColors();
        shimmer = findViewById(R.id.shimmer);
        iconPadding = getResources().getDimensionPixelOffset(R.dimen.epg_program_icon_padding);
    }

    public ProgramEntry getEntry() {
        return entry;
    }

    public void setEpg(EpgController epg) {
        this.epg = epg;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tracks the forward key only when no forced rebind is pending, the program starts at or
        // before the visible end, and the last update equals the visible end; startTracking lets
        // onKeyLongPress and a tracked onKeyUp follow.
        if (isForwardKey(event.getKeyCode())
            && !epg.timelineAdapter.forceRebind
            && entry.startTime <= epg.timelineAdapter.visibleEnd
            && epg.timelineAdapter.lastUpdate == epg.timelineAdapter.visibleEnd) {
            event.startTracking();
            return true;
        }
        else if (longPressHandled) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (isForwardKey(event.getKeyCode())) {
            // When the window's start already equals the visible end, the long press is not
            // handled here; otherwise the window moves back one hour and a rebind is forced.
            if (epg.timelineAdapter.startTime != epg.timelineAdapter.visibleEnd) {
                epg.timelineAdapter.forceRebind = true;
                epg.shiftTimeWindow(-TimeUnit.HOURS.toMillis(1));
                longPressHandled = true;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        longPressHandled = false;
                    }
                }, 500);
                return true;
            }
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Runs only for a tracked forward key whose long press did not fire, which
        // FLAG_CANCELED_LONG_PRESS would mark.
        if (isForwardKey(event.getKeyCode()) && event.isTracking() && (event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0) {
            RecyclerView.OnScrollListener scrollListener = epg.scrollListener;
            RecyclerView channelGrid = epg.epg;
            Timeline timeline = epg.timeline;

            // Offset 0 when a rebind is forced or the visible end is not set; otherwise the pixel
            // width of visibleEnd minus startTime, for example 30 minutes gives
            // millisToPixels(1,800,000).
            timeline.scrollToOffset(epg.timelineAdapter.forceRebind || epg.timelineAdapter.visibleEnd <= 0 ? 0 : EpgController.millisToPixels(epg.timelineAdapter.visibleEnd - epg.timelineAdapter.startTime), false);
            timeline.getAdapter().notifyDataSetChanged();

            // While the grid is still scrolling, the scroll listener is removed and added again so
            // it is registered once and reports the stop; an idle grid tells the row listeners at
            // once.
            if (channelGrid.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                channelGrid.removeOnScrollListener(scrollListener);
                channelGrid.addOnScrollListener(scrollListener);
            }
            else {
                for (EpgController.EpgRowListener listener : (java.util.ArrayList<EpgController.EpgRowListener>) epg.listeners) {
                    listener.onScrollStopped();
                }
            }

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void requestLayout() {
        if (paddingUpdating)
            forceLayout();
        else
            super.requestLayout();
    }

    public final boolean isForwardKey(int keyCode) {
        return (getLayoutDirection() == View.LAYOUT_DIRECTION_LTR ? keyCode == KeyEvent.KEYCODE_DPAD_LEFT : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    /**
     * Negative values are clamped to 0 and a 16 px base is added, so -20 gives padding 16; nothing
     * is set when both sides already match.
     */
    public final void setTitlePadding(int left, int right) {
        left = Math.max(0, left);
        right = Math.max(0, right);
        if (left + 16 != title.getPaddingStart() || right + 16 != title.getPaddingEnd()) {
            paddingUpdating = true;
            if (title instanceof CompatTextView) {
                ((CompatTextView) title).forceLayoutPending = true;
            }
            title.setPaddingRelative(left + 16, 0, right + 16, 0);
            paddingUpdating = false;
        }
    }

    /**
     * Strictly longer than five minutes, so a program of exactly five minutes counts as short and
     * gets no title or icons.
     */
    public final boolean isLongProgram() {
        return entry != null && (entry.endTime - entry.startTime) > TimeUnit.MINUTES.toMillis(5);
    }

    public final void alignTitleToParent() {
        // Only programs ending at or after the last update are aligned; the padding equals how far
        // this cell's edges extend past the parent's, for example parent left 0 and cell left -120
        // gives a start padding of 136.
        if (entry.endTime >= epg.timelineAdapter.lastUpdate) {
            View parent = (View)getParent();

            if (parent != null) {
                if (getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                    setTitlePadding(parent.getLeft() - getLeft(), getRight() - parent.getRight());
                }
                else {
                    setTitlePadding(getRight() - parent.getRight(), parent.getLeft() - getLeft());
                }
            }
        }
    }

    public void setEntry(ProgramEntry newEntry) {
        // A null entry or the one already shown is ignored, so rebinding the same entry does no
        // work.
        if (newEntry != null && (entry != newEntry)) {
            ColorStateList backgroundColor = null;

            entry = newEntry;

            ColorStateList pressedColor = null;
            ColorStateList focusedColor = null;

            EpgController.ChannelColors colors = epg.getColorsForChannel(entry.channelId);
            if (colors != null) {
                pressedColor = colors.pressedColors;
                focusedColor = colors.focusedColors;
            }

            if (epg.settings.preferences.getBoolean("enable_genres_colors", false)) {
                Integer color = null;

                if (epg.settings.preferences.getBoolean("enable_genres_colors", false) && entry.program != null && entry.program.genres != null) {
                    for (String genre : entry.program.genres) {
                        // The first genre with a color wins; genres without one are skipped.
                        color = SettingsStore.colorFromIndex(epg.settings.getGenreColor(genre));
                        if (color != null) {
                            break;
                        }
                    }
                }

                // Keeps a genre color's RGB and sets its alpha to 0x20 for the default state, for
                // example 0xFF3366CC becomes 0x203366CC.
                Integer unpressedColor = (color != null) ? (color & 0x00FFFFFF) | 0x20000000 : android.R.color.transparent;

                // Focused and focused-pressed colors come from the channel's pressed colors when
                // present, otherwise from the theme's surface attributes.
                if (pressedColor != null) {
                    int pressedBackgroundColor = pressedColor.getColorForState(new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed}, Color.WHITE);
                    int focusedBackgroundColor = pressedColor.getColorForState(new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, Color.GRAY);

                    backgroundColor = new ColorStateList(new int[][]{
                            new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_focused, android.R.attr.state_pressed},
                            new int[]{}
                    }, new int[]{
                            pressedBackgroundColor,
                            focusedBackgroundColor,
                            unpressedColor
                    });
                }
                else {
                    // try-with-resources closes the TypedArray once both colors are read.
                    try (TypedArray values = epg.context.obtainStyledAttributes(new int[]{R.attr.surface, R.attr.surfaceSelected})) {
                        int pressedBackgroundColor = values.getColor(0, Color.WHITE);
                        int focusedBackgroundColor = values.getColor(1, Color.GRAY);

                        backgroundColor = new ColorStateList(new int[][]{
                                new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_focused, android.R.attr.state_pressed},
                                new int[]{}
                        }, new int[]{
                                pressedBackgroundColor,
                                focusedBackgroundColor,
                                unpressedColor
                        });
                    }
                }
            }
            else {
                // Without genre colors the channel's pressed colors are used directly; when they
                // are null the tint is cleared.
                backgroundColor = pressedColor;
            }

            setBackgroundTintList(backgroundColor);

            // update layout params
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams)getLayoutParams();
            if (lp != null) {
                if (rowMargin == null) {
                    rowMargin = epg.context.getResources().getDimensionPixelSize(R.dimen.epg_program_row_margin) * 2;
                }

                // Width is the pixel span from start to end minus both row margins, so the gap
                // between neighbouring cells stays the same.
                lp.width = EpgController.millisToPixels(entry.endTime) - EpgController.millisToPixels(entry.startTime) - rowMargin;
                setLayoutParams(lp);
            }

            // only programs long enough get a title
            if (isLongProgram()) {
                if (focusedColor != null) {
                    title.setTextColor(focusedColor);
                }
                else if (title.getTextColors() != defaultTextColors) { // reset textColor
                    title.setTextColor(defaultTextColors);
                }
                // A placeholder shows the blocked label, a missing program shows the padding
                // label, and otherwise the program title is shown.
                title.setText(entry.placeholder ? epg.context.getString(R.string.epg_blocked_program) : ((entry.program != null) ? entry.program.title : epg.context.getString(R.string.epg_padding_program)));
            }
            else {
                title.setText("");
            }

            // catchup icon at the start, recording or reminder icon at the end
            int catchupResId = isLongProgram() && entry.isCatchupAvailable() ? R.drawable.catchup_icon : 0;

            int resId = isLongProgram()
                ? (entry.recording != null && entry.recording.isActive == 1 ? R.drawable.epg_program_rec : 0)
                : 0;

            // A reminder icon takes the end slot over the recording icon.
            if (isLongProgram() && entry.schedule != null) {
                resId = R.drawable.reminder_icon;
            }
            title.setCompoundDrawablePadding(iconPadding);
            title.setCompoundDrawablesRelativeWithIntrinsicBounds(catchupResId, 0, resId, 0);
            // Measures with unspecified size so the title's size includes the new text and icons
            // before the next layout.
            title.measure(0, 0);

            if (epg.settings.preferences.getBoolean("show_program_guide_shimmer", false)) {
                // The one-shot listener removes itself on the first layout, then starts the
                // shimmer after a random 0 to 30 second delay; a detached view has no handler, so
                // nothing is posted.
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (getHandler() != null) {
                            getHandler().postDelayed(shimmerRunnable, new Random().nextInt(30000));
                        }
                    }
                });
            }
        }
    }

    /**
     * Shimmers only while durationMillis minus sortKey is at least 15 minutes, and skips starting
     * a new run while the shimmer is visible. The sweep starts 400 px before the left edge and
     * lasts program hours times a random 3 to 20 second delay, so a 2 hour program with a 10 s
     * delay sweeps for 20 s. It posts itself again after up to 30 s, and stops once the condition
     * fails or the view is detached.
     */
    public final Runnable shimmerRunnable = new Runnable() {
        @Override
        public void run() {
            View shimmer = ProgramItemView.this.shimmer;
            ProgramEntry entry = ProgramItemView.this.entry;

            if (entry != null && entry.program != null && (entry.program.durationMillis - entry.program.sortKey) >= shimmerInterval) {
                if (shimmer.getVisibility() != View.VISIBLE) {
                    int shimmerDelay = 3000 + new Random().nextInt(17000);

                    TranslateAnimation shimmerAnimation = new TranslateAnimation(Animation.ABSOLUTE, -400, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                    shimmerAnimation.setInterpolator(new LinearInterpolator());
                    shimmerAnimation.setDuration((long) ((float)(entry.endTime - entry.startTime) / TimeUnit.HOURS.toMillis(1) * shimmerDelay));
                    shimmer.startAnimation(shimmerAnimation);
                    shimmerAnimation.setAnimationListener(new ProgramAnimationListener(ProgramItemView.this));
                }

                if (getHandler() != null) {
                    getHandler().postDelayed(ProgramItemView.this.shimmerRunnable, new Random().nextInt(30000));
                }
            }
        }
    };
}
