/*
 * Shows the final page of account sharing from a static preference XML, in the same layout as the
 * other sharing screens. The menu's Done action returns to AboutActivity and clears the sharing
 * screens above it. Up acts as Back.
 */
package se.elvinix.tvlibrary.core.ui.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import se.quanotec.sparkle.R;

public class ShareAccountFinishedActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Only inflates the finished-page XML; it sets no listeners or values.
     */
    public static class ShareAccountFinishedFragment extends androidx.preference.PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            this.addPreferencesFromResource(R.xml.mobile_share_account_finished);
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

        FragmentManager FragmentManager = this.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = FragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mobile_activity_share_account_container, new ShareAccountFinishedFragment(), null);
        // replace puts a new fragment in the shared container each time the activity is created.
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.mobile_share_account_finish, menu);
        // The finish menu with its Done action is inflated before the superclass result is
        // returned.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            // Returning false after going back means the superclass never handles Up.
            return false;
        }
        if (item.getItemId() == R.id.action_done) {
            Intent intent = new Intent(this, AboutActivity.class);
            // CLEAR_TOP with NEW_TASK brings AboutActivity forward and closes every activity above
            // it. As a result, the whole sharing flow leaves the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
