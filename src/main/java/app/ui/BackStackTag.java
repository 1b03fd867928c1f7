package app.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * Progress fragment laid over the content while work runs; it takes the clicks and keys meant for
 * the screen below. With a dimmed background (the default) the screen behind is darkened.
 */
public class BackStackTag extends Fragment {
    public final boolean dimBackground;
    /** Status text to show once the view exists. */
    public String pendingStatus;

    public BackStackTag() {
        this(true);
    }

    public BackStackTag(boolean dimBackground) {
        this.dimBackground = dimBackground;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        if (dimBackground) {
            layout.setBackgroundColor(Color.argb(160, 0, 0, 0));
        }
        layout.setClickable(true);
        layout.setFocusable(true);
        ProgressBar progressBar = new ProgressBar(inflater.getContext());
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // A status line under the progress (e.g. a sign-in code); text set before the view
        // existed is shown from pendingStatus.
        android.widget.TextView status = new android.widget.TextView(inflater.getContext());
        status.setId(se.quanotec.sparkle.R.id.status);
        status.setGravity(Gravity.CENTER);
        status.setText(pendingStatus);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        statusParams.topMargin = 160;
        layout.addView(status, statusParams);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.requestFocus();
    }
}
