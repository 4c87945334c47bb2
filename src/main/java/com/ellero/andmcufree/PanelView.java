/*
 * Panel view that links the drawing model to the simulated CPU. The constructor gives Components
 * the screen size and creates and resets the Cpu. Each draw passes the CPU's run and trace flags
 * to DrawPanel. Touches are hit-tested against the same position tables that DrawPanel scales on
 * its first call. On finger lift, the dip switch, keypad, reset and IRQ handlers update Components
 * and, while the CPU runs, copy inputs into cpu.addr. Every event ends with a redraw.
 */
package com.ellero.andmcufree;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class PanelView extends View {
	public Context pcontext;
	public Components component;
	public Cpu cpu;
	public Boolean testMode = false;

	/**
	 * The view is passed to ResetHardware, so the CPU's hardware reset can reach this view.
	 */
	public PanelView(Context context, int xres, int yres) {
		super(context);
		this.pcontext = context;
		setOnTouchListener(touchListener);
		component = new Components();
		component.screenWidth	= xres;					//screen size
		component.screenHeight	= yres;		
		cpu = new Cpu();
		cpu.Init();
		cpu.ResetHardware(this);
		}
	
	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
		component.DrawPanel(this, canvas, pcontext, cpu.runMCU, cpu.trace);
	}

	OnTouchListener touchListener = new OnTouchListener() {
		public synchronized boolean onTouch(View v, MotionEvent event) {
			// Coordinates are stored for every action, not just on lift.
			int xx = (int) event.getX(); component.xtouch = xx;
			int yy = (int) event.getY(); component.ytouch = yy;
			int eve = event.getAction();			
			if (eve == MotionEvent.ACTION_UP) {
				// A lift in the top 200 pixels clears the CPU's pause flag.
				if (yy < 200) cpu.pause = false;

				// All four handlers run on each lift; each checks its own area.
				HandleDipSW(xx, yy);
				HandleKeypad(xx, yy);
				HandleResetSW(xx, yy);
				HandleIRQ(xx, yy);
			}
			// Test mode runs on every touch action, including down and move.
			if (testMode) Test(xx, yy);
			invalidate();
			return true;
		}
	};

	//Test control
	
	private void Test(int xx, int yy) {
		// Shows the touch coordinates and turns them into digits. For x = 37, x & 15 is 5, so
		// digit 0 shows 5 and digit 2 shows 15 - 5 = 10 (A). Digit 5 shows the keypad value, which
		// is F when no key was hit.
		component.LCDdata = "TEST x:" + xx + " y:" + yy;
		int x = xx & 15;
		int y = yy & 15;
		component.segments[0] = component.digitDef[x];
		component.segments[1] = component.digitDef[y];
		component.segments[2] = component.digitDef[15 - x];
		component.segments[3] = component.digitDef[15 - y];
		component.segments[4] = component.digitDef[x & y];
		component.segments[5] = component.digitDef[component.keypad];
		component.LEDbar1 = component.dipSW1;
		component.LEDbar2 = component.dipSW2;
	}
	
	//User input - section matrix positions
	
	private void HandleKeypad(int xx, int yy) {
		// Key values by column: the top row gives 1 to 5 then 10, and the bottom row gives 6 to 9,
		// 0, then 11.
		int[] key1 = {1, 2, 3, 4, 5, 10};
		int[] key2 = {6, 7, 8, 9,  0, 11};

		// Reset on each lift, so a lift outside the keys leaves 0x0f.
		component.keypad = 0x0f;
		if (yy > component.posKey[0] && yy< component.posKey[1]) {
			for (int f=0; f < 6; f++) {
				if (xx > component.posKey[f+3] && xx < component.posKey[f + 4]) component.keypad = key1[f];
				}
		}

		if (yy > component.posKey[1] && yy < component.posKey[2]) {
			for (int f=0; f < 6; f++) {
				if (xx > component.posKey[f+3] && xx < component.posKey[f + 4]) component.keypad = key2[f];
				}
		}
		// The key reaches cpu.addr[12] only while the CPU runs.
		if (cpu.runMCU) cpu.addr[12] = component.keypad;
		}

	private void HandleDipSW(int xx, int yy) {

		// dd is half a switch's height. A lift from 2*dd above the top edge to dd below it sets
		// the bit. A lift from dd above the bottom edge to 2*dd below it clears the bit. Column f
		// maps to bit 7 - f, so the third switch of bank 1 toggles 0x20.
		int dd = (component.posDip[3] - component.posDip[1]) / 2;

		if (yy > component.posDip[1]-dd-dd && yy < component.posDip[1]+dd) {
			for (int f=0; f < 8; f++) {
				if (xx > component.posDip[f+4] && xx < component.posDip[f + 5]) component.dipSW1 |= 0x1 << (7-f);
				if (xx > component.posDip[f+12] && xx < component.posDip[f + 13]) component.dipSW2 |= 0x1 << (7-f);
				}
			}
		if (yy > component.posDip[3]-dd && yy < component.posDip[3]+dd+dd) {
			for (int f=0; f < 8; f++) {
				if (xx > component.posDip[f+4] && xx < component.posDip[f + 5]) component.dipSW1 &= ~(0x1 << (7-f));
				if (xx > component.posDip[f+12] && xx < component.posDip[f + 13]) component.dipSW2 &= ~(0x1 << (7-f));
				}
			}
		if (cpu.runMCU) {
			// Switch states reach cpu.addr[13] and cpu.addr[14] only while the CPU runs.
			cpu.addr[13] = component.dipSW1;
			cpu.addr[14] = component.dipSW2;
			}
		}

	//Control Hardware - section matrix positions
	
	private void HandleIRQ(int xx, int yy) {
		// Only a lift strictly inside the IRQ rectangle counts.
		if (xx > component.posIrq[0] && xx < component.posIrq[2]) {
			if (yy > component.posIrq[1] && yy < component.posIrq[3]) {
				// The IRQ fires only when bit 1 of the control register is set.
				if ((cpu.addr[cpu.CONTROL_REG] & 0x2) > 0) cpu.irq = true;
				}
			}
		}

	private void HandleResetSW(int xx, int yy) {
		if (xx > component.posReset[0] && xx < component.posReset[2]) {
			if (yy > component.posReset[1] && yy < component.posReset[3]) {
				// After resetting the CPU and hardware, the run flag is set, so reset also starts
				// execution.
				cpu.Reset();
				cpu.ResetHardware(this);
				cpu.runMCU = true;
				}
			}
		}
}
