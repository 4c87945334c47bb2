package com.ellero.andmcufree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start: Robolectric stands in for the Android device (screen, storage, light sensor,
 * tone generator). AndMCUfree starts as Android starts it, the sample named by -Dsample (default
 * code.asm) is picked in the file chooser and run, the heartbeat runs -Dseconds of real time, and
 * the panel is printed and drawn to target/panel.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		String sample = System.getProperty("sample", "code.asm");
		long seconds = Long.parseLong(System.getProperty("seconds", "3"));

		AndMCUfree.fname = new String(); // as a new process starts it
		AndMCUfree app = Robolectric.buildActivity(AndMCUfree.class).setup().get();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		int index = Arrays.asList(shadowOf(chooser).getItems()).indexOf(sample);
		assertTrue(sample + " is not in the file chooser", index >= 0);
		shadowOf(chooser).clickOnItem(index);
		assertTrue(sample + " did not load", app.fileLoaded);
		// A sample without .AUTORUN is started from the menu, as a user does.
		if (!app.panelView.cpu.runMCU) shadowOf(app).clickMenuItem(R.id.mcurun);

		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		Components panel = app.panelView.component;
		StringBuilder digits = new StringBuilder();
		boolean changed = !panel.LCDdata.isEmpty() || panel.LEDbar1 != 0 || panel.LEDbar2 != 0;
		for (int d = 0; d < 6; d++) {
			int shown = Arrays.stream(panel.digitDef).boxed().toList().indexOf(panel.segments[d]);
			digits.append(shown < 0 ? "?" : shown == 16 ? "-" : Integer.toHexString(shown).toUpperCase());
			changed |= panel.segments[d] != 0;
		}
		System.out.println("sample   : " + sample);
		System.out.println("LCD      : [" + panel.LCDdata + "]");
		System.out.println("LED bar 1: " + leds(panel.LEDbar1));
		System.out.println("LED bar 2: " + leds(panel.LEDbar2));
		System.out.println("digits   : " + digits);
		System.out.println("MCU      : " + (app.panelView.cpu.runMCU ? "running" : "stopped"));

		Bitmap picture = Bitmap.createBitmap(panel.screenWidth, panel.screenHeight, Bitmap.Config.ARGB_8888);
		app.panelView.draw(new Canvas(picture));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/panel.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(sample + " did not change the panel", changed);
	}

	private static String leds(int bits) {
		StringBuilder s = new StringBuilder();
		for (int bit = 7; bit >= 0; bit--) s.append((bits >> bit & 1) != 0 ? '#' : '.');
		return s.toString();
	}
}
