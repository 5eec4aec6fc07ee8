/*
 * Lazily created singleton that plays MIDI resources, with one Player at a time. play starts a
 * track by its 1-based number, stop halts it, and setEnabled turns playback off.
 */
package game.core;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
	public static final byte TRACK_BUTTON = 5;
	public static final byte TRACK_RANDOM = 7;
	public static final byte TRACK_FLYING_FIST = 2;
	public static final byte TRACK_STUN = 3;
	public static final byte TRACK_SPIKE_BALL = 4;
	public static final byte TRACK_MAP = 6;
	public static final byte TRACK_ATTACK = 1;
	private static MusicPlayer instance;
	private Player player;
	/**
	 * Indexed by track number minus one, so TRACK_ATTACK (1) plays normal.mid and TRACK_MAP (6)
	 * plays mtgs-40.mid.
	 */
	private String trackPaths[] = new String[] { "/res/normal.mid",
			"/res/mp1.mid", "/res/mp3.mid", "/res/mp2.mid", "/res/button.mid",
			"/res/mtgs-40.mid", "/res/random.mid" };

	private boolean musicEnabled = true;

	private MusicPlayer() {
	}

	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}

	public void play(int track) {
		if (!musicEnabled) {
			return;
		}
		try {
			// A track that is still started is never interrupted, and the new request is dropped.
			// A stopped or finished player is closed and replaced. A bad track number or a failed
			// load is swallowed by the empty catch.
			if (player == null || player.getState() != Player.STARTED) {
				if (player != null) {
					player.close();
				}
				player = null;
				InputStream in = null;

				in = getClass().getResourceAsStream(trackPaths[track - 1]);
				if (in != null) {
					player = Manager.createPlayer(in, "audio/midi");
					if (player != null) {
						// the map track loops forever, all others play once
						if (track == TRACK_MAP) {
							player.setLoopCount(-1);
						} else {
							player.setLoopCount(1);
						}
						player.start();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Turning music back on restarts nothing; the next play call does.
	 */
	public void setEnabled(boolean enabled) {
		this.musicEnabled = enabled;
		if (!musicEnabled) {
			stop();
		}
	}
}
