/*
 * Activity that shows the help.html asset in a full-screen WebView with JavaScript enabled, and
 * gets its Activity behaviour through HKLib.
 */
package com.ellero.andmcufree;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class HTMLhelp extends HKLib {
	
	WebView browser;
	
	/** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        browser = new WebView(this);
        browser.getSettings().setJavaScriptEnabled(true);
        setContentView(browser);
        browser.loadUrl("file:///android_asset/help.html");
    	
    }
    
    
}
