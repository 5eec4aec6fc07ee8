/*
 * Spends free points on the status screen opened with STAR. UP and DOWN only act once a stat is
 * chosen with RIGHT. Points given this visit can be taken back, points kept from before cannot,
 * and closing keeps what was spent.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StatusTest {
	@Test
	public void freePointsAreGivenTakenBackAndKept() {
		toMainMenu();
		newGame("Lin");
		player().freePoints = 3;
		press(STAR);
		assertEquals(19, state());
		press(UP);
		assertEquals("no stat is chosen yet, so no point is spent", 3, player().freePoints);
		// RIGHT chooses attack; UP spends a point (10 to 11) and DOWN returns it.
		press(RIGHT);
		press(UP);
		assertEquals(11, player().getAttack());
		assertEquals(2, player().freePoints);
		press(DOWN);
		assertEquals(10, player().getAttack());
		assertEquals(3, player().freePoints);
		// A second DOWN cannot go below the attack held on opening.
		press(DOWN);
		assertEquals("a point kept from before cannot be taken back", 3, player().freePoints);
		// One point each goes to defence and to MP; after closing, 1 of the 3 points is left.
		press(RIGHT);
		press(UP);
		press(RIGHT);
		press(UP);
		assertEquals(11, player().getDefense());
		assertEquals(11, player().baseMaxMp);
		press(RIGHT_SOFT);
		assertEquals(5, state());
		assertEquals(1, player().freePoints);
	}
}
