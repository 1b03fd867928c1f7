/*
 * Uses the shown summary as the preference's only value store: setText forwards each value to the
 * change listener, and the listeners in this package set the summary on accepted values. getText
 * reads that summary back to prefill the edit dialog, while getSummary swaps in a fallback or a
 * mask for display.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.quanotec.sparkle.R;

// An EditTextPreference that shows its value (or a fallback text, optionally masked) as summary
// and can open the logotype dialog instead of the edit dialog
public class SummaryEditPreference extends EditTextPreference {

    /**
     * When non-null, a click opens the logotype dialog instead of the text editor.
     */
    public EditorHolder logotypeEditor;
    /**
     * Shown when the stored summary is empty; it may be null.
     */
    public String emptySummary;
    /**
     * When true, any non-empty summary shows as five asterisks, whatever its length.
     */
    public boolean masked;

    public SummaryEditPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SummaryEditPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SummaryEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryEditPreference(Context context) {
        super(context);
    }

    @Override
    public final void setText(String restoreValue) {
        // Nothing is stored here, so a refused change leaves both text and summary as they were.
        callChangeListener(restoreValue);
    }

    @Override
    public final String getText() {
        // Reads the raw summary, not the masked one, so editing a masked value starts from its
        // real text.
        if (super.getSummary() != null)
            return super.getSummary().toString();
        return super.getText();
    }

    @Override
    public final CharSequence getSummary() {
        if (TextUtils.isEmpty(super.getSummary()))
            return emptySummary;
        else if (masked)
            return "*****";
        else
            return super.getSummary();
    }

    @Override
    public final void onClick() {
        // The dialog carries two buttons with the values edit_logotype_browse and
        // edit_logotype_edit and is started from the editor fragment with request code 1.
        if (logotypeEditor != null) {
            Context context = logotypeEditor.editor.requireActivity();
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra(
                    "dialog_description",
                    context.getString(R.string.channel_edit_logotype_dialog));
            intent.putExtra(
                    "dialog_button_1_text",
                    context.getString(R.string.channel_edit_logotype_dialog_browse));
            intent.putExtra(
                    "dialog_button_1_value",
                    "edit_logotype_browse");
            intent.putExtra(
                    "dialog_button_2_text",
                    context.getString(R.string.channel_edit_logotype_dialog_edit));
            intent.putExtra(
                    "dialog_button_2_value",
                    "edit_logotype_edit");
            logotypeEditor.editor.startActivityForResult(intent, 1);
        } else
            super.onClick();
    }
}
