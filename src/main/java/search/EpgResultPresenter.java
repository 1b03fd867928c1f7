package search;

import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

import epg.Channel;

/**
 * A card for an XMLTV channel found by the EPG search: its name, its id and its icon.
 */
public final class EpgResultPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView card = new ImageCardView(parent.getContext());
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        int size = parent.getResources().getDimensionPixelSize(se.quanotec.sparkle.R.dimen.logotype_thumbnail_max_width);
        card.setMainImageDimensions(size, size);
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Channel channel = (Channel) item;
        ImageCardView card = (ImageCardView) viewHolder.view;
        card.setTitleText(channel.name);
        card.setContentText(channel.id);
        card.setMainImage(null);
        if (channel.icon != null && channel.icon.src != null) {
            Glide.with(card.getContext()).load(channel.icon.src).fitCenter().into(card.getMainImageView());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView card = (ImageCardView) viewHolder.view;
        Glide.with(card.getContext()).clear(card.getMainImageView());
        card.setMainImage(null);
    }
}
