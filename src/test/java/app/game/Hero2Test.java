/*
 * Unit checks of the player hero against the item and monster tables: levelling, potions, trading,
 * equipment sets, damage taken and the save/load round trip. Each test builds its own hero through
 * hero(), so no state carries from one test to the next. The tables are built once for the class
 * by startWithTables.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import game.core.GameData;
import kfs.Phone;

public class Hero2Test {
	private static GameData data = GameData.getInstance();

	@BeforeClass
	public static void startPhone() {
		Phone.startWithTables();
	}

	/**
	 * Gives a fresh type-7 hero a non-null name; GameMenuTest shows a player with a null name
	 * cannot be saved.
	 */
	private static Hero2 hero() {
		Hero2 hero = new HeroFactory().createHero(7, 100, 100);
		hero.name = "Lin";
		return hero;
	}

	@Test
	public void levelsUpOneLevelPerCallAndStopsAtTwelve() {
		Hero2 hero = hero();
		hero.mp = 3;
		// 29 experience is not enough for a level and 30 is. The level-up refills HP to the new
		// maxHp of 70 and MP from 3 up to 10.
		assertFalse(hero.addExp((short) 29));
		assertTrue(hero.addExp((short) 1));
		assertEquals(1, hero.level);
		assertEquals(70, hero.maxHp);
		assertEquals(70, hero.hp);
		assertEquals(10, hero.mp);
		// One call raises at most one level: 5000 experience gives level 2 and leaves 2900 stored.
		assertTrue(hero.addExp((short) 5000));
		assertEquals(2, hero.level);
		assertEquals(2900, hero.exp);
		// At level 12 no experience raises the level further, and addExp returns false.
		hero.level = 12;
		assertFalse(hero.addExp((short) 10));
		assertEquals(12, hero.level);
	}

	@Test
	public void potionsRefillUpToTheCapsAndQuestItemsAreNotUsed() {
		Hero2 hero = hero();
		// The first potion of two would pass maxHp 35 from 30, so HP stops at 35 and one potion
		// remains.
		hero.hp = 30;
		hero.mp = 9;
		hero.addItem(data.getItem(1));
		hero.addItem(data.getItem(1));
		assertTrue(hero.useItem(data.getItem(1)));
		assertEquals("capped at maxHp", 35, hero.hp);
		assertEquals(1, hero.findItem(1).count);
		hero.addItem(data.getItem(4));
		// Item 4 fills MP from 9 only to 10, and using the last one removes its entry from the
		// bag.
		assertTrue(hero.useItem(data.getItem(4)));
		assertEquals("capped at the MP total", 10, hero.mp);
		assertNull(hero.findItem(4));
		hero.hp = 1;
		hero.mp = 0;
		// Item 5 restores both values, HP 1 to 18 and MP 0 to 5.
		hero.addItem(data.getItem(5));
		assertTrue(hero.useItem(data.getItem(5)));
		assertEquals(18, hero.hp);
		assertEquals(5, hero.mp);
		hero.addItem(data.getItem(16));
		// Item 16 is held yet refused by useItem, and item 2, not held at all, is refused too.
		assertFalse(hero.useItem(data.getItem(16)));
		assertFalse("not in the bag", hero.useItem(data.getItem(2)));
	}

	@Test
	public void buyingAndSellingNeedEnoughGoldAndStock() {
		Hero2 hero = hero();
		hero.gold = 50;
		// Item 1 costs 30, so two cost 60 against 50 gold; the purchase is refused and neither
		// gold nor bag changes.
		assertFalse(hero.buyItem(data.getItem(1), 2));
		assertEquals(50, hero.gold);
		assertNull(hero.findItem(1));
		assertTrue(hero.buyItem(data.getItem(1), 1));
		assertEquals(20, hero.gold);
		// Selling more than is held, or an item not held, fails; selling the one potion returns
		// its 30 gold.
		assertFalse(hero.sellItem(data.getItem(1), 2));
		assertFalse(hero.sellItem(data.getItem(3), 1));
		assertTrue(hero.sellItem(data.getItem(1), 1));
		assertEquals(50, hero.gold);
		assertNull(hero.findItem(1));
	}

	@Test
	public void aFullSetOfOneKindGivesItsBonus() {
		Hero2 hero = hero();
		// Level 12 meets any level requirement, so each piece of the five-piece set can be
		// equipped.
		hero.level = 12;
		int[] tianQuan = { 6, 8, 10, 12, 14 };
		for (int i = 0; i < tianQuan.length; i++) {
			hero.addItem(data.getItem(tianQuan[i]));
			assertTrue(hero.useItem(data.getItem(tianQuan[i])));
		}
		// 27 attack, 26 defence and 8 set MP are the expected totals once the whole set is worn.
		assertEquals(5 + 10 + 12, hero.getAttack());
		assertEquals(2 + 8 + 3 + 3 + 10, hero.getDefense());
		assertEquals(8, hero.setBonusMp);
		// Item 15 replaces one piece, so the set is broken: attack becomes 25 and the set MP bonus
		// 0.
		hero.addItem(data.getItem(15));
		hero.useItem(data.getItem(15));
		assertEquals("mixed set", 15 + 10, hero.getAttack());
		assertEquals(0, hero.setBonusMp);
		// The four pieces of the other kind, together with item 15, make a full set again: attack
		// 46 and set MP 22.
		int[] guangCheng = { 7, 9, 11, 13 };
		for (int i = 0; i < guangCheng.length; i++) {
			hero.addItem(data.getItem(guangCheng[i]));
			hero.useItem(data.getItem(guangCheng[i]));
		}
		assertEquals(15 + 10 + 21, hero.getAttack());
		assertEquals(22, hero.setBonusMp);
	}

	@Test
	public void damageTakenIsCutByDefenceButNeverBelowOne() {
		Hero2 hero = hero();
		Hero yeti = data.createSprite(1, 100, 100);
		// The enemy's damage varies, so HP 35 falls by 4 or by 5.
		hero.takeDamage(yeti);
		assertTrue(hero.hp == 35 - 4 || hero.hp == 35 - 5);
		// Even defence far above the enemy's attack lets at least 1 damage through.
		hero.defensePoints = 100;
		hero.hp = 35;
		hero.takeDamage(yeti);
		assertEquals(34, hero.hp);
		// At 0 HP another hit leaves HP at 0.
		hero.hp = 0;
		hero.takeDamage(yeti);
		assertEquals(0, hero.hp);
	}

	@Test
	public void saveThenLoadKeepsEverything() throws Exception {
		// Every saved field is given a value different from a fresh hero's, so a field lost in the
		// round trip fails an assertion.
		Hero2 hero = hero();
		hero.setPosition(230, 170);
		hero.mapId = 3;
		hero.direction = 2;
		hero.level = 6;
		hero.gold = 9000;
		hero.armor = data.getItem(8);
		hero.weapon = data.getItem(14);
		hero.addItem(data.getItem(18));
		hero.addItem(data.getItem(18));
		hero.freePoints = 7;
		hero.freePointsStart = 9;
		hero.taoistsDefeated = 4;
		hero.metMaster = hero.metElder = hero.metDisciple = hero.metMerchant = hero.metFortuneTeller = true;
		hero.fortuneQuestDone = hero.merchantQuestDone = hero.elderQuestDone = true;
		hero.inFinalBattle = hero.foughtTaoist = hero.giftReceived = true;
		hero.password = hero.makePassword(4);
		Hero2 loaded = hero();
		loaded.load(hero.save());
		assertEquals(230, loaded.getBounds().x);
		assertEquals(170, loaded.getBounds().y);
		assertEquals(3, loaded.mapId);
		assertEquals(2, loaded.direction);
		assertEquals(6, loaded.level);
		assertEquals(9000, loaded.gold);
		// Gear comes back as the very instances from the item table, and the empty headgear slot
		// stays null.
		assertSame(data.getItem(8), loaded.armor);
		assertSame(data.getItem(14), loaded.weapon);
		assertNull(loaded.headgear);
		assertEquals(2, loaded.findItem(18).count);
		assertEquals(7, loaded.freePoints);
		assertEquals(9, loaded.freePointsStart);
		assertEquals(4, loaded.taoistsDefeated);
		assertTrue(loaded.metMaster && loaded.metElder && loaded.metDisciple && loaded.metMerchant && loaded.metFortuneTeller);
		assertTrue(loaded.fortuneQuestDone && loaded.merchantQuestDone && loaded.elderQuestDone);
		assertTrue(loaded.inFinalBattle && loaded.foughtTaoist && loaded.giftReceived);
		assertEquals(hero.password, loaded.password);
	}
}
