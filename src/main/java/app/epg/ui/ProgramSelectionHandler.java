/*
 * Reacts to a new row being selected in the programme guide grid by moving the channel-name
 * highlight to the new row. When getEpgLayout() returns 1, it also moves the inline
 * programme-details panel from the previously focused row. If the earlier row is still in the
 * adapter, its visible panel is animated closed and the new row's details are shown, either at
 * once or 200 ms later depending on grid.repeating. Otherwise the new row's panel is opened
 * directly. In other layouts a shared details container is made visible. State lives in the
 * EpgController fields, and focusedView is updated last.
 */
package app.epg.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import se.quanotec.sparkle.R;
import se.quanotec.sparkle.epg.EpgController;
import se.quanotec.sparkle.epg.ProgramsRow;
import app.settings.TvSettings;

public final class ProgramSelectionHandler extends OnChildViewHolderSelectedListener {
    public final EpgController grid;

    public ProgramSelectionHandler(EpgController epgController) {
        super();
        grid = epgController;
    }

    @Override
    public final void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder childViewHolder, int position, int subposition) {

        View detailsContainer = grid.detailsContainer;
        Handler fadeHandler = grid.fadeHandler;
        TvSettings settings = grid.settings;

        // A null holder means nothing is selected, and reselecting the already focused view
        // changes nothing.
        if(childViewHolder != null) {
                View itemView = childViewHolder.itemView;
                if(itemView != grid.focusedView) {
                        // After a pause, the newly selected row's programmes are refreshed through
                        // a task posted to the row's view, and the paused flag is cleared.
                        if(grid.paused) {
                                ProgramsRow ts = (ProgramsRow)itemView.findViewById(R.id.programs_row);
                                Objects.requireNonNull(ts);
                                ts.post(new UpdateTask(0, ts));
                                grid.paused = false;
                        }

                        View oldView = grid.focusedView;
                        // The branch for a still-attached previous row leaves with break select,
                        // skipping the direct setup below; both paths end at the focusedView
                        // assignment.
                        select:
                        {
                                // The previously focused row is still attached: hand the selection over from it.
                                if(oldView != null && grid.epg.getChildAdapterPosition(oldView) != -1) {
                                        if(settings.getEpgLayout() == 1) {
                                                // Pending callbacks on fadeHandler are dropped and
                                                // running animators are ended, so their end
                                                // listeners run before new animations start.
                                                fadeHandler.removeCallbacksAndMessages(null);
                                                View previousView = grid.focusedView;
                                                if(grid.showAnimator != null) {
                                                        grid.showAnimator.end();
                                                        grid.showAnimator = null;
                                                }

                                                if(grid.detailsAnimator != null) {
                                                        grid.detailsAnimator.end();
                                                        grid.detailsAnimator = null;
                                                }

                                                EpgController.setChannelNameSelected(previousView, false);
                                                View detailsmaybe = previousView.findViewById(R.id.program_details);

                                                // Collapses only a panel that is currently shown.
                                                // The content fades to alpha 0 and slides back to
                                                // translation 0 over 100 ms, while the panel height
                                                // shrinks from getDetailsHeight() to 0 in a 100 ms
                                                // animation that starts after a 100 ms delay. The
                                                // whole collapse therefore takes about 200 ms.
                                                if(detailsmaybe != null && detailsmaybe.isShown()) {
                                                        View cv2 = detailsmaybe.findViewById(R.id.program_details_content);
                                                        PropertyValuesHolder a = PropertyValuesHolder.ofFloat(View.ALPHA, detailsmaybe.getAlpha(), 0f);
                                                        PropertyValuesHolder t = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, cv2.getTranslationY(), 0);
                                                        Animator ObjAnim1 = ObjectAnimator.ofPropertyValuesHolder(cv2, a, t);

                                                        ObjAnim1.setStartDelay(0L);
                                                        ObjAnim1.setDuration(100L);
                                                        ValueAnimator va_height = ValueAnimator.ofInt(grid.getDetailsHeight(), 0);
                                                        va_height.setStartDelay(100L);
                                                        va_height.setDuration(100L);
                                                        va_height.addListener(new ViewVisibilityAnimatorListener(cv2));
                                                        va_height.addUpdateListener(new HeightAnimatorUpdateListener(detailsmaybe));
                                                        grid.showAnimator = new AnimatorSet();
                                                        grid.showAnimator.playTogether(ObjAnim1, va_height);
                                                        grid.showAnimator.addListener(new CollapseAnimatorListener(grid, previousView));
                                                        grid.showAnimator.start();
                                                }

                                                // When not repeating, the new row's details appear
                                                // after 200 ms, the same length as the collapse
                                                // above; while repeating they are shown immediately.
                                                if(!grid.repeating) {
                                                        fadeHandler.postDelayed(new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                EpgController.showProgramDetails(ProgramSelectionHandler.this.grid, itemView);
                                                            }
                                                        }, 200L);
                                                        break select;
                                                }

                                                EpgController.showProgramDetails(grid, itemView);
                                                break select;
                                        }

                                        // Layouts other than 1 only move the channel-name
                                        // highlight from the old row to the new one.
                                        EpgController.setChannelNameSelected(grid.focusedView, false);
                                        EpgController.setChannelNameSelected(itemView, true);
                                        break select;
                                }

                                // Reached when there was no previous row or
                                // getChildAdapterPosition returned -1 for it, so nothing is
                                // animated.
                                if(settings.getEpgLayout() == 1) {
                                        View previousView = grid.focusedView;
                                        if(previousView != null) {
                                                View previousDetails = previousView.findViewById(R.id.program_details);
                                                if(previousDetails != null) {
                                                        // 8 is View.GONE and the 0 used below is
                                                        // View.VISIBLE; the old row's panel is hidden
                                                        // without animation.
                                                        previousDetails.setVisibility(8);
                                                }
                                        }

                                        View details = itemView.findViewById(R.id.program_details);
                                        if(details != null) {
                                                ViewGroup.LayoutParams layout_params = details.getLayoutParams();

                                                // The new panel opens at full height with fully
                                                // opaque content at once, without animating.
                                                layout_params.height = grid.getDetailsHeight();
                                                details.setLayoutParams(layout_params);
                                                details.setVisibility(0);
                                        }

                                        View details_content = itemView.findViewById(R.id.program_details_content);
                                        if(details_content != null) {
                                                details_content.setVisibility(0);
                                                details_content.setAlpha(1.0f);
                                        }

                                        if(settings.isEpgPreviewChannel()) {
                                                // Posted to a new Handler on the current thread's
                                                // looper, so the preview is scheduled only after
                                                // this callback returns.
                                                new Handler().post(() -> grid.schedulePreview(childViewHolder.itemView, 0));
                                        }
                                }
                                else if(detailsContainer.getVisibility() != 0) {
                                        // Reached in other layouts when the shared container is
                                        // not visible (0 is View.VISIBLE); it is shown on a later
                                        // pass of its message queue.
                                        detailsContainer.post(() -> detailsContainer.setVisibility(View.VISIBLE));
                                }

                                EpgController.setChannelNameSelected(itemView, true);
                                ((ProgramsRow)itemView.findViewById(R.id.programs_row)).onRowSelected();
                        }

                        // Assigned last so that every branch above still finds the old row in
                        // grid.focusedView.
                        grid.focusedView = itemView;
                }
        }
    }
}
