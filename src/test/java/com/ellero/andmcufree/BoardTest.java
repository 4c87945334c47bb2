package com.ellero.andmcufree;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the app as a user does: programs are files in AndMCU/, picked in the file chooser and
 * run from the menu; the heartbeat's ticks are handed to the app's own handler.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class BoardTest {
	ActivityController<AndMCUfree> controller;
	AndMCUfree app;
	Cpu cpu;
	Components panel;

	@Before
	public void noFileChosenYet() {
		AndMCUfree.fname = new String(); // as a new process starts it
	}

	static File file(String name) {
		return new File(Environment.getExternalStorageDirectory() + "/AndMCU/", name);
	}

	/** Writes a program to AndMCU/ (before the start, the app then copies no samples). */
	static void write(String name, String... lines) throws IOException {
		file(name).getParentFile().mkdirs();
		Files.writeString(file(name).toPath(), String.join("\n", lines) + "\n");
	}

	/** Starts the app as Android does. */
	void open() {
		controller = Robolectric.buildActivity(AndMCUfree.class).setup();
		app = controller.get();
		cpu = app.panelView.cpu;
		panel = app.panelView.component;
	}

	/** Menu Load, then the file in the chooser. */
	void load(String name) {
		menu(R.id.load);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf(name));
	}

	void menu(int id) {
		shadowOf(app).clickMenuItem(id);
	}

	void tick(int ticks) {
		while (ticks-- > 0) app.handler.handleMessage(Message.obtain());
	}

	/** Menu Run (unless .AUTORUN started it), then ticks until the MCU stops. */
	String go() {
		if (!cpu.runMCU) menu(R.id.mcurun);
		for (int t = 0; t < 2000 && cpu.runMCU; t++) tick(1);
		assertFalse("the program did not stop", cpu.runMCU);
		return panel.LCDdata;
	}

	/** Writes, loads and runs a program to its end; returns the LCD text. */
	String run(String... lines) throws IOException {
		write("test.asm", lines);
		open();
		load("test.asm");
		return go();
	}

	/** Loads and runs another program on the running app (LoadCode, as the chooser calls it). */
	String exec(String... lines) throws IOException {
		write("rule.asm", lines);
		app.LoadCode("rule.asm");
		return go();
	}

	void touch(int x, int y) {
		long now = SystemClock.uptimeMillis();
		app.panelView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		app.panelView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The panel as the screen shows it; the first draw also scales the touch positions. */
	Bitmap draw() {
		Bitmap picture = Bitmap.createBitmap(panel.screenWidth, panel.screenHeight, Bitmap.Config.ARGB_8888);
		app.panelView.draw(new Canvas(picture));
		return picture;
	}
}
