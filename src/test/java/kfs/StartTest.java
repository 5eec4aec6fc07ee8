/*
 * Checks the start-up: the splash, logo and title screens run on their own, and a key on the title
 * opens the main menu.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.game.MainCanvas;

public class StartTest {
	@Test
	public void splashLogoAndTitleComeOnTheirOwnThenAKeyOpensTheMenu() {
		start();
		StringBuffer seen = new StringBuffer();
		// Each state seen is recorded once until the title (3); the record must end with 1 then 2.
		for (int i = 0; i < 200 && state() != 3; i++) {
			if (seen.indexOf(state() + ",") < 0) {
				seen.append(state()).append(',');
			}
			pause(20);
		}
		assertTrue(seen.toString(), seen.toString().endsWith("1,2,"));
		assertEquals(3, state());
		// Any key, here 49, opens the menu (4).
		press(49);
		assertEquals(4, state());
		assertTrue(MainCanvas.inMenu);
	}
}
