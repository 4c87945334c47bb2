/*
 * Editor activity for one source file on external storage. On create it reads the file named in
 * the shared AndMCUfree.fname, or code.asm if that is empty, from the AndMCU folder line by line
 * into the SCROLLER_ID text view. The Save menu item writes the view's text back over the file.
 * All file and widget work goes through an HKLib helper, whose single open handle is opened, read
 * and closed within onCreate.
 */
package com.ellero.andmcufree;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.File;

/**
 * Editor class
 *
 */

public class Editor extends Activity {
	String buffer = "";
	/**
	 * Resolved when the activity object is constructed, before onCreate.
	 */
	File extpath = Environment.getExternalStorageDirectory(); 
	String sdcard = extpath.getPath();
	HKLib hk = new HKLib(); 
	 
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);
        // Sets the shared name itself, so later readers of AndMCUfree.fname also see code.asm.
        if (AndMCUfree.fname.equals("")) AndMCUfree.fname = "code.asm";
        // Opened read-only. Saving uses a separate writer, not this handle.
        Boolean ok = hk.HKfopen(sdcard + "/AndMCU/"+AndMCUfree.fname, "r");
        if (ok){
            // Reads every line, since a save writes back all that is shown. readLine drops the
            // line ending, so "\n" is added back.
            for (;;){
    	        String t = hk.HKfreadln();
    	        if (t == null) break;
    	        buffer += t + "\n";
    	        };
	        hk.HKsetText(this, R.id.SCROLLER_ID, buffer);
    		// The handle is closed only when the open succeeded.
    		hk.HKfclose();
    	} else hk.HKalert(this, "Error", "Cannot open file");
    }
    
    @Override
    public void onPause() {
		super.onPause();
        // Shown on every pause, including after a successful save.
        hk.HKtoast(this, "Editing aborted..");
        }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {  
        MenuInflater menuInflater = new MenuInflater(getApplication());  
        menuInflater.inflate(R.menu.editmenu, menu);  
        return (super.onCreateOptionsMenu(menu));  
        }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()){
		case R.id.save:		
			// Saves whatever the view holds now, replacing the whole file.
			buffer = hk.HKgetText(this, R.id.SCROLLER_ID);
			if (hk.HKwriter(sdcard + "/AndMCU/", AndMCUfree.fname, buffer)) hk.HKtoast(this, "File saved..");
			else hk.HKalert(this, "Error", "Cannot save file");
			// Returning true marks the save item as handled.
			ret = true;
            break;  
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
		}
}
