package browse;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import se.quanotec.sparkle.R;

/** Shows an empty card of the movie card size in a row whose items are not loaded yet. */
public final class PlaceholderPresenter extends Presenter {
    public final Context context;

    public PlaceholderPresenter(Context context) {
        this.context = context;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = new View(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(
                parent.getResources().getDimensionPixelSize(R.dimen.movie_image_card_width),
                parent.getResources().getDimensionPixelSize(R.dimen.movie_image_card_height)));
        return new Presenter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }
}
