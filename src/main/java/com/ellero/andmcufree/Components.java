/*
 * Holds the simulated board's state (LCD text, seven-segment patterns, two LED bars, two
 * dip-switch banks and the keypad value) and draws it on a canvas. DrawPanel clears the canvas,
 * draws the scaled board bitmap, scales the position tables on the first call, then draws the LCD,
 * the digits, the LEDs, the switches and the run LED. Those draw methods share the Paint that
 * DrawPanel creates, and the Write methods invalidate the view that DrawPanel stores, so DrawPanel
 * must run before any of them.
 */
package com.ellero.andmcufree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;

/**
 * Class Components
 * Contains all hardware components and methods
 * used to simulate graphically the MCU
 *
 */

public class Components {
public  int xtouch = 0;		// X touch coord
public  int ytouch = 0;		// Y touch coord
private int xmax;								// Matrix size
private int ymax;
private int idx;								// Utility
public  int screenWidth	= 0;					// Physical screen size
public  int screenHeight= 0;
public  Boolean LCDdisable	= false;
private View cView;								//Temporary stored view object
/**
 * Reference pixels cut from the 1920-high layout; the board bitmap and the scaled tables use only
 * the height that is left.
 */
int shift	= 150;								//Physical screen shift
/**
 * Set to 1 after the first scaling so the tables are scaled once; a second pass would shrink every
 * coordinate again.
 */
private int scaled	= 0;
/**
 * Countdown between tones that Beep uses to space beeps out.
 */
private int beepDelay=0;						//Sound delay
private ToneGenerator toneG;					//Made at the first beep and kept

// Text
public  String LCDdata="";						//LCD buffer
public  String LCDram="";
private Paint paint;							//Temporary paint
// Segments
public  int segmentWhite=0;
/**
 * One bit mask per digit, with bit n lighting the line stored at posSeg[4n..4n+3]. DrawDigits
 * reads only entries 0 to 5.
 */
public  int[] segments = new int[7];			// Segment status array
// Leds
public  int LEDbar1 = 0;
/**
 * Bit 7 of each bar lights its leftmost box.
 */
public  int LEDbar2 = 0;
//Dip switches
public  int dipSW1 = 0x0;
/**
 * A set bit is drawn with the upper half of the switch white, a clear bit with the lower half
 * white.
 */
public  int dipSW2 = 0x0;
public  int dipSWpos;
/**
 * Holds the last key touched, or 0x0f when the last lift was not on a key.
 */
public  int keypad;
public  int keypadpos;

/**
 * Segment masks indexed by digit value, with index 16 blank.
 */
public  int[] digitDef = {
		0x3f,//0
		0x03,//1
		0x6d,//2
		0x67,//3
		0x53,//4
		0x76,//5
		0x7e,//6
		0x23,//7
		0x7f,//8
		0x77,//9
		0x7b,//A
		0x5e,//B
		0x3c,//C
		0x4f,//D
		0x7c,//E
		0x78,//F
		0x00,//blank
};

public Components()	{
}

/**
 * Turns reference coordinates from a 1080 x (1920 - shift) layout into screen pixels, with x
 * scaled by screenWidth/1080 and y by yy/ymax. For a 540 x 960 screen, ymax is 1770 and yy is 960
 * - 81 = 879, so posReset[0] becomes 29*540/1080 = 14 and posReset[1] becomes 1305*879/1770 = 648.
 */
protected void ScaleMatrix(){
	if (scaled != 1){
		scaled = 1;
		xmax = 1080; ymax = 1920 - shift;
		// Unlike DrawPanel, this height divides by ymax rather than 1920.
		int yy = screenHeight - (shift * screenHeight / ymax);
		posReset[0] = posReset[0] * screenWidth / xmax;
		posReset[1] = posReset[1] * yy / ymax;
		posReset[2] = posReset[2] * screenWidth / xmax;
		posReset[3] = posReset[3] * yy / ymax;
		
		posIrq[0] 	= posIrq[0] * screenWidth / xmax;
		posIrq[1] 	= posIrq[1] * yy / ymax;
		posIrq[2] 	= posIrq[2] * screenWidth / xmax;
		posIrq[3] 	= posIrq[3] * yy / ymax;
		
		posRun[0] 	= posRun[0] * screenWidth / xmax;
		posRun[1] 	= posRun[1] * yy / ymax;
		posRun[2] 	= posRun[2] * screenWidth / xmax;
		posRun[3] 	= posRun[3] * yy / ymax;

		for (idx=0; idx<6; idx++) posDigit[idx] = posDigit[idx] * screenWidth / xmax;
		// Each group of four is x1, y1, x2, y2, so the even slots scale by width and the odd slots
		// by height.
		for (idx=0; idx<32; idx+=4){
			posSeg[idx]   = posSeg[idx] * screenWidth / xmax;
			posSeg[idx+2] = posSeg[idx+2] * screenWidth / xmax;
			posSeg[idx+1] = posSeg[idx+1] * yy / ymax;
			posSeg[idx+3] = posSeg[idx+3] * yy / ymax;
		}
		posDip[0] 	= posDip[0] * screenWidth / xmax;
		posDip[1] 	= posDip[1] * yy / ymax;
		posDip[2] 	= posDip[2] * screenWidth / xmax;
		posDip[3] 	= posDip[3] * yy / ymax;
		// Entries 4 to 19 are the left edges of the 16 switch boxes and need only x scaling.
		for (idx=4; idx<20; idx++) posDip[idx] = posDip[idx] * screenWidth / xmax;
		
		posLed[0] 	= posLed[0] * screenWidth / xmax;
		posLed[1] 	= posLed[1] * yy / ymax;
		posLed[2] 	= posLed[2] * screenWidth / xmax;
		posLed[3] 	= posLed[3] * yy / ymax;
		for (idx=4; idx<20; idx++) posLed[idx] = posLed[idx] * screenWidth / xmax;
		
		// The first three entries are y bounds of the two keypad rows, and the rest are x bounds
		// of the six columns.
		posKey[0] = posKey[0] * yy / ymax;
		posKey[1] = posKey[1] * yy / ymax;
		posKey[2] = posKey[2] * yy / ymax;
		for (idx=3; idx<10; idx++) posKey[idx] = posKey[idx] * screenWidth / xmax;
		
		posLcd[0] = posLcd[0] * screenWidth / xmax;
		posLcd[1] = posLcd[1] * yy / ymax;
		}
	}

