/*
 * Wins a fight with a strong attack, then checks that the rewards reach the player.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
	@Test
	public void attackUntilTheFightIsWonThenTakeTheRewards() {
		toMainMenu();
		newGame("Lin");
		assertEquals(25, toMapOne());
		findFight();
		// Attack 60 makes the fight short.
		player().attackPoints = 60;
		int gold = player().gold;
		// The loop continues while in battle (9) or a message (23); on the player's turn, key 49
		// and FIRE twice make a plain attack.
		while (state() == 9 || state() == 23) {
			if (state() == 9 && player().canAct) {
				press(49);
				press(FIRE);
				press(FIRE);
			}
			pause(100);
		}
		// The fight ends on the rewards screen, state 20, and FIRE adds its gold and experience to
		// the player.
		assertEquals(20, state());
		short exp = (Short) get("totalExp");
		short won = (Short) get("totalGold");
		assertTrue(exp > 0 && won > 0);
		press(FIRE);
		assertEquals(gold + won, player().gold);
		assertEquals(exp, player().exp);
	}
}
