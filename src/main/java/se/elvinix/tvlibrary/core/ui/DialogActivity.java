/*
 * Builds a dialog from its launching Intent: an optional HTML description and one or more rows of
 * buttons. The rows come from a parcelable list extra, or else from up to four numbered text/value
 * extra pairs, each pair giving a one-button row. Each row shows one button at a time. DPAD
 * left/right, or a swipe handled by SwipeListener, calls moveFocus to cycle through the row with
 * slide and fade transitions. Clicking a button finishes with RESULT_OK and an Intent whose action
 * is that button's value, carrying along any "dialog_content" extra.
 */
package se.elvinix.tvlibrary.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import se.quanotec.sparkle.R;
import app.settings.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;

public class DialogActivity extends BaseActivity
{
    public static final int DEFAULT_VALUE = 0;

    /**
     * Cycles focusIndex with wrap-around. With 3 buttons, index 2 and dir 1 give 3, which becomes
     * 0; index 0 and dir -1 give -1, which becomes 2. It relies on child i of rowView being button
     * i of the row.
     */
    public static void moveFocus(DialogActivity activity, ButtonRow row, ViewGroup rowView, int dir)
    {
        // The old view is looked up before focusIndex changes, so it is the button that is
        // leaving.
        View oldFocusView = rowView.getChildAt(row.focusIndex);
        row.focusIndex += dir;
        if (row.focusIndex < 0)
            row.focusIndex = row.buttons.size() - 1;
        if (row.focusIndex >= row.buttons.size())
            row.focusIndex = 0;
        View newFocusView = rowView.getChildAt(row.focusIndex);

        // Moving forward (dir > 0) slides the old button out to the left and the new one in from
        // the right; moving back mirrors this.
        Transition slideOld = new Slide(dir > 0 ? Gravity.LEFT : Gravity.RIGHT);
        slideOld.setInterpolator(new LinearInterpolator());
        slideOld.setDuration(200);
        slideOld.addTarget(oldFocusView);

        Transition in = new Fade(Fade.IN);
        in.setDuration(200);
        in.addTarget(newFocusView);

        Transition slide = new Slide(dir < 0 ? Gravity.LEFT : Gravity.RIGHT);
        slide.setInterpolator(new LinearInterpolator());
        slide.setDuration(200);
        slide.addTarget(newFocusView);

        TransitionSet set = new TransitionSet();
        set.addTransition(slideOld);
        set.addTransition(in);
        set.addTransition(slide);

        // This must run before the visibility changes below, so that those changes are captured
        // and animated by the set.
        TransitionManager.beginDelayedTransition(rowView, set);

        // Keeps the invariant that only the button at focusIndex is visible. Requesting focus lets
        // it receive the next key event.
        oldFocusView.setVisibility(View.GONE);
        newFocusView.setVisibility(View.VISIBLE);
        newFocusView.requestFocus();
    }

    /**
     * A row of alternative buttons plus the index of the one currently shown. Only the buttons
     * survive parceling, so focusIndex is back to 0 after a round trip.
     */
    public static final class ButtonRow implements Parcelable
    {
        public final ArrayList<DialogButton> buttons = new ArrayList<>();
        public int focusIndex = 0;

        public ButtonRow()
        {
            // Empty
        }

        public final void addButton(String text, String value)
        {
            DialogButton button = new DialogButton(text, value);
            buttons.add(button);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The whole button list is written as a single Gson JSON string; DialogButton's own
            // parcel methods are not used on this path.
            com.google.gson.Gson objectMapper = new com.google.gson.Gson();
            String buttonsJson = objectMapper.toJson(buttons);
            dest.writeString(buttonsJson);
        }

        public static final Creator<ButtonRow> CREATOR = new Creator<ButtonRow>()
        {
            public ButtonRow createFromParcel(Parcel in)
            {
                return new ButtonRow(in);
            }

            public ButtonRow[] newArray(int size)
            {
                return new ButtonRow[size];
            }
        };

        /**
         * Reads the one JSON string written by writeToParcel; a null string leaves the row with no
         * buttons.
         */
        public ButtonRow(Parcel in)
        {
            String buttonsJson = in.readString();
            if (buttonsJson != null)
            {
                com.google.gson.Gson objectMapper = new com.google.gson.Gson();
                // The token supplies the generic List<DialogButton> type, so Gson builds
                // DialogButton elements rather than untyped maps.
                buttons.addAll((Collection<DialogButton>) objectMapper.fromJson(buttonsJson, new ButtonRowListToken().getType()));
            }
        }
    }

    /**
     * A label and the value returned when the button is clicked; value may be null.
     */
    public static final class DialogButton implements Parcelable
    {
        public final String text;
        public final String value;

        public DialogButton(String text, String value)
        {
            this.text = text;
            this.value = value;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The write order, text then value, must match the read order in the Parcel
            // constructor.
            dest.writeString(this.text);
            dest.writeString(this.value);
        }

        public static final Creator<DialogButton> CREATOR = new Creator<DialogButton>()
        {
            public DialogButton createFromParcel(Parcel in)
            {
                return new DialogButton(in);
            }

            public DialogButton[] newArray(int size)
            {
                return new DialogButton[size];
            }
        };

        public DialogButton(Parcel in)
        {
            this.text = in.readString();
            this.value = in.readString();
        }
    }

