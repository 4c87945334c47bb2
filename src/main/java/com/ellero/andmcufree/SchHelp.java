/*
 * Activity screen that, when created, displays the layout held in R.layout.sch.
 */
package com.ellero.andmcufree;

import android.os.Bundle;

public class SchHelp extends HKLib {
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.sch);

	}

}
