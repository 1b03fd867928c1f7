/*
 * Lets the user pick a category for a channel and returns the choice to the caller. The activity
 * passes channel_id and result_action to a leanback settings fragment, which opens
 * CategorySelectorPreferenceFragment with the same values. That fragment loads the channel, lists
 * the entries of the channel's source whose category is known in the global or the source's custom
 * registry, and on a click sets a result intent carrying the entry's CategoryContract URI and the
 * channel id before finishing the activity.
 */
package se.quanotec.sparkle.epg;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;

import app.db.CategoryContract;
import app.db.ChannelContract;
import app.iptv.model.TagRegistry;
import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;
import app.catalog.provider.TvRepository;
import se.quanotec.sparkle.R;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.settings.UriHelper;

public class CategorySelectorActivity extends BaseActivity {

    /************************************************************************************************
     * Activity
     ***********************************************************************************************/

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing channel_id reads as 0; a missing result_action is null, and then no result is
        // set when a category is picked.
        long channelId = getIntent().getLongExtra("channel_id", 0);
        String resultAction = getIntent().getStringExtra("result_action");

        setContentView(R.layout.category_selector);

        CategorySelectorFragment catSelectFragment = new CategorySelectorFragment();
        Bundle args = new Bundle();
        args.putLong("channel_id", channelId);
        args.putString("result_action", resultAction);
        catSelectFragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.category_select, catSelectFragment, null);
        ft.commit();
    }

    /************************************************************************************************
     * Fragment.Class
     ***********************************************************************************************/

    public static class CategorySelectorFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat {

        /********************************************************************************************
         * Fragment.Method
         *******************************************************************************************/

        public final void prepareArguments(CategorySelectorPreferenceFragment fragment, String root) {
            // Each preference screen gets the XML resource, the subscreen key (null for the top
            // screen) and the channel id and result action forwarded from this fragment's
            // arguments.
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.category_selector);
            args.putString("root", root);
            args.putLong("channel_id", requireArguments().getLong("channel_id", 0));
            args.putString("result_action", requireArguments().getString("result_action"));
            fragment.setArguments(args);
        }

        @Override
        public final void onPreferenceStartInitialScreen() {
            CategorySelectorPreferenceFragment fragment = new CategorySelectorPreferenceFragment();
            prepareArguments(fragment, null);
            startPreferenceFragment(fragment);
        }

        @Override
        public final boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat preferenceFragment, PreferenceScreen preferenceScreen) {
            CategorySelectorPreferenceFragment fragment = new CategorySelectorPreferenceFragment();
            // A subscreen keeps the screen that opened it as its target fragment and is rooted at
            // the clicked screen's key.
            fragment.setTargetFragment(preferenceFragment, 0);
            prepareArguments(fragment, preferenceScreen.getKey());
            startPreferenceFragment(fragment);
            return true;
        }

        /********************************************************************************************
         * Fragment.Class
         *******************************************************************************************/

        public static class CategorySelectorPreferenceFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {

            /****************************************************************************************
             * Fragment.Method
             ***************************************************************************************/

            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                String root = requireArguments().getString("root", null);
                int resource = requireArguments().getInt("preferenceResource");
                long channelId = requireArguments().getLong("channel_id", 0);
                String resultAction = requireArguments().getString("result_action");
                // The XML rows are inflated first; the category rows are appended after them.
                if (root == null) {
                    addPreferencesFromResource(resource);
                } else {
                    setPreferencesFromResource(resource, root);
                }
                TvRepository tvRepository = new TvRepository(requireActivity());
                // If the channel is not found, the screen shows only the rows from the XML.
                Channel channel = tvRepository.getChannelInfo(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId));
                if (channel != null) {
                    // Loads the entries for the channel's source through a URI built by UriHelper.
                    ArrayList<ChannelEntry> channels = tvRepository.loadChannels(true,
                            UriHelper.buildChannelUri(channel.sourceId.intValue(), false, true, null));
                    TvSettings tvSettings = new TvSettings(requireActivity());
                    // Two registries are checked: the one stored for a null source and the one
                    // stored for this channel's source.
                    TagRegistry globalCategories = tvSettings.getCategoryCustom(null);
                    TagRegistry localCategories = tvSettings.getCategoryCustom(channel.sourceId.intValue());
                    // List the categories known globally or for the channel's source
                    for (ChannelEntry entry : channels) {
                        String channelId2 = entry.categoryId;
                        // An entry is listed when its category id is not the fixed excluded id and
                        // at least one of the two registries holds a tag for it.
                        if (!"8745f8b9-1532-4feb-9119-3f68393500a4".equals(channelId2) && ((
                                globalCategories != null && globalCategories.getTag(channelId2) != null) ||
                                (localCategories != null && localCategories.getTag(channelId2) != null))) {
                            Preference preference = new Preference(requireActivity());
                            // The key is built from the entry id, so every listed entry gets a
                            // distinct key.
                            preference.setKey("category_" + entry.id);
                            preference.setTitle(entry.name);
                            preference.setPersistent(false);
                            preference.setSelectable(true);
                            preference.setEnabled(true);
                            PreferenceScreen preferenceScreen = getPreferenceScreen();
                            // Copies the screen's layout so added rows look like the screen's own
                            // rows.
                            preference.setLayoutResource(preferenceScreen.getLayoutResource());
                            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public final boolean onPreferenceClick(Preference preference) {
                                    // The result intent uses result_action as its action and the
                                    // category URI as its data, so entry id 12 gives the
                                    // CategoryContract URI ending in /12, plus the original
                                    // channel_id extra.
                                    if (resultAction != null) {
                                        requireActivity().setResult(Activity.RESULT_OK, new Intent(resultAction, ContentUris.withAppendedId(CategoryContract.CONTENT_URI, entry.id))
                                                .putExtra("channel_id", channelId));
                                    }
                                    // The activity finishes after any pick, whether or not a
                                    // result was set.
                                    requireActivity().finish();
                                    return true;
                                }
                            });
                            preferenceScreen.addPreference(preference);
                        }
                    }
                }
            }
        }
    }
}
