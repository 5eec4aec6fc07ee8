/*
 * Trades with the merchant through the quantity picker. The number that can be bought is capped by
 * gold, and a purchase without enough gold shows a message. Selling returns gold.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {
	@Test
	public void buyAndSellWithTheQuantityPicker() {
		toMainMenu();
		newGame("Lin");
		// Code 111 is the merchant (24); FIRE opens the shop (12).
		assertEquals(24, walkTo(111));
		press(FIRE);
		assertEquals(12, state());
		player().gold = 100;
		// With 100 gold and a price of 30, at most 3 can be bought.
		press(FIRE);
		assertEquals((byte) 3, get("maxTrade"));
		// Two RIGHT presses and FIRE buy 2 for 60, leaving 40.
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertEquals(40, player().gold);
		assertEquals(2, player().findItem(1).count);
		// With 20 gold a purchase fails with a message, then the shop returns.
		player().gold = 20;
		press(FIRE);
		assertEquals(23, state());
		assertEquals("\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u94b1", get("messageText"));
		press(FIRE);
		assertEquals(12, state());
		// RIGHT turns to selling; selling one returns 30, so 20 becomes 50.
		press(RIGHT);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals(50, player().gold);
		assertEquals(1, player().findItem(1).count);
		press(RIGHT_SOFT);
		assertEquals(5, state());
	}
}
