/*
 * A GuidedAction whose description shows its edit title in masked form, or a fallback text when
 * the title is empty.
 */
package se.elvinix.tvlibrary.core.ui;

import android.content.Context;
import android.text.TextUtils;

import androidx.leanback.widget.GuidedAction;

import app.settings2.DeviceUtils;

public final class TextAction extends GuidedAction {
    public String fallbackText;

    public abstract static class TextActionBaseBuilder<B extends TextActionBaseBuilder<B>> extends GuidedAction.BuilderBase<B> {
        /**
         * A public field set directly, with no builder method; build copies it into fallbackText.
         */
        public String text;

        public TextActionBaseBuilder(Context context) {
            super(context);
        }
    }

    public static final class TextActionBuilder extends TextActionBaseBuilder<TextActionBuilder> {
        public TextActionBuilder(Context context) {
            super(context);
        }

        public final TextAction build() {
            TextAction textAction = new TextAction();
            // applyValues runs first so that displayText sees the edit title and input type. The
            // description then reflects their state at build time and replaces any description set
            // on the builder.
            super.applyValues(textAction);
            textAction.fallbackText = text;
            textAction.setDescription(textAction.displayText());
            return textAction;
        }
    }

    public final CharSequence displayText() {
        CharSequence charSequence = getEditTitle();
        if (!TextUtils.isEmpty(charSequence)) {
            // Password inputs are never shown in clear text
            if ((getInputType() & 128) != 0) {
                return "*****";
            }
            return DeviceUtils.maskCredentials(charSequence.toString());
        }
        if (!TextUtils.isEmpty(this.fallbackText)) {
            return this.fallbackText;
        }
        // When both texts are empty, the result is an empty string, never null.
        return "";
    }
}
