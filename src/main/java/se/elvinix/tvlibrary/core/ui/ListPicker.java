package se.elvinix.tvlibrary.core.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Arrays;

public class ListPicker extends h1.a_2 {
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
		h1.b_2 column = new h1.b_2();
		column.d = items;
		column.b = 0;
		// Values are indexes into items, from 0 to length-1. An empty array gives an upper bound
		// of -1.
		column.c = items.length - 1;
		setColumns(Arrays.asList(column));
	}

	public String[] getItems() {
		return mItems;
	}

	public void setValue(int value) {
		if (getColumnsCount() > 0)
			c(0, value);
	}

	public int getValue() {
		// Reads 0 before any items are set.
		return getColumnsCount() > 0 ? (u == null ? null : u.get(0)).a : 0;
	}

}
