package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Starts a fragment transaction with one operation; the caller commits it.
 */
public final class FragmentTransactionAction {
    public static final int OP_ADD = 1;
    public static final int OP_REPLACE = 2;

    private FragmentTransactionAction() {
    }

    /**
     * Operation 1 adds the fragment to the container, 2 replaces what the container holds
     */
    public static FragmentTransaction addFragment(FragmentManager fragmentManager, int containerId, Fragment fragment, String tag, int operation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (operation == OP_REPLACE) {
            transaction.replace(containerId, fragment, tag);
        } else {
            transaction.add(containerId, fragment, tag);
        }
        return transaction;
    }
}
