package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: a Canvas that covers the whole
 * screen. Only its constructor is used.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Unlike Nokia's FullCanvas, whose addCommand throws IllegalStateException, this stub still
	 * accepts commands.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
