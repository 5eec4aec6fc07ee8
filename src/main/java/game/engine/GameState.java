/*
 * Process-wide record of the current screen state, the state before it and one saved copy, kept in
 * static volatile fields so any thread reads the latest value. setState moves the current value
 * into previousState before storing the new one, so one step back is always available. saveState
 * copies the current value aside without changing it. Entering MAP may also start the map music
 * track.
 */
package game.engine;

import game.core.MusicPlayer;
import app.game.MainCanvas;

public final class GameState
{

	public static final byte NONE = -1;
	public static final byte IDLE = 0;
	public static final byte SPLASH = 1;
	public static final byte LOGO = 2;
	public static final byte TITLE = 3;
	public static final byte MAIN_MENU = 4;
	public static final byte MAP = 5;
	public static final byte ENDING = 8;
	public static final byte BATTLE = 9;
	public static final byte DIALOG = 11;
	public static final byte SHOP = 12;
	public static final byte NAME_INPUT = 17;
	public static final byte STATUS = 19;
	public static final byte BATTLE_RESULT = 20;
	public static final byte REVIVE = 21;
	public static final byte INVENTORY = 22;
	public static final byte MESSAGE = 23;
	public static final byte SHOP_ENTRY = 24;
	public static final byte LOADING = 25;
	public static final byte PASSWORD_SAVED = 26;
	public static final byte STORY = 27;
	public static final byte KEY_GUIDE = 28;
	public static final byte HELP = 29;
	public static final byte PROLOGUE = 30;
	public static final byte GAME_OVER = 31;


	private static volatile byte currentState = IDLE;
	private static volatile byte previousState = IDLE;
	private static volatile byte savedState = IDLE;

	public static byte getCurrentState()
	{
		return currentState;
	}

	public static byte getPreviousState()
	{
		return previousState;
	}

	public static byte getSavedState()
	{
		return savedState;
	}

	public static void setState(byte newState)
	{
		previousState = currentState;
		currentState = newState;
		// Entering MAP plays the map track only when the canvas is shown, the state before was not
		// NAME_INPUT and the MainCanvas is not in a menu.
		if (newState == MAP)
		{
			// For MAP this needs GameEngine.getCurrent() to be set and to be a MainCanvas, or
			// these calls and the cast below throw.
			if (GameEngine.getCurrent().canvas.isShown())
			{
				if (previousState != NAME_INPUT)
				{
					if (!((MainCanvas) GameEngine.getCurrent()).inMenu)
					{
						MusicPlayer.getInstance().play(MusicPlayer.TRACK_MAP);
					}
				}
			}
		}
	}

	public static void saveState()
	{
		savedState = currentState;
	}

}
