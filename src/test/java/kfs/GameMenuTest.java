/*
 * Drives the in-game menu opened with the left soft key: save, help, sound, continue and return to
 * the main menu. A save writes one record to the "role" record store. Saving is refused, and the
 * old record kept, when the player's name is null or a final battle is under way.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.game.MainCanvas;

public class GameMenuTest {
	@Test
	public void saveHelpSoundContinueAndMainMenu() throws Exception {
		toMainMenu();
		newGame("Lin");
		press(LEFT_SOFT);
		assertTrue(MainCanvas.inMenu);
		// The first DOWN from the menu's start selects save; a second FIRE closes the
		// confirmation.
		press(DOWN);
		press(FIRE);
		assertEquals("\u8bb0\u5f55\u5df1\u4fdd\u5b58", get("messageText"));
		press(FIRE);
		RecordStore store = RecordStore.openRecordStore("role", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		// With a null name the save is refused and the earlier record is not touched.
		player().name = null;
		press(FIRE);
		assertEquals("a player that cannot be written is not saved", "\u6b64\u65f6\u4e0d\u80fd\u5b58\u6863", get("messageText"));
		press(FIRE);
		player().name = "Lin";
		store = RecordStore.openRecordStore("role", false);
		assertEquals("the old save stays", 1, store.getNumRecords());
		store.closeRecordStore();
		// The next entry opens help (29); the right soft key returns to the map (5).
		press(DOWN);
		press(FIRE);
		assertEquals(29, state());
		press(RIGHT_SOFT);
		assertEquals(5, state());
		press(DOWN);
		// The entry below help turns the sound off; three more DOWN presses reach the entry that
		// closes the menu.
		press(FIRE);
		assertEquals(Boolean.FALSE, get("soundOn"));
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertFalse(MainCanvas.inMenu);
		player().inFinalBattle = true;
		press(LEFT_SOFT);
		press(DOWN);
		press(FIRE);
		assertEquals("\u6b64\u65f6\u4e0d\u80fd\u5b58\u6863", get("messageText"));
		press(FIRE);
		// From save, three DOWN presses reach the entry that returns to the main menu (4).
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(4, state());
	}
}
