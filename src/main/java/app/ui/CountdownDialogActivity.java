/*
 * Dialog activity whose confirm button counts down to an automatic confirm. onCreate reads the
 * timeout (30 seconds by default) and puts the button labels into the intent before
 * super.onCreate, then wires both buttons and starts updateCountdown. updateCountdown reposts
 * itself every half second on the shared handler until no seconds remain, then calls
 * onCountdownFinished. Confirm, cancel and back each clear the handler queue, so no pending tick
 * fires afterwards.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.quanotec.sparkle.R;

public abstract class CountdownDialogActivity extends DialogActivity {
    public static final int INITIAL_STATE = 0;
    /**
     * Created with the constructing thread's looper, so ticks run on that thread; every path that
     * ends the countdown clears its queue.
     */
    public final Handler handler=new Handler();
    /**
     * Read from the dialog_timeout extra in onCreate, before the first tick uses it.
     */
    public long timeoutMillis;

    /**
     * Called when the countdown has finished or the confirm button is clicked.
     */
    public abstract void onCountdownFinished();

    /**
     * Remaining time is whole seconds from integer division: with timeoutMillis 30000 and 12500 ms
     * elapsed, (30000-12500)/1000 = 17, so the label reads the confirm text followed by (17). Once
     * the timeout has passed, the negative result is clamped to 0.
     */
    public final synchronized void updateCountdown(final Button button, final long startTime, final long currentTime) {
        long elapsed=currentTime-startTime;
        final long remaining=Math.max((timeoutMillis-elapsed)/ DateUtils.SECOND_IN_MILLIS,0L);
        button.setText(String.format(Locale.getDefault(),"%s (%d)",getString(R.string.countdown_dialog_ok),remaining));
        // startTime stays fixed across ticks, so delay drift does not add up. A timeout below 1000
        // ms gives 0 at once and finishes during onCreate.
        if(remaining>0L) {
            if(!isFinishing()) handler.postDelayed(new Runnable() {
                public void run() {
                    updateCountdown(button,startTime,System.currentTimeMillis());
                }
            },DateUtils.SECOND_IN_MILLIS/2L);
        } else this.onCountdownFinished();
    }

    /**
     * Clearing the queue means a tick already posted cannot call onCountdownFinished after the
     * dialog is dismissed.
     */
    public final synchronized void onBackPressed() {
        super.onBackPressed();
        handler.removeCallbacksAndMessages(null);
    }

    public final void onCreate(Bundle savedInstanceState) {
        // These extras are put into the intent before super.onCreate runs.
        timeoutMillis=getIntent().getLongExtra("dialog_timeout",TimeUnit.SECONDS.toMillis(30L));
        getIntent().putExtra("dialog_button_1_text",this.getString(R.string.countdown_dialog_ok));
        getIntent().putExtra("dialog_button_2_text",this.getString(R.string.countdown_dialog_cancel));
        super.onCreate(savedInstanceState);
        ViewGroup rows=this.findViewById(R.id.dialog_button_rows);
        // Expects at least two button rows, each with a button as its first child: confirm in the
        // first row and cancel in the second.
        ViewGroup row=(ViewGroup)rows.getChildAt(0);
        final Button button=(Button)row.getChildAt(0);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pending tick is removed first, so the timer cannot call onCountdownFinished
                // a second time.
                handler.removeCallbacksAndMessages(null);
                onCountdownFinished();
            }
        });
        button.requestFocus();
        updateCountdown(button,System.currentTimeMillis(),System.currentTimeMillis());
        row=(ViewGroup)rows.getChildAt(1);
        ((Button)row.getChildAt(0)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel stops the ticks and finishes without calling onCountdownFinished.
                handler.removeCallbacksAndMessages(null);
                finish();
            }
        });
    }
}
