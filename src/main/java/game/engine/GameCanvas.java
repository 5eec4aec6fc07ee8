/*
 * Full-screen canvas that turns key callbacks into events on a GameEngine queue and hands painting
 * to that engine. setEngine must be called before keys are queued and before the first paint,
 * since paint calls the engine without a check. A press queues event type 1 with the key code and
 * its game action. A held key sets repeating, so further presses are not queued until a release
 * clears it.
 */
package game.engine;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas
{

	private GameEngine engine;
	private Display display;

	public boolean repeating = false;
	public boolean keyHeld = false;
	public int lastKey;
	public int lastAction;
	public static final byte KEY_FIRE = 1;
	public static final byte KEY_UP = 2;
	public static final byte KEY_DOWN = 3;
	public static final byte KEY_LEFT = 4;
	public static final byte KEY_RIGHT = 5;
	public static final byte KEY_GAME_A = 6;
	public static final byte KEY_GAME_B = 7;
	public static final byte KEY_GAME_C = 8;
	public static final byte KEY_GAME_D = 9;
	public static final byte KEY_SOFT_LEFT = 10;
	public static final byte KEY_SOFT_RIGHT = 11;
	public static final byte KEY_CLEAR = 12;

	/**
	 * Blocks until the pending repaint has run paint.
	 */
	public void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	public void repaintRegion(int x, int y, int w, int h)
	{
		repaint(x, y, w, h);
		serviceRepaints();
	}

	public GameCanvas(Display display)
	{
		this.display = display;

	}

	public void setEngine(GameEngine e)
	{
		engine = e;
	}

	protected void keyPressed(int keyCode)
	{
		keyHeld = true;
		lastKey = keyCode;
		lastAction = -50; //-50 no action
		if (engine != null)
		{
			try
			{
				lastAction = getGameAction(keyCode);
			}
			catch (Exception e)
			{
				lastAction = 0;
			}
			if (!repeating)
			{
				// Key code 8 is queued with action 8, whatever getGameAction returned.
				if (keyCode == 8)
				{
					lastAction = 8;
				}
				// event type 1: key press
				engine.enqueue((byte) 1, keyCode, lastAction, null);
			}
		}
	}

	protected void keyRepeated(int keyCode)
	{
		repeating = true;
		lastKey = keyCode;
		if (engine != null)
		{
			try
			{
				lastAction = getGameAction(keyCode);
			}
			catch (Exception e)
			{
				lastAction = 50;
			}
		}
	}

	protected void keyReleased(int keyCode)
	{
		int action = 0;
		// Release queues no event. repeating and keyHeld are reset only when an engine is set.
		lastKey = -13;
		if (engine != null)
		{
			try
			{
				action = getGameAction(keyCode);
			}
			catch (Exception e)
			{
				action = 50;
			}
			repeating = false;
			keyHeld = false;

		}
	}

	protected void paint(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		engine.render(g);
	}

}
