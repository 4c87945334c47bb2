/*
 * Shows the bundled asm.html help page in a WebView that fills the screen.
 */
package com.ellero.andmcufree;

import android.os.Bundle;
import android.webkit.WebView;

public class AsmHelp extends HKLib {

	WebView browser;
	@Override
	  public void onCreate(Bundle icicle) 
	  {
	    super.onCreate(icicle);
	      browser= new WebView(this);
	      
	      // The page's scripts run only with this enabled.
	      browser.getSettings().setJavaScriptEnabled(true);

	      setContentView(browser);
	      browser.loadUrl("file:///android_asset/asm.html");
	  }
}
