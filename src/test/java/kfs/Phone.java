package kfs;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.game.GameMap;
import app.game.Hero2;
import app.game.MainCanvas;
import game.core.GameData;
import game.engine.GameState;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode (one per test JVM) and
 * plays it through the phone's keys.
 */
public final class Phone {
	/**
	 * MIDP key codes: arrows and soft keys are negative, keypad keys are their ASCII codes ('1' is
	 * 49, '*' is 42, '#' is 35).
	 */
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3,
			RIGHT = -4, STAR = 42, HASH = 35;
	/** Number keys that walk in directions 0..3. */
	private static final int[] WALK_KEYS = { 51, 57, 55, 49 };
	/**
	 * Pixel offset of one walk step, with the same index as WALK_KEYS. Every step is diagonal, 10
	 * px on each axis.
	 */
	private static final int[][] STEPS = { { 10, -10 }, { 10, 10 }, { -10, 10 }, { -10, -10 } };

	private Phone() {
	}

	public static MainCanvas start() {
		// The MIDlet starts only once per JVM. Later calls reuse it.
		if (KFSApp.game == null) {
			Headless.main(new String[] { "--usesystemclassloader", "kfs.KFSApp" });
		}
		return KFSApp.game;
	}

	/** Starts the phone with the monster and item tables built, as the main menu builds them. */
	public static MainCanvas startWithTables() {
		start();
		GameData.getInstance().initStages();
		GameData.getInstance().initItems();
		return KFSApp.game;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static void press(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
		// 250 ms lets the game loop handle the key before the test reads any state.
		pause(250);
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static int state() {
		return GameState.getCurrentState();
	}

	/** Waits up to 10 s for the state; returns whether it came. */
	public static boolean await(int state) {
		// 200 waits of 50 ms give the 10 s limit.
		for (int i = 0; i < 200 && state() != state; i++) {
			pause(50);
		}
		return state() == state;
	}

	public static Hero2 player() {
		return MainCanvas.player;
	}

	/** Reads a field of the engine, for the values that no screen exposes to a test. */
	public static Object get(String name) {
		try {
			// Only MainCanvas fields of the running game can be read.
			Field f = MainCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(KFSApp.game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Types the name into the system form and presses its OK (确定) command. */
	public static void enterName(String name) {
		Form form = (Form) display().getCurrent();
		((TextField) form.get(0)).setString(name);
		// A new Command with the same label and type as the form's OK command.
		display().commandAction(new Command("\u786e\u5b9a", Command.OK, 1), form);
		pause(250);
	}

	/** From the main menu: name, prologue, loading, key guide and the master's whole first talk. */
	public static void newGame(String name) {
		// States in order: 17, name form, 30, 23, 28, then dialog 11 until the master has
		// finished.
		press(FIRE);
		await(17);
		press(FIRE);
		enterName(name);
		press(FIRE);
		await(30);
		press(RIGHT_SOFT);
		await(23);
		press(FIRE);
		await(28);
		press(RIGHT_SOFT);
		await(11);
		while (state() == 11) {
			press(FIRE);
		}
	}

	public static void toMainMenu() {
		start();
		// Waits up to 5 s for the title (3). Any key then opens the menu (4).
		for (int i = 0; i < 100 && state() != 3; i++) {
			pause(50);
		}
		press(FIRE);
		await(4);
	}

	/**
	 * Walks on the map along the shortest path until the player steps onto a cell holding -code.
	 * Fights met on the way are fled and messages closed. Returns the state after that step.
	 */
	public static int walkTo(int code) {
		// At most 300 steps. The path is searched again after every step, because fights and
		// messages may have intervened.
		for (int guard = 0; guard < 300; guard++) {
			settle();
			int dir = firstStep(code);
			if (dir < 0) {
				return state();
			}
			byte[] cell = GameMap.offsetTile(player().getBounds().x, player().getBounds().y, dir);
			// Checked before the step, since the step may change the map. offsetTile's cell[1] is
			// the first grid index.
			boolean last = GameMap.collision[cell[1]][cell[0]] == -code;
			step(dir);
			// If the target did not change the state, keep walking.
			if (last && state() != 5) {
				return state();
			}
		}
		return state();
	}

	/** Flees a fight and closes a message that waits for a key, until the map is back. */
	public static void settle() {
		for (int i = 0; i < 200 && state() != 5; i++) {
			// A negative messageTimer marks a message that waits for a key. Key 57 then FIRE flees
			// a fight.
			if (state() == 23 && ((Short) get("messageTimer")) < 0) {
				press(FIRE);
			} else if (state() == 9 && player().canAct && !((Boolean) get("selectingTarget"))) {
				press(57);
				press(FIRE);
			} else if (state() == 21) {
				press(RIGHT_SOFT);
			} else {
				pause(100);
			}
		}
	}

	/** From the palace, walks through exit 10 to map 1 and closes its area name. */
	public static int toMapOne() {
		int state = walkTo(10);
		await(23);
		press(FIRE);
		return state;
	}

	/** Walks back and forth on an encounter map until a fight starts and its opening message is gone. */
	public static void findFight() {
		for (int i = 0; i < 400 && state() == 5; i++) {
			// Alternating directions 3 and 1 moves back and forth over the same tiles.
			step(i % 2 == 0 ? 3 : 1);
			if (state() == 23 && ((Short) get("messageTimer")) < 0) {
				press(FIRE);
			}
		}
		awaitFight();
	}

	/** Waits for the battle screen once its opening message, set right after it, has gone. */
	public static boolean awaitFight() {
		// The battle state comes before its opening message, so wait again once the message has
		// had time to appear and go.
		await(9);
		pause(300);
		return await(9);
	}

	/** Holds the key for dir until the player has moved one step or something happened. */
	public static void step(int dir) {
		Hero2 p = player();
		int x = p.getBounds().x + STEPS[dir][0], y = p.getBounds().y + STEPS[dir][1];
		display().keyPressed(WALK_KEYS[dir]);
		// Stops when the step is done, the state changes, after 500 ms, or after 300 ms facing dir
		// without walking (blocked).
		for (int i = 0; i < 100 && state() == 5 && (p.getBounds().x != x || p.getBounds().y != y)
				&& !(p.direction == dir && p.walkStep == -1 && i > 60); i++) {
			pause(5);
		}
		display().keyReleased(WALK_KEYS[dir]);
		// Waits for the step animation to finish (walkStep -1) so that the next step starts clean.
		for (int i = 0; i < 100 && state() == 5 && p.walkStep != -1; i++) {
			pause(5);
		}
	}

	/** Breadth-first search over walk steps with the game's own probe (GameMap.offsetTile). */
	private static int firstStep(int code) {
		Hero2 p = player();
		long start = key(p.getBounds().x, p.getBounds().y);
		Map<Long, Integer> first = new HashMap<Long, Integer>();
		ArrayDeque<long[]> queue = new ArrayDeque<long[]>();
		// first maps a position to the direction taken from the start. The start itself has -1.
		first.put(start, -1);
		queue.add(new long[] { p.getBounds().x, p.getBounds().y });
		while (!queue.isEmpty()) {
			long[] at = queue.poll();
			for (int dir = 0; dir < 4; dir++) {
				byte[] cell = GameMap.offsetTile((int) at[0], (int) at[1], dir);
				if (cell[0] < 0 || cell[1] < 0 || cell[1] >= GameMap.collision.length
						|| cell[0] >= GameMap.collision[0].length) {
					continue;
				}
				int value = GameMap.collision[cell[1]][cell[0]];
				int via = first.get(key(at[0], at[1])) < 0 ? dir : first.get(key(at[0], at[1]));
				if (value == -code) {
					return via;
				}
				long next = key(at[0] + STEPS[dir][0], at[1] + STEPS[dir][1]);
				// Only values from -9 up, other than -1, are walked through. Exits, events and
				// NPCs end a path only as the target.
				if (value >= -9 && value != -1 && !first.containsKey(next)) {
					first.put(next, via);
					queue.add(new long[] { at[0] + STEPS[dir][0], at[1] + STEPS[dir][1] });
				}
			}
		}
		// -1 when no path reaches the code.
		return -1;
	}

	private static long key(long x, long y) {
		// x goes into the high bits. Keys stay unique for 0 <= y < 2^20.
		return (x << 20) + y;
	}
}
