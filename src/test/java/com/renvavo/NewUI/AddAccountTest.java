package com.renvavo.NewUI;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {
    @Test
    public void showsTheAccountScreen() {
        AddAccount account = Robolectric.buildActivity(AddAccount.class).setup().get();
        ViewGroup content = account.findViewById(android.R.id.content);
        assertEquals("Account", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
