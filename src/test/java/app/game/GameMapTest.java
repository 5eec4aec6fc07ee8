/*
 * Loads maps through MainCanvas.loadMap and reads the static collision grid, indexed [x][y]. On
 * that grid -1 marks a wall and other negative codes mark exits, events and NPCs. A player must
 * exist before any load, since what map 1 holds depends on the player's quest flags. The drawing
 * order of NPCs and the hero's depth in it are also checked, as is drawing a map loaded again
 * after its resources were released.
 */
package app.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.core.GameData;
import kfs.Phone;

public class GameMapTest {
	@BeforeClass
	public static void startPhone() {
		Phone.start();
		GameData.getInstance().initItems();
		// loadMap reads the player's flags, so one hero is made for all tests; the tests change
		// its flags in turn.
		MainCanvas.player = new HeroFactory().createHero(7, 100, 100);
	}

	@Test
	public void edgesAreWallsAndZonesMarkExitsAndEvents() {
		MainCanvas.loadMap(5);
		byte[][] c = GameMap.collision;
		// Map 5 is 40 tiles wide and 20 high, and its first and last columns are walls on every
		// row.
		for (int row = 0; row < 20; row++) {
			assertEquals(-1, c[0][row]);
			assertEquals(-1, c[39][row]);
		}
		assertEquals(-1, c[4][0]);
		assertEquals(-1, c[5][19]);
		assertEquals("exit 10 from the zone table", -10, c[2][2]);
		// Where an edge wall and exit 11 meet, the wall code is kept.
		assertEquals("edge wins over exit 11", -1, c[3][19]);
		assertEquals(-11, c[2][19]);
		assertEquals("gift tile", -24, c[20][3]);
		// isWalkable takes pixel coordinates and a direction; x = 435 lies past the grid, so it is
		// refused.
		assertFalse(GameMap.isWalkable(10, 100, 3));
		assertTrue(GameMap.isWalkable(100, 100, 1));
		assertFalse("off the grid", GameMap.isWalkable(435, 100, 0));
	}

	@Test
	public void theElderHintMarksEncountersButKeepsWallsAndNpcs() {
		// Meeting the elder adds hint marks (-5) to map 1, but walls and the one NPC cell (-101)
		// stay as they were.
		MainCanvas.player.metElder = true;
		MainCanvas.loadMap(1);
		byte[][] c = GameMap.collision;
		assertEquals("hint area", -5, c[10][5]);
		assertEquals(-1, c[10][0]);
		int npcs = 0;
		for (int x = 0; x < c.length; x++) {
			for (int y = 0; y < c[0].length; y++) {
				if (c[x][y] == -101) {
					npcs++;
				}
			}
		}
		assertEquals("the elder stays", 1, npcs);
		// With all three quests done, the encounter code 2 on map 1 becomes 7.
		MainCanvas.player.elderQuestDone = true;
		MainCanvas.player.fortuneQuestDone = true;
		MainCanvas.player.merchantQuestDone = true;
		MainCanvas.loadMap(1);
		assertEquals("encounters 2 become 7 once the quests are done", -7, GameMap.collision[30][15]);
	}

	@Test
	public void npcsBelowEveryDoodadAreDrawnAndSoIsAHeroBelowThemAll() throws Exception {
		MainCanvas.loadMap(6); // test map: two NPCs and no doodads
		GameMap map = GameMap.getInstance();
		// drawOrder is private, so it is read through reflection; each NPC takes a negative entry.
		Field order = GameMap.class.getDeclaredField("drawOrder");
		order.setAccessible(true);
		assertArrayEquals(new byte[] { -2, -1 }, (byte[]) order.get(map));
		// A hero at y = 300 stands below both NPCs, so its depth is 1, after the last NPC.
		MainCanvas.player.setPosition(100, 300);
		assertEquals("after the last NPC", 1, map.findHeroDepth(MainCanvas.player));
	}

	@Test
	public void aMapLoadedAfterTheReleaseIsDrawn() {
		MainCanvas.loadMap(5);
		GameMap.getInstance().releaseResources();
		MainCanvas.loadMap(5);
		// Passes if drawing onto a 176 by 208 image throws nothing.
		GameMap.getInstance().getTileMap().drawBlocks(Image.createImage(176, 208).getGraphics());
	}
}
