/*
 * Routes edit text preferences on a leanback settings screen to a custom dialog, and lets every
 * other preference use the default handling. onPreferenceDisplayDialog builds the dialog with the
 * preference key and the caller as its target fragment. The dialog's onStart then attaches
 * EnterKeyListener to the edit field and posts ShowSoftInputTask to focus it and request the
 * keyboard.
 */
package app.ui;

import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The BaseEditTextPreferenceFragment:
 * Shows edit text preferences in a dialog that submits on the enter key
 * and opens the soft keyboard.
 */
public abstract class BaseEditTextPreferenceFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat {
	public final boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller,Preference preference) {
		if (preference instanceof EditTextPreference) {
			// A null caller throws before any dialog fragment is built.
			if (caller == null) {
				throw new IllegalArgumentException("Cannot display dialog for preference " + preference + ", Caller must not be null!");
			}
			String key=preference.getKey();
			// The dialog finds its preference through the "key" argument, so this must be the
			// preference's own key.
			Bundle bundle=new Bundle(1);
			bundle.putString("key",key);
			Fragment attached=new EditTextPreferenceDialog();
			attached.setArguments(bundle);
			// The target fragment links the dialog back to the preference screen that asked for
			// it.
			attached.setTargetFragment(caller,0);
			startImmersiveFragment(attached);
			// Returning true marks the request as handled, so the superclass does not show its own
			// dialog as well.
			return true;
		}

		return super.onPreferenceDisplayDialog(caller, preference);
	}

	public static class EditTextPreferenceDialog extends androidx.leanback.preference.LeanbackEditTextPreferenceDialogFragmentCompat {
		public final void onStart() {
			super.onStart();
			final EditText editText=(EditText)getView().findViewById(android.R.id.edit);
			editText.setOnKeyListener(new EnterKeyListener(editText));
			final androidx.fragment.app.FragmentActivity activity=getActivity();
			// Posting runs ShowSoftInputTask kind 0 after the current message, once the field is
			// in place; with no activity the keyboard is not requested.
			if(activity!=null) editText.post(new ShowSoftInputTask(activity,0,editText));
		}
	}
}
