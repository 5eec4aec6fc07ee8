/*
 * Saves mid-game and loads from the main menu. Loading with no save first shows a message and
 * returns to the menu. After a save, the load must restore the map, position, gold, items, story
 * flags and name.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import game.core.GameData;

public class LoadTest {
	@Test
	public void aSavedGameResumesOnItsMapAndSpot() {
		toMainMenu();
		// The second entry of the main menu loads; with no save it shows a message and returns to
		// state 4.
		press(DOWN);
		press(FIRE);
		assertEquals(23, state());
		assertEquals("\u4f60\u8fd8\u6ca1\u6709\u5b58\u6863", get("messageText"));
		press(FIRE);
		assertEquals(4, state());
		press(UP);
		newGame("Lin");
		assertEquals(25, toMapOne());
		// Code 101 is the elder, so metElder is set before the save.
		assertEquals(11, walkTo(101));
		press(RIGHT_SOFT);
		settle();
		player().addItem(GameData.getInstance().getItem(3));
		player().gold = 1234;
		int x = player().getBounds().x, y = player().getBounds().y;
		// Open the menu, save, close the message, then three DOWN presses and FIRE return to the
		// main menu.
		press(LEFT_SOFT);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(4, state());
		// Loading ends on the map screen (5) with everything that was set before the save.
		press(DOWN);
		press(FIRE);
		assertTrue(await(5));
		assertEquals(1, player().mapId);
		assertEquals(x, player().getBounds().x);
		assertEquals(y, player().getBounds().y);
		assertEquals(1234, player().gold);
		assertEquals(1, player().findItem(3).count);
		assertTrue("met the elder", player().metElder);
		assertEquals("Lin", player().name);
	}
}
