/*
 * Shows the block layout resource as this screen's whole content.
 */
package com.ellero.andmcufree;

import android.os.Bundle;

public class BlockHelp extends HKLib {
	
	@Override
	  public void onCreate(Bundle icicle) 
	  {
	    super.onCreate(icicle);
		setContentView(R.layout.block);		
	  }
}
