/*
 * Each test writes programs to AndMCU/, starts the app, loads them through the chooser or LoadCode
 * and steps the heartbeat by hand, then checks the memory cells, panel fields, toasts, alerts and
 * drawn pixels the program leaves. Tests that touch a switch, key or button call draw() first, so
 * the stored positions match the screen.
 */
package com.ellero.andmcufree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** What the MCU board does, run from the app's start with programs loaded the app's way. */
public class McuFeaturesTest extends BoardTest {

	/**
	 * Text of the newest AlertDialog's message.
	 */
	private String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Touches the keypad key in that column (0..5) and row (0 upper, 1 lower). */
	private void key(int column, int row) {
		// posKey holds the row bounds in its first three entries and the column bounds from index
		// 3 on, so each midpoint is a key's centre; key(1,0) takes x halfway between posKey[4] and
		// posKey[5].
		touch((panel.posKey[column + 3] + panel.posKey[column + 4]) / 2, (panel.posKey[row] + panel.posKey[row + 1]) / 2);
	}

	@Test
	public void runStopNeedsAFileTogglesTheMcuAndRunsSpeedInstructionsATick() throws IOException {
		String[] lines = new String[31];
		Arrays.fill(lines, "INC $20");
		lines[30] = "STOP";
		write("count.asm", lines);
		open();
		menu(R.id.mcurun);
		assertEquals("Please load a file to run!", alert());
		assertFalse(cpu.runMCU);

		load("count.asm");
		menu(R.id.mcurun);
		assertEquals("MCU is running...", ShadowToast.getTextOfLatestToast());
		tick(1);
		// One tick runs ten instructions here, as the ten increments show; the STOP on the 31st
		// line is not reached.
		assertEquals(10, cpu.addr[0x20]);
		menu(R.id.mcurun);
		assertEquals("MCU is stopped...", ShadowToast.getTextOfLatestToast());
		tick(1);
		// Once the menu has stopped the MCU, a tick executes nothing.
		assertEquals(10, cpu.addr[0x20]);
	}

	@Test
	public void theChooserListsTheFolderAsItIsNow() throws IOException {
		write("a.asm", "LDA #1", "STOP");
		open();
		load("a.asm");
		write("b.asm", "LDA #2", "STOP");
		// b.asm is written after the first chooser was shown, so the second Load has to read the
		// folder again to list it.
		load("b.asm");
		assertEquals("A=$02 X=$00 >---", go());
	}

	@Test
	public void stopShowsTheRegistersAndAnErrorStopsWithItsNumberAndLine() throws IOException {
		assertEquals("A=$12 X=$34 >--C", run("LDA #$12", "LDX #$34", "SEC", "STOP"));
		// An unknown mnemonic stops with error 1 and the line as written; the lone word AB gets
		// the same number.
		assertEquals(">1: FOO 1", exec("NOP", "FOO 1"));
		assertEquals(">1: AB", exec("NOP", "AB"));
		assertEquals(">2: JMP NOWHERE", exec("NOP", "JMP NOWHERE"));
		// An unknown directive stops with error 7, shown without a space after the colon.
		assertEquals(">7:.FOO", exec("NOP", ".FOO"));
		// Running past the last line gives error 0 with a message in place of a line.
		assertEquals(">0:END OF CODE", exec("NOP", "NOP"));
	}

	@Test
	public void operandFormsAndDataReachTheRightCells() throws IOException {
		// VAL and TWO are constants, so STA VAL puts $10 + 2 = $12 in $22; with X = 1, TAB,X reads
		// 8 and MSG,X reads 'I', which STA $20,X stores in $21; NEG turns 1 into $FF.
		run("VAL EQU $22", "TWO = 2",
				"LDA #$10", "ADD #TWO", "STA VAL",
				"LDA #0x05", "STA 48",
				"LDX #1", "LDA TAB,X", "STA $31",
				"LDA TAB+2", "STA $32",
				"LDA MSG,X", "STA $20,X",
				"LDA #1", "STA $34", "NEG $34",
				"STOP",
				"TAB: .DB 7,8,9",
				"MSG: .DS \"HI\"");
		assertArrayEquals(new int[] {0x12, 5, 8, 9, 'I', 0xFF},
				new int[] {cpu.addr[0x22], cpu.addr[48], cpu.addr[0x31], cpu.addr[0x32], cpu.addr[0x21], cpu.addr[0x34]});
	}

