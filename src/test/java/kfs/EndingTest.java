/*
 * Plays the ending. With all three quests done, stepping on code 100 starts the master's lines and
 * the final battle. The master fight is won, and the player then remains locked with a fixed
 * password. That password must still be shown when the second main-menu entry is chosen
 * afterwards.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.game.GameMap;
import app.game.StoryData;

public class EndingTest {
	@Test
	public void finalBattleMastersFightEndingAndTheLockedSave() {
		toMainMenu();
		newGame("Lin");
		// The three quest flags are what let code 100 open the final battle; the map then shows
		// taoist tiles (-8).
		player().fortuneQuestDone = true;
		player().merchantQuestDone = true;
		player().elderQuestDone = true;
		assertEquals(11, walkTo(100));
		assertSame(StoryData.masterBattleLines, get("dialogTexts"));
		assertTrue(player().inFinalBattle);
		assertEquals("taoist tiles", -8, GameMap.collision[10][10]);
		press(RIGHT_SOFT);
		// Attack 700 and 15 taoists defeated lead to the master fight, which two FIRE presses win.
		player().attackPoints = 700;
		player().taoistsDefeated = 15;
		assertTrue(awaitFight());
		assertEquals(Boolean.TRUE, get("masterFight"));
		press(FIRE);
		press(FIRE);
		assertTrue(await(23));
		assertEquals("\u4f60\u5df2\u7ecf\u6253\u8d25\u4e86\u6148\u822a\u9053\u4eba", get("messageText"));
		press(FIRE);
		// After the victory message the game reaches state 8 with the player locked.
		assertEquals(8, state());
		String code = player().password;
		assertTrue(player().locked);
		// The test waits before pressing keys on the ending screen.
		pause(1200);
		press(RIGHT_SOFT);
		assertEquals(26, state());
		press(RIGHT_SOFT);
		assertEquals(4, state());
		// DOWN and FIRE in the main menu open state 27, which shows the password kept from the
		// ending.
		press(DOWN);
		press(FIRE);
		assertEquals(27, state());
		assertEquals(code, player().password);
		press(RIGHT_SOFT);
		assertEquals(26, state());
		press(RIGHT_SOFT);
		assertEquals(4, state());
	}
}
