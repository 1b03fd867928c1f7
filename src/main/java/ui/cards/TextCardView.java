/*
 * A focusable card that inflates a layout holding a title text into itself. The title starts GONE,
 * and setTitleText shows it only for non-empty text, so an empty title takes no space.
 */
package ui.cards;

import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import se.quanotec.sparkle.R;

public final class TextCardView extends androidx.leanback.widget.BaseCardView {

    public final TextView titleText;

    public TextCardView(ContextThemeWrapper contextWrapper) {
        super(contextWrapper, null, R.attr.textCardViewStyle);

        this.setFocusable(true);
        // Focusable in touch mode as well, so it can take focus from touch input and not only from
        // key navigation.
        this.setFocusableInTouchMode(true);

        LayoutInflater.from(getContext()).inflate(R.layout.text_card_view, this);

        titleText = findViewById(R.id.title_text);
        titleText.setVisibility(View.GONE);
    }

    public void setTitleText(CharSequence titleText) {
        if (this.titleText == null) {
            return;
        }
        this.titleText.setText(titleText);
        this.titleText.setVisibility(TextUtils.isEmpty(titleText) ? GONE : VISIBLE);
    }
}
