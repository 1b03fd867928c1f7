/*
 * Card for video items built from an inflated layout. The constructor sizes the card from
 * imageCardViewStyle attributes, reads whether content text may show, hides every overlay and text
 * view, and applies the text scale from TvSettings. Callers then fill it through setters, each
 * toggling its view between VISIBLE and GONE. setOverlayVisible controls the logo and gradient
 * together, while setMainImage only toggles a gradient that is not GONE.
 */
package ui.cards;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

import app.settings.TvSettings;
import app.settings2.DeviceUtils;

import se.quanotec.sparkle.R;

import styles.CardViewStyleable;

public final class VideoCardView extends RelativeLayout {
  public final ImageView mainImage;
  public final ImageView logoImage;
  public final ProgressBar progressBar;
  public final View watchedBadge;
  public final View imageGradient;
  public final View outline;
  public final TextView titleText;
  public final TextView contentText;

  /**
   * Read from the first entry of CardViewStyleable.ATTRS, defaulting to false; when false, content
   * text never shows whatever text is set.
   */
  public final boolean showContentText;

  public VideoCardView(ContextThemeWrapper contextWrapper) {
    super(contextWrapper, null, R.attr.imageCardViewStyle);

    setFocusable(true);
    setFocusableInTouchMode(true);

    View.inflate(contextWrapper, R.layout.video_card_view, this);

    // Width and height come from the style and default to WRAP_CONTENT when it does not set them.
    TypedArray cardAttrs = contextWrapper.obtainStyledAttributes(null, new int[] { android.R.attr.layout_width, android.R.attr.layout_height }, R.attr.imageCardViewStyle, 0);
    try {
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cardAttrs.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT), cardAttrs.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT));
      setLayoutParams(layoutParams);
    }
    finally {
      // Recycled in finally, so the TypedArray is released even if building the layout params
      // throws.
      cardAttrs.recycle();
    }

    cardAttrs = getContext().obtainStyledAttributes(null, CardViewStyleable.ATTRS, R.attr.imageCardViewStyle, 0);
    this.showContentText = cardAttrs.getBoolean(0, false);
    cardAttrs.recycle();

    View container = findViewById(R.id.container);
    container.setClipToOutline(true);
    this.mainImage = findViewById(R.id.image);
    this.imageGradient = findViewById(R.id.image_gradient);
    this.imageGradient.setVisibility(View.GONE);
    this.watchedBadge = findViewById(R.id.watched);
    this.watchedBadge.setVisibility(View.GONE);
    this.logoImage = findViewById(R.id.logo);
    this.logoImage.setVisibility(View.GONE);
    this.progressBar = findViewById(R.id.progress);
    this.progressBar.setVisibility(View.GONE);
    this.outline = findViewById(R.id.outline);
    this.titleText = findViewById(R.id.title_text);
    this.titleText.setVisibility(View.GONE);
    this.contentText = findViewById(R.id.content_text);
    this.contentText.setVisibility(View.GONE);

    // Called while currentAlpha is still null, so the stored text scale is always applied to the
    // title and content text at construction.
    animateAlpha(new TvSettings(contextWrapper).getTextScale());
  }

  public final void setOverlayVisible(boolean visible) {
    final int overlayVisibility = visible ? View.VISIBLE : View.GONE;
    if (this.logoImage != null) {
      this.logoImage.setVisibility(overlayVisibility);
    }
    if (this.imageGradient != null) {
      this.imageGradient.setVisibility(overlayVisibility);
    }
  }

  public Float currentAlpha;

  public final void animateAlpha(Float alphaValue) {
    if (!alphaValue.equals(this.currentAlpha)) {
      // The factor is derived from the previous and new value; only the title and content text are
      // rescaled here.
      float viewAlpha = DeviceUtils.safeDivide(this.currentAlpha, alphaValue);
      DeviceUtils.applyTextScale(viewAlpha, Arrays.asList(this.titleText, this.contentText));
      this.currentAlpha = alphaValue;
    }
  }

  public ImageView getLogoImageView() {
    return this.logoImage;
  }

  public final ImageView getMainImageView() {
    return this.mainImage;
  }

  public void setAccentColor(Integer color) {
    if (this.outline == null) {
      return;
    }
    Drawable background = this.outline.getBackground();
    background.mutate();
    if (color != null) {
      // Given a colour, the outline is tinted only in the one state listed; passing null removes
      // the tint.
      ColorStateList colorList = new ColorStateList(new int[][] { new int[] { 16842913 } }, new int[] { color });
      this.outline.setBackgroundTintList(colorList);
    }
    else {
      this.outline.setBackgroundTintList(null);
    }

    int defaultColor;
    // The fallback colour is the theme's onBrowseBackgroundSecondary, or opaque gray 0xFF888888 if
    // unset.
    try (TypedArray colorAttrs = getContext().obtainStyledAttributes(new int[] { R.attr.onBrowseBackgroundSecondary })) {
      defaultColor = colorAttrs.getColor(0, 0xFF888888);
    }
    // The empty state set matches every state, so it must come last. The listed state gets the
    // accent, or the fallback when color is null, and all other states get the fallback.
    ColorStateList colorList = new ColorStateList(new int[][] { new int[] { 16842913 }, new int[0] }, new int[] { color != null ? color : defaultColor, defaultColor });
    this.contentText.setTextColor(colorList);
  }

  public void setContentText(CharSequence contentText) {
    if (this.contentText == null) {
      return;
    }
    this.contentText.setText(contentText);
    // Hidden when the style disables content text or the text is empty; the text is stored either
    // way.
    this.contentText.setVisibility(!this.showContentText || TextUtils.isEmpty(contentText) ? View.GONE : View.VISIBLE);
  }

  public void setMainImage(Drawable drawable) {
    if (this.mainImage == null) {
      return;
    }
    this.mainImage.setImageDrawable(drawable);

    // A GONE gradient was hidden through setOverlayVisible and is left alone; otherwise it follows
    // the image, INVISIBLE with no drawable and VISIBLE with one.
    if (drawable == null) {
      // INVISIBLE rather than GONE keeps the image's space in the layout while no drawable is set.
      this.mainImage.setVisibility(View.INVISIBLE);
      if (this.imageGradient != null && this.imageGradient.getVisibility() != View.GONE) {
        this.imageGradient.setVisibility(View.INVISIBLE);
      }
    }
    else {
      this.mainImage.setVisibility(View.VISIBLE);
      if (this.imageGradient != null && this.imageGradient.getVisibility() != View.GONE) {
        this.imageGradient.setVisibility(View.VISIBLE);
      }
    }
  }

  public void setMainImageAdjustViewBounds(boolean adjustViewBounds) {
    if (this.mainImage == null) {
      return;
    }
    this.mainImage.setAdjustViewBounds(adjustViewBounds);
  }

  public void setProgressBar(Integer progress) {
    if (this.progressBar == null) {
      return;
    }

    // Null hides the bar; any other value goes to setProgress and shows the bar.
    if (progress == null) {
      this.progressBar.setVisibility(View.GONE);
    } else {
      this.progressBar.setProgress(progress);
      this.progressBar.setVisibility(View.VISIBLE);
    }
  }

  public void setTitleText(CharSequence titleText) {
    if (this.titleText == null) {
      return;
    }
    this.titleText.setText(titleText);
    this.titleText.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);
  }

  public void setWatched(boolean watched) {
    if (this.watchedBadge == null) {
      return;
    }

    if (watched) {
      this.watchedBadge.setVisibility(View.VISIBLE);
    }
    else {
      this.watchedBadge.setVisibility(View.GONE);
    }
  }
}
