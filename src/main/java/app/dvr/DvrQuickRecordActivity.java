/*
 * Activity whose creation only runs the base activity setup and then shows the quick-record layout
 * as its content.
 */
package app.dvr;

import android.os.Bundle;

import se.quanotec.sparkle.R;
import app.settings.BaseActivity;

public final class DvrQuickRecordActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvr_quick_record);
    }
}
