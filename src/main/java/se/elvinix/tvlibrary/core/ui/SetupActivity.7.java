package se.elvinix.tvlibrary.core.ui;
import android.os.Bundle;

import androidx.fragment.app.k0_2;
import app.ui.FullscreenActivity;
import java.util.ArrayList;
import app.iptv.model.StreamSource;
import se.elvinix.utils.LibUtils;
import app.settings2.DeviceUtils;

public class SetupActivity extends FullscreenActivity
{
    public SourcesFragment sourcesFragment;

    /**
     * Guided step listing the EPG sources of one source. Action ids: 0 is "add", 100 is next, 101
     * is back, and 1000 + i is the EPG source at list index i. Sub-action ids 0, 1 and 2 are edit,
     * toggle and remove; they reuse 0 but are handled in X1, not here.
     */
    public static class InputSettingsFragment extends androidx.leanback.app.g_2
    {
        public SourceSettings sourceSettings;
        public int syncInternal;
        public long selectedActionId;

        @Override
        public final void R1(ArrayList actions)
        {
            androidx.leanback.widget.s_2.a_2 nextBuilder = new androidx.leanback.widget.s_2.a_2(M0());
            nextBuilder.b = 100L;
            nextBuilder.l(se.quanotec.sparkle.R.string.setup_button_next);
            actions.add(nextBuilder.m());
            androidx.leanback.widget.s_2.a_2 backBuilder = new androidx.leanback.widget.s_2.a_2(M0());
            backBuilder.b = 101L;
            backBuilder.l(se.quanotec.sparkle.R.string.setup_button_back);
            actions.add(backBuilder.m());
        }

        @Override
        public final androidx.leanback.widget.r_2.a_2 S1(Bundle savedInstanceState)
        {
            return new androidx.leanback.widget.r_2.a_2(
                    sourceSettings.sourceInfo.title,
                    S0(se.quanotec.sparkle.R.string.setup_input_settings_epg),
                    DeviceUtils.getAppName(M0(), false),
                    null);
        }

        @Override
        public final void T1(androidx.leanback.widget.s_2 action)
        {
            long actionId = action.a;
            k0_2 fragmentManager = Q0();
            // Id 0 here is the add row, so the editor opens on a new empty StreamSource rather
            // than an existing entry.
            if (actionId == 0)
            {
                Bundle args = new Bundle();
                args.putInt("sync_internal", syncInternal);
                args.putParcelable("arg_source_settings", sourceSettings);
                args.putParcelable("arg_epg_source", new StreamSource("", false, null, null));
                EpgSourceFragment guidedStepSupportFragment = new EpgSourceFragment();
                guidedStepSupportFragment.y1(args);
                androidx.leanback.app.g_2.C1(fragmentManager, guidedStepSupportFragment);
            }
            else if (actionId == 100)
            {
                Bundle args = new Bundle();
                args.putInt("sync_internal", syncInternal);
                args.putParcelable("arg_source_settings", sourceSettings);

                InputOptionsFragment guidedStepSupportFragment = new InputOptionsFragment();
                guidedStepSupportFragment.y1(args);
                androidx.leanback.app.g_2.C1(fragmentManager, guidedStepSupportFragment);
            }
            else if (actionId == 101)
            {
                fragmentManager.R();
            }
            else if (action.c())
            {
                // Remembered so that X1 can tell which EPG row a picked sub-action belongs to.
                selectedActionId = action.a;
            }
        }

        @Override
        public final boolean X1(androidx.leanback.widget.s_2 action)
        {
            androidx.leanback.widget.a_2 view = F1(selectedActionId);
            if (view != null)
            {
                // EPG source items use ids starting at 1000
                int index = (int) view.a - 1000;
                // Ids below 1000 are not EPG rows. This includes the default selectedActionId of
                // 0, so the sub-action is ignored.
                if (index < 0)
                    return true;

                if (action.a == 0) // Edit
                {
                    Bundle args = new Bundle();
                    args.putInt("sync_internal", syncInternal);
                    args.putParcelable("arg_source_settings", sourceSettings);
                    args.putParcelable("arg_epg_source", sourceSettings.epgSources.get(index));
                    EpgSourceFragment guidedStepSupportFragment = new EpgSourceFragment();
                    guidedStepSupportFragment.y1(args);
                    androidx.leanback.app.g_2.C1(Q0(), guidedStepSupportFragment);
                }
                else if (action.a == 1) // Enable/Disable
                {
                    // A null enabled state counts as enabled, so toggling null or true gives false
                    // and toggling false gives true.
                    boolean enable = Boolean.FALSE.equals(sourceSettings.epgSources.get(index).getEnabled());
                    sourceSettings.epgSources.get(index).setEnabled(enable);
                    view.b = enable ? M0().getDrawable(se.quanotec.sparkle.R.drawable.checkbox_selected) : M0().getDrawable(se.quanotec.sparkle.R.drawable.checkbox_unselected);
                    M1(G1(view.a));

                    // The label offers the opposite of the new state: "disable" after enabling,
                    // "enable" after disabling.
                    action.c = enable ? S0(se.quanotec.sparkle.R.string.setup_input_settings_epg_item_disable) : S0(se.quanotec.sparkle.R.string.setup_input_settings_epg_item_enable);
                    M1(G1(action.a));
                }
                else if (action.a == 2) // Remove
                {
                    // Locked sources are never removed. They also get no remove sub-action in m1.
                    if (!sourceSettings.epgSources.get(index).isLocked())
                    {
                        sourceSettings.epgSources.remove(index);
                        // Rebuilding renumbers the rows so that id 1000 + i again matches list
                        // index i after the removal.
                        m1();
                    }
                }
            }
            return true;
        }

