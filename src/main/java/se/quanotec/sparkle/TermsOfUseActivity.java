/*
 * Shows the terms of use from a raw resource in a scrollable text view, with decline and accept
 * buttons handled by separate listeners.
 */
package se.quanotec.sparkle;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import app.epg.ClickActionListener;
import app.epg.TermsAcceptClickListener;
import app.settings.BaseActivity;

import java.util.Scanner;

public class TermsOfUseActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);

        TextView terms = findViewById(R.id.textTerms);
        // ScrollingMovementMethod lets the text view scroll its own content without a scroll
        // container.
        terms.setMovementMethod(new ScrollingMovementMethod());
        // The \A delimiter matches only at the start of input, so next returns the whole resource,
        // read as UTF-8, as one token.
        Scanner s = new Scanner(getResources().openRawResource(R.raw.terms_of_use), "UTF-8").useDelimiter("\\A");
        String text = s.next();
        s.close();
        terms.setText(text);

        // The decline listener gets DEFAULT_VALUE and this activity.
        findViewById(R.id.btnDecline).setOnClickListener(new ClickActionListener(DEFAULT_VALUE, this));

        findViewById(R.id.btnAccept).setOnClickListener(new TermsAcceptClickListener(this));
    }
}
