/*
 * One click listener serves two roles, chosen by the kind code. Kind 0 finishes the terms-of-use
 * activity, and any other kind forwards a play/pause action to the playback view holder's
 * item-click listener. target is cast to the type that kind implies, so a mismatched pair fails
 * with a ClassCastException at click time.
 */
package app.epg;

import android.view.View;

import se.elvinix.tvlibrary.core.ui.view.PlaybackControlsPresenter;
import se.quanotec.sparkle.TermsOfUseActivity;

public final class ClickActionListener implements View.OnClickListener {

    /*
    0: TermsOfUseActivity
    1: PlaybackControlsPresenter.PlaybackViewHolder
     */
    /** Created once from the first clicked view's context. */
    public static androidx.leanback.widget.PlaybackControlsRow.PlayPauseAction playPauseAction;

    public final int kind;
    public final Object target;

    public ClickActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (this.kind) {
            case 0:
                TermsOfUseActivity parent = (TermsOfUseActivity)target;
                parent.finish();
                break;
            // Every kind other than 0 lands here, not only kind 1.
            default:
                PlaybackControlsPresenter.PlaybackViewHolder holder = (PlaybackControlsPresenter.PlaybackViewHolder) target;
                if(playPauseAction == null) {
                    // The field is static, so one action instance is shared by all listeners of
                    // this class.
                    playPauseAction = new androidx.leanback.widget.PlaybackControlsRow.PlayPauseAction(v.getContext());
                }
                // Without a registered listener the click is ignored. The holder is passed as both
                // view-holder arguments, with its own row as the row.
                if(holder.getOnItemViewClickedListener() != null) {
                    holder.getOnItemViewClickedListener().onItemClicked(holder, playPauseAction, holder, holder.getRow());
                }
                break;
        }
    }
}
