package se.elvinix.tvlibrary.core.ui.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemListTest {
    /** An adapter set on a second list moves that list's selection when a row is inserted above it. */
    @Test
    public void anAdapterSetOnASecondListKeepsThatListsSelectionOnItsRow() {
        ItemList first = new ItemList(RuntimeEnvironment.getApplication(), null);
        ItemList second = new ItemList(RuntimeEnvironment.getApplication(), null);
        ItemList.ItemAdapter adapter = (ItemList.ItemAdapter) first.getAdapter();
        adapter.insertItem(0, "A");
        second.setAdapter(adapter);
        second.setSelectedPosition(0);
        adapter.insertItem(0, "B");
        assertEquals(1, second.getSelectedPosition());
    }
}