    /**
     * Adds a one-button row only when the text extra exists; the value extra may be missing,
     * leaving the value null.
     */
    public final void addButtonFromExtras(ArrayList<ButtonRow> buttonRows, String textKey, String valueKey)
    {
        String text = getIntent().getStringExtra(textKey);
        String value = getIntent().getStringExtra(valueKey);

        if (text != null)
        {
            ButtonRow row = new ButtonRow();
            row.addButton(text, value);
            buttonRows.add(row);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog);

        String descriptionText = getIntent().getStringExtra("dialog_description");

        ArrayList<ButtonRow> buttonRows = new ArrayList<>();

        // A non-empty parcelable row list takes precedence, and the numbered extras are then
        // ignored; a missing or empty list falls back to them.
        ArrayList<ButtonRow> buttonRowsExtra = getIntent().getParcelableArrayListExtra("dialog_button_rows");
        if (buttonRowsExtra != null && buttonRowsExtra.size() > 0)
        {
            buttonRows.addAll(buttonRowsExtra);
        }
        else
        {
            // Each numbered pair that has text becomes its own row, in order 1 to 4; pairs without
            // text are skipped and do not stop the later ones.
            addButtonFromExtras(buttonRows, "dialog_button_1_text", "dialog_button_1_value");
            addButtonFromExtras(buttonRows, "dialog_button_2_text", "dialog_button_2_value");
            addButtonFromExtras(buttonRows, "dialog_button_3_text", "dialog_button_3_value");
            addButtonFromExtras(buttonRows, "dialog_button_4_text", "dialog_button_4_value");
        }

        TextView descriptionTextView = findViewById(R.id.dialog_description);
        if (descriptionTextView != null)
        {
            if (descriptionText != null)
            {
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.setText(Html.fromHtml(descriptionText));
            }
            else
            {
                // INVISIBLE rather than GONE, so the description keeps its space in the layout.
                descriptionTextView.setVisibility(View.INVISIBLE);
            }
        }

        ViewGroup buttonRowsView = findViewById(R.id.dialog_button_rows);
        for (ButtonRow row : buttonRows)
        {
            // Inflated without attaching, so the row can be filled with buttons before it is added
            // to the container at the end of the loop.
            ViewGroup buttonRowView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_button_row, buttonRowsView, false);
            SwipeListener swipeListener = new SwipeListener(this, row, buttonRowView);
            // One key listener per row, shared by its buttons. Only the ACTION_DOWN of left and
            // right is consumed; any other key returns false, so normal handling such as clicking
            // still happens.
            View.OnKeyListener keyListener = (view, keyCode, event) ->
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    int dir = 0;
                    switch (event.getKeyCode())
                    {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            dir = -1;
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            dir = 1;
                            break;
                    }
                    if (dir != 0)
                    {
                        moveFocus(this, row, buttonRowView, dir);
                        return true;
                    }
                }
                return false;
            };
            for (int i = 0; i < row.buttons.size(); i++)
            {
                DialogButton dialogButton = row.buttons.get(i);
                Button button = (Button) LayoutInflater.from(this).inflate(R.layout.dialog_button, buttonRowView, false);
                // Only the first button starts visible, which matches the initial focusIndex of 0.
                button.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
                button.setText(dialogButton.text);
                button.setTag(dialogButton.value);
                // Single-button rows get no key or swipe listener, so there is nothing to cycle
                // through.
                if (row.buttons.size() > 1)
                {
                    button.setOnKeyListener(keyListener);
                    button.setOnTouchListener(swipeListener);
                }
                button.setOnClickListener(view ->
                {
                    // The button value becomes the result Intent's action.
                    Intent data = new Intent(dialogButton.value);
                    // The content extra is tried as Parcelable, String, long, int and then
                    // CharSequence, and the first match is copied. A long or int equal to -1
                    // counts as absent, so that exact value is never forwarded.
                    if (getIntent().getParcelableExtra("dialog_content") != null)
                        data.putExtra("dialog_content", (Parcelable) getIntent().getParcelableExtra("dialog_content"));
                    else if (getIntent().getStringExtra("dialog_content") != null)
                        data.putExtra("dialog_content", getIntent().getStringExtra("dialog_content"));
                    else if (getIntent().getLongExtra("dialog_content", -1) != -1)
                        data.putExtra("dialog_content", getIntent().getLongExtra("dialog_content", -1));
                    else if (getIntent().getIntExtra("dialog_content", -1) != -1)
                        data.putExtra("dialog_content", getIntent().getIntExtra("dialog_content", -1));
                    else if (getIntent().getCharSequenceExtra("dialog_content") != null)
                        data.putExtra("dialog_content", getIntent().getCharSequenceExtra("dialog_content"));
                    setResult(RESULT_OK, data);
                    finish();
                });
                // Inserting at index i places the buttons at child positions 0 to n-1, ahead of
                // any children the row layout already has, which moveFocus depends on through
                // getChildAt(focusIndex).
                buttonRowView.addView(button, i);
            }

            // Hide arrows if button row has only one button
            buttonRowView.findViewById(R.id.dialog_button_row_left).setVisibility(row.buttons.size() > 1 ? View.VISIBLE : View.GONE);
            buttonRowView.findViewById(R.id.dialog_button_row_right).setVisibility(row.buttons.size() > 1 ? View.VISIBLE : View.GONE);

            buttonRowsView.addView(buttonRowView);
        }
    }
}
