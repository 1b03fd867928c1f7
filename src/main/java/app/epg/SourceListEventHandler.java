/*
 * Handles input on the guide's source list. A long press on a category opens an options dialog,
 * and selecting an item schedules a debounced guide update through DeferredAction. Key events
 * drive a move mode that reorders sources and saves the new order. Move mode is held in the
 * fragment's selectedSourceId and selectedSourcePosition; keys move items only while both are set,
 * and this handler clears both when a move ends.
 */
package app.epg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Objects;

import app.settings2.SettingsStore;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.quanotec.sparkle.R;

public final class SourceListEventHandler implements ItemList.ItemListener {

    public final ProgramGuideFragment owner;

    public SourceListEventHandler(ProgramGuideFragment programGuideFragment) {
        this.owner = programGuideFragment;
    }

    @Override
    public final boolean onItemLongClick(Object obj) {
        // Only category items get the options dialog; returning true consumes the long press.
        if (!(obj instanceof ProgramGuideFragment.CategoryItem)) {
            return false;
        }
        int itemId = ((ProgramGuideFragment.CategoryItem) obj).itemId.intValue();
        String[] genreNames = ProgramGuideFragment.genreNames;
        ArrayList arrayList = new ArrayList();
        DialogActivity.ButtonRow buttonRow = new DialogActivity.ButtonRow();
        ProgramGuideFragment programGuideFragment = this.owner;
        buttonRow.addButton(programGuideFragment.getActivity().getString(R.string.dialog_source_options_move), "source_option_move");
        arrayList.add(buttonRow);
        DialogActivity.ButtonRow buttonRow2 = new DialogActivity.ButtonRow();
        buttonRow2.addButton(programGuideFragment.getActivity().getString(R.string.dialog_source_options_edit), "source_option_edit");
        arrayList.add(buttonRow2);
        Intent intent = new Intent(programGuideFragment.getActivity(), (Class<?>) DialogActivity.class);
        intent.putExtra("dialog_description", programGuideFragment.getActivity().getString(R.string.dialog_source_options));
        intent.putExtra("dialog_button_rows", arrayList);
        // The dialog gets the category's id as its content and two button rows, one per option,
        // each button carrying its own option key.
        intent.putExtra("dialog_content", itemId);
        programGuideFragment.sourceLauncher.launch(intent);
        return true;
    }

    @Override
    public final void onItemFocus(View view, int position, Object obj) {
        String[] genreNames = ProgramGuideFragment.genreNames;
        this.owner.focusNextGroup(view);
    }

    @Override
    public final View findItemView(int position) {
        // Always null, so this handler never supplies an item view.
        return null;
    }

