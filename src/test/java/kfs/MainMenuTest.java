/*
 * Steps through the main menu: the cursor wraps, sound toggles, help opens and closes, and exit
 * ends the game.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void cursorSoundHelpAndExit() {
		toMainMenu();
		// UP from entry 0 wraps to the last entry, 4.
		press(UP);
		assertEquals((byte) 4, get("menuCursor"));
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals((byte) 2, get("menuCursor"));
		press(FIRE);
		assertEquals(Boolean.FALSE, get("soundOn"));
		// The entry after sound opens help (29); RIGHT_SOFT returns to the menu.
		press(DOWN);
		press(FIRE);
		assertEquals(29, state());
		press(DOWN);
		press(RIGHT_SOFT);
		assertEquals(4, state());
		// The last entry exits; the engine stops and destroy clears the canvas.
		press(DOWN);
		press(FIRE);
		pause(500);
		assertFalse(KFSApp.game.running);
		assertNull("destroy() ran to its end", KFSApp.game.canvas);
	}
}
