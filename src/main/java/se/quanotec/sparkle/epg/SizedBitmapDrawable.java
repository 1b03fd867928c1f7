package se.quanotec.sparkle.epg;

import android.content.res.Resources;
import android.graphics.Bitmap;

import ui.cards.GradientBitmapDrawable;

/** Bitmap drawable without a gradient that also carries a width and a height.
  */
public final class SizedBitmapDrawable extends GradientBitmapDrawable {
  public SizedBitmapDrawable(Resources resources, Bitmap bitmap, int width, int height) {
    super(resources, bitmap);
    // Width and height are stored as given and need not match the bitmap's own size.
    this.width = width;
    this.height = height;
    // Cleared after the super call, so this drawable has no gradient.
    this.gradientShader = null;
  }
  public final int width;
  public final int height;
}
