/*
 * The main activity's menu starts each screen, and screen() checks that the started Intent names
 * the expected class before building that activity from it, so every test also covers the menu
 * wiring. Editor tests write and read files in AndMCU/, preference tests change a checkbox and
 * make the main activity pick it up by pausing and resuming it, and help tests compare loaded URLs
 * or one pixel of the shown image.
 */
package com.ellero.andmcufree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens that the main menu starts: editor, preferences and help. */
public class ScreensTest extends BoardTest {

	/**
	 * Only the next started activity is checked, so each call has to follow exactly one menu click
	 * that starts a screen.
	 */
	private <T extends Activity> ActivityController<T> screen(int menuId, Class<T> type) {
		menu(menuId);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * First child of the content frame, which is the view the screen set as its content.
	 */
	private static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Decodes the asset with the platform's default charset.
	 */
	private String asset(String name) throws IOException {
		try (InputStream in = app.getAssets().open(name)) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void editorShowsTheProgramSavesTheEditAndTheNextLoadRunsIt() throws IOException {
		write("edit.asm", "LDA #1 ; für", "STOP");
		open();
		load("edit.asm");
		// Stops the main activity as starting the editor would, so the restart below follows the
		// same sequence.
		controller.pause().stop();
		ActivityController<Editor> editor = screen(R.id.editfile, Editor.class);
		assertNotNull(shadowOf(editor.get()).getOptionsMenu().findItem(R.id.save));
		EditText text = editor.get().findViewById(R.id.SCROLLER_ID);
		// The editor shows the loaded file with the non-ASCII character intact and a newline after
		// every line.
		assertEquals("LDA #1 ; für\nSTOP\n", text.getText().toString());
		text.setText("LDA #2 ; für\nSTOP\n");
		shadowOf(editor.get()).clickMenuItem(R.id.save);
		assertEquals("File saved..", ShadowToast.getTextOfLatestToast());
		assertEquals("LDA #2 ; für\nSTOP\n", Files.readString(file("edit.asm").toPath()));
		editor.pause();
		// Pausing the editor after a save still shows the abort toast, while the saved file stays.
		assertEquals("Editing aborted..", ShadowToast.getTextOfLatestToast());

		controller.restart().resume();
		// The restarted main activity runs the edited LDA #2, so it has loaded the file again.
		assertEquals("A=$02 X=$00 >---", go());
	}

	@Test
	public void editorSavesEveryLineAndAlertsWhenTheSaveFails() throws IOException {
		String[] lines = new String[5001];
		Arrays.fill(lines, "NOP");
		write("long.asm", lines);
		open();
		load("long.asm");
		Editor editor = screen(R.id.editfile, Editor.class).get();
		shadowOf(editor).clickMenuItem(R.id.save);
		// All 5001 lines come back from the save.
		assertEquals(5001, Files.readAllLines(file("long.asm").toPath()).size());

		// A folder in place of the file makes the next save fail.
		assertTrue(file("long.asm").delete() && file("long.asm").mkdir());
		shadowOf(editor).clickMenuItem(R.id.save);
		assertEquals("Cannot save file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void editorFallsBackToCodeAsmAndAlertsWhenTheFileCannotBeOpened() throws IOException {
		open();
		EditText text = screen(R.id.editfile, Editor.class).get().findViewById(R.id.SCROLLER_ID);
		// With no file chosen, the editor shows the bundled code.asm asset.
		assertEquals(asset("code.asm"), text.getText().toString());

		// digit.asm is one of the samples the app copied into the empty folder at its start.
		load("digit.asm");
		assertTrue(file("digit.asm").delete());
		screen(R.id.editfile, Editor.class);
		assertEquals("Cannot open file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void preferencesHoldTheThreeKeysAndGreenSegmentsShowOnResume() throws IOException {
		write("seg.asm", "LDA #$FF", "STA 3", "LDA #2", "STA 5", "STA 2", "LDA #$7F", "STA 0", "STOP");
		open();
		load("seg.asm");
		draw();
		int x = (panel.posSeg[0] + panel.posSeg[2]) / 2, y = (panel.posSeg[1] + panel.posSeg[3]) / 2;
		PreferenceActivity prefs = screen(R.id.prefs, EditPreferences.class).get();
		for (String key : new String[] {"checkbox", "autoload", "testmode"}) {
			assertTrue(key, prefs.findPreference(key) instanceof CheckBoxPreference);
		}
		((CheckBoxPreference) prefs.findPreference("checkbox")).setChecked(true);
		// Pausing and resuming makes the main activity read the preference, and with "checkbox"
		// set the lit segment is drawn green instead of red.
		controller.pause().resume();
		go();
		assertEquals(Color.GREEN, draw().getPixel(x, y));
	}

	@Test
	public void autoloadStartsCodeAsmOnTheNextStart() {
		open();
		PreferenceActivity prefs = screen(R.id.prefs, EditPreferences.class).get();
		((CheckBoxPreference) prefs.findPreference("autoload")).setChecked(true);
		// Clearing the record of dialogs lets the next assert tell that the second start showed no
		// chooser.
		ShadowAlertDialog.reset();
		// The second start reads the autoload preference, loads code.asm without a chooser and
		// starts it.
		open();
		assertNull("no file chooser", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("code.asm", AndMCUfree.fname);
		assertTrue(cpu.runMCU);
		tick(1);
		// One tick is enough for code.asm to put HELLO MCU on the LCD.
		assertEquals("HELLO MCU", panel.LCDdata);
	}

	@Test
	public void theMenuOpensEachHelpScreenWithItsPageOrImage() throws IOException {
		open();
		draw();
		Menu menu = shadowOf(app).getOptionsMenu();
		for (int id : new int[] {R.id.load, R.id.mcurun, R.id.editfile, R.id.help, R.id.prefs, R.id.mcublock,
				R.id.mcumap, R.id.schema, R.id.asmhelp}) {
			assertNotNull(menu.findItem(id));
		}
		WebView help = (WebView) content(screen(R.id.help, HTMLhelp.class).get());
		// Both text help screens are WebViews that load bundled asset pages.
		assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
		WebView asm = (WebView) content(screen(R.id.asmhelp, AsmHelp.class).get());
		assertEquals("file:///android_asset/asm.html", shadowOf(asm).getLastLoadedUrl());
		assertTrue(asset("help.html").contains("AndMCU/") && asset("asm.html").contains("TIMERIRQ"));

		// The colour of pixel (1,1) tells the three image screens apart.
		Object[][] images = {{R.id.mcublock, BlockHelp.class, 0xFF3060C0}, {R.id.mcumap, MemHelp.class, 0xFF30A050},
				{R.id.schema, SchHelp.class, 0xFF9040A0}};
		for (Object[] image : images) {
			@SuppressWarnings("unchecked")
			ImageView view = (ImageView) content(screen((Integer) image[0], (Class<Activity>) image[1]).get());
			assertEquals(image[2], ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1));
		}
	}
}
