/*
 * Checks text wrapping and scrolling in TextPanel. wrapLines breaks text at each newline and
 * wherever the next character would pass the given width. handleKey moves scrollLine up or down,
 * by two lines when the chrome is hidden, and stops at the top or once atEnd is set.
 */
package app.text;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import kfs.Phone;

public class TextPanelTest {
	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void wrapsAtNewlinesAndAtTheWidth() {
		Vector lines = new Vector();
		int w = TextPanel.textFont.charWidth('a');
		// The width fits three 'a' characters, so "aaaaa" splits into "aaa" and "aa", and the
		// trailing newline adds an empty last line: 4 lines in all.
		TextPanel.wrapLines("aaaaa\nbb\n", w * 3, TextPanel.textFont, lines);
		assertEquals(4, lines.size());
		assertEquals("aaa", lines.elementAt(0).toString());
		assertEquals("aa", lines.elementAt(1).toString());
		assertEquals("bb", lines.elementAt(2).toString());
		assertEquals("", lines.elementAt(3).toString());
	}

	@Test
	public void scrollsUntilTheLastLineIsShown() {
		TextPanel panel = new TextPanel();
		panel.setText("1\n2\n3\n4\n5\n6", (short) 100, (short) 30);
		panel.handleKey(-1, 1);
		assertEquals("not above the top", 0, panel.scrollLine);
		// Key -2 scrolls down one line while the chrome is shown.
		panel.handleKey(-2, 6);
		assertEquals(1, panel.scrollLine);
		panel.showChrome = false;
		panel.handleKey(-2, 6);
		assertEquals("two lines a press without chrome", 3, panel.scrollLine);
		// Key -7 does not scroll.
		panel.handleKey(-7, 0);
		assertEquals(3, panel.scrollLine);
		// With atEnd set, down is refused, yet up still moves back by two lines.
		panel.atEnd = true;
		panel.handleKey(-2, 6);
		assertEquals("no further once all is shown", 3, panel.scrollLine);
		panel.handleKey(-1, 1);
		assertEquals(1, panel.scrollLine);
	}
}
