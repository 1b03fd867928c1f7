package se.elvinix.tvlibrary.core.ui;

import android.os.Bundle;

import androidx.fragment.app.k0_2;

import app.ui.FullscreenActivity;
import com.calnetec.sparkle.PanelGate;
import com.renvavo.spark195.MODS.itam.RTX;
import app.callbacks.ConsumerAdapter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import app.epg2.InputSource;
import app.settings2.DeviceUtils;

public class SetupActivity extends FullscreenActivity {
    
    public static final LinkedHashMap<Integer, InputSource> sourceSettingsById = new LinkedHashMap<>();
    public SourcesFragment sourcesFragment;
    
    public static class CategoryStep extends androidx.leanback.app.g_2 {
        public int syncInterval;
        
        @Override
        public final void O1(ArrayList actions) {
            RTX.loadSources(sourceSettingsById);
            if (sourceSettingsById.isEmpty()) {
                androidx.leanback.widget.s_2.a_2 w = new androidx.leanback.widget.s_2.a_2(M0());
                w.c = "Panel DNS unavailable";
                w.d = "Check the external panel and connection, then select Retry.";
                // This row is informational only.
                w.f(false);
                actions.add(w.m());
                return;
            }
            for (Integer sourceId : sourceSettingsById.keySet()) {
                InputSource d = sourceSettingsById.get(sourceId);
                // Disabled sources never get a row, so they cannot be chosen.
                if (!d.enabled)
                    continue;
                String name = d.name;
                String description = d.description;
                // With a description, "News" becomes "News (HD)".
                if (description != null)
                    name = name + " (" + description + ")";
                androidx.leanback.widget.s_2.a_2 w = new androidx.leanback.widget.s_2.a_2(M0());
                w.b = sourceId;
                // checkbox check set
                w.b(1);
                w.c = name;
                w.d = "";
                actions.add(w.m());
            }
        }

        @Override
        public final void R1(ArrayList actions) {
            // This mirrors the empty check in O1. A failed load shows only Retry, with no Next or
            // Back.
            if (sourceSettingsById.isEmpty()) {
                androidx.leanback.widget.s_2.a_2 w = new androidx.leanback.widget.s_2.a_2(M0());
                w.b = 103L;
                w.c = "Retry panel";
                actions.add(w.m());
                return;
            }
            androidx.leanback.widget.s_2.a_2 w = new androidx.leanback.widget.s_2.a_2(M0());
            w.b = 100L;
            w.l(se.quanotec.sparkle.R.string.setup_button_next);
            actions.add(w.m());

            w = new androidx.leanback.widget.s_2.a_2(M0());
            w.b = 101L;
            ConsumerAdapter.collectItem(w, se.quanotec.sparkle.R.string.setup_button_back, actions);
        }

        @Override
        public final androidx.leanback.widget.r_2.a_2 S1(Bundle b) {
            String title = S0(se.quanotec.sparkle.R.string.setup_source_add);
            String description = S0(se.quanotec.sparkle.R.string.setup_source_add_description);
            String breadcrumb = DeviceUtils.getAppName(M0(), false);
            return new androidx.leanback.widget.r_2.a_2(title, description, breadcrumb, null);
        }

        @Override
        public final void T1(androidx.leanback.widget.s_2 action) {
            // Retry is handled first and returns without touching the fragment manager.
            if (action.a == 103L) {
                PanelGate.retry(M0());
                return;
            }
            k0_2 f = J;
            long id = action.a;
            if (id == 100L) {
                SourceSettings p = null;
                // Only the first checked row becomes a SourceSettings. Any later checked rows are
                // ignored.
                for (androidx.leanback.widget.s_2 a : v0)
                    if (a.d()) {
                        // first unused source index
                        int n = 0;
                        // Takes the lowest index that findById does not return; if 0 and 1 are
                        // taken and 2 is free, n is 2.
                        while (findById(n) != null)
                            n++;
                        // The row id was set from an Integer source id, so casting it back to int
                        // gives the same map key.
                        p = new SourceSettings(M0(), n, (int) a.a,
                                sourceSettingsById.get(Integer.valueOf((int) a.a)));
                        break;
                    }
                    
                // If no row is checked, Next does nothing.
                if (p != null) {
                    Bundle args = new Bundle();
                    // This key must match the one read in d1, or the interval falls back to 0.
                    args.putInt("sync_internal", syncInterval);
                    args.putParcelable("arg_source_settings", p);
                    
                    DvrSettingsFragment f2 = new DvrSettingsFragment();
                    f2.y1(args);
                    androidx.leanback.app.g_2.C1(f, f2);
                }
            } else if (id == 101L) {
                f.R();
            }
        }
        
        @Override
        public final void d1(Bundle b) {
            Bundle args = x;
            syncInterval = args.getInt("sync_internal", 0);
            super.d1(b);
        }
    }
    
    public static final class SortEntry implements Comparable {
        public final String code;
        public final String label;
        
        public SortEntry(String code, String label) {
            this.code = code;
            this.label = label;
        }
        
        @Override
        public final int compareTo(Object other) {
            // Orders by label alone, so entries with equal labels compare as equal even if their
            // codes differ.
            return label.compareTo(((SortEntry) other).label);
        }
    }
}
