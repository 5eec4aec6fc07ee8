/*
 * Plays a new game from the main menu. An empty name and an over-long mixed name are each refused
 * with an alert; a valid name continues the game. The prologue, the area message, the key guide
 * and the master's talk follow, and the talk's first line contains the chosen name. After that
 * talk the map is playable.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import app.game.MainCanvas;
import app.game.StoryData;

public class NewGameTest {
	@Test
	public void nameCheckThenPrologueThenTheMastersTalk() {
		toMainMenu();
		press(FIRE);
		assertTrue(await(17));
		press(FIRE);
		// Each refused name raises an alert that dismissAlert closes before the next try.
		enterName("");
		dismissAlert();
		enterName("ABCDEFGHI\u6797");
		dismissAlert();
		enterName("\u6797\u4e00\u4e8c\u4e09\u56db");
		assertSame(KFSApp.game.canvas, display().getCurrent());
		assertEquals("\u6797\u4e00\u4e8c\u4e09\u56db", MainCanvas.playerName);
		press(FIRE);
		assertTrue(await(30));
		press(RIGHT_SOFT);
		assertTrue(await(23));
		assertEquals("\u8fdb\u5165\u7389\u865a\u5bab", get("messageText"));
		press(FIRE);
		assertTrue(await(28));
		press(RIGHT_SOFT);
		assertTrue(await(11));
		assertEquals(5, player().mapId);
		assertSame(StoryData.masterLines, get("dialogTexts"));
		// The name is inserted into the master's first line, after its start.
		assertTrue(StoryData.masterLines[0].indexOf("\u6797\u4e00\u4e8c\u4e09\u56db") > 0);
		// FIRE advances the talk until it ends at index 16, back on the map with input unlocked.
		while (state() == 11) {
			press(FIRE);
		}
		assertEquals((byte) 16, get("dialogIndex"));
		assertEquals(5, state());
		assertEquals(Boolean.FALSE, get("inputLocked"));
	}

	/**
	 * Checks the current screen is the invalid-input alert, dismisses it with its dismiss command
	 * and gives the display time to return to the form.
	 */
	private static void dismissAlert() {
		Alert alert = (Alert) display().getCurrent();
		assertEquals("\u8f93\u5165\u65e0\u6548", alert.getTitle());
		display().commandAction(Alert.DISMISS_COMMAND, alert);
		pause(200);
	}
}
