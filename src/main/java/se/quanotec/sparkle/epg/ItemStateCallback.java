package se.quanotec.sparkle.epg;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.RequestListener;

/**
 * The listener of a row's logo preload: inner is the row and item its position, so the result can
 * be handed to the row as a payload update (see SetStateThreeRunnable, SetStateFourRunnable).
 */
public abstract class ItemStateCallback implements RequestListener<Drawable> {
    public final EpgChannelAdapter.ChannelViewHolder inner;
    public final int item;

    public ItemStateCallback(EpgChannelAdapter.ChannelViewHolder inner, int item) {
        this.inner = inner;
        this.item = item;
    }
}
