/*
 * Breaks a string into StringBuffer lines that fit a pixel width, then draws a window of those
 * lines starting at scrollLine, and moves that window in response to keys. draw sets atEnd once
 * the last line has been reached, and handleKey reads atEnd to refuse further downward scrolling,
 * so a draw must happen between key presses for the stop to take effect. When showChrome is set,
 * draw also paints a frame, clips to a fixed area and picks soft-key icons from the scroll
 * position.
 */
package app.text;

import app.game.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped, scrollable text view. Each entry in lines is a StringBuffer, and draw casts
 * entries back to that type.
 */
public class TextPanel {
    public byte leftPadding;
    public byte rightPadding;
    public byte topPadding;
    public byte bottomPadding;
    public byte lineSpacing;
    public byte scrollLine;
    public boolean atEnd;
    public Vector lines;
    public boolean showChrome = true;
    private short width;
    private short height;
    private int textColor;
    public static Font textFont = Font.getFont(0, 0, 8);
    public boolean centered;

    public TextPanel() {
    }

    /**
     * Uses 6-pixel padding and line spacing and appends a fixed notice after two blank lines, so
     * the wrap width is width minus 12, for example 164 for a width of 176.
     */
    public TextPanel(String text, short width, short height) {
        this.width = width;
        this.height = height;
        this.leftPadding = 6;
        this.rightPadding = 6;
        this.topPadding = 6;
        this.bottomPadding = 6;
        this.lineSpacing = 6;
        this.scrollLine = 0;
        this.atEnd = false;
        this.textColor = 0;
        this.centered = false;
        this.lines = new Vector();
        String finalText = text + "\n\n       \u3010\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u3011";
        wrapLines(finalText, this.width - (this.leftPadding + this.rightPadding),
                textFont, this.lines);
    }

    /**
     * Unlike the constructor, this keeps the current padding, colour and alignment and appends no
     * notice; scrolling restarts at the first line.
     */
    public void setText(String text, short width, short height) {
        this.width = width;
        this.height = height;
        this.scrollLine = 0;
        this.atEnd = false;
        this.lines = new Vector();
        wrapLines(text, this.width - (this.leftPadding + this.rightPadding),
                textFont, this.lines);
    }

    public void setColor(int color) {
        this.textColor = color;
    }

    /**
     * A line is closed at each '\n' and whenever the next character's width would push it past
     * maxWidth, and that character then starts the new line. With 4-pixel characters and maxWidth
     * 10, "abc" becomes "ab" (8 pixels) and "c", since 8+4=12 exceeds 10. The last line is always
     * added, so empty text yields one empty buffer.
     */
    public static void wrapLines(String text, int maxWidth, Font font,
            Vector vector) {
        int totalLines = 0;
        int currentLineWidth = 0;
        StringBuffer line = new StringBuffer();
        int index = 0;
        while (index < text.length()) {
            if (text.charAt(index) == '\n') {
                vector.addElement(line);
                line = new StringBuffer();
                currentLineWidth = 0;
                ++totalLines;
                ++index;
                continue;
            }
            if (currentLineWidth + font.charWidth(text.charAt(index)) > maxWidth) {
                vector.addElement(line);
                line = new StringBuffer();
                currentLineWidth = 0;
                ++totalLines;
            }
            line.append(text.charAt(index));
            currentLineWidth += font.charWidth(text.charAt(index));
            ++index;
        }
        vector.addElement(line);
    }

    /**
     * Key code -7 is ignored here.
     */
    public void handleKey(int keypadEvent, int action) {
        if (-7 == keypadEvent) {
            return;
        }
        int gameAction;
        try {
            gameAction = action;
        } catch (Exception e) {
            gameAction = 50;
        }
        // Scrolling up stops at 0; with showChrome off, each step moves two lines.
        if (Canvas.UP == gameAction | Canvas.LEFT == gameAction) {
            if (this.scrollLine > 0) {
                --this.scrollLine;
                if (!showChrome && this.scrollLine > 0) {
                    --this.scrollLine;
                }
            }
        } else if ((keypadEvent == 53 || -6 == keypadEvent ||
                Canvas.DOWN == gameAction ||
                Canvas.RIGHT == gameAction ||
                Canvas.FIRE == gameAction) && !this.atEnd) {
            // This only happens while atEnd is false, as set by the last draw.
            ++this.scrollLine;
            if (!showChrome) {
                ++this.scrollLine;
            }
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (showChrome) {
            MainCanvas.drawFrameBorder(g);
        }
        g.translate(x, y);
        int line = 0;
        if (showChrome) {
            g.setClip(0, 0, 176, 177 - 4);
        }
        // The caller's colour and font are saved here and restored at the end of draw.
        int color = g.getColor();
        Font font = g.getFont();
        g.setFont(textFont);
        g.setColor(this.textColor);

        for (line = 0; line < this.lines.size(); line++) {
            if (line >= this.scrollLine) {
                if (this.centered) {
                    // Anchor 17 is HCENTER|TOP, so each line is centred on half the panel width;
                    // the row step is the font height plus lineSpacing.
                    g.drawString(
                            ((StringBuffer) this.lines.elementAt(line)).toString(),
                            this.width >> 1,
                            this.topPadding +
                                    (line - this.scrollLine) *
                                            (textFont.getHeight() + this.lineSpacing),
                            17);
                } else {
                    // Anchor 20 is LEFT|TOP; with a 12-pixel font and spacing 6, the third visible
                    // row is drawn at y = 6 + 2*18 = 42.
                    g.drawString(
                            ((StringBuffer) this.lines.elementAt(line)).toString(),
                            this.leftPadding,
                            this.topPadding +
                                    (line - this.scrollLine) *
                                            (textFont.getHeight() + this.lineSpacing),
                            20);
                }
            }
            // Breaking here leaves line at size-1, which the icon choice and the atEnd update
            // below rely on.
            if (line == this.lines.size() - 1) {
                this.atEnd = true;
                break;
            }
            // stop once the next line would not fit above the bottom margin
            if (this.topPadding + (line - this.scrollLine + 2) *
                    (textFont.getHeight() + this.lineSpacing) +
                    this.bottomPadding > this.height) {
                break;
            }
        }
        if (showChrome) {
            // scrollLine 0 takes precedence, so icon 2 is shown at the top even when the whole
            // text fits.
            if (this.scrollLine == 0) {
                MainCanvas.drawSoftIcons(g, (byte) 2);
            } else if (line >= this.lines.size() - 1) {
                MainCanvas.drawSoftIcons(g, (byte) 1);
            } else {
                MainCanvas.drawSoftIcons(g, (byte) 3);
            }
        }
        // atEnd is recomputed from where the loop stopped, so scrolling back up clears it.
        if (line >= this.lines.size() - 1) {
            this.atEnd = true;
        } else {
            this.atEnd = false;
        }
        g.setFont(font);
        g.setColor(color);
        g.translate(-x, -y);
    }

}
