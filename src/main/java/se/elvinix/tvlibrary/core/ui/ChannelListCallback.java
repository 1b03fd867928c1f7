/*
 * Turns an asynchronously delivered list of tags into checkable dialog options on the input
 * settings fragment. A tag is checked when its id is in the preselected id list, and checked tags
 * are also gathered in the fragment's selected-tag list. Their names become the description of the
 * fragment's action with id 2, and that action is then handed to a SelectActionRunnable posted on
 * the main thread.
 */
package se.elvinix.tvlibrary.core.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.epg2.ResultCallback;
import app.iptv.model.Tag;

import se.quanotec.sparkle.R;

public final class ChannelListCallback implements ResultCallback {
    public final SetupActivity.InputSettingsFragment fragment;
    public final FragmentActivity activity;
    /**
     * Ids of the tags to show as checked; contains compares them with each tag's getId using
     * equals.
     */
    public final List<String> selectedIds;

    public ChannelListCallback(SetupActivity.InputSettingsFragment inputSettingsFragment, FragmentActivity fragmentActivity, ArrayList arrayList) {
        this.fragment = inputSettingsFragment;
        this.activity = fragmentActivity;
        this.selectedIds = arrayList;
    }

    @Override // app.epg2.ResultCallback
    public final void onResult(Object obj) {
        List list = (List) obj;
        FragmentActivity fragmentActivity = this.activity;
        // Stops before any fragment list is touched when the host activity is going away, and logs
        // a warning instead.
        if (fragmentActivity.isDestroyed() || fragmentActivity.isFinishing()) {
            Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
            return;
        }
        // A null result leaves the lists and the description as they were; the selected-tag list
        // is cleared only when a list arrived.
        if (list != null) {
            SetupActivity.InputSettingsFragment inputSettingsFragment = this.fragment;
            ArrayList dialogChannelTags = inputSettingsFragment.dialogChannelTags;
            ArrayList dialogChannelTagOptions = inputSettingsFragment.mChannelTagOptions;
            dialogChannelTags.clear();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Tag tag = (Tag) it.next();
                // The map key and the option id are both the index the option is about to take in
                // the options list, so option id N leads back to the tag at key N. Starting from
                // an empty list, the first tag gets 0 and the second gets 1.
                inputSettingsFragment.mChannelTagOptionMap.put(dialogChannelTagOptions.size(), tag);
                GuidedAction.Builder builder = new GuidedAction.Builder(fragmentActivity);
                builder.id(dialogChannelTagOptions.size());
                builder.checkSetId(-1);
                builder.checked(this.selectedIds.contains(tag.getId()));
                builder.title(tag.getName());
                dialogChannelTagOptions.add(builder.build());
                if (this.selectedIds.contains(tag.getId())) {
                    dialogChannelTags.add(tag);
                }
            }
            // With no checked tags, the action's description is left unchanged.
            if (dialogChannelTags.size() > 0) {
                ArrayList arrayList = new ArrayList();
                Iterator it2 = dialogChannelTags.iterator();
                while (it2.hasNext()) {
                    arrayList.add(((Tag) it2.next()).getName());
                }
                GuidedAction action = inputSettingsFragment.findActionById(2L);
                if (action != null) {
                    if (arrayList.size() == 0) {
                        action.setDescription(inputSettingsFragment.getString(R.string.setup_input_settings_channeltag_default));
                    } else {
                        // For checked tags named News and Sports, the description becomes "News,
                        // Sports".
                        action.setDescription(TextUtils.join(", ", arrayList));
                    }
                    // The handler is bound to the main looper, so the runnable runs on the main
                    // thread whatever thread delivered the result.
                    new Handler(Looper.getMainLooper()).post(new SelectActionRunnable(this, action));
                }
            }
        }
    }
}
