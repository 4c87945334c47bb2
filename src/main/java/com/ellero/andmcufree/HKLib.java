/*
 * Helpers for files and widgets used by the activities. HKfopen, HKfreadln, HKfwrite and HKfclose
 * share one RandomAccessFile field, so an instance holds one file at a time and calls must go
 * open, read or write, then close. Other methods are standalone: write a whole file, read an
 * asset, get or set TextView text or numbers, check and round numbers, and show a toast or an
 * alert. It extends Activity, which is how the help screens that subclass it become activities.
 */
package com.ellero.andmcufree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class HKLib extends Activity {
	
	/**
	 * Set by HKfopen and reused by the read, write and close calls.
	 */
	private RandomAccessFile rfh;
	
	/**
	 * Replaces any existing file. Returns false when the file could not be written.
	 */
	public Boolean HKwriter(String dir, String sFileName, String sBody){
		  File file = new File(dir, sFileName);
		  // try-with-resources closes the writer on both success and failure.
		  try (FileWriter writer = new FileWriter(file)) {
				writer.append(sBody);
				writer.flush();
				} catch (IOException e) {
				    return false;
				    }
		  return true;
		  }
	
	/**
	 * mode goes to RandomAccessFile, for example "r" or "rw". On failure the result is false and
	 * the field keeps its earlier value.
	 */
	public Boolean HKfopen(String fname, String mode){
		Boolean res = true;
		try {
			rfh = new RandomAccessFile(fname, mode);
	    } catch (IOException e) {
	    	res = false;
	    }
		return res;
		}
	
	public void HKfclose(){
		 try {
			  rfh.close();
		  } catch (IOException e) {}
		}
	
	public void HKfwrite(String sz){
		  try {
			  // writeUTF writes a two-byte length followed by modified UTF-8, not a plain text
			  // line.
			  rfh.writeUTF(sz);
		  } catch (IOException e) {}
		}
	
	/**
	 * Returns null at end of file, and also when a read error occurs. readLine gives one char a
	 * byte, so the line is decoded again as UTF-8, the charset that FileWriter
	 * writes on Android.
	 */
	public String HKfreadln(){
		String res = null;
		  try {
			  res =  rfh.readLine();
			  if (res != null) res = new String(res.getBytes("ISO-8859-1"), "UTF-8");
		  } catch (IOException e) {}
		  return res;
		}
	
	/**
	 * Reads the asset in chunks of up to 30000 bytes into memory and returns it all as one string,
	 * decoded with the platform default charset.
	 */
	public String HKreadAsset(Context ctx, String name){
        byte buf[] = new byte[30000];
        InputStream is = null;
        ByteArrayOutputStream out=new ByteArrayOutputStream();     
        AssetManager assetManager = ctx.getAssets();
        try {is = assetManager.open(name);}
        catch (IOException e) {}
        try {
         int len;
            while((len = is.read(buf)) != -1 ){
                out.write(buf, 0, len);
                }
            out.close();
            is.close();
            }
        catch (IOException e) {}
        return out.toString();
    	}
	
	public String HKgetText(Activity activity, int id){
		TextView tv = activity.findViewById(id);
		return tv.getText().toString();
		}
	
	public void HKsetText(Activity activity, int id, String text){
		TextView tv = activity.findViewById(id);
		tv.setText(text);
		}
	
	public Double HKgetFloat(Activity activity, int id){
		TextView tv = activity.findViewById(id);
		// Throws NumberFormatException on text that is not a number. HKisNumeric can check first.
		return Double.parseDouble(tv.getText().toString());
		}	
	
	public void HKsetFloat(Activity activity, int id, Double value){
		TextView tv = activity.findViewById(id);
		tv.setText(Double.toString(value));
		}	
	
	public boolean HKisNumeric(String str){ 
		// Accepts an optional minus and digits with an optional decimal part: "-3.14" passes, "3."
		// and "1e3" fail.
		return str.matches("-?\\d+(\\.\\d+)?");
		}
	
	public Double HKfixFloat(Double val){
		// Rounds to two decimals: 1.237 becomes 123.7, rounds to 124, and gives 1.24.
		return (Math.round(val * 100) /100d);
		}
	
	public void HKtoast(Context ctx, String msg){		
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		}
	
	public void HKalert(Context ctx, String title, String msg){		
		// The OK button only dismisses the dialog.
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setNeutralButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dlg, int which) {}
		    }).show();
		}
		
	}
