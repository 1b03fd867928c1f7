// Stand-in for androidx.leanback.preference.LeanbackEditTextPreferenceDialogFragmentCompat
// (leanback-preference is not served on Maven Central): a full-screen page with the preference
// title, message and an EditText (android.R.id.edit); the done key stores the text through the
// preference and closes the page.
package androidx.leanback.preference;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.DialogPreference;
import androidx.preference.EditTextPreference;

public class LeanbackEditTextPreferenceDialogFragmentCompat extends Fragment {
    public static final String ARG_KEY = "key";

    public static LeanbackEditTextPreferenceDialogFragmentCompat newInstance(String key) {
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        LeanbackEditTextPreferenceDialogFragmentCompat fragment = new LeanbackEditTextPreferenceDialogFragmentCompat();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The preference of the key argument, looked up in the target fragment
     */
    public DialogPreference getPreference() {
        Fragment target = getTargetFragment();
        if (target instanceof DialogPreference.TargetFragment && getArguments() != null) {
            return ((DialogPreference.TargetFragment) target).findPreference(getArguments().getString(ARG_KEY));
        }
        return null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        DialogPreference preference = getPreference();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        CharSequence title = preference != null ? preference.getDialogTitle() : null;
        if (TextUtils.isEmpty(title) && preference != null) {
            title = preference.getTitle();
        }
        TextView titleView = new TextView(inflater.getContext());
        titleView.setId(android.R.id.title);
        titleView.setText(title);
        root.addView(titleView);
        CharSequence message = preference != null ? preference.getDialogMessage() : null;
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(inflater.getContext());
            messageView.setId(android.R.id.message);
            messageView.setText(message);
            root.addView(messageView);
        }
        EditText editText = new EditText(inflater.getContext());
        editText.setId(android.R.id.edit);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (preference instanceof EditTextPreference) {
            editText.setText(((EditTextPreference) preference).getText());
        }
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_UP
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    commit(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        root.addView(editText);
        return root;
    }

    /**
     * Store the value when the preference's change listener accepts it, then close the page
     */
    public void commit(String value) {
        DialogPreference preference = getPreference();
        if (preference instanceof EditTextPreference && preference.callChangeListener(value)) {
            ((EditTextPreference) preference).setText(value);
        }
        getParentFragmentManager().popBackStack();
    }
}
