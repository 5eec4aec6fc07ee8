/*
 * Uses the bag screen opened with HASH. An empty bag shows a message. A potion restores HP, gear
 * below its level requirement is refused, and equipping a second headgear piece puts the first one
 * back into the bag.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import game.core.GameData;

public class ItemsTest {
	@Test
	public void potionsRefillAndGearGoesIntoItsSlot() {
		toMainMenu();
		newGame("Lin");
		press(HASH);
		assertEquals(22, state());
		// FIRE on an empty bag only shows a message; RIGHT_SOFT leaves to the map.
		press(FIRE);
		assertEquals("\u4f60\u73b0\u5728\u6ca1\u6709\u7269\u54c1\u53ef\u4ee5\u4f7f\u7528", get("messageText"));
		press(FIRE);
		press(RIGHT_SOFT);
		assertEquals(5, state());
		GameData data = GameData.getInstance();
		player().addItem(data.getItem(1));
		player().addItem(data.getItem(6));
		player().addItem(data.getItem(7));
		// At 10 HP the potion raises HP to 20 and is used up.
		player().hp = 10;
		press(HASH);
		press(FIRE);
		assertEquals(20, player().hp);
		// Gear 6 is refused at level 1 with a level message; at level 5 it fills the headgear
		// slot.
		press(FIRE);
		assertEquals("\u9700\u8981\u7b49\u7ea7\u8fbe\u52302\u7ea7", get("messageText"));
		press(FIRE);
		player().level = 5;
		press(FIRE);
		assertSame(data.getItem(6), player().headgear);
		// Equipping 7 moves 6 back into the bag, which then holds only that piece.
		press(FIRE);
		assertSame(data.getItem(7), player().headgear);
		assertEquals(1, player().findItem(6).count);
		assertEquals(1, player().items.size());
	}
}
