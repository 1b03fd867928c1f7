/*
 * Dialog fragment that shows the LICENSE_TEXT argument in a scrolling TextView filling the whole
 * window. onCreate reads the argument, onCreateView builds the padded view, and onStart sizes the
 * window. Arguments must be set before onCreate, because getArguments is dereferenced there.
 */
package app.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import se.quanotec.sparkle.R;

/**
 * A dialog fragment that displays the license text passed in its arguments.
 */
public class LicenseFragment extends DialogFragment {
    /**
     * Stays null when the arguments have no LICENSE_TEXT; onCreateView then shows an empty string.
     */
    public String licenseText;
    public LicenseFragment() {
        licenseText=null;
    }
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        licenseText=getArguments().getString("LICENSE_TEXT");
    }
    @Override
    public final View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        TextView view=new TextView(getActivity());
        String licenseText=this.licenseText;
        if(licenseText==null) licenseText="";
        view.setText(licenseText);
        // ScrollingMovementMethod lets key presses scroll long text inside the TextView.
        view.setMovementMethod(new ScrollingMovementMethod());
        {
            Resources resources=this.getResources();
            int dim=R.dimen.vertical_overscan_safe_margin;
            int vertical=resources.getDimensionPixelSize(dim);
            int dim2=R.dimen.horizontal_overscan_safe_margin;
            // Applies overscan-safe margins: the vertical value at top and bottom, the horizontal
            // value at start and end.
            view.setPaddingRelative(resources.getDimensionPixelSize(dim2),vertical,resources.getDimensionPixelSize(dim2),vertical);
            return view;
        }
    }
    public final void onStart() {
        super.onStart();
        // Done in onStart because the dialog window exists by then; MATCH_PARENT on both axes
        // fills the screen.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        getDialog().setTitle("License title");
    }
}
