/*
 * Walks a chain of exits across the maps and checks the map reached after each one and the area
 * name shown on arrival. Exit 20 lands straight on the map with no message. Exit 16 is refused and
 * only shows a message.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkingTest {
	@Test
	public void exitsMoveBetweenMapsWithTheAreaName() {
		toMainMenu();
		newGame("Lin");
		assertEquals(25, walkTo(10));
		assertTrue(await(23));
		assertEquals(1, player().mapId);
		assertEquals("\u7389\u865a\u5bab\u897f\u5317\u89d2", get("messageText"));
		press(FIRE);
		assertEquals(25, walkTo(19));
		assertTrue(await(23));
		assertEquals(2, player().mapId);
		press(FIRE);
		// Exit 20 returns to map 5 with no area message, so the map state comes directly.
		assertEquals(25, walkTo(20));
		assertTrue(await(5));
		assertEquals(5, player().mapId);
		assertEquals(25, walkTo(11));
		assertTrue(await(23));
		assertEquals(3, player().mapId);
		press(FIRE);
		// Code 16 is refused: walkTo ends in a message rather than a move.
		assertEquals(23, walkTo(16));
		assertEquals("\u672c\u96c6\u4e2d,\u5f1f\u5b50\u4e0d\u5f97\u4e0b\u5c71", get("messageText"));
	}
}
