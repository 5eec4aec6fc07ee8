/*
 * Checks enemy sprites built from the game data tables against a hero from the hero factory. Plain
 * and skill hits lower an enemy's health and spend the hero's MP. Drop-table rolls keep each item
 * count inside its type's range, give at most one gear piece and give experience inside its range.
 * A factory's sprite list also survives another factory being built. The monster and item tables
 * must exist first, which startWithTables builds once for the class.
 */
package app.game;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import game.core.GameData;
import kfs.Phone;

public class EnemyTest {
	private static GameData data = GameData.getInstance();

	@BeforeClass
	public static void startPhone() {
		Phone.startWithTables();
	}

	@Test
	public void hitsAndSkillsTakeHealthAndSpendMp() {
		// A type-7 hero and a type-1 enemy, both at 100,100; the enemy starts with 20 health.
		Hero2 hero = new HeroFactory().createHero(7, 100, 100);
		Hero yeti = data.createSprite(1, 100, 100);
		assertEquals(20, yeti.health);
		// A plain hit removes the hero's attack less the enemy's defence, 10 - 5 = 5, so 20
		// becomes 15.
		yeti.applyDamage(hero);
		assertEquals("attack 10 less the yeti's 5", 15, yeti.health);
		// Skill 0 removes 15 more, taking health to 0, and spends MP, leaving the hero 6.
		yeti.applyHit(hero, 0);
		assertEquals("skill 0 adds 10", 0, yeti.health);
		assertEquals(6, hero.mp);
		// Skill 1 costs more than the 6 MP left, yet the hero's MP stops at 0 rather than going
		// negative.
		yeti.applyHit(hero, 1);
		assertEquals("the stun hit does no damage", 0, yeti.health);
		assertEquals("MP never goes below 0", 0, hero.mp);
	}

	@Test
	public void dropsHoldAtMostOneGearPieceAndCountsInRange() {
		Hero tree = data.createSprite(3, 100, 100);
		DropTable table = tree.stats;
		// Drops are random, so 300 rolls sample the ranges rather than proving them.
		for (int roll = 0; roll < 300; roll++) {
			Vector drops = table.rollDrops();
			int gear = 0;
			for (int i = 0; i < drops.size(); i++) {
				Actor drop = (Actor) drops.elementAt(i);
				// Item ids 6 to 15 count as gear here.
				if (drop.item.id >= 6 && drop.item.id <= 15) {
					gear++;
				}
				for (int t = 0; t < table.types.length; t++) {
					if (table.types[t] == drop.item.id) {
						assertTrue(drop.count >= table.minCounts[t] && drop.count <= table.maxCounts[t]);
					}
				}
			}
			assertTrue(gear <= 1);
			int exp = table.rollExp();
			// Experience lies in the half-open range, minExp inclusive and maxExp exclusive.
			assertTrue(exp >= table.minExp && exp < table.maxExp);
		}
		DropTable fixed = new DropTable(18, 20, 40);
		// With equal bounds the roll must return exactly that value.
		fixed.minExp = fixed.maxExp = 12;
		assertEquals(12, fixed.rollExp());
	}

	@Test
	public void aFactoryKeepsItsSpritesWhenAnotherIsMade() {
		HeroFactory first = new HeroFactory();
		for (int i = 0; i < 3; i++) {
			first.createSprite(1, 100, 100);
		}
		// Building a second factory must not clear the first one's sprites, so 3 + 1 = 4 stay
		// visible.
		new HeroFactory();
		first.createSprite(1, 100, 100);
		assertEquals(4, first.getVisibleSprites().length);
	}
}
