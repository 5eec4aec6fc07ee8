/*
 * Entry point of the MIDlet: the constructor builds the display, the engine canvas and the
 * MainCanvas, startApp shows the canvas, starts the game thread and enters the splash state, and
 * destroyApp stops the game loop and releases it.
 */
package kfs;

import game.engine.GameCanvas;
import game.engine.GameState;
import app.game.MainCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KFSApp extends MIDlet {
    private static Display display;
    private static GameCanvas canvas;
    static MainCanvas game;

    public KFSApp() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(display);
        game = MainCanvas.create(canvas);
        game.midlet = this;
        game.display = display;

    }

    public void startApp() {
        display.setCurrent(canvas);
        new Thread(game).start();
        GameState.setState(GameState.SPLASH);

    }

    public void pauseApp() {
    }

    /**
     * running is cleared first so the game thread can leave its loop; game.destroy runs 100 ms
     * later on a Timer thread, after notifyDestroyed has been called.
     */
    public void destroyApp(boolean condition) {
        game.running = false;
        new Timer().schedule(new TimerTask() {
            public void run() {
                game.destroy();
            }
        }, 100L);
        display.setCurrent(null);
        notifyDestroyed();
    }
}
