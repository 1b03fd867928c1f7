/*
 * Builds the header row view for a DVR item's details, shaped by a display mode fixed at
 * construction. Mode 0 is compact: a one-line title, a three-line ellipsized description and
 * hidden action buttons. Any other value gives a two-line title, up to ten unclipped description
 * lines and visible actions. The view holder looks up the header views and the three buttons once,
 * so binding code can fill them without further lookups.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.RowPresenter;

import se.quanotec.sparkle.R;

public class DvrDetailsPresenter extends RowPresenter {

    /**
     * Keeps direct references to the inflated header views. Binders such as the timer screen set
     * text, listeners and visibility on the action buttons.
     */
    public static final class DvrDetailsViewHolder extends RowPresenter.ViewHolder {
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView detailsView;
        public final ProgressBar progressView;
        public final Button action1Button;
        public final Button action2Button;
        public final Button action3Button;

        public DvrDetailsViewHolder(View view, int displayMode)
        {
            super(view);

            titleView = (TextView)view.findViewById(R.id.dvr_details_header_title);
            titleView.setMaxLines(displayMode == 0 ? 1 : 2);

            detailsView = (TextView)view.findViewById(R.id.dvr_details_header_details);
            progressView = (ProgressBar)view.findViewById(R.id.dvr_details_header_progress);
            descriptionView = (TextView)view.findViewById(R.id.dvr_details_header_description);
            // Only 0 selects the compact form; for example modes 1 and 2 both take the expanded
            // branch.
            if (displayMode == 0)
            {
                descriptionView.setMaxLines(3);
                descriptionView.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                descriptionView.setMaxLines(10);
                descriptionView.setEllipsize(null);
            }

            // In compact mode the whole action container is GONE, so a button a binder makes
            // VISIBLE still does not show.
            view.findViewById(R.id.dvr_details_header_actions).setVisibility(displayMode == 0 ? View.GONE : View.VISIBLE);
            action1Button = (Button)view.findViewById(R.id.dvr_details_button_action_1);
            action2Button = (Button)view.findViewById(R.id.dvr_details_button_action_2);
            action3Button = (Button)view.findViewById(R.id.dvr_details_button_action_3);
        }
    }

    public final int displayMode;

    public DvrDetailsPresenter(int displayMode) {
        // Without a header presenter these rows draw no row header, and with the select effect off
        // the row is not dimmed or brightened as focus moves.
        setHeaderPresenter(null);
        setSelectEffectEnabled(false);
        this.displayMode = displayMode;
    }

    @Override
    public final RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        // attachToRoot is false because the row container attaches the view itself.
        View dvrItemCardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dvr_item_details, parent, false);
        return new DvrDetailsViewHolder(dvrItemCardView, displayMode);
    }
}
