/*
 * TextView that shows the current month name and year, set once when the view is constructed. Each
 * of the three constructors calls init after the superclass constructor, so the text is set
 * whichever constructor inflation uses.
 */
package com.renvavo.NewUI.timewidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("AppCompatCustomView")
public class DateView extends TextView {

    public DateView(Context context) {
        super(context);
        init();
    }

    public DateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        // Format the current date as month and year
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM - yyyy", Locale.getDefault());
        // The date is captured only here, and it follows the device's default locale. The text
        // does not change until init runs again, even if the month rolls over.
        String formattedDate = dateFormat.format(new Date());

        // Set the formatted date to the TextView
        setText(formattedDate);
    }
}
