package com.ellero.andmcufree;

import android.os.Bundle;

public class MemHelp extends HKLib {
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // This screen only shows the static mem layout.
        setContentView(R.layout.mem);
    	
    	}

}
