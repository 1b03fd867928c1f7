/*
 * Single-column picker that shows a caller-given array of strings and uses the selected index as
 * its value. setItems builds the column. Until it is called there are no columns, so setValue does
 * nothing and getValue returns 0.
 */
package se.elvinix.tvlibrary.core.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Arrays;

public class ListPicker extends androidx.leanback.widget.picker.Picker {
	public String[] mItems;

	/**
	 * Constructor.
	 */
	public ListPicker(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		setSeparator("");
	}

	public void setItems(String[] items) {
		mItems = items;
		androidx.leanback.widget.picker.PickerColumn column = new androidx.leanback.widget.picker.PickerColumn();
		column.setStaticLabels(items);
		column.setMinValue(0);
		// Values are indices into the array, so three items give the range 0 to 2.
		column.setMaxValue(items.length - 1);
		setColumns(Arrays.asList(column));
	}

	public String[] getItems() {
		return mItems;
	}

	public void setValue(int value) {
		if (getColumnsCount() > 0)
			setColumnValue(0, value, false);
	}

	public int getValue() {
		return getColumnsCount() > 0 ? getColumnAt(0).getCurrentValue() : 0;
	}

}
