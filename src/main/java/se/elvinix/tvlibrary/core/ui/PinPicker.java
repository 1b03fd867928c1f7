/*
 * Digit picker for PIN entry, built from four columns that each run from 0 to 9. Typing a digit on
 * the number row or the numpad sets the selected column and moves on through performClick. That
 * call only triggers a real click once the last column is reached. getPin joins the column values
 * left to right, so callers read the code after that final click.
 */
package se.elvinix.tvlibrary.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.util.ArrayList;

import se.quanotec.sparkle.R;

/**
 * A custom internal pin picker.
 */
public class PinPicker extends androidx.leanback.widget.picker.Picker {

	/**
	 * Constructor.
	 */
	public PinPicker(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.PinPickerStyle);

		/* Setup */
		setSeparator(" ");
		setNumberOfColumns(4);
		setActivated(true);
	}

	/**
	 * Key presses dispatcher.
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// The key codes for 0 to 9 are contiguous in each range, which the subtraction below
		// relies on.
		boolean numberKey = (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9);
		boolean numpadKey = (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9);
		// Only key-up events set a digit, so one press enters one digit. Digit key-down events go
		// to the default handling.
		if (event.getAction() == KeyEvent.ACTION_UP && (numberKey || numpadKey)) {
			// Subtracting the range's first code gives the digit, for example KEYCODE_NUMPAD_7
			// minus KEYCODE_NUMPAD_0 is 7.
			setColumnValue(getSelectedColumn(), keyCode - (numberKey ? KeyEvent.KEYCODE_0 : KeyEvent.KEYCODE_NUMPAD_0), false);
			performClick();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Click (select) handler.
	 */
	@Override
	public final boolean performClick() {
		int currentColumn = getSelectedColumn();
		// Before the last column the selection only moves right. On the last column (index 3 of 4)
		// super fires the normal click.
		if (currentColumn < getColumnsCount() - 1) {
			currentColumn++;
			setSelectedColumn(currentColumn);
			requestFocus(FOCUS_RIGHT);
			return false; // We explicitly marked that the view wasn't clicked
		} else {
			return super.performClick();
		}
	}

	public String getPin() {
		StringBuilder pin = new StringBuilder();
		int columnsCount = getColumnsCount();
		for (int position = 0; position < columnsCount; position++)
			pin.append(Integer.toString(getColumnAt(position).getCurrentValue()));
		return pin.toString();
	}

	public void setNumberOfColumns(int numberOfColumns) {
		ArrayList<androidx.leanback.widget.picker.PickerColumn> columns = new ArrayList<androidx.leanback.widget.picker.PickerColumn>();
		for (int position = 0; position < numberOfColumns; position ++) {
			androidx.leanback.widget.picker.PickerColumn column = new androidx.leanback.widget.picker.PickerColumn();
			column.setMinValue(0);
			column.setMaxValue(9);
			column.setLabelFormat("%d");
			columns.add(column);
		}
		setColumns(columns);
	}
}
