/*
 * Handles a toggle of a category's switch preference. When the new value differs from the switch's
 * current state and the purchase check passes, it records the category's browsable flag in the
 * fragment's map, then updates the tag registry and the settings override. It also writes the flag
 * to the content provider, schedules a delayed channel-count refresh and redraws the row.
 * Returning false rejects the change, so the switch keeps its old state.
 */
package app.epg.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import java.util.LinkedHashMap;

import app.db.CategoryContract;
import app.epg.db.CategoryDao;
import app.settings2.DeviceUtils;
import app.iptv.model.TagRegistry;
import app.catalog.provider.ChannelEntry;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.epg.CategoriesManageActivity.ManageFragment.CategoryPrefsFragment;
import se.quanotec.sparkle.epg.ChannelCountRefresher;
import app.settings.TvSettings;
import app.settings.UriHelper;

public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    /**
     * Adapter position of the preference row, used to redraw just that item.
     */
    public final int index;
    /**
     * Held as Object and cast back to the preference holder in onPreferenceChange.
     */
    public final Object state;
    /**
     * Held as Object and cast back to the channel entry in onPreferenceChange.
     */
    public final Object item;

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        CategoryPrefsFragment.CategoryPreferenceHolder ch = (CategoryPrefsFragment.CategoryPreferenceHolder) this.state;
        ChannelEntry cat = (ChannelEntry) this.item;
        Long catId = cat.id;
        CategoryPrefsFragment categoryPrefsFragment = ch.fragment;
        if(newValue instanceof Boolean) {
            // Continues only when the requested value differs from the switch's current checked
            // state; an unchanged value or a non-Boolean falls through to return false.
            if(!Boolean.valueOf(((SwitchPreference)preference).isChecked()).equals(newValue)) {
                FragmentActivity act = categoryPrefsFragment.requireActivity();
                LinkedHashMap categoriesById = categoryPrefsFragment.categoriesById;

                // A failed check rejects the change, leaving the switch and all stored state
                // untouched.
                if(DeviceUtils.checkPurchase(act, categoryPrefsFragment.syncInternal, LibUtils.getInstance().getNativeValueB(), null)) {
                    // Turning a category on makes one fewer hidden category and turning it off one
                    // more, e.g. a hiddenCount of 3 becomes 2 when enabling.
                    int HC = ((Boolean) newValue).booleanValue() ? categoryPrefsFragment.hiddenCount - 1 : categoryPrefsFragment.hiddenCount + 1;
                    categoryPrefsFragment.setHiddenCount(HC);
                    ChannelEntry.Builder rb = new CategoryDao.CategoryRecordBuilder().from(cat);

                    rb.browsable = ((Boolean) newValue);
                    // Replaces the entry under the same id with a copy whose browsable flag is the
                    // new value, then reads it back for the updates below.
                    categoriesById.put(catId, rb.build());
                    ChannelEntry category1 = (ChannelEntry)categoriesById.get(catId);
                    if(category1 != null) {
                        Boolean theBrowsableFlag = category1.browsable;
                        Long categoryId = category1.sourceId;
                        TagRegistry tagRegistry = categoryPrefsFragment.getOrCreateState(categoryPrefsFragment.requireActivity(), categoryId);
                        CategoryPrefsFragment.updateCategoryFlag(tagRegistry, category1.categoryId, theBrowsableFlag);
                        TvSettings stw = new TvSettings(categoryPrefsFragment.requireActivity());

                        // The source id is narrowed to int for the override; a null source id
                        // passes null.
                        stw.setCategoryOverride(categoryId == null ? null : Integer.valueOf(categoryId.intValue()), tagRegistry);
                        ContentResolver cr = categoryPrefsFragment.requireActivity().getContentResolver();
                        long id = category1.id;
                        Uri baseUri = UriHelper.baseUri;

                        Uri uri = ContentUris.withAppendedId(CategoryContract.CONTENT_URI, id);
                        ContentValues cv = new ContentValues();
                        // The flag is stored as 1 or 0, and a null flag is written as 0.
                        cv.put("browsable", Integer.valueOf(Boolean.TRUE.equals(theBrowsableFlag) ? 1 : 0));
                        cr.update(uri, cv, null, null);
                        FragmentActivity act2 = categoryPrefsFragment.requireActivity();
                        Handler h = categoryPrefsFragment.handler;

                        // Clearing all pending callbacks on this handler first means rapid toggles
                        // leave only one refresh, run 5 seconds after the last change.
                        h.removeCallbacksAndMessages(null);
                        h.postDelayed(new ChannelCountRefresher(act2), 5000L);
                    }

                    // Runs even when the read-back entry is null, so the row is redrawn whenever
                    // the change is accepted.
                    categoryPrefsFragment.getListView().getAdapter().notifyItemChanged(index);
                    return true;
                }
            }
        }

        return false;
    }

    public PreferenceChangeListener(CategoryPrefsFragment.CategoryPreferenceHolder ch, ChannelEntry cat, int pos) {
        super();
        state = ch;
        item = cat;
        index = pos;
    }
}
