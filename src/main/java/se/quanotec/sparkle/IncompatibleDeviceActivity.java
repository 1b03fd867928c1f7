/*
 * Shows the incompatible-device screen: the info text gets clickable links, the continue button
 * records the user's choice and relaunches MainActivity, and the manage button opens
 * AboutActivity. On continue, the switch decides whether the allow_incompatible preference is
 * stored as true or removed. In both cases DeviceUtils.allowIncompatible is set to true before
 * MainActivity starts and this screen finishes.
 */
package se.quanotec.sparkle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import app.settings2.DeviceUtils;
import app.settings.TvSettings;
import app.ui.FullscreenActivity;

import se.elvinix.tvlibrary.core.ui.mobile.AboutActivity;

public class IncompatibleDeviceActivity extends FullscreenActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.incompatible);

		TextView infoText = (TextView)findViewById(R.id.textIncompatible);
		// Each view is looked up by id and null-checked, so a layout without one of them just
		// leaves that feature off.
		if (infoText != null)
			infoText.setMovementMethod(LinkMovementMethod.getInstance());

		Button continueButton = (Button)findViewById(R.id.btnContinueAnyway);
		Switch dontAskSwitch = (Switch)findViewById(R.id.switchDontAsk);
		// The switch is read inside the click listener, so the button gets no listener unless both
		// views exist.
		if (continueButton != null && dontAskSwitch != null)
		{
			continueButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Context context = IncompatibleDeviceActivity.this;

					TvSettings settings = new TvSettings(context);
					Boolean dontAsk = dontAskSwitch.isChecked();
					SharedPreferences.Editor editor = settings.preferences.edit();
					// Removing the key clears a choice saved on an earlier run, so the preference
					// exists only while the switch is on.
					if (Boolean.TRUE.equals(dontAsk))
						editor.putBoolean("allow_incompatible", true);
					else
						editor.remove("allow_incompatible");
					editor.apply();

					// The static flag is set whatever the switch says, so it holds for this
					// process even when nothing is saved.
					DeviceUtils.allowIncompatible = true;

					context.startActivity(new Intent(context, MainActivity.class));
					// Finishing drops this screen, so back from MainActivity does not return here.
					finish();
				}
			});
		}

		Button manageButton = (Button)findViewById(R.id.btnManagePlus);
		if (manageButton != null)
		{
			manageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Context context = IncompatibleDeviceActivity.this;

					context.startActivity(new Intent(context, AboutActivity.class));
				}
			});
		}
	}
}
