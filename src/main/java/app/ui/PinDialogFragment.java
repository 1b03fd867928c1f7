/*
 * Dialog that takes a parental-control PIN and, depending on the mode fixed at construction,
 * either checks it against the stored PIN or saves it as the new one. onCreateView inflates the
 * layout, sets the title by mode, and routes both the OK button and a click on the PIN picker to
 * checkPin. checkPin reads or writes the parental_controls_pin entry in TvSettings' shared
 * preferences. A match notifies the listener and closes the dialog; a miss resets the picker and
 * shows a message.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.elvinix.tvlibrary.core.ui.PinPicker;
import se.quanotec.sparkle.R;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;

public class PinDialogFragment extends androidx.fragment.app.DialogFragment {
    public PinPicker pinPicker;
    public final int mode;
    public final PinResultListener listener;

    /**
     * The no-argument constructor, which the fragment framework uses when recreating the dialog,
     * gives enter mode with no listener.
     */
    public PinDialogFragment() {
        this(PIN_ENTER, null);
    }

    public PinDialogFragment(int mode, PinResultListener listener) {
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (androidx.fragment.app.FragmentManager.isLoggingEnabled(2)) {
            Log.d("FragmentManager", "Setting style and theme for DialogFragment " + this + " to 2, 0");
        }
        // Style 2 is DialogFragment.STYLE_NO_FRAME, so no frame is drawn around the layout, and
        // the theme is Theme_Panel.
        setStyle(2, android.R.style.Theme_Panel);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int visibility;
        View view = inflater.inflate(R.layout.pin_dialog, container, false);
        TextView title = view.findViewById(R.id.pin_title);
        int i = mode;
        // Any mode other than 1 or 2 keeps the title text from the layout.
        if (i == 1) {
            title.setText(R.string.settings_parental_controls_pin_dialog_enter);
        } else if (i == 2) {
            title.setText(R.string.settings_parental_controls_pin_dialog_change);
        }
        Button buttonOk = view.findViewById(R.id.button_ok);
        Context context = view.getContext();
        boolean allowIncompatible = DeviceUtils.allowIncompatible;
        // Navigation value 2 is Configuration.NAVIGATION_DPAD: with a D-pad the picker's own click
        // submits, so the OK button is hidden; every other navigation type shows it.
        if (context.getResources().getConfiguration().navigation == 2) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        buttonOk.setVisibility(visibility);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                PinDialogFragment.checkPin(PinDialogFragment.this, pinPicker.getPin());
            }
        });
        PinPicker p = view.findViewById(R.id.pin_picker);
        pinPicker = p;
        // A picker click submits the same way OK does, and it is the only way to submit when the
        // button is hidden.
        p.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                PinDialogFragment.checkPin(PinDialogFragment.this, pinPicker.getPin());
            }
        });
        return view;
    }

    /**
     * Static method that takes the dialog explicitly; a mode other than enter or change just
     * dismisses.
     */
    public static void checkPin(PinDialogFragment self, String pin) {
        int i = self.mode;
        if (i == PIN_ENTER) {
            boolean pinMatches = false;
            // An empty or null PIN never matches, so it is rejected without reading preferences.
            if (TextUtils.isEmpty(pin)) {
                pinMatches = false;
            } else {
                TvSettings tvSettings = new TvSettings(self.getActivity());
                SharedPreferences prefs = tvSettings.preferences;
                // When no PIN has been saved, the stored value falls back to 0000, so that is the
                // PIN accepted.
                String pinStored = prefs.getString("parental_controls_pin", "0000");
                pinMatches = pin.equals(pinStored);
            }
            if (pinMatches) {
                // The listener is notified before dismiss; with a null listener the dialog only
                // dismisses.
                if (self.listener != null) {
                    self.listener.onPinAccepted();
                }
                self.dismiss();
            } else {
                // On a wrong PIN, each column is set to 0, column 0 is selected, and focus moves
                // left one time fewer than the column count. Example: with 4 columns there are
                // three FOCUS_LEFT requests.
                PinPicker picker = self.pinPicker;
                int columns = picker.getColumnsCount();
                for (int k = 0; k < columns; k++) {
                    picker.setColumnValue(k, 0, false);
                }
                picker.setSelectedColumn(0);
                for (int k = 0; k < columns - 1; k++) {
                    picker.requestFocus(View.FOCUS_LEFT);
                }
                DeviceUtils.showMessage(self.getActivity(), self.getString(R.string.settings_parental_controls_pin_dialog_invalid), null);
            }
        } else if (i == PIN_CHANGE) {
            TvSettings settings = new TvSettings(self.getActivity());
            SharedPreferences prefs = settings.preferences;
            SharedPreferences.Editor editor = prefs.edit();
            // A null PIN removes the key, so later checks use the default again. apply() writes
            // asynchronously, so the confirmation appears without waiting for the write.
            if (pin != null) {
                editor.putString("parental_controls_pin", pin);
            } else {
                editor.remove("parental_controls_pin");
            }
            editor.apply();
            DeviceUtils.showMessage(self.getActivity(), self.getString(R.string.settings_parental_controls_pin_dialog_change_confirmation), null);
            self.dismiss();
        } else {
            self.dismiss();
        }
    }

    public interface PinResultListener {
        void onPinAccepted();
    }

    /**
     * Mode values; onCreateView compares against the literals 1 and 2, which must stay equal to
     * these.
     */
    private static final int PIN_CHANGE = 2;
    private static final int PIN_ENTER = 1;
}
