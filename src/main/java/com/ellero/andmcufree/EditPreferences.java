package com.ellero.andmcufree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences that AndMCUfree reads (checkbox, autoload, testmode).
 */
public class EditPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);
	}
}
