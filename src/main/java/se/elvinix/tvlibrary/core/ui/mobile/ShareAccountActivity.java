/*
 * Shows the first page of account sharing from a static preference XML inside a toolbar layout.
 * Its menu offers a Next action that opens ShareAccountSetupActivity. Up acts as Back.
 */
package se.elvinix.tvlibrary.core.ui.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import java.util.Stack;

import se.quanotec.sparkle.R;

public class ShareAccountActivity extends androidx.appcompat.app.AppCompatActivity {

    public ShareAccountActivity() {
        new Stack<>();
    }

    /**
     * Only inflates the share-account XML; it sets no listeners or values.
     */
    public static class ShareAccountFragment extends androidx.preference.PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            this.addPreferencesFromResource(R.xml.mobile_share_account);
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
        // replace puts a new fragment in the container each time the activity is created.
        fragmentTransaction.replace(R.id.mobile_activity_share_account_container, new ShareAccountFragment(), null);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.mobile_share_account, menu);
        // Returning true makes the inflated menu, including the Next action, appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            // Returning false after onBackPressed reports the Up item as not consumed here, and
            // the superclass is never asked.
            return false;
        }
        if (item.getItemId() == R.id.action_next) {
            // Next starts the setup screen without finishing this one, so Back returns here. The
            // item then still goes to the superclass.
            Intent intent = new Intent(this, ShareAccountSetupActivity.class);
            this.startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
