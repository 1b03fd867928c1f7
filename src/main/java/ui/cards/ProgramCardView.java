/*
 * Card for a program entry showing time, title, duration and an image. Each setter writes to its
 * view and hides it with INVISIBLE when empty, so the layout keeps its space. setActive switches
 * the three texts between two theme colours, and animateAlpha rescales the views when the stored
 * value changes. The view fields are not assigned in the constructor, so the setters and setActive
 * do nothing until they are.
 */
package ui.cards;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import app.settings2.DeviceUtils;

import se.quanotec.sparkle.R;

public final class ProgramCardView extends androidx.leanback.widget.BaseCardView {

    /**
     * Last value applied by animateAlpha; it starts null, so the first call with any value
     * applies.
     */
    public Float alphaValue;

    public ImageView mImageView;
    public TextView mTimeText;
    public TextView mTitleText;
    public TextView mDurationText;

    public View mView;

    public ProgramCardView(Context context, int theme) {
        super(context, null, theme);
    }

    public final void animateAlpha(Float alphaValue) {
        // alphaValue must be non-null because equals is called on it. An equal value is skipped,
        // so the same scaling is never applied twice in a row.
        if (!alphaValue.equals(this.alphaValue)) {

            // The factor is derived from the previous and the new value. The new value is stored
            // only after it is applied, so each call scales relative to the last applied value.
            float viewAlpha = DeviceUtils.safeDivide(this.alphaValue, alphaValue);
            DeviceUtils.applyTextScale(viewAlpha, Arrays.asList(mView, mTimeText, mTitleText, mDurationText, mImageView));
            this.alphaValue = alphaValue;
        }
    }

    public void setActive(boolean isActive) {
        TextView titleView = mTitleText;
        TextView timeView = mTimeText;
        TextView durationView = mDurationText;
        if (timeView != null && titleView != null && durationView != null) {
            // Index 0 is the active colour and index 1 the inactive one, with white and dark gray
            // as fallbacks when the theme leaves them unset; the array is recycled after use.
            TypedArray colorAttrs = getContext().obtainStyledAttributes(new int[] { R.attr.onBrowseBackground, R.attr.onBrowseBackgroundSecondary });
            if (isActive) {
                timeView.setTextColor(colorAttrs.getColor(0, getResources().getColor(android.R.color.white)));
                titleView.setTextColor(colorAttrs.getColor(0, getResources().getColor(android.R.color.white)));
                durationView.setTextColor(colorAttrs.getColor(0, getResources().getColor(android.R.color.white)));
            }
            else {
                timeView.setTextColor(colorAttrs.getColor(1, getResources().getColor(android.R.color.darker_gray)));
                titleView.setTextColor(colorAttrs.getColor(1, getResources().getColor(android.R.color.darker_gray)));
                durationView.setTextColor(colorAttrs.getColor(1, getResources().getColor(android.R.color.darker_gray)));
            }
            colorAttrs.recycle();
        }
    }

    public void setDuration(CharSequence durationText) {
        if (mDurationText == null) {
            return;
        }
        mDurationText.setText(durationText);
        mDurationText.setVisibility(TextUtils.isEmpty(durationText) ? View.INVISIBLE : View.VISIBLE);
    }

    public void setImage(Drawable cardDrawable) {
        if (mImageView == null) {
            return;
        }
        mImageView.setImageDrawable(cardDrawable);
        mImageView.setVisibility(cardDrawable != null ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTime(CharSequence cardTime) {
        if (mTimeText == null) {
            return;
        }
        mTimeText.setText(cardTime);
        mTimeText.setVisibility(TextUtils.isEmpty(cardTime) ? View.INVISIBLE : View.VISIBLE);
    }

    public void setTitle(CharSequence cardTitle) {
        if (mTitleText == null) {
            return;
        }
        mTitleText.setText(cardTitle);
        mTitleText.setVisibility(TextUtils.isEmpty(cardTitle) ? View.INVISIBLE : View.VISIBLE);
    }
}
