package se.elvinix.tvlibrary.core.ui.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.l0_2;

import se.quanotec.sparkle.R;

/**
 * Last step of account sharing. It shares its layout and container with the other sharing screens,
 * and its done action returns to AboutActivity.
 */
public class ShareAccountFinishedActivity extends f.c_2 {

    public static class ShareAccountFinishedFragment extends androidx.preference.b_2 {

        @Override
        public void F1(Bundle savedInstanceState, String rootKey) {
            this.C1(R.xml.mobile_share_account_finished);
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
        fragmentTransaction.e(R.id.mobile_activity_share_account_container, new ShareAccountFinishedFragment(), null);
        fragmentTransaction.g(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.mobile_share_account_finish, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            // Home returns false after going back, so super is not consulted.
            return false;
        }
        if (item.getItemId() == R.id.action_done) {
            Intent intent = new Intent(this, AboutActivity.class);
            // CLEAR_TOP with NEW_TASK brings back an existing AboutActivity and removes the
            // sharing steps above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
