package se.elvinix.tvlibrary.core.ui.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.l0_2;

import java.util.Stack;

import se.quanotec.sparkle.R;

/**
 * First step of account sharing. The next action opens ShareAccountSetupActivity.
 */
public class ShareAccountActivity extends f.c_2 {

    public ShareAccountActivity() {
        new Stack<>();
    }

    public static class ShareAccountFragment extends androidx.preference.b_2 {

        @Override
        public void F1(Bundle savedInstanceState, String rootKey) {
            this.C1(R.xml.mobile_share_account);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mobile_activity_share_account);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.E(toolbar);
        f.a_2 actionBar = this.D();
        actionBar.m(true);
        actionBar = this.D();
        actionBar.n();
        actionBar = this.D();
        actionBar.o();

        l0_2 FragmentManager = this.y();
        androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(FragmentManager);
        fragmentTransaction.e(R.id.mobile_activity_share_account_container, new ShareAccountFragment(), null);
        fragmentTransaction.g(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.mobile_share_account, menu);
        // Returns true without calling super, so the inflated menu is shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back and returns false, so super is not consulted.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return false;
        }
        if (item.getItemId() == R.id.action_next) {
            Intent intent = new Intent(this, ShareAccountSetupActivity.class);
            // This activity is not finished, so back from setup returns here.
            this.startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
