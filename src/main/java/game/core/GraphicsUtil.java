/*
 * Two helpers for MIDP Graphics: one shows a sub-rectangle of a larger image, and the other draws
 * text with a one-pixel outline.
 */
package game.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {

	/**
	 * setClip replaces the clip rather than intersecting it, so the caller's clip is saved and
	 * then restored. Shifting by srcX, srcY puts that image point at x, y. With srcX 32, image
	 * column 32 lands at column x.
	 */
	public static void drawImageClipped(Image image, Graphics g, int x, int y,
			int srcX, int srcY, int clipW, int clipH, int anchor) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, clipW, clipH);
		g.drawImage(image, x - srcX, y - srcY, anchor);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void drawOutlinedString(Graphics g, String text,
			int borderColor, int textColor, int x, int y, int anchor) {
		// Eight border passes at every one-pixel offset form the outline, and the text color goes
		// last so it sits on top.
		g.setColor(borderColor);
		g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(text, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(text, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(text, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
