/*
 * Draws a seek bar as a grey track, a white progress span, a dark buffer span and a white knob.
 * Every value setter clamps to 0..max and calls updateLayout. updateLayout also runs on focus and
 * size changes and turns the values into rectangles and a knob position, which onDraw only paints.
 * With livePosition set, the progress span ends at the live point and the buffer span ends there
 * too.
 */
package se.elvinix.tvlibrary.core.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import se.quanotec.sparkle.R;

public class PlaybackTimeline extends View {

    public static abstract class SeekListener {
    }

    /**
     * Upper end of every value; setMax does not re-clamp the others, so set it before them.
     */
    public int max;
    public int progress;
    public int bufferedProgress;
    /**
     * These three are null when absent; updateLayout maps null to -1 and tests with >= 0.
     */
    public Integer livePosition;
    public Integer catchupBuffer;
    public Integer timeshiftBuffer;
    public final RectF trackRect = new RectF();
    public final RectF progressRect = new RectF();
    public final RectF bufferRect = new RectF();
    public final Paint trackPaint;
    public final Paint progressPaint;
    public final Paint bufferPaint;
    public final Paint knobPaint;
    public int knobX;
    public int barHeight;
    public int activeBarHeight;
    public int activeRadius;

    public PlaybackTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bufferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setWillNotDraw(false);
        trackPaint.setColor(Color.GRAY);
        progressPaint.setColor(Color.WHITE);
        bufferPaint.setColor(Color.DKGRAY);
        knobPaint.setColor(Color.WHITE);
        barHeight = context.getResources().getDimensionPixelSize(R.dimen.lb_playback_transport_progressbar_bar_height);
        activeBarHeight = context.getResources().getDimensionPixelSize(R.dimen.lb_playback_transport_progressbar_active_bar_height);
        activeRadius = context.getResources().getDimensionPixelSize(R.dimen.lb_playback_transport_progressbar_active_radius);
    }

    @Override
    public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateLayout();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
    }

    public final void updateLayout() {
        // Bar height follows focus, and the bar is centred vertically. Example: view height 20 and
        // bar height 4 give top 8 and bottom 12. Both ends are inset by half the unfocused
        // barHeight, even when focused.
        int height = isFocused() ? activeBarHeight : barHeight;
        int width = getWidth();
        int barHSize = height;
        int barY = (getHeight() - barHSize) / 2;
        int barLeft = barHeight / 2 ;
        int barRight = width - barHeight / 2;
        int barTop = barY;
        int barBottom = getHeight() - barY;
        trackRect.set(barLeft, barTop, barRight, barBottom);

        int radius = isFocused() ? activeRadius: barHeight / 2;
        // Each value maps to value / max * width; max 0 makes these float ratios NaN or infinite
        // rather than throwing.
        float catchupX = catchupBuffer != null ?
                (((float) catchupBuffer / (float) max) * ((float) width))
                : -1;
        float progressX = (((float) progress / (float) max) * ((float) width));
        float bufferX = timeshiftBuffer != null ?
                (((float) timeshiftBuffer / (float) max) * ((float) width))
                : -1;
        float liveX = livePosition != null ?
                (((float) livePosition / (float) max) * ((float) width))
                : -1;

        // With a live position, the progress span runs from catchup (or from live when there is no
        // catchup) to live. Otherwise it runs from 0 to progress. Both are shifted by half the bar
        // height. Example: max 100, width 200, barHeight 4, catchup 20 and live 50 give 42 to 102;
        // without live, progress 25 gives 2 to 52.
        float progressLeft = barHeight / 2;
        if (liveX >= 0) {
            progressLeft += catchupX >= 0 ? catchupX : liveX;
        } else {
            progressLeft += 0;
        }
        float progressRight = barHeight / 2;
        if (liveX >= 0) {
            progressRight += liveX;
        } else {
            progressRight += progressX;
        }
        progressRect.set(progressLeft, barTop, progressRight, barBottom);

        // The buffer span runs from the timeshift point, or from live when there is none, to live,
        // with no inset. A timeshift past live gives an inverted rectangle that onDraw skips.
        // Example: the values above with timeshift 30 give 60 to 100.
        float bufferLeft = bufferX >= 0 ? bufferX : Math.max(0, liveX);
        float bufferRight = Math.max(0, liveX);
        bufferRect.set(bufferLeft, barTop, bufferRight, barBottom);

        // The knob follows progress even when a live position is set, offset by the
        // focus-dependent radius.
        knobX = radius + (int) progressX;

        // Requests a redraw so onDraw paints the new geometry.
        invalidate();
    }


    /**
     * Each dimension setter recomputes the layout at once.
     */
    public void setBarHeight(int barHeight) {
        this.barHeight = barHeight;
        updateLayout();
    }

    public void setActiveBarHeight(int barHeight) {
        this.activeBarHeight = barHeight;
        updateLayout();
    }

    public void setActiveRadius(int radius) {
        this.activeRadius = radius;
        updateLayout();
    }

    public void setAccessibilitySeekListener(SeekListener seekListener) {
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return PlaybackTimeline.class.getName();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The drawn knob radius is activeRadius when focused and half of it otherwise, which can
        // differ from the radius updateLayout used for the offset.
        int radius = isFocused() ? activeRadius : activeRadius / 2;
        canvas.drawRect(trackRect, trackPaint);
        // Empty or inverted spans are skipped; the knob is drawn last so it sits on top.
        if (progressRect.right > progressRect.left) {
            canvas.drawRect(progressRect, progressPaint);
        }
        if (bufferRect.right > bufferRect.left) {
            canvas.drawRect(bufferRect, bufferPaint);
        }
        canvas.drawCircle(knobX, getHeight() / 2, radius, knobPaint);
    }

    public int getBufferedProgress() {
        return bufferedProgress;
    }

    /**
     * This and the live position and timeshift getters return int, so unboxing throws
     * NullPointerException while the field is null.
     */
    public int getCatchupBuffer() {
        return catchupBuffer;
    }

    public int getLivePosition() {
        return livePosition;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public int getTimeshiftBuffer() {
        return timeshiftBuffer;
    }

    public void setBufferedProgress(int bufferedProgress) {
        if (bufferedProgress > max) {
            bufferedProgress = max;
        } else if (bufferedProgress < 0) {
            bufferedProgress = 0;
        }
        this.bufferedProgress = bufferedProgress;
        updateLayout();
    }

    /**
     * The nullable setters clamp only a non-null value; null clears the value and turns its effect
     * off.
     */
    public void setCatchupBuffer(Integer catchupBuffer) {
        if (catchupBuffer != null) {
            if (catchupBuffer > max) {
                catchupBuffer = max;
            } else if (catchupBuffer < 0) {
                catchupBuffer = 0;
            }
        }
        this.catchupBuffer = catchupBuffer;
        updateLayout();
    }

    public void setLivePosition(Integer livePosition) {
        if (livePosition != null) {
            if (livePosition > max) {
                livePosition = max;
            } else if (livePosition < 0) {
                livePosition = 0;
            }
        }
        this.livePosition = livePosition;
        updateLayout();
    }

    public void setMax(int max) {
        this.max = max;
        updateLayout();
    }

    public void setProgress(int progress) {
        if (progress > max) {
            progress = max;
        } else if (progress < 0) {
            progress = 0;
        }
        this.progress = progress;
        updateLayout();
    }

    public void setTimeshiftBuffer(Integer timeshiftBuffer) {
        if (timeshiftBuffer != null) {
            if (timeshiftBuffer > max) {
                timeshiftBuffer = max;
            } else if (timeshiftBuffer < 0) {
                timeshiftBuffer = 0;
            }
        }
        this.timeshiftBuffer = timeshiftBuffer;
        updateLayout();
    }

}
