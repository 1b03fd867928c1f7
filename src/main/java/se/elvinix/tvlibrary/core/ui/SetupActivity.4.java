package se.elvinix.tvlibrary.core.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;
import app.ui.FullscreenActivity;
import app.epg2.EpgSource;
import app.epg2.EventListener;
import app.epg2.InputSource;
import app.iptv.model.Channel;
import app.iptv.model.GenreIndex;
import app.iptv.model.RequestParams;
import app.iptv.model.Tag;
import se.quanotec.sparkle.R;
import app.settings2.DeviceUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Hosts the setup screens below. Each one is a guided step that gets the source settings through
 * its arguments under "arg_source_settings".
 */
public class SetupActivity extends FullscreenActivity
{
    /**
     * Shows information about one source. It is loaded asynchronously, and a back button is the
     * only control.
     */
    public static class ChannelSetupFragment extends GuidedStepSupportFragment
    {
        /**
         * Kept apart from the ids of the information rows: 0 to 3 for fixed rows and 1000 upward
         * for header rows.
         */
        private final static long ACTION_BACK = 101;

        public SourceSettings sourceSettings;

        @Override
        public GuidanceStylist.Guidance S1(Bundle savedInstanceState)
        {
            GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(sourceSettings.template.title, S0(R.string.setup_information_description), DeviceUtils.getAppName(M0(), false), null);
            return guidance;
        }

        @Override
        public void R1(ArrayList actions)
        {
            GuidedAction.Builder builder = new GuidedAction.Builder(M0());
            builder.b = ACTION_BACK;
            builder.l(R.string.setup_button_back);
            // The back button stays inactive until the source information has been loaded
            builder.k(0, 16);
            builder.k(0, 32);
            actions.add(builder.m());
        }

        @Override
        public void T1(GuidedAction action)
        {
            if (action.a == ACTION_BACK)
            {
                Q0().R();
            }
        }

        public ChannelSetupFragment()
        {

        }