	@Test
	public void directivesSetTheLcdSwitchesSpeedBeepTraceAndAutorun() throws IOException {
		write("test.asm", ".AUTORUN", ".LCD \"HI THERE\"", ".DIPSW1 $81", ".DIPSW2 3", ".BEEP", ".SPEED 3",
				"LOOP: INC $20", "BRA LOOP");
		open();
		load("test.asm");
		// .AUTORUN starts the MCU on load, with no Run from the menu.
		assertTrue(cpu.runMCU);
		tick(1);
		assertEquals(1, cpu.addr[0x20]);
		tick(1);
		assertEquals(2, cpu.addr[0x20]);
		assertEquals("HI THERE", panel.LCDdata);
		assertEquals(0x81, panel.dipSW1);
		assertEquals(3, panel.dipSW2);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

		menu(R.id.mcurun);
		write("trace.asm", ".TRACEON", "INC $20", "INC $20", "INC $20");
		app.LoadCode("trace.asm");
		menu(R.id.mcurun);
		// With .TRACEON three ticks execute only the first INC, and the LCD shows its source line.
		tick(3);
		assertEquals(1, cpu.addr[0x20]);
		assertEquals("INC $20", panel.LCDdata);
		// A touch near the top centre of the panel lets one more step through, so $20 reaches 2.
		touch(panel.screenWidth / 2, 10);
		tick(3);
		assertEquals(2, cpu.addr[0x20]);
	}

