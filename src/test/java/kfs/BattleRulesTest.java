/*
 * Plays a fight through Phone to check the battle rules. A skill is refused first for the player's
 * level and then for too little MP. With both raised it is cast, and an enemy given stun turns
 * skips its attack. Each refusal shows a message that must be closed with FIRE before the next
 * try.
 */
package kfs;

import static kfs.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.game.Hero;
import app.game.HeroFactory;

public class BattleRulesTest {
	@Test
	public void skillsNeedTheirLevelAndMpAndAStunnedEnemyLosesItsTurn() {
		toMainMenu();
		newGame("Lin");
		assertEquals(25, toMapOne());
		findFight();
		// Key 55 followed by FIRE twice chooses the skill; the first try is refused at level 1.
		press(55);
		press(FIRE);
		press(FIRE);
		assertEquals("\u0033\u7ea7\u624d\u80fd\u7528", get("messageText"));
		press(FIRE);
		// Level 3 passes the level check, but 2 MP fails the MP check.
		player().level = 3;
		player().mp = 2;
		press(FIRE);
		assertEquals("\u4f60\u7684\u7075\u6c14\u4e0d\u591f,\u9700\u0034", get("messageText"));
		press(FIRE);
		player().mp = 50;
		press(FIRE);
		press(FIRE);
		Hero enemy = ((HeroFactory) get("heroFactory")).sprites[0];
		// The enemy gets two stun turns, and the test waits up to 10 seconds for the player's next
		// turn in battle state 9.
		enemy.stunTurns = 2;
		short hp = player().hp;
		for (int i = 0; i < 100 && !(player().canAct && state() == 9); i++) {
			pause(100);
		}
		// MP 50 falls to 46, the enemy lost health, the player's HP is unchanged and one stun turn
		// is left.
		assertEquals(46, player().mp);
		assertTrue(enemy.health < enemy.stats.maxHealth);
		assertEquals("the stunned enemy did not attack", hp, player().hp);
		assertEquals(1, enemy.stunTurns);
	}
}
