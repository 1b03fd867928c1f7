package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * The EnterKeyListener:
 * Sends an editor action to the edit text when the enter key is released
 */
public final class EnterKeyListener implements View.OnKeyListener
{
    public final EditText text;
    public EnterKeyListener(EditText text)
    {
        this.text=text;
    }
    /**
     * Only the release of ENTER (key code 66, action 1) is consumed. The press and all other keys
     * pass through unhandled.
     */
    public final boolean onKey(View view,int keyCode,KeyEvent keyEvent) {
        if ((keyCode==66)&&(keyEvent.getAction()==1)) {
            // Fires IME action 2, the "go" editor action.
            text.onEditorAction(2);
            return true;
        }

        return false;
    }
}