        @Override
        public void d1(Bundle savedInstanceState)
        {
            x.getInt("sync_internal", 0);
            // The arguments must carry "arg_source_settings". The source and the title in S1 both
            // rely on it.
            sourceSettings = (SourceSettings) x.getParcelable("arg_source_settings");
            super.d1(savedInstanceState);
            final FragmentManager fragmentManager = Q0();
            final BackStackTag fragment = new BackStackTag();
            // This fragment stays on the back stack while loading runs. The callback removes it
            // again whatever the result is.
            FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, fragment, null, 1).g(false);
            EpgSource epgSource = sourceSettings.createInput(M0(), null, false);
            final Activity hostActivity = M0();
            epgSource.loadSchedules(new EventListener<RequestParams>()
            {
                @Override
                public void onEvent(int event, RequestParams info)
                {
                    // The result is dropped when the screen is no longer shown
                    if (hostActivity.isDestroyed() || hostActivity.isFinishing() || !X0())
                    {
                        Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
                        return;
                    }
                    androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
                    transaction.i(fragment);
                    transaction.g(true);
                    // Only event 0 with a non-null result counts as success. Any other event, or a
                    // null result, shows the single error row with id 3.
                    if (event == 0 && info != null)
                    {
                        // The request fields are reused as carriers: body holds the language,
                        // method the timezone and url the version.
                        String language = info.body;
                        String timezone = info.method;
                        String version = info.url;
                        // Each fixed row is added only when its value is non-null. They are added
                        // in the order version (id 0), timezone (id 1), language (id 2).
                        if (version != null)
                        {
                            GuidedAction.Builder builder = new GuidedAction.Builder(M0());
                            builder.b = 0L;
                            builder.l(R.string.setup_information_version);
                            builder.d = version;
                            builder.f(true);
                            builder.g(true);
                            v0.add(builder.m());
                        }
                        if (timezone != null)
                        {
                            GuidedAction.Builder builder = new GuidedAction.Builder(M0());
                            builder.b = 1L;
                            builder.l(R.string.setup_information_timezone);
                            builder.d = timezone;
                            builder.f(true);
                            builder.g(true);
                            v0.add(builder.m());
                        }
                        if (language != null)
                        {
                            GuidedAction.Builder builder = new GuidedAction.Builder(M0());
                            builder.b = 2L;
                            builder.l(R.string.setup_information_language);
                            builder.d = language;
                            builder.f(true);
                            builder.g(true);
                            v0.add(builder.m());
                        }
                        Map<String, String> headers = info.headers;
                        if (headers != null)
                        {
                            // Header rows take ids from 1000 upward. The index only moves on for
                            // rows actually added, so headers a="x", b="" and c="y" give ids 1000
                            // and 1001.
                            int index = 1000;
                            for (Map.Entry<String, String> entry : headers.entrySet())
                            {
                                // Entries with a null key or an empty value are skipped.
                                if (entry.getKey() != null && !TextUtils.isEmpty(entry.getValue()))
                                {
                                    GuidedAction.Builder builder = new GuidedAction.Builder(M0());
                                    builder.b = index;
                                    builder.c = entry.getKey();
                                    builder.d = entry.getValue();
                                    builder.f(true);
                                    builder.g(true);
                                    v0.add(builder.m());
                                    index++;
                                }
                            }
                        }
                    }
                    else
                    {
                        GuidedAction.Builder builder = new GuidedAction.Builder(M0());
                        builder.b = 3L;
                        builder.l(R.string.setup_information_error);
                        builder.d(R.string.setup_information_error_description);
                        builder.f(true);
                        builder.g(true);
                        v0.add(builder.m());
                    }
                    // The back button is updated on both the success and the error path, after the
                    // result rows have been added.
                    GuidedAction action = H1(ACTION_BACK);
                    if (action != null)
                    {
                        action.h(true);
                        action.j(true);
                        // UI updates are posted to the main looper, whatever thread delivers the
                        // event.
                        new Handler(Looper.getMainLooper()).post(() -> notifyButtonActionChanged(findButtonActionPosition(ACTION_BACK)));
                    }
                    new Handler(Looper.getMainLooper()).post(() -> setActions(v0));
                }
            });
        }
    }

    /**
     * Sorts by label only, so genres appear in the order of their translated names. The code plays
     * no part, and equal labels compare as 0.
     */
    public static final class SortEntry implements Comparable
    {
        public final String code;
        public final String label;

        public SortEntry(String code, String label)
        {
            this.code = code;
            this.label = label;
        }

        @Override
        public final int compareTo(Object o2)
        {
            SortEntry s1 = this;
            // Comparing with anything other than a SortEntry throws ClassCastException.
            SortEntry s2 = (SortEntry)o2;
            return s1.label.compareTo(s2.label);
        }
    }

    /**
     * Lists the channel groups for one genre. A fully checked group is stored as a tag, and a
     * partly checked group as separate channel entries.
     */
    public static class CategoryMapFragment extends GuidedStepSupportFragment
    {
        private final static long ACTION_BACK = 101;
        /**
         * The toggle entry is always the first sub-entry of a group. Its id is the size of the
         * still empty list, which is 0.
         */
        private final static long ACTION_TOGGLE_GROUP = 0;

        public ArrayList groupList;
        public long selectedGroupId;
        public SortEntry genre;
        public TreeMap<Tag, List<Channel>> groupMap;
        public GenreIndex categoryStore;
        public final ArrayMap<Integer, Tag> groupTags = new ArrayMap<>();
        public final ArrayMap<Integer, ArrayMap<Integer, Channel>> groupChannels = new ArrayMap<>();

        // Returns the checked channel entries of a group, without the toggle entry
        public static ArrayList<GuidedAction> getCheckedSubActions(GuidedAction group)
        {
            ArrayList<GuidedAction> checked = new ArrayList<>();
            for (GuidedAction subAction : (ArrayList<GuidedAction>) group.o)
            {
                if (subAction.a > 0L && subAction.d())
                {
                    checked.add(subAction);
                }
            }
            return checked;
        }

        @Override
        public void O1(ArrayList actions)
        {
            // Group ids start at 10000 so they never clash with the back action or the sub-entry
            // ids. The same id keys groupTags and groupChannels.
            int groupId = 10000;
            for (Map.Entry<Tag, List<Channel>> entry : groupMap.entrySet())
            {
                Tag tag = entry.getKey();
                // Only the groups in the group list are shown, or all of them when the list is empty
                boolean shown = false;
                // Items of groupList must be Tags and are matched by id. groupList must not be
                // null.
                for (Object item : groupList)
                {
                    if (((Tag) item).getId().equals(tag.getId()))
                    {
                        shown = true;
                        break;
                    }
                }
                if (!shown && groupList.size() != 0)
                {
                    continue;
                }
                ArrayList<GuidedAction> subActions = new ArrayList<>();
                GuidedAction.Builder toggleBuilder = new GuidedAction.Builder(M0());
                toggleBuilder.b = subActions.size();
                toggleBuilder.l(R.string.setup_set_categories_map_toggle_group);
                subActions.add(toggleBuilder.m());
                ArrayMap<Integer, Channel> channelsById = new ArrayMap<>();
                boolean partial = false;
                for (Channel channel : entry.getValue())
                {
                    // The key is the position of the channel's entry, which equals that entry's
                    // id. For example, the toggle is 0, the first channel 1 and the second 2. This
                    // lets the checked entries be looked up in X1.
                    channelsById.put(subActions.size(), channel);
                    GenreIndex.Mapping mapping = categoryStore.getMapping(genre.code);
                    boolean tagSelected = mapping != null && categoryStore.getMapping(genre.code).getTag(entry.getKey().getId()) != null;
                    boolean channelSelected = categoryStore.getMapping(genre.code) != null && categoryStore.getMapping(genre.code).getChannel(channel.getUid()) != null;
                    // One individually mapped channel is enough for the partial icon. A mapped
                    // group tag overrides it with the selected icon.
                    partial |= channelSelected;
                    GuidedAction.Builder builder = new GuidedAction.Builder(M0());
                    builder.b = subActions.size();
                    builder.c = channel.getTitle();
                    builder.b(-1);
                    // A channel shows as checked when either its whole group or the channel itself
                    // is mapped to the genre.
                    builder.c(tagSelected || channelSelected);
                    subActions.add(builder.m());
                }
                GuidedAction.Builder groupBuilder = new GuidedAction.Builder(M0());
                groupBuilder.b = groupId;
                groupBuilder.c = entry.getKey().getName();
                groupBuilder.i(categoryStore.getMapping(genre.code) != null && categoryStore.getMapping(genre.code).getTag(entry.getKey().getId()) != null
                        ? R.drawable.checkbox_selected
                        : partial ? R.drawable.checkbox_partial
                        : R.drawable.checkbox_unselected);
                groupBuilder.k = subActions;
                actions.add(groupBuilder.m());
                groupTags.put(groupId, entry.getKey());
                groupChannels.put(groupId, channelsById);
                groupId++;
            }
        }

        @Override
        public void R1(ArrayList actions)
        {
            GuidedAction.Builder builder = new GuidedAction.Builder(M0());
            builder.b = ACTION_BACK;
            builder.l(R.string.setup_button_back);
            builder.f(true);
            actions.add(builder.m());
        }

        @Override
        public GuidanceStylist.Guidance S1(Bundle savedInstanceState)
        {
            GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(genre.label, S0(R.string.setup_set_categories_map_description), DeviceUtils.getAppName(M0(), false), null);
            return guidance;
        }

        @Override
        public void T1(GuidedAction action)
        {
            FragmentManager fragmentManager = J;
            if (action.a == ACTION_BACK)
            {
                fragmentManager.R();
                return;
            }
            if (action.c())
            {
                // Remembers the group so that X1 can tell which group a sub-entry belongs to.
                selectedGroupId = action.a;
            }
        }

        @Override
        public boolean X1(GuidedAction action)
        {
            GuidedAction group = F1(selectedGroupId);
            if (group != null)
            {
                if (action.a == ACTION_TOGGLE_GROUP)
                {
                    // Checks all channels unless all of them are checked already
                    boolean checkAll = getCheckedSubActions(group).size() != group.o.size() - 1;
                    for (GuidedAction subAction : (ArrayList<GuidedAction>) group.o)
                    {
                        // The toggle entry is set as well, but its id of 0 keeps it out of every
                        // count.
                        subAction.i(checkAll ? 1 : 0, 1);
                    }
                    if (checkAll)
                    {
                        // The per-channel entries are replaced by one tag, so a fully checked
                        // group is stored only once.
                        for (GuidedAction checked : getCheckedSubActions(group))
                        {
                            Channel channel = groupChannels.get((int) group.a).get((int) checked.a);
                            categoryStore.removeChannel(genre.code, groupTags.get((int) group.a).getId(), channel.getUid());
                        }
                        categoryStore.addTag(genre.code, groupTags.get((int) group.a).getId());
                        group.b = M0().getDrawable(R.drawable.checkbox_selected);
                    }
                    else
                    {
                        categoryStore.removeTag(genre.code, groupTags.get((int) group.a).getId());
                        group.b = M0().getDrawable(R.drawable.checkbox_unselected);
                    }
                }
                else if (action.d())
                {
                    if (getCheckedSubActions(group).size() == group.o.size() - 1)
                    {
                        // All channels are checked, so the whole group is selected
                        for (GuidedAction checked : getCheckedSubActions(group))
                        {
                            Channel channel = groupChannels.get((int) group.a).get((int) checked.a);
                            categoryStore.removeChannel(genre.code, groupTags.get((int) group.a).getId(), channel.getUid());
                        }
                        categoryStore.addTag(genre.code, groupTags.get((int) group.a).getId());
                        group.b = M0().getDrawable(R.drawable.checkbox_selected);
                    }
                    else
                    {
                        // Checking one channel while others stay unchecked stores just that
                        // channel and marks the group as partial.
                        Channel channel = groupChannels.get((int) group.a).get((int) action.a);
                        categoryStore.addChannel(genre.code, groupTags.get((int) group.a).getId(), channel.getUid());
                        group.b = M0().getDrawable(R.drawable.checkbox_partial);
                    }
                }
                else if (getCheckedSubActions(group).size() == 0)
                {
                    Channel channel = groupChannels.get((int) group.a).get((int) action.a);
                    categoryStore.removeChannel(genre.code, groupTags.get((int) group.a).getId(), channel.getUid());
                    group.b = M0().getDrawable(R.drawable.checkbox_unselected);
                }
                else
                {
                    // This is reached after an uncheck while other channels stay checked. Each
                    // remaining checked channel is stored on its own, and the group shows as
                    // partial.
                    for (GuidedAction checked : getCheckedSubActions(group))
                    {
                        Channel channel = groupChannels.get((int) group.a).get((int) checked.a);
                        categoryStore.addChannel(genre.code, groupTags.get((int) group.a).getId(), channel.getUid());
                    }
                    group.b = M0().getDrawable(R.drawable.checkbox_partial);
                }
                M1(G1(group.a));
            }
            return action.n != -1;
        }

        @Override
        public void d1(Bundle savedInstanceState)
        {
            x.getInt("sync_internal", 0);
            SourceSettings sourceSettings = (SourceSettings) x.getParcelable("arg_source_settings");
            super.d1(savedInstanceState);
        }
    }

    /**
     * Lists the genres to map groups and channels to. Done writes the edited store back to the
     * settings, and Cancel only leaves the step.
     */
    public static class ChannelSelectionStep extends GuidedStepSupportFragment
    {
        /**
         * These differ from the genre rows, whose ids start at 200.
         */
        private final static long ACTION_NEXT = 102;
        private final static long ACTION_CANCEL = 104;

        public int syncInternal;
        public SourceSettings sourceSettings;
        public GenreIndex categoryStore;
        public ArrayList groupList;
        public TreeMap<Tag, List<Channel>> groupMap;
        public ArrayList<SortEntry> genres;

        @Override
        public GuidanceStylist.Guidance S1(Bundle savedInstanceState)
        {
            GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(S0(R.string.setup_set_categories), S0(R.string.setup_set_categories_genre_description), DeviceUtils.getAppName(M0(), false), null);
            return guidance;
        }

        @Override
        public void R1(ArrayList actions)
        {
            GuidedAction.Builder builder = new GuidedAction.Builder(M0());
            builder.b = ACTION_NEXT;
            builder.l(R.string.setup_button_done);
            builder.f(true);
            actions.add(builder.m());
            builder = new GuidedAction.Builder(M0());
            builder.b = ACTION_CANCEL;
            builder.l(R.string.setup_button_cancel);
            builder.f(true);
            actions.add(builder.m());
        }

        @Override
        public void O1(ArrayList actions)
        {
            // The list is built once and then kept, so returning to this step keeps the same
            // order.
            if (genres == null)
            {
                genres = new ArrayList<>();
                genres.add(new SortEntry("ANIMAL_WILDLIFE", S0(R.string.recording_browse_genre_animal_wildlife)));
                genres.add(new SortEntry("ARTS", S0(R.string.recording_browse_genre_arts)));
                genres.add(new SortEntry("COMEDY", S0(R.string.recording_browse_genre_comedy)));
                genres.add(new SortEntry("DRAMA", S0(R.string.recording_browse_genre_drama)));
                genres.add(new SortEntry("EDUCATION", S0(R.string.recording_browse_genre_education)));
                genres.add(new SortEntry("ENTERTAINMENT", S0(R.string.recording_browse_genre_entertainment)));
                genres.add(new SortEntry("FAMILY_KIDS", S0(R.string.recording_browse_genre_family_kids)));
                genres.add(new SortEntry("GAMING", S0(R.string.recording_browse_genre_gaming)));
                genres.add(new SortEntry("LIFE_STYLE", S0(R.string.recording_browse_genre_life_style)));
                genres.add(new SortEntry("MOVIES", S0(R.string.recording_browse_genre_movies)));
                genres.add(new SortEntry("MUSIC", S0(R.string.recording_browse_genre_music)));
                genres.add(new SortEntry("NEWS", S0(R.string.recording_browse_genre_news)));
                genres.add(new SortEntry("PREMIER", S0(R.string.recording_browse_genre_premier)));
                genres.add(new SortEntry("SHOPPING", S0(R.string.recording_browse_genre_shopping)));
                genres.add(new SortEntry("SPORTS", S0(R.string.recording_browse_genre_sports)));
                genres.add(new SortEntry("TECH_SCIENCE", S0(R.string.recording_browse_genre_tech_science)));
                genres.add(new SortEntry("TRAVEL", S0(R.string.recording_browse_genre_travel)));
                Collections.sort(genres);
            }
            // Genre rows are numbered from 200 in sorted order. Clicks are matched by label, not
            // by this id.
            int id = 200;
            for (SortEntry sort : genres)
            {
                GuidedAction.Builder builder = new GuidedAction.Builder(M0());
                builder.b = id++;
                builder.c = sort.label;
                actions.add(builder.m());
            }
        }

        @Override
        public void T1(GuidedAction action)
        {
            final FragmentManager fragmentManager = J;
            long id = action.a;
            if (id == ACTION_NEXT)
            {
                // Only Done assigns the working store to extraSettings. Cancel pops the step
                // without assigning it.
                sourceSettings.extraSettings = categoryStore;
                fragmentManager.R();
                return;
            }
            if (id == ACTION_CANCEL)
            {
                fragmentManager.R();
                return;
            }
            for (final SortEntry genre : genres)
            {
                // If two genres shared a label, only the first would ever open.
                if (action.c.equals(genre.label))
                {
                    Bundle args = new Bundle();
                    args.putInt("sync_internal", syncInternal);
                    args.putParcelable("arg_source_settings", sourceSettings);
                    CategoryMapFragment fragment = new CategoryMapFragment();
                    fragment.y1(args);
                    fragment.genre = genre;
                    // These are passed as references, not through the bundle, so the child screen
                    // edits the same store this step holds.
                    fragment.groupMap = groupMap;
                    fragment.categoryStore = categoryStore;
                    fragment.groupList = groupList;
                    GuidedStepSupportFragment.C1(fragmentManager, fragment);
                    break;
                }
            }
        }

        public ChannelSelectionStep()
        {

        }

        @Override
        public void d1(Bundle savedInstanceState)
        {
            syncInternal = x.getInt("sync_internal", 0);
            sourceSettings = (SourceSettings) x.getParcelable("arg_source_settings");
            // The working store comes from extraSettings.copy(), so extraSettings must not be null
            // here.
            categoryStore = sourceSettings.extraSettings.copy();
            super.d1(savedInstanceState);
        }
    }

    /**
     * Iterates in insertion order.
     */
    public static final LinkedHashMap<Integer, InputSource> sourceSettingsById = new LinkedHashMap<>();

    public SourcesFragment sourcesFragment;

}