    @Override
    public final boolean onItemKeyEvent(int position, Object obj, KeyEvent keyEvent) {
        ProgramGuideFragment programGuideFragment = this.owner;
        ArrayList arrayList = programGuideFragment.sourceListItems;
        int firstIndex = 0;
        while (true) {
            // Finds the first CategoryItem. Positions before it are never move targets, and if the
            // list has no category at all, keys are not handled as moves.
            if (firstIndex >= arrayList.size()) {
                firstIndex = -1;
                break;
            }
            if (arrayList.get(firstIndex) instanceof ProgramGuideFragment.CategoryItem) {
                break;
            }
            firstIndex++;
        }
        // While a source is being moved, keys move it within the list instead of navigating.
        if (programGuideFragment.selectedSourceId != null && programGuideFragment.selectedSourcePosition != null && firstIndex >= 0 && keyEvent.getAction() == 0) {
            int keyCode = keyEvent.getKeyCode();
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Both bounds are computed before remove runs. With categories starting at
                        // 2, UP at 2 reinserts at max(2, 1) = 2, so the item stays. DOWN at 3 in a
                        // list of 5 computes min(4, 4) = 4, then appends to the 4 remaining items.
                        arrayList.add(Math.max(firstIndex, position - 1), arrayList.remove(position));
                        programGuideFragment.sourceList.setItems(arrayList);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        arrayList.add(Math.min(arrayList.size() - 1, position + 1), arrayList.remove(position));
                        programGuideFragment.sourceList.setItems(arrayList);
                    }
                    // Every other key is consumed in move mode, so left, right and the rest do
                    // nothing while an item is moving.
                    return true;
                }
                SettingsStore settingsStore = programGuideFragment.settings;
                Integer num = programGuideFragment.selectedSourceId;
                num.getClass();
                // offset is the item's place among the category rows. The id at that place in
                // getSourceIds(true) is looked up in getSourceIds(false), and the selected id is
                // moved there. For example, with lists [4, 9, 2, 7] and [9, 7], offset 1 finds 7
                // at index 3, and moving 9 gives [4, 2, 7, 9], saved as 4;2;7;9.
                int offset = position - firstIndex;
                ArrayList sourceIds = settingsStore.getSourceIds(false);
                ArrayList sourceIds2 = settingsStore.getSourceIds(true);
                int targetIndex = sourceIds.indexOf((offset < 0 || offset >= sourceIds2.size()) ? -1 : (Integer) sourceIds2.get(offset));
                int currentIndex = sourceIds.indexOf(num);
                // An out-of-range offset yields -1 and skips the save, which leaves
                // selectedSourcePosition at its old value.
                if (currentIndex >= 0 && offset < sourceIds.size() && targetIndex >= 0 && targetIndex < sourceIds.size()) {
                    sourceIds.add(targetIndex, (Integer) sourceIds.remove(currentIndex));
                    SharedPreferences.Editor editorEdit = settingsStore.preferences.edit();
                    editorEdit.putString("source_list", TextUtils.join(";", sourceIds));
                    editorEdit.apply();
                    programGuideFragment.selectedSourcePosition = Integer.valueOf(position);
                    programGuideFragment.categoryComparator.rebuildOrder();
                }
            }
            // Back, or a skipped save, returns the item to its recorded position. After a save the
            // two positions match and nothing moves.
            if (position != programGuideFragment.selectedSourcePosition.intValue()) {
                arrayList.add(programGuideFragment.selectedSourcePosition.intValue(), arrayList.remove(position));
                programGuideFragment.sourceList.setItems(arrayList);
                position = programGuideFragment.selectedSourcePosition.intValue();
            }
            programGuideFragment.selectedSourceId = null;
            programGuideFragment.selectedSourcePosition = null;
            if (programGuideFragment.sourceList.getAdapter() != null) {
                // Rebinding the row lets presenters that read selectedSourceId redraw it now that
                // it is cleared.
                programGuideFragment.sourceList.getAdapter().notifyItemChanged(position);
            }
            return true;
        }
        // Outside move mode, and for key-up events, the fragment's back-key handling decides.
        return ProgramGuideFragment.handleBackKey(programGuideFragment, keyEvent);
    }

    @Override
    public final boolean onItemSelect(int position, Object obj) {
        Handler handler = this.owner.removeHandler;
        ProgramGuideFragment programGuideFragment = this.owner;
        // Selections made while the list lacks focus trigger nothing.
        if (!programGuideFragment.sourceList.hasFocus()) {
            return false;
        }
        Long sourceId;
        Integer categoryId;
        // SourceItems under one fixed category id are handled like unmatched items and send both
        // ids as null.
        if (obj instanceof ProgramGuideFragment.SourceItem && !Objects.equals(((ProgramGuideFragment.SourceItem) obj).source.categoryId, "8745f8b9-1532-4feb-9119-3f68393500a4")) {
            sourceId = ((ProgramGuideFragment.SourceItem) obj).itemId;
            categoryId = null;
        } else if (obj instanceof ProgramGuideFragment.CategoryItem) {
            categoryId = ((ProgramGuideFragment.CategoryItem) obj).itemId.intValue();
            sourceId = null;
        } else {
            sourceId = null;
            categoryId = null;
        }
        DeferredAction deferredAction = new DeferredAction(this, sourceId, categoryId, 0);
        // The first selection after sources load runs at once, and later ones wait 250 ms. Pending
        // callbacks are removed first, so rapid moves leave only the last update queued.
        int delay = programGuideFragment.sourcesLoaded ? 0 : 250;
        programGuideFragment.sourcesLoaded = false;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(deferredAction, (long) delay);
        return false;
    }
}