	@Test
	public void dumpThenStopWritesDumpHtmlAndAlerts() throws IOException {
		run(".DUMP", "LDA #$5A", "STOP");
		String dump = Files.readString(file("dump.html").toPath());
		assertTrue(dump, dump.contains("ACCUMULATOR= 0x5A") && dump.contains("20: 0x00") && dump.contains("LDA #$5A"));
		assertEquals("BREAKPOINT!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void biosDrivesLedsDigitsLcdSwitchesKeypadAndBeep() throws IOException {
		write("io.asm", "PORTA EQU 0", "PORTB EQU 1", "PORTC EQU 2", "IDLE EQU $0F",
				".DIPSW1 $A5", ".DIPSW2 $0F",
				"LDA #$FF", "STA 3", "STA 5",
				"LDA #$81", "STA PORTA", "LDA PORTB", "STA $20",
				"LDA #1", "STA PORTC", "LDA PORTB", "STA $21", "LDA #$42", "STA PORTA",
				"LDA #IDLE", "STA PORTC",
				"LDA #$48", "JSR PUT", "LDA #$49", "JSR PUT",
				"LDA #1", "JSR CMD", "LDA #2", "JSR CMD",
				"LDA #$1F", "STA PORTC",
				"LDA #4", "STA PORTC", "LDA #$6D", "STA PORTA",
				"SCAN: LDA PORTB", "STA $23", "BRA SCAN",
				"PUT: STA PORTA", "LDA #8", "STA PORTC", "LDA #IDLE", "STA PORTC", "RTS",
				"CMD: STA PORTA", "LDA #9", "STA PORTC", "LDA #IDLE", "STA PORTC", "RTS");
		open();
		load("io.asm");
		draw();
		menu(R.id.mcurun);
		tick(12);
		// With PORTC at 0, PORTA drives LED bar 1 and PORTB reads DIP switch 1 ($A5); with PORTC
		// at 1 they are bar 2 and switch 2 ($0F); PORTC 4 sends $6D to digit 2, and PORTB reads
		// $FF while no key is down.
		assertArrayEquals(new int[] {0x81, 0x42, 0xA5, 0x0F, 0x6D, 0xFF},
				new int[] {panel.LEDbar1, panel.LEDbar2, cpu.addr[0x20], cpu.addr[0x21], panel.segments[2], cpu.addr[0x23]});
		// PUT strobes a character with PORTC 8 and CMD a command with PORTC 9; after commands 1
		// and 2 LCDram is empty while LCDdata keeps "HI".
		assertEquals("HI", panel.LCDdata);
		assertEquals("", panel.LCDram);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		key(2, 0);
		tick(1);
		// A key in column 2 pulls one PORTB bit low: bit 0 ($FE) for the upper row, bit 7 ($7F)
		// for the lower.
		assertEquals(0xFE, cpu.addr[0x23]);
		key(2, 1);
		tick(1);
		assertEquals(0x7F, cpu.addr[0x23]);
	}

	@Test
	public void interruptsJumpToTheirVectorsAndRtiReturns() throws IOException {
		// RTI brings A back to 7 although the handler loaded 99, and the handler ran once.
		assertEquals("A=$07 X=$00 >---", run("LDA #7", "SWI", "STA $20", "STOP", "IRQ: INC $21", "LDA #99", "RTI"));
		assertEquals(1, cpu.addr[0x21]);
		// SWI with no IRQ label stops with error 6.
		assertEquals(">6:Software IRQ?", exec("NOP", "SWI"));
		// With 5 in $0A and 1 in $0B, TIMERIRQ runs again and again and raises $20 until the loop
		// sees 3.
		assertEquals("A=$03 X=$00 >Z--", exec("LDA #5", "STA $0A", "LDA #1", "STA $0B",
				"LOOP: LDA $20", "CMP #3", "BNE LOOP", "STOP", "TIMERIRQ: INC $20", "RTI"));
		assertEquals(">6:Timer IRQ?", exec("LDA #1", "STA $0B", "LOOP: BRA LOOP"));

		// 2 in $0B makes EXTIRQ wait for the panel: after three ticks the loop is still running.
		write("ext.asm", "LDA #2", "STA $0B", "LOOP: LDA $20", "BEQ LOOP", "STOP", "EXTIRQ: INC $20", "RTI");
		app.LoadCode("ext.asm");
		menu(R.id.mcurun);
		tick(3);
		assertTrue(cpu.runMCU);
		draw();
		// Touching the middle of the IRQ button runs EXTIRQ, which sets $20 to 1 and lets the loop
		// reach STOP.
		touch((panel.posIrq[0] + panel.posIrq[2]) / 2, (panel.posIrq[1] + panel.posIrq[3]) / 2);
		assertEquals("A=$01 X=$00 >---", go());
	}

	@Test
	public void panelTouchesSetSwitchesKeysAndResetRestartsTheProgram() throws IOException {
		write("test.asm", "LDA #$FF", "STA 3", "LOOP: LDA $0D", "STA 0", "BRA LOOP");
		open();
		load("test.asm");
		draw();
		menu(R.id.mcurun);
		int[] dip = panel.posDip;
		// A touch at posDip[1] sets a switch bit: here bit 7 of DIP switch 1, and between
		// posDip[19] and posDip[20] a bit that shows as 1 in $0E.
		touch((dip[4] + dip[5]) / 2, dip[1]);
		touch((dip[19] + dip[20]) / 2, dip[1]);
		tick(2);
		assertEquals(0x80, panel.dipSW1);
		assertEquals(0x80, panel.LEDbar1);
		assertEquals(0x01, cpu.addr[0x0E]);
		touch((dip[4] + dip[5]) / 2, dip[3]);
		// A touch at posDip[3] clears the bit again, and $0D follows at once, before any tick.
		assertEquals(0, cpu.addr[0x0D]);
		key(0, 0);
		// Cell $0C takes the key number, 1 for the upper left key and 11 for the lower right.
		assertEquals(1, cpu.addr[0x0C]);
		key(5, 1);
		assertEquals(11, cpu.addr[0x0C]);

		menu(R.id.mcurun);
		// The MCU was stopped from the menu; the reset button starts it again at $80 with LED bar
		// 1 cleared.
		touch((panel.posReset[0] + panel.posReset[2]) / 2, (panel.posReset[1] + panel.posReset[3]) / 2);
		assertTrue(cpu.runMCU);
		assertEquals(0, panel.LEDbar1);
		assertEquals(0x80, cpu.PGMCOUNTER);
	}

	@Test
	public void testModeShowsTouchesInsteadOfRunning() throws IOException {
		write("test.asm", "LOOP: INC $20", "BRA LOOP");
		open();
		load("test.asm");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("testmode", true).commit();
		controller.pause().resume();
		menu(R.id.mcurun);
		tick(2);
		assertEquals(0, cpu.addr[0x20]);
		touch(37, 300);
		// A touch shows its coordinates on the LCD and their low four bits on digits 0 and 1: 37 &
		// 15 = 5 and 300 & 15 = 12.
		assertEquals("TEST x:37 y:300", panel.LCDdata);
		assertEquals(panel.digitDef[37 & 15], panel.segments[0]);
		assertEquals(panel.digitDef[300 & 15], panel.segments[1]);
	}

	@Test
	public void aLightReadingReachesTheLightRegisters() throws IOException {
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(light);
		write("test.asm", "LOOP: BRA LOOP", "NOP");
		open();
		load("test.asm");
		menu(R.id.mcurun);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(light).setValues(new float[] {1000.6f}).setTimestamp(1).build());
		// The lux value loses its fraction and is split into bytes: 1000 = 3 × 256 + 232, low byte
		// in $06, high byte in $07.
		assertEquals(232, cpu.addr[6]);
		assertEquals(3, cpu.addr[7]);
	}

	@Test
	public void runLedIsGreenRunningYellowTracingRedStoppedAndSegmentsAreRed() throws IOException {
		write("test.asm", "LDA #$FF", "STA 3", "LDA #2", "STA 5", "STA 2", "LDA #$7F", "STA 0", ".TRACEON", "LOOP: BRA LOOP");
		open();
		load("test.asm");
		draw();
		int x = panel.posRun[0] + 10, y = panel.posRun[1];
		menu(R.id.mcurun);
		assertEquals(Color.GREEN, draw().getPixel(x, y));
		tick(1);
		Bitmap tracing = draw();
		// After the tick that reaches .TRACEON the run LED turns yellow, and lit segments are red
		// while the checkbox preference is off.
		assertEquals(Color.YELLOW, tracing.getPixel(x, y));
		assertEquals(Color.RED, tracing.getPixel((panel.posSeg[0] + panel.posSeg[2]) / 2, (panel.posSeg[1] + panel.posSeg[3]) / 2));
		menu(R.id.mcurun);
		assertEquals(Color.RED, draw().getPixel(x, y));
	}
}
