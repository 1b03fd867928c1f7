/*
 * Shows an account-sharing error page whose title has the numeric error code appended. The
 * activity reads the code from the "error_key" long extra, defaulting to 0, and builds the
 * fragment with it. The menu's Close action goes back to AboutActivity, clearing the screens above
 * it.
 */
package se.elvinix.tvlibrary.core.ui.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;

import java.util.Locale;

import se.quanotec.sparkle.R;

public class ShareAccountErrorActivity extends androidx.appcompat.app.AppCompatActivity {

    public static final class ShareAccountErrorFragment extends androidx.preference.PreferenceFragmentCompat {

        /**
         * The code appended to the error title; 0 when the extra is missing or the default
         * constructor ran.
         */
        public final long errorCode;

        public ShareAccountErrorFragment(long errorCode) {
            this.errorCode = errorCode;
        }

        /**
         * Used when the fragment manager recreates the fragment, e.g. after a rotation. The
         * activity's onCreate then puts a fragment with the intent's code in its place.
         */
        public ShareAccountErrorFragment() {
            this(0);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            this.addPreferencesFromResource(R.xml.mobile_share_account_error);
            Preference share_error = this.findPreference("share_error");
            if (share_error != null) {
                // Appends the code to the title from the XML; for example, title T and code 7 give
                // "T (7)". The default locale formats the number.
                share_error.setTitle(String.format(Locale.getDefault(), "%s (%d)", share_error.getTitle(), this.errorCode));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mobile_activity_share_account);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);

        Intent intent = this.getIntent();
        // A missing "error_key" extra gives 0, which is then shown as "(0)".
        long errorCode = intent.getLongExtra("error_key", 0);
        FragmentManager FragmentManager = this.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = FragmentManager.beginTransaction();
        // A fragment with the intent's code replaces whatever the fragment manager restored, so
        // the shown code always comes from the current intent.
        fragmentTransaction.replace(R.id.mobile_activity_share_account_container, new ShareAccountErrorFragment(errorCode), null);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.mobile_share_account_error, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            // Up only goes back; returning false skips the superclass.
            return false;
        }
        if (item.getItemId() == R.id.action_close) {
            Intent intent = new Intent(this, AboutActivity.class);
            // CLEAR_TOP closes the activities above an existing AboutActivity in the task, so the
            // sharing screens leave the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
