/*
 * Talks to the guard and then three times to the fortune teller, each talk starting at the line
 * that fits the story so far. The first talk opens the quest, the second finds too few of item 16,
 * and the third completes the quest and takes the items.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.game.StoryData;
import game.core.GameData;

public class TalkTest {
	@Test
	public void jadeBoneQuestPlaysTheLinesForWhereTheStoryStands() {
		toMainMenu();
		newGame("Lin");
		assertEquals(11, walkTo(110));
		assertSame(StoryData.guardLines, get("dialogTexts"));
		assertEquals((byte) 0, get("dialogIndex"));
		press(RIGHT_SOFT);
		// Exit 11 leads to another map; its area message is closed first.
		assertEquals(25, walkTo(11));
		assertTrue(await(23));
		press(FIRE);
		// On the first talk with code 104 the lines run from 0 to 5.
		assertEquals(11, walkTo(104));
		assertSame(StoryData.fortuneLines, get("dialogTexts"));
		assertEquals((byte) 0, get("dialogIndex"));
		assertEquals((byte) 5, get("dialogLast"));
		press(RIGHT_SOFT);
		assertEquals(11, walkTo(104));
		assertEquals("not enough jade bones", (byte) 8, get("dialogIndex"));
		press(RIGHT_SOFT);
		for (int i = 0; i < 22; i++) {
			player().addItem(GameData.getInstance().getItem(16));
		}
		assertEquals(11, walkTo(104));
		assertEquals((byte) 6, get("dialogIndex"));
		assertTrue(player().fortuneQuestDone);
		assertEquals(1, player().findItem(16).count);
	}
}
