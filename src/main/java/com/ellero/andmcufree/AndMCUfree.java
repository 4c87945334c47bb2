package com.ellero.andmcufree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class AndMCUfree extends Activity implements SensorEventListener {
	
	private SensorManager mSensorManager;
	private Sensor mLight;
	private float lux=0;
	
	int ExecDelay=300;
	/**
	 * Shared between the UI thread and the heartbeat thread.
	 */
	AtomicBoolean isRunning=new AtomicBoolean(false);
	HKLib hk=new HKLib();
	/**
	 * The heartbeat thread of the last start; a stop interrupts its sleep, so it ends even when
	 * the next start sets isRunning again before it wakes.
	 */
	private Thread background;

	/**
	 * Static, so the name survives activity recreation and is reloaded on resume.
	 */
	public static String fname=new String();
    public PanelView panelView;
    private Boolean autoload=false;
    private Boolean autoOveride=false;
    public Boolean fileLoaded=false;
    
    private static final String FTYPE = ".asm";	
	private static final int DIALOG_LOAD_FILE = 1000;
    
    private String[] mFileList;
    private File mPath = new File(Environment.getExternalStorageDirectory() + "/AndMCU/");
    private String mChosenFile="";	    
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics=new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int w=metrics.widthPixels;
		int h=metrics.heightPixels;	
		
		// Create test asm files
		CreateSamples();
		
        panelView = new PanelView(this,w,h);
        setContentView(panelView);
        
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // This is null on devices without a light sensor, and every register or unregister checks
        // for that.
        mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }
    
    // ****************************************************************
    // *** Activity lifecycle methods *********************************
    // ****************************************************************
    
    public void onStart() {
        super.onStart();
        
        // Check for autoload
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
    	
    	// Only the first start asks for a file. Later starts keep the loaded program.
    	if (fileLoaded==false)
    	{
			if (prefs.getBoolean("autoload",false)==true) 
			{
			    fname="code.asm";// Fire code.asm if there is one
		        LoadCode(fname);					
			}
			else
			{
				loadFileList();
				// A new chooser each time, so that it lists the folder as it is now.
				removeDialog(DIALOG_LOAD_FILE);
		        showDialog(DIALOG_LOAD_FILE);
			}
    	}				
        
		// *********************************************************************************
		// The execution "heart beat" - MAIN LOOP
		// *********************************************************************************		

		background = new Thread(new Runnable() 
		{
		   public void run() 
		   {
		      try 
		      {
		         while (isRunning.get()) 
		         {
		        	 // The handler was created on the UI thread, so ExecCode and drawing run
		        	 // there, not on this thread.
		        	 handler.sendEmptyMessage(0);
		             // One tick every ExecDelay ms. At 300 ms and speed 10, that is about 33
		             // instructions per second.
		             Thread.sleep(ExecDelay);
		         }
		      } 
		      catch (Throwable t) 
		      {
		         
		      }
		   }
		});				

		// AutoStart execution thread
		isRunning.set(true);
    	// isRunning is set just above, before start. Otherwise the loop would end at its first
    	// check.
    	background.start();
    }
     
    
    public void onStop() {
        super.onStop();
        // The heartbeat thread ends now: the interrupt wakes it from its sleep.
        isRunning.set(false);
        background.interrupt();
        // Execution stays stopped after a restart unless the reload sees .AUTORUN or the menu
        // restarts it.
        panelView.cpu.runMCU=false;
        if (mLight!=null) mSensorManager.unregisterListener(this);
    }
    
    public void onResume() {
      SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
      
      Boolean whiteColor= prefs.getBoolean("checkbox",false);
      autoload=prefs.getBoolean("autoload",false);
      // Test mode blocks execution in the handler.
      panelView.testMode=prefs.getBoolean("testmode",false);
      
      if (whiteColor== true) 
      {
    	panelView.component.segmentWhite=1;
      }
      else
      {
    	panelView.component.segmentWhite=0;  
      }
	  
      super.onResume();
      // Reloads fname on every resume, so edits are picked up. A .AUTORUN line restarts execution.
      LoadCode(fname);
      panelView.cpu.Reset();
      panelView.cpu.ResetHardware(panelView);
      if (mLight!=null) mSensorManager.registerListener(this, mLight, SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    // ****************************************************************
    // *** SensorManager methods ***************************************
    // ****************************************************************
      
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public final void onSensorChanged(SensorEvent event) {
    	// values[0] of a light sensor event is the ambient level in lux. The int cast drops the
    	// fraction.
    	lux = event.values[0];
    	int intval=(int)lux;
    	// Splits the lux reading into a base-256 high and low byte. E.g. 1000 lux gives b1=3 and
    	// b2=232, since 3*256+232=1000.
    	int b1=intval/256;
    	int b2=intval-(b1*256);
    	// Light level stored at addresses 6 (low byte) and 7 (high byte)
    	panelView.cpu.addr[panelView.cpu.AN0REG]=b2;
    	panelView.cpu.addr[panelView.cpu.AN1REG]=b1;
    }    
    
  
    // ****************************************************************
    // *** TIMER / MAIN LOOP ******************************************
    // ****************************************************************
    
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// speed instructions run per tick, and trace mode forces single steps.
			int count=panelView.cpu.speed;
			if (panelView.cpu.trace==true) count=1;
			
			if ((panelView.cpu.runMCU==true && fileLoaded==true) && panelView.testMode==false)
			{
				while (count-->0)
				{
					panelView.cpu.ExecCode(panelView);
					// A dump value of 2 acts as a breakpoint. The dump is written, execution stops
					// and the method returns before invalidate, so the next tick neither dumps
					// again nor runs.
					if (panelView.cpu.dump==2)
					{
						DumpSpace("dump.html");
						panelView.cpu.dump=0;
						panelView.cpu.runMCU=false;
						return;
					}
				}
				panelView.invalidate();
			}
		}
    };// End Handler
    
    // ****************************************************************
    // *** FILE BROWSER DIALOG ****************************************
    // ****************************************************************
    
    // Load the list of file in the selected directory
    private void loadFileList() 
    {
        try {
                mPath.mkdirs(); 
            }
            catch(SecurityException e) {                                            
            	hk.HKalert(this, "ERROR", "unable to write on the sd card "+e.toString());
            	return;
            }
         
            if(mPath.exists()) {
                FilenameFilter filter = new FilenameFilter() {          
                        public boolean accept(File dir, String filename) {                              
	                        File sel = new File(dir, filename);
	                        // Accepts any name containing ".asm", plus subdirectories.
	                        return (filename.contains(FTYPE))||sel.isDirectory();
                		}
                };
                mFileList = mPath.list(filter);
            }
            else mFileList= new String[0];   

    }

    // Dialog Creation for showing the file browser list
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
         
        switch(id) {
            case DIALOG_LOAD_FILE:
                builder.setTitle("Please choose a file");
                // The list is null when the folder does not exist, and the dialog then shows only
                // a title.
                if(mFileList == null) {                   
                    dialog = builder.create();                   
                    return dialog;
                }
                
                builder.setItems(mFileList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // which indexes mFileList as it was passed to setItems.
                        mChosenFile = mFileList[which];
                        fname=mChosenFile;
                        // LOAD
                        if (mChosenFile.length()>0) 
                        {
                            LoadCode(mChosenFile);
                            panelView.cpu.ResetHardware(panelView);
                        	panelView.cpu.Reset();
                        }
                	}
                });
                break;
         }
         dialog = builder.show();
         return dialog;
    }    
    
    public void DumpSpace(String fname)
    {
    	File extpath=Environment.getExternalStorageDirectory();
		String sdcard=extpath.getPath();
		
		File DumpFile=new File(sdcard+"/AndMCU/", fname);
		
		try (FileWriter writer = new FileWriter(DumpFile))
		{		
    		// Two-digit uppercase hex, e.g. 10 becomes "0A".
    		String sACCU=String.format("%02X",panelView.cpu.ACCU);
    		String sXREG=String.format("%02X",panelView.cpu.XREG);
    		String sSTATUS=String.format("%02X",panelView.cpu.STATUS);
    		writer.append("<html><h2>AndMCU Memory dump:</h2><hr>");
    		writer.append("<br>ACCUMULATOR= 0x"+sACCU+"<br>X-REGISTER= 0x"+sXREG+"<br>STATUS REGISTER= 0x"+sSTATUS+"<br>");
    		
    		writer.append("<br><br><h2>RAM Area:</h2>");
    		//DUMP RAM AREA
    		for (int i=0;i<panelView.cpu.ROM;i++)
    		{
    			String addr=String.format("%02X",i);
    			String data=String.format("%02X",panelView.cpu.addr[i]);
    			writer.append(addr+": 0x"+data+"<br>");
    		}
    		
    		// DUMP ROM AREA
    		writer.append("<br><h2>ROM Area:</h2>");
    		for (int i=panelView.cpu.ROM;i<panelView.cpu.code.length;i++)
    		{
    			String addr=String.format("%02X",i);
    			String data=String.format("%02X",panelView.cpu.addr[i]);
				writer.append(addr+": 0x"+data+": "+panelView.cpu.code[i]+"<br>");
				// The empty or null slot is written before the loop stops.
				if (panelView.cpu.code[i]==null || (panelView.cpu.code[i].length()==0)) break;
			}
    		
    		writer.append("</html>");
    		
            writer.flush();
            panelView.cpu.dump=0;
		} 
		catch(IOException e) 
		{
            hk.HKalert(this, "ATTENTION!", "Failed to dump file to SD card!");
            return;
        }            
		// Reached only on success, since the catch returns.
		hk.HKalert(this, "BREAKPOINT!", "Dumped memory to:\n\n '/sdcard/AndMCU/dump.html'");
    }    
    
    // **********************************************************************************************************************************    
    // CREATE SAMPLE FILES ON FIRST RUN
    // ***********************************************************************************************************************************
    
    
    public void CreateSamples()
    {
        String buffer=new String();
        
        // **** Check for AndMCU folder and files **************************
		File extpath=Environment.getExternalStorageDirectory();
		String sdcard=extpath.getPath();
		File f = new File(Environment.getExternalStorageDirectory() + "/AndMCU");	
		
        // Samples are written only when the folder is absent, so existing files are never
        // overwritten.
        if(f.isDirectory()==false) // if no folder exists assume no files loaded
        {         

	        // CREATE ALL THE SAMPLES IN /SDCARD/ANDMCU FOLDER
		    File dir = new File(sdcard+"/AndMCU");
		    dir.mkdir();
		    
		    // Bar graph demo
		    buffer=hk.HKreadAsset(this,"bargraph.asm");
		    hk.HKwriter(sdcard+"/AndMCU/", "bargraph.asm", buffer);

		    // 7 segment demo
		    buffer=hk.HKreadAsset(this,"digit.asm");
		    hk.HKwriter(sdcard+"/AndMCU/", "digit.asm", buffer);
		    
		    // DIP Switch demo
		    buffer=hk.HKreadAsset(this,"dipsw.asm");
		    hk.HKwriter(sdcard+"/AndMCU/", "dipsw.asm", buffer);

		    // KEypad demo 
		    buffer=hk.HKreadAsset(this,"keypad.asm");
		    hk.HKwriter(sdcard+"/AndMCU/", "keypad.asm", buffer);
		    
		    // LCD SCROLLING DEMO
		    buffer=hk.HKreadAsset(this,"lcd.asm");
		    hk.HKwriter(sdcard+"/AndMCU/", "lcd.asm", buffer);		    
		    
		    // SWI demo
		    buffer=hk.HKreadAsset(this,"swi.asm");
		    hk.HKwriter(sdcard+"/AndMCU/", "swi.asm", buffer);
		    
		    // EXT IRQ demo
		    buffer=hk.HKreadAsset(this,"extirq.asm");
		    hk.HKwriter(sdcard+"/AndMCU/", "extirq.asm", buffer);

		    // TIMER demo
		    buffer=hk.HKreadAsset(this,"timer.asm");
		    hk.HKwriter(sdcard+"/AndMCU/", "timer.asm", buffer);
		    
		    // Default code loaded by autoload
		    buffer=hk.HKreadAsset(this,"code.asm");
		    hk.HKwriter(sdcard+"/AndMCU/", "code.asm", buffer);
		    
		    // **** DEMO LIST ********************
		    buffer=hk.HKreadAsset(this,"demo.asm");
		    hk.HKwriter(sdcard+"/AndMCU/", "demo.asm", buffer);
		    		   
		    // Sensor demo
		    buffer=hk.HKreadAsset(this,"sensor.asm");
		    hk.HKwriter(sdcard+"/AndMCU/", "sensor.asm", buffer);
        }                	
    }

    // *******************************************************
    // *** LOAD ASM CODE FILE INTO MEMORY SPACE 
    // *******************************************************

    public Boolean LoadCode(String fname)
    {
    	String LINE=new String();
    	
    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
    	autoload=prefs.getBoolean("autoload",false);
    	
    	File extpath=Environment.getExternalStorageDirectory();
		String sdcard=extpath.getPath();
		// Cleared first so any failed or empty load leaves the program unrunnable.
		fileLoaded=false;
		
		// A null or empty name returns false without opening anything.
		if (fname==null || (fname.equals(""))) return false;

        // If autoload selected by user then code.asm file will fire up
        // unless the user actively loading a file
    	if (autoload==true && autoOveride==false)	fname="code.asm";
    	autoOveride=false;
    	
    	// *** Open file and load code lines in code[] array of CPU **********************************
    	
    	Boolean fileOpen=hk.HKfopen(sdcard+"/AndMCU/"+fname, "r");
    	if (fileOpen==true)
    	{
    		// CODE Segment load - code[] and addr[] share the same index, starting after the RAM area
    		int line=panelView.cpu.ROM;
    		int readlines;
    		// The previous program's lines go, so that none of its labels is found.
    		Arrays.fill(panelView.cpu.code, null);
    		    		
    		// Simplistic basic parsing, do not exceed the max byte
    		for (readlines=0; readlines<panelView.cpu.code.length && line<=4095; readlines++)
    		{    			
    			// readlines counts every raw line read, including skipped ones. The loop also
    			// stops once line passes 4095.
    			LINE=hk.HKfreadln();
    			// END is compared before trimming and upper-casing, so only an exact "END" line
    			// stops the read early. Otherwise reading stops at end of file.
    			if (LINE==null ||(LINE.equals("END"))) break;

    			LINE=LINE.trim(); // Trim left and right
    			if (LINE.equals("")) continue; // empty line - forget it

    			LINE=LINE.toUpperCase();
    			// Padding '=' lets "X=5" split like "X = 5" once runs of whitespace are collapsed
    			// to one space.
    			LINE=LINE.replace("=", " = ");
    			LINE=LINE.replace('\t',' ');
    			LINE=LINE.replaceAll("\\s+", " ");

    			// Check for constants definition or comment lines and ignore them
    			char ch=LINE.charAt(0);
    			// Lines starting below 'A' (digits, ';', '#' and so on) are skipped. Directives
    			// starting with '.' are kept.
    			if (ch<'A' && ch!='.') continue; // go to next line
    			
    			// Strip comments (everything after ';')
    			LINE=LINE.split(";")[0];

    			// Check for .autorun inside the line source. If nothing found, no autorun executable
    			if (LINE.startsWith(".AUTORUN")) panelView.cpu.runMCU=true;
    			
    			// *** Check for label:[Assy Op] combination
    			if (LINE.indexOf(':')>0 && !(LINE.endsWith(":"))) 
    			{
    				// "LOOP: LDA #1" becomes "LOOP:" in one slot and "LDA #1" in the next.
    				// indexOf>0 ignores a leading colon.
    				String[] subops=LINE.split(":");
    				if (subops[1].length()>0)
    				{
	    				panelView.cpu.code[line++]=subops[0]+":";
	    				LINE=subops[1].trim();
    				}
    			}

				// *** Check for define bytes DB statement
				if (LINE.startsWith(".DB "))
				{
					// CREATE MEMORY AREA FROM .DB DATA
					panelView.cpu.code[line]=LINE;
					// Each accepted value goes to addr one slot below the slot that gets the
					// ";[data]" marker, and the first marker overwrites the .DB text. E.g. at
					// line=200, ".DB 5,6" gives addr[199]=5, addr[200]=6, code[200..201]=";[data]"
					// and line ends at 202.
					String[] dbs=LINE.replace(',',' ').replaceAll("\\s+", " ").split(" ");
					for (int b=1;b<dbs.length;b++)
					{
						int numb=panelView.cpu.GetValue(dbs[b]);
						// Values below 0 are dropped and take no slot.
						if (numb>=0)
						{
							panelView.cpu.addr[line-1]=numb;
							panelView.cpu.code[line++]=";[data]";
						}
					}	
					// Clearing LINE makes the length check below skip the store.
					LINE="";	
				}    			
				// *** Check for define line DS " divide to char bytes
				
				if (LINE.startsWith(".DS "))
				{
					// CREATE MEMORY AREA FROM .DS DATA
					panelView.cpu.code[line]=LINE;

					// A line with no quote keeps its text and falls through to the normal store below.
					int quote=LINE.indexOf("\"");
					if (LINE.length()>0 && quote>0)
					{
						// Same offset scheme as .DB, one slot per character code. E.g. ".DS "HI""
						// stores 72 and 73, then a 0 terminator in the next addr slot.
						String buffer=LINE.substring(quote,LINE.length());
						buffer=buffer.replaceAll("\"", ""); // Remove quotes
						for (int c=0;c<buffer.length();c++)
						{
							panelView.cpu.addr[line-1]=buffer.charAt(c);
							panelView.cpu.code[line++]=";[data]";
						}
						panelView.cpu.addr[line-1]=0;// Terminated with NULL

						LINE="";	
					}
				}
				
				// Lines of zero or one character are never stored.
				if (LINE.length()<=1) continue; // go to next line
    			panelView.cpu.code[line++]=LINE;
    		}

    		hk.HKfclose();
    		panelView.cpu.Reset();
    		// The END sentinel marks the slot after the last stored line.
    		panelView.cpu.code[line]="END";
    		
    		// At least two lines must be read before END or end of file. Otherwise false is
    		// returned and fileLoaded stays false.
    		if (readlines>1)
    		{ 
    			hk.HKtoast(this, "Loaded "+fname);
    			panelView.component.LCDdata=fname.toUpperCase();
    			fileLoaded=true;
    		}
    		else return false;
    		return true;
    	}
    	else 
		{
            hk.HKalert(this, "Error", "Cannot open file: "+fname);
            return false;
        }
    }    
   
    // ****************************************************************************************
    //*** MENU ****************************************************
    // ****************************************************************************************
      
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=new MenuInflater(getApplication());
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
	        case R.id.load:
	        	// Makes the next LoadCode use the chosen file instead of code.asm.
	        	autoOveride=true;
	        	loadFileList();
	        	removeDialog(DIALOG_LOAD_FILE);
	            showDialog(DIALOG_LOAD_FILE);
	        	return true;
	        case R.id.mcurun:
	        	panelView.cpu.trace=false;
	        	if (fileLoaded==false)
	        	{
	        		hk.HKalert(this, "ATTENTION!", "Please load a file to run!");
	        		return true;
	        	}
	        	// Toggles run state. Starting always resets the CPU and hardware first.
	        	panelView.cpu.runMCU=!panelView.cpu.runMCU;
	        	if ( panelView.cpu.runMCU==true) 
	        	{
	        		panelView.cpu.Reset();
	        		panelView.cpu.ResetHardware(panelView);
	        		hk.HKtoast(this, "MCU is running...");
	        	}
	        	if (panelView.cpu.runMCU==false) hk.HKtoast(this, "MCU is stopped...");
	    		panelView.invalidate();
	        	return true;	        
		    case R.id.editfile:
		        Intent launchNewIntent = new Intent(AndMCUfree.this, Editor.class);
		        startActivity(launchNewIntent); 
		    	return true;
		    case R.id.help:
		        Intent launchHelpIntent = new Intent(AndMCUfree.this, HTMLhelp.class);
		        startActivity(launchHelpIntent);		       
		        panelView.component.WriteLCD("W="+panelView.component.screenWidth+" H="+panelView.component.screenHeight);
		        return true;
		    case R.id.prefs:
		        Intent launchPreferencesIntent=new Intent(AndMCUfree.this, EditPreferences.class);
		        startActivity(launchPreferencesIntent);
		    	return true;
		    case R.id.mcublock:
		        Intent launchIntent=new Intent(AndMCUfree.this, BlockHelp.class);
		        startActivity(launchIntent);
		    	return true;
		    case R.id.mcumap:
		        Intent launchMapIntent=new Intent(AndMCUfree.this, MemHelp.class);
		        startActivity(launchMapIntent);
		    	return true;
		    case R.id.schema:
		        Intent launchSchIntent=new Intent(AndMCUfree.this, SchHelp.class);
		        startActivity(launchSchIntent);
		    	return true;
		    case R.id.asmhelp:
		        Intent launchAsmIntent=new Intent(AndMCUfree.this, AsmHelp.class);
		        startActivity(launchAsmIntent);
		    	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
