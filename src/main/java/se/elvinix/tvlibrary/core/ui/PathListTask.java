/*
 * Turns the finished listing of one network path into guided action rows for the browse fragment.
 * Folders come first, then the entries of list 1, then (in select mode 1 only) the files of list 2
 * that pass the extension filter. Each group is sorted case-insensitively and appended to the
 * shared rows list with ids counting up from 1000. The list is then set on the fragment, and
 * buttons 102 and 104 are refreshed. A null result instead shows a connection error and pops the
 * back stack.
 */
package se.elvinix.tvlibrary.core.ui;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidedAction;

import app.settings2.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import se.quanotec.sparkle.R;

public final class PathListTask extends PathSelectorActivity.NetworkBrowseFragment.ShareHostListTask {
    public final PathSelectorActivity.NetworkBrowseFragment activity;
    public final FragmentActivity context;
    public final List rows;

    /**
     * The first context goes to the base task; context2 is the one kept and checked for
     * destruction in onPostExecute.
     */
    public PathListTask(PathSelectorActivity.NetworkBrowseFragment activity, FragmentActivity context, String path, FragmentActivity context2, List rows) {
        super(context, path);
        this.activity = activity;
        this.context = context2;
        this.rows = rows;
    }

    @Override
    public void onPostExecute(Object result) {
        Map<Integer, List<String>> results = (Map<Integer, List<String>>) result;
        // This can run after the user has left, and touching a detached fragment would throw, so
        // the result is dropped.
        if (context.isDestroyed() || !activity.isAdded()) {
            Log.w("se.elvinix.tvlibrary.core.ui.PathSelectorActivity", "Activity was destroyed before async task was finished");
            return;
        }

        if (results != null) {
            List<String> folders = results.get(0);
            List<String> files = results.get(1);
            ArrayList<String> filteredFiles = new ArrayList<>();
            if (activity.selectMode == 1) {
                for (String file : results.get(2)) {
                    // A null filter accepts every file. Otherwise the name needs a dot and the
                    // text after the last dot must be in the filter: "clip.mkv" is tested as
                    // "mkv", "a.tar.gz" as "gz", and "README" is rejected.
                    if (activity.fileFilter == null || (file.lastIndexOf(".") != -1 && activity.fileFilter.contains(file.substring(file.lastIndexOf(".") + 1)))) {
                        filteredFiles.add(file);
                    }
                }
            }
            // With no folders, ".." is appended to the files list so it still gets a row. Because
            // '.' sorts before letters and digits, it lands first among those rows.
            if (folders.size() == 0) {
                files.add("..");
            }
            Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
            Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
            Collections.sort(filteredFiles, String.CASE_INSENSITIVE_ORDER);
            // Ids start at 1000 and rise by one per row across all three loops without resetting.
            // With 2 folders and 3 files, the folders get 1000 and 1001 and the files 1002 to
            // 1004.
            int index = 1000;
            for (CharSequence folder : folders) {
                GuidedAction.Builder builder = new GuidedAction.Builder(activity.requireActivity());
                builder.id(index);
                builder.icon(R.drawable.folder);
                builder.title((String) folder);
                rows.add(builder.build());

                // Force UI update
                final int finalIndex = index;
                new Handler(Looper.getMainLooper()).post(new FolderAddedNotifier(this, finalIndex));

                index++;
            }
            for (String file : files) {
                GuidedAction.Builder builder = new GuidedAction.Builder(activity.requireActivity());
                builder.id(index);
                builder.icon(R.drawable.folder);
                builder.title(file);
                rows.add(builder.build());

                // Force UI update
                final int finalIndex = index;
                new Handler(Looper.getMainLooper()).post(new DirectoryAddedNotifier(this, finalIndex));

                index++;
            }
            for (String file : filteredFiles) {
                // Filtered files get no icon, unlike the rows built in the two loops above.
                GuidedAction row = new GuidedAction.Builder(context).id(index).title(file).build();
                rows.add(row);

                // Force UI update
                final int finalIndex = index;
                new Handler(Looper.getMainLooper()).post(new FileAddedNotifier(this, finalIndex));

                index++;
            }
            // The fragment receives the rows list as passed in, plus every row appended above.
            activity.setActions(rows);

            // The title shows the current path everywhere except in the overlay activity.
            if (!(activity.requireActivity() instanceof PathSelectorActivity.PathSelectorOverlayActivity)) {
                activity.getGuidanceStylist().getTitleView().setText(activity.currentPath + "");
            }

            if (activity.selectMode == 0) {
                GuidedAction row = activity.findButtonActionById(102L);
                if (row != null) {
                    row.setEnabled(Uri.parse(activity.currentPath).getPathSegments().size() > 1);
                    row.setFocusable(Uri.parse(activity.currentPath).getPathSegments().size() > 1);

                    // Force UI update
                    new Handler(Looper.getMainLooper()).post(new ParentRowUpdater(this, row));
                }
            }

            // Button 104 is enabled in every select mode once a listing succeeds.
            GuidedAction row = activity.findButtonActionById(104L);
            if (row != null) {
                row.setEnabled(true);
                row.setFocusable(true);

                // Force UI update
                new Handler(Looper.getMainLooper()).post(new ActionRowUpdater(this, row));
            }
        } else {
            DeviceUtils.showMessage(activity.requireActivity(), activity.getString(R.string.setup_error_validation_connection_error), null);

            try {
                // popBackStack throws once state is saved, so it is skipped in that case. An
                // IllegalStateException from a detached fragment is swallowed, so the error
                // message still stands.
                if (!activity.getParentFragmentManager().isStateSaved()) {
                    activity.getParentFragmentManager().popBackStack();
                }
            } catch (IllegalStateException e) {
                // Fragment may no longer be attached
            }
        }
    }
}
