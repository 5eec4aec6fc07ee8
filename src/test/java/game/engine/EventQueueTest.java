/*
 * Exercises GameEngine's fixed event queue of sixteen slots. enqueue returns 0 when an event is
 * taken and -1 when the queue is full; the private dequeue, reached through reflection, returns -1
 * when the queue is empty. Taking events from the front frees slots that later enqueues reuse.
 * stop empties the queue, and the engine still accepts events afterwards.
 */
package game.engine;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

import kfs.Phone;

public class EventQueueTest {
	@Test
	public void holdsSixteenEventsRefusesTheNextAndWrapsAround() throws Exception {
		GameEngine engine = Phone.start();
		// The running flag is cleared and the test waits, so that the queue is filled and drained
		// only by the test's own calls.
		engine.running = false;
		Phone.pause(400);
		engine.clear();
		assertEquals(0, engine.size());
		Method dequeue = GameEngine.class.getDeclaredMethod("dequeue");
		dequeue.setAccessible(true);
		assertEquals("empty", -1, dequeue.invoke(engine));
		for (int i = 0; i < 16; i++) {
			assertEquals(0, engine.enqueue((byte) 9, i, 0, null));
		}
		assertEquals("full", -1, engine.enqueue((byte) 9, 16, 0, null));
		assertEquals(16, engine.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(0, dequeue.invoke(engine));
		}
		assertEquals(13, engine.size());
		// Three removals free three slots at the front; three new events wrap into them, bringing
		// the size back to 16 and full.
		for (int i = 0; i < 3; i++) {
			assertEquals("wraps into the freed slots", 0, engine.enqueue((byte) 9, i, 0, null));
		}
		assertEquals(-1, engine.enqueue((byte) 9, 3, 0, null));
		assertEquals(16, engine.size());
		for (int i = 0; i < 15; i++) {
			assertEquals(0, dequeue.invoke(engine));
		}
		assertEquals(-1, dequeue.invoke(engine));
		assertEquals(0, engine.size());
		engine.enqueue((byte) 9, 0, 0, null);
		// One event is queued first so that the emptying done by stop can be seen.
		engine.stop();
		assertEquals("stop empties the queue", 0, engine.size());
		assertEquals("a key after stop is still taken", 0, engine.enqueue((byte) 1, 53, 8, null));
	}
}
