package game.engine;

import game.core.MusicPlayer;
import app.game.MainCanvas;

/**
 * Holds the game's state codes and the current, previous and saved state, all static so every
 * screen sees one value.
 */
public final class GameState
{

	public static final byte NONE = -1;
	public static final byte IDLE = 0;
	public static final byte START = 1;
	public static final byte MENU = 2;
	public static final byte PLAY = 3;
	public static final byte PAUSE = 4;
	public static final byte OVER = 5;
	public static final byte LOAD = 8;
	public static final byte SAVE = 9;
	public static final byte OPTIONS = 11;
	public static final byte HELP = 12;
	public static final byte SCORE = 17;
	public static final byte CREDITS = 19;
	public static final byte SETTINGS = 20;
	public static final byte WIN = 21;
	public static final byte LOSE = 22;
	public static final byte LEVEL_SELECT = 23;
	public static final byte CONFIRM = 24;
	public static final byte EXIT = 25;
	public static final byte RESUME = 26;
	public static final byte TRANSITION = 27;
	public static final byte SHOP = 28;
	public static final byte INVENTORY = 29;
	public static final byte MAP = 30;
	public static final byte DIALOG = 31;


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

	/**
	 * The old state always becomes the previous state, even when the new one equals it, so calling
	 * this twice with the same code loses the earlier previous state.
	 */
	public static void setState(byte newState)
	{
		previousState = currentState;
		currentState = newState;
		// Entering OVER plays the map track only when the canvas is shown, the state before was not
		// SCORE and the MainCanvas is not in a menu.
		if (newState == OVER)
		{
			if (GameEngine.getCurrent().canvas.isShown())
			{
				if (previousState != SCORE)
				{
					// This cast assumes the current engine is a MainCanvas and throws
					// ClassCastException otherwise.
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