  // Control coords ---------------------------------------------------
  
  int[] posReset = 
	  {29, 1305,
	   135, 1387};
	  
  /**
   * Rectangle as left, top, right, bottom in reference pixels.
   */
  int[] posIrq = 
	  {9, 105,
	   58, 195};
	  
  /**
   * The run LED is centred 10 pixels right of this x and at this y.
   */
  int[] posRun =	
		{1009, 129,
		 1062, 195};
  // Segment coords ---------------------------------------------------
  
 int[] posDigit = 		//digit start pos
		{0,
		 178,
		 375,
		 550,
		 753,
		 920};
		
/**
 * Offsets from a digit's start x. The y values are absolute, so only x moves with each digit.
 */
int[] posSeg = 			//segments around each digit
		{141, 354, 128, 450,
		128, 453, 116, 540,
		25, 537, 112, 537,
		 33, 451, 23, 540,
		 47, 358, 34,447,
		 47, 358, 139, 358,
		 40, 450, 121, 450,
		 151, 531, 138, 531};		

// Dip switch coords ---------------------------------------------------

 int[] posDip = {
		27, 912, 60, 993,
		27, 87, 151, 216,
		278, 341, 406, 471,
		568, 630, 695, 758,
		823, 884, 947, 1012,
		1215
};

/**
 * The first four values give one box's corners, which set every box's size. The rest are box left
 * edges.
 */
int[] posLed = {
		27, 654, 67, 774,
		27, 87, 151, 216,
		278, 341, 406, 471,
		568, 630, 695, 758,
		823, 884, 947, 1012,
		1215
};

int[] posKey = {
		1402,1590,1777,
		0, 170, 364, 540, 720, 904, 1336
};

/**
 * Baseline origin of the LCD text.
 */
int[] posLcd = {
		162, 165
};

/**
 * Main drawing method
 * 
 * @param view
 * @param canvas
 * @param context
 * @param runFlag 
 * @param traceFlag 
 */

protected void DrawPanel(View view, Canvas canvas, Context context, Boolean runFlag, Boolean traceFlag) {
	// Kept so that WriteLCD, WriteDigit and WriteLED can request a redraw.
	cView = view;	//store the view
	// background color
	paint = new Paint();
	paint.setStyle(Paint.Style.FILL);
	paint.setColor(Color.BLACK);
	canvas.drawPaint(paint);			//clear background

	int yy = screenHeight - (shift * screenHeight / 1920);
	// The bitmap is decoded and scaled on every draw, to screenWidth by the height left after the
	// shift.
	Bitmap bm = BitmapFactory.decodeResource(view.getResources(), R.drawable.board);
	bm = Bitmap.createScaledBitmap(bm, screenWidth, yy, true);
	canvas.drawBitmap(bm, 0, 0, paint);

	// Scaling runs after the first bitmap draw and before any position is used.
	ScaleMatrix();
	DrawLCD(view, canvas, 0, context);
	DrawDigits(view, canvas);
	DrawLeds(view, canvas);
	DrawDipSw(view, canvas);
	DrawRunLED(view, canvas, runFlag, traceFlag);
	}

/**
 * Draws a black disc of radius 22, then an inner disc of radius 15. The last test wins: red
 * whenever not running, otherwise yellow when tracing and green when not.
 */
public void DrawRunLED(View view, Canvas canvas, Boolean runFlag, Boolean traceFlag) {
	paint.setStrokeWidth(1);
	paint.setColor(Color.BLACK);
	canvas.drawCircle(posRun[0]+10, posRun[1], 22, paint);
	if (runFlag) paint.setColor(Color.GREEN);
	if (traceFlag) paint.setColor(Color.YELLOW);
	if (!runFlag) paint.setColor(Color.RED);
	canvas.drawCircle(posRun[0]+10, posRun[1], 15, paint);
}

/**
 * The text size is 25, or 40 on screens wider than 600 pixels. The LCD font is loaded from the
 * assets on every call.
 */
public void DrawLCD(View view, Canvas canvas, int yy, Context context) {

	 paint.setColor(Color.BLACK);
	 paint.setStyle(Paint.Style.FILL);
	 int TS = 25;
	 if (screenWidth > 600) TS = 40;
	 Typeface custom_font = Typeface.createFromAsset(context.getAssets(),"lcd.ttf");
	 paint.setTypeface(custom_font);
     paint.setAntiAlias(true);
     paint.setTextSize(TS);
     // Cuts the buffer itself to 16 characters, so longer text is lost and not just hidden.
     if (LCDdata.length()>16) LCDdata = LCDdata.substring(0,16);
     canvas.drawText(LCDdata, posLcd[0], posLcd[1], paint);
}

public void DrawSegment(View view, Canvas canvas, int segs, int pos){
    paint.setStrokeWidth(8);
    paint.setColor(Color.RED);
    if (segmentWhite == 1) paint.setColor(Color.GREEN);
    paint.setAntiAlias(true);
    if (((segs>>0) & 0x1) !=0) canvas.drawLine(pos+posSeg[0], posSeg[1], posSeg[2]+pos, posSeg[3], paint);
    if (((segs>>1) & 0x1) !=0) canvas.drawLine(pos+posSeg[4], posSeg[5], posSeg[6]+pos, posSeg[7], paint);
    if (((segs>>2) & 0x1) !=0) canvas.drawLine(pos+posSeg[8], posSeg[9], posSeg[10]+pos, posSeg[11], paint);
    if (((segs>>3) & 0x1) !=0) canvas.drawLine(pos+posSeg[12],posSeg[13], posSeg[14]+pos, posSeg[15], paint);
    if (((segs>>4) & 0x1) !=0) canvas.drawLine(pos+posSeg[16],posSeg[17],posSeg[18]+pos, posSeg[19], paint);
    if (((segs>>5) & 0x1) !=0) canvas.drawLine(pos+posSeg[20], posSeg[21], posSeg[22]+pos, posSeg[23], paint);
    if (((segs>>6) & 0x1) !=0) canvas.drawLine(pos+posSeg[24], posSeg[25], posSeg[26]+pos, posSeg[27], paint);
    if (((segs>>7) & 0x1) !=0) canvas.drawLine(pos+posSeg[28], posSeg[29], posSeg[30]+pos, posSeg[31], paint);
	}

public void DrawDigits(View view, Canvas canvas) {
	for (int x=0; x<6; x++) DrawSegment(view, canvas, segments[x], posDigit[x]);
	}

/**
 * All 16 boxes are first filled light grey, then lit bits are painted red over them.
 */
public void DrawLeds(View view, Canvas canvas) {
	int idx;
	paint.setAntiAlias(true);
	paint.setStrokeWidth(2);
	paint.setColor(Color.BLACK);
	paint.setStrokeWidth(1);
	paint.setColor(Color.GRAY);
	int boxx = posLed[2] - posLed[0];
	int boxy = posLed[3] - posLed[1];
	paint.setColor(Color.LTGRAY);
	for (idx = 4; idx < 20; idx++) canvas.drawRect(posLed[idx], posLed[1], posLed[idx] + boxx, posLed[1] + boxy, paint);
	
	paint.setColor(Color.RED);
	int bit = 7;
	// The bit index counts down from 7, so bit 7 of LEDbar1 lights the leftmost box (posLed[4])
	// and bit 0 lights posLed[11]. LEDbar2 fills the next eight boxes the same way.
	for (idx = 4; idx < 12; idx++) { if ((LEDbar1 >> bit & 1) != 0) canvas.drawRect(posLed[idx], posLed[1], posLed[idx] + boxx, posLed[1] + boxy, paint);	bit--;}
	bit = 7;
	for (idx = 12; idx < 20; idx++) { if ((LEDbar2 >> bit & 1) != 0) canvas.drawRect(posLed[idx], posLed[1], posLed[idx] + boxx, posLed[1] + boxy, paint);	bit--;}
}

/**
 * Box size comes from the first four posDip values, and half the height marks which end of the
 * switch is white.
 */
public void DrawDipSw(View view, Canvas canvas) {
	int idx;
	int boxx = posDip[2] - posDip[0];
	int boxy = posDip[3] - posDip[1];
	int half = boxy / 2;
	
	paint.setColor(Color.GRAY);
	for (idx = 4; idx < 20; idx++) canvas.drawRect(posDip[idx], posDip[1], posDip[idx] + boxx, posDip[1] + boxy, paint);
	
    // Bit 7 maps to the leftmost switch of each bank.
    int bit = 7;
	paint.setColor(Color.WHITE);
	for (idx = 4; idx < 12; idx++) { 
		if ((dipSW1 >>bit & 1) == 1) canvas.drawRect(posDip[idx], posDip[1], posDip[idx] + boxx, posDip[1] + half, paint);
		else canvas.drawRect(posDip[idx], posDip[1]+half, posDip[idx] + boxx, posDip[1] + boxy, paint);
	bit--;}
	bit = 7;
	for (idx = 12; idx < 20; idx++) { 
		if ((dipSW2>>bit & 1) == 1) canvas.drawRect(posDip[idx], posDip[1], posDip[idx] + boxx, posDip[1] + half, paint);
		else canvas.drawRect(posDip[idx], posDip[1]+half, posDip[idx] + boxx, posDip[1] + boxy, paint);
		bit--;}
}

//	--------------------------------------------------------------------------------

public void WriteLCD(String S) {LCDdata = S; cView.invalidate();}
/**
 * n indexes segments, so values outside 0 to 6 throw.
 */
public void WriteDigit(int n, int data) {segments[n] = data; cView.invalidate();}
/**
 * n is the first bar's mask, not an index.
 */
public void WriteLED(int n, int data) {LEDbar1 = n; LEDbar2 = data; cView.invalidate();}
/**
 * A tone plays only when the counter is 0. The counter is then set to 5 and counts down on each
 * later call, so at most one beep in six calls sounds.
 */
public void Beep(){ if (beepDelay == 0)
	{if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
	toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
	beepDelay = 5;}
	else beepDelay--;
	}
}
