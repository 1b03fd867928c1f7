package app.ui;

import android.os.Bundle;

/**
 * Base activity that hides the navigation bar when it is created.
 */
public abstract class FullscreenActivity extends androidx.fragment.app.FragmentActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flag 2 hides the navigation bar. It is not sticky, so user interaction brings the bar
        // back.
        this.findViewById(android.R.id.content).setSystemUiVisibility(2);
    }
}
