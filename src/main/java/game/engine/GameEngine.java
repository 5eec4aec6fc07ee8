package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Runs a fixed-rate loop that drains a 16-slot ring buffer of input events, then updates the
 * frame.
 */
public abstract class GameEngine implements Runnable
{

	public GameCanvas canvas;
	protected static GameEngine current;
	private short[] eventTypes;
	private int[] eventArg1;
	private int[] eventArg2;
	private Object[] eventData;
	private int queueHead;
	private int queueTail;
	private static final byte QUEUE_SIZE = 0x10;
	private static final byte FRAME_MS = 100;
	public boolean running;
	protected int pendingEvent;
	private boolean paused;
	private long startTime = 0;

	public GameEngine(GameCanvas canvas)
	{
		this.canvas = canvas;

		eventTypes = new short[QUEUE_SIZE];
		eventArg1 = new int[QUEUE_SIZE];
		eventArg2 = new int[QUEUE_SIZE];
		eventData = new Object[QUEUE_SIZE];
		this.queueHead = 0;
		// A tail of -1 marks the queue as empty; head is reset to 0 whenever it empties.
		this.queueTail = -1;
		this.running = true;
		this.paused = false;
	}

	public static GameEngine getCurrent()
	{
		return current;
	}

	public void stop()
	{
		running = false;
		// The queue is emptied but its arrays stay: the canvas may still enqueue a key and the
		// loop may be mid-dequeue, and both lock on eventTypes.
		clear();
	}

	/**
	 * Adds an event to the queue.
	 * 
	 * @return -1: full, 0: ok
	 */
	public int enqueue(byte pType, int eventArg1, int eventArg2, Object data)
	{
		// Add event to queue
		synchronized (this.eventTypes)
		{
			int iNextTail = 0;

			// Check if the queue is full
			if (queueTail != -1)
			{
				iNextTail = queueTail + 1;
				if (iNextTail >= QUEUE_SIZE)
				{
					iNextTail = 0;
				}
				// One slot short of wrapping onto head means full, so with 16 slots at most 16
				// events fit before -1 is returned.
				if (iNextTail == queueHead)
				{
					// Queue is full. Ignore request.
					return -1;
				}
			}
			else
			{
				// On an empty queue the first event goes into the head slot.
				iNextTail = queueHead;
			}
			this.eventTypes[iNextTail] = pType;
			this.eventArg1[iNextTail] = eventArg1;
			this.eventArg2[iNextTail] = eventArg2;
			this.eventData[iNextTail] = data;

			queueTail = iNextTail;

			return 0;
		}
	}

	public void clear()
	{
		synchronized (this.eventTypes)
		{
			queueHead = 0;
			queueTail = -1;
		}
	}

	public int size()
	{
		synchronized (this.eventTypes)
		{

			if (queueTail == -1)
			{
				return 0;
			}

			// Head 14 and tail 1 give 1 + 1 - 14 = -12, plus 16 is 3 entries.
			int size = queueTail + 1 - queueHead;
			if (size <= 0)
			{
				size += QUEUE_SIZE;
			}
			return size;
		}
	}

	public int dispatch(short type, int arg1, int arg2, Object data)
	{

		handleEvent(type, arg1, arg2, data);
		return 0;
	}

	public void run()
	{
		int sleeptime = 0, framethrottle = FRAME_MS;
		while (running)
		{
			// Time left over from a short previous frame is added, so a 100 ms frame that overran
			// by 0 leaves the next at 100 ms.
			framethrottle = FRAME_MS + sleeptime;
			// Go through event queue
			long timestart = 0;
			sleeptime = 0;
			// Starts with the int default 0, so events are processed unless a subclass sets -1.
			if (pendingEvent != -1)
			{
				// Event handling gets at most half the frame budget, e.g. 50 ms of 100, before the
				// frame is updated.
				int sleepBonus = framethrottle / 2;
				timestart = System.currentTimeMillis();
				int ok = -1;
				do
				{
					ok = dequeue();
					long timespent = System.currentTimeMillis() - timestart;
					if (ok != 0 || timespent >= sleepBonus)
					{
						break;
					}
				} while (true);
				updateFrame();
				sleeptime = (int) (System.currentTimeMillis() - timestart);
			}

			// Sleep, after which engine update and redraw takes place
			if (framethrottle - sleeptime > 5)
			{
				try
				{
					Thread.sleep(framethrottle - sleeptime);

				}
				catch (Exception e)
				{

				}
				sleeptime = 0;
			}
			else
			{
				// When under 6 ms remain no sleep happens and the remainder carries into the next
				// frame budget.
				sleeptime = framethrottle - sleeptime;
			}
			System.gc();
			Thread.yield();
		}
	}

	public void announceStart()
	{
		System.out.println("start game");
	}

	/**
	 * Event codes: 1 press, 2 release, 3 touch, 7 pauses; all others are ignored.
	 */
	private synchronized boolean handleEvent(short eventType, int arg1, int arg2, Object data)
	{
		switch (eventType)
		{
		case 1:
			onPress(arg1, arg2);
			break;
		case 2:
			onRelease(arg1, arg2);
			break;
		case 3:
			onTouch(arg1, arg2);
			break;
		case 7:
			paused = true;
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Removes event from queue and processes it.
	 * 
	 * @return -1: the queue is empty; 0: ok, processing can go on
	 */
	private int dequeue()
	{
		short iEventType = 0;
		int arg1 = 0, arg2 = 0;
		Object data = null;
		synchronized (this.eventTypes)
		{
			if (queueTail == -1)
			{
				return -1;
			}
			else
			{
				iEventType = eventTypes[queueHead];
				arg1 = eventArg1[queueHead];
				arg2 = eventArg2[queueHead];
				data = eventData[queueHead];
				if (queueHead == queueTail)
				{
					// Queue will now be empty
					queueHead = 0;
					queueTail = -1;
				}
				else
				{
					queueHead++;
					if (queueHead >= QUEUE_SIZE)
					{
						queueHead = 0;
					}
				}
			}
		}

		// Handle the event outside the queue lock
		handleEvent(iEventType, arg1, arg2, data);
		// Read outside the lock, so an event enqueued meanwhile may still report the queue as
		// empty.
		if (queueTail == -1)
		{
			return -1;
		}
		return 0;
	}

	protected abstract void onPress(int keyCode, int action);

	protected abstract void onTouch(int x, int y);

	protected abstract void onRelease(int keyCode, int action);

	protected abstract void updateFrame();

	protected abstract void render(Graphics g);

}
