// Stand-in for androidx.leanback.preference.LeanbackListPreferenceDialogFragmentCompat
// (leanback-preference is not served on Maven Central): a full-screen page with the preference
// title and one row per entry, the chosen one marked; a click stores that entry's value through
// the preference and closes the page.
package androidx.leanback.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;

public class LeanbackListPreferenceDialogFragmentCompat extends Fragment {
    public static LeanbackListPreferenceDialogFragmentCompat newInstanceSingle(String key) {
        Bundle args = new Bundle(1);
        args.putString("key", key);
        LeanbackListPreferenceDialogFragmentCompat fragment = new LeanbackListPreferenceDialogFragmentCompat();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final ListPreference preference = (ListPreference) ((DialogPreference.TargetFragment) getTargetFragment())
                .findPreference(requireArguments().getString("key"));
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(inflater.getContext());
        title.setId(android.R.id.title);
        title.setText(preference.getDialogTitle() != null ? preference.getDialogTitle() : preference.getTitle());
        root.addView(title);
        CharSequence[] entries = preference.getEntries();
        for (int i = 0; i < entries.length; i++) {
            final String value = preference.getEntryValues()[i].toString();
            TextView row = new TextView(inflater.getContext());
            row.setText(entries[i]);
            row.setSelected(value.equals(preference.getValue()));
            row.setFocusable(true);
            row.setOnClickListener(v -> {
                if (preference.callChangeListener(value)) {
                    preference.setValue(value);
                }
                getParentFragmentManager().popBackStack();
            });
            root.addView(row);
        }
        return root;
    }
}
