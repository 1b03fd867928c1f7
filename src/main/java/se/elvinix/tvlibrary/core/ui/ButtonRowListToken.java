/*
 * Gson type token for List<DialogButton>, used when ButtonRow rebuilds its buttons from JSON.
 */
package se.elvinix.tvlibrary.core.ui;

import java.util.List;

class ButtonRowListToken extends com.google.gson.reflect.TypeToken<List<DialogActivity.DialogButton>>
{
    public ButtonRowListToken()
    {
        super();
    }
}
