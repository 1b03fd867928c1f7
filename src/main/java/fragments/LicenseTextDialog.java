package fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows the licence text given as the "LICENSE_TEXT" argument in a scrolling dialog.
 */
public class LicenseTextDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TextView text = new TextView(requireContext());
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(getArguments() != null ? getArguments().getString("LICENSE_TEXT") : null);
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(text);
        return new AlertDialog.Builder(requireContext())
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
