package app.epg;

import android.view.View;

import se.elvinix.tvlibrary.core.ui.view.PlaybackControlsPresenter;
import se.quanotec.sparkle.TermsOfUseActivity;

/**
 * Kind 0 closes TermsOfUseActivity. Any other kind treats target as a PlaybackViewHolder.
 */
public final class ClickActionListener implements View.OnClickListener {

    /*
    0: TermsOfUseActivity
    1: PlaybackControlsPresenter.PlaybackViewHolder
     */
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
            default:
                PlaybackControlsPresenter.PlaybackViewHolder holder = (PlaybackControlsPresenter.PlaybackViewHolder) target;
                // The static field is created once from the clicked view's context and reused by
                // later clicks.
                if(se.quanotec.sparkle.R == null) {
                    se.quanotec.sparkle.R = new androidx.leanback.widget.PlaybackControlsRow.PlayPauseAction(v.getContext());
                }
                // When E is null, the click does nothing further.
                if(holder.E != null) {
                    holder.E.q0(holder, se.quanotec.sparkle.R, holder, holder.v);
                }
                break;
        }
    }
}