        @Override
        public final void d1(Bundle savedInstanceState)
        {
            // Arguments are read before delegating so that sourceSettings and syncInternal are set
            // before the overrides that use them can run.
            syncInternal = x.getInt("sync_internal", 0);
            sourceSettings = x.getParcelable("arg_source_settings");
            super.d1(savedInstanceState);
        }

        @Override
        public final void m1()
        {
            super.m1();

            ArrayList<androidx.leanback.widget.s_2> actions = new ArrayList<>();
            for (int i = 0; i < sourceSettings.epgSources.size(); i++)
            {
                ArrayList<androidx.leanback.widget.s_2> subActions = new ArrayList<>();
                androidx.leanback.widget.s_2.a_2 editBuilder = new androidx.leanback.widget.s_2.a_2(M0());
                editBuilder.b = 0L;
                editBuilder.l(se.quanotec.sparkle.R.string.setup_input_settings_epg_item_edit);
                subActions.add(editBuilder.m());
                androidx.leanback.widget.s_2.a_2 toggleBuilder = new androidx.leanback.widget.s_2.a_2(M0());
                toggleBuilder.b = 1L;
                toggleBuilder.l(!Boolean.FALSE.equals(sourceSettings.epgSources.get(i).getEnabled())
                        ? se.quanotec.sparkle.R.string.setup_input_settings_epg_item_disable
                        : se.quanotec.sparkle.R.string.setup_input_settings_epg_item_enable);
                subActions.add(toggleBuilder.m());
                if (!sourceSettings.epgSources.get(i).isLocked())
                {
                    androidx.leanback.widget.s_2.a_2 removeBuilder = new androidx.leanback.widget.s_2.a_2(M0());
                    removeBuilder.b = 2L;
                    removeBuilder.l(se.quanotec.sparkle.R.string.setup_input_settings_epg_item_remove);
                    subActions.add(removeBuilder.m());
                }

                long id = i + 1000;
                androidx.leanback.widget.s_2.a_2 builder = new androidx.leanback.widget.s_2.a_2(M0());
                builder.b = id;
                builder.f = !Boolean.FALSE.equals(sourceSettings.epgSources.get(i).getEnabled())
                        ? M0().getDrawable(se.quanotec.sparkle.R.drawable.checkbox_selected)
                        : M0().getDrawable(se.quanotec.sparkle.R.drawable.checkbox_unselected);
                // With a single source the bare label is used. With three sources the rows read
                // "<label> 1" through "<label> 3".
                builder.c = (sourceSettings.epgSources.size() == 1)
                        ? S0(se.quanotec.sparkle.R.string.setup_input_epg)
                        : String.format("%s %d", S0(se.quanotec.sparkle.R.string.setup_input_epg), i + 1);
                DeviceUtils.formatUrl(sourceSettings.epgSources.get(i).getUrl());
                builder.d = "";
                builder.k = subActions;
                builder.f(true);
                actions.add(builder.m());

                M1(G1(id));
            }
            androidx.leanback.widget.s_2.a_2 addBuilder = new androidx.leanback.widget.s_2.a_2(M0());
            addBuilder.b = 0L;
            // With at least one source and the plus flag bit not set in syncInternal, adding is
            // disabled and the label carries the purchase hint. The first source can always be
            // added.
            addBuilder.c = (sourceSettings.epgSources.size() != 0 && (syncInternal & LibUtils.getPlusFlag()) != LibUtils.getPlusFlag())
                    ? String.format("%s (%s)", S0(se.quanotec.sparkle.R.string.setup_input_add_epg), T0(se.quanotec.sparkle.R.string.purchase_plus, DeviceUtils.getAppName(M0(), false)))
                    : S0(se.quanotec.sparkle.R.string.setup_input_add_epg);
            addBuilder.f(sourceSettings.epgSources.size() == 0 || (syncInternal & LibUtils.getPlusFlag()) == LibUtils.getPlusFlag());
            actions.add(addBuilder.m());

            Z1(actions);
        }
    }
}
