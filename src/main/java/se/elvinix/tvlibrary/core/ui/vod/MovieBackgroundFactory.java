package se.elvinix.tvlibrary.core.ui.vod;

import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

/** Makes the full-size, center-cropped image views of the movie background switcher. */
public final class MovieBackgroundFactory implements ViewSwitcher.ViewFactory {
    public final View layoutView;

    public MovieBackgroundFactory(View layoutView) {
        this.layoutView = layoutView;
    }

    @Override
    public View makeView() {
        ImageView imageView = new ImageView(layoutView.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new ImageSwitcher.LayoutParams(
                ImageSwitcher.LayoutParams.MATCH_PARENT, ImageSwitcher.LayoutParams.MATCH_PARENT));
        return imageView;
    }
}
