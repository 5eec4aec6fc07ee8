/*
 * Runs a tile-map role-playing game on a 176×208 MIDP screen as one engine object driven by a
 * state machine. handleKey routes each key press by the current GameState, updateFrame moves that
 * state's timers and animations on by one tick, and render draws the state. setScene switches the
 * state and also prepares the fields that scene reads, so most transitions go through it rather
 * than GameState.setState. Walking goes from updateWalk to checkTileAhead, then triggerTile and
 * triggerEvent, which start battles, map changes, NPC dialogs and the shop. The player, the map,
 * playerName and inMenu are static and shared by every handler, and progress is saved as one
 * record in the "role" record store.
 */
package app.game;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import kfs.KFSApp;

import game.core.GameData;
import game.core.GraphicsUtil;
import game.core.MusicPlayer;
import game.engine.GameCanvas;
import game.engine.GameEngine;
import game.engine.GameState;
import game.engine.Rect;
import app.text.TextPanel;

/**
 * There is a single instance, reached through create or getCurrent. Its scene data lives in fields
 * that several key handlers, tick branches and draw methods read and write, so a field's meaning
 * often depends on the current GameState.
 */
public class MainCanvas extends GameEngine {

	/**
	 * Built on first use by drawMessage and reused for every popup message after that.
	 */
	private TextPanel messagePanel;
	/**
	 * Must be assigned by the caller after create: the exit entries of both the main menu and the
	 * pause menu call destroyApp on it.
	 */
	public KFSApp midlet = null;
	private TextPanel dialog;
	/**
	 * Text box size passed to setText for each dialog line. drawDialog starts text at x 39 beside
	 * a left portrait, so 39 + 131 ends at 170, inside the 176-pixel strip.
	 */
	private static final short DIALOG_WIDTH = 131;
	private static final short DIALOG_HEIGHT = 30;
	/**
	 * Counted by updateFrame in SPLASH up to 10 and in LOGO up to 30. Only setScene(SPLASH) resets
	 * it, so LOGO carries on from 10 and lasts about 20 more ticks.
	 */
	private byte idleTicks = 0;
	/**
	 * Shared by drawBlinkPrompt and drawScrollMenu, which both toggle blinkOn when blinkTick hits
	 * a multiple of their period.
	 */
	private byte blinkTick = 0;
	private boolean blinkOn = false;
	/**
	 * Frames drawn on the title screen. The emblem appears once it reaches 10, and the figures and
	 * blinking prompt appear once it reaches 20.
	 */
	private byte titleTick = 0;
	private short scrollOffset;
	/**
	 * Slide-in offset for drawScrollMenu's opening animation. resetMenu puts it back to 0 so the
	 * next menu opening animates again.
	 */
	private short menuScroll;
	/**
	 * One cursor reused by the five-entry main menu, the six-entry pause menu and the battle skill
	 * list. Each user sets it to 0 or wraps it by its own entry count.
	 */
	private byte menuCursor;
	private boolean soundOn = true;
	/**
	 * Upper bound for the skill list cursor in handleSkillKey. It is set to 3 when the battle
	 * skill menu opens.
	 */
	private byte menuCount = 5;
	/**
	 * Static flag with a meaning that depends on the state. It marks the main menu list as shown
	 * in MAIN_MENU, the pause menu as open on the map, and the skill list as open in battle.
	 */
	public static boolean inMenu = false;
	private boolean dataLoaded = false;
	private boolean noSaveFound;
	/**
	 * Filled by the name form's OK command and copied to the player in setScene(MAP). While it is
	 * null, handleNameInputKey keeps opening the form.
	 */
	public static String playerName;
	private TextField nameField;
	/**
	 * Fixed seed, so the sequence of rollChance results repeats from one run to the next
	 * (java.util.Random is deterministic for a given seed).
	 */
	private static Random chanceRandom = new Random(50L);
	/**
	 * Requests a redraw on the next tick after a state switch. The MAP, BATTLE, DIALOG and SHOP
	 * branches of updateFrame consume it, and MAP also uses it to show the area name after a load.
	 */
	private boolean sceneChanged = false;
	/**
	 * True from setScene(MAP) until the palace entry in updateFrame. While it is set, the left
	 * soft key on the map does not open the pause menu.
	 */
	private boolean newGame = true;
	/**
	 * Set after the palace entry on a new game, together with walkStep 0. handleMapKey then
	 * ignores keys, and updateWalk keeps stepping without a held key. Meeting the master (event
	 * 100) clears it.
	 */
	private boolean inputLocked = false;
	/**
	 * Two-stage handoff. setScene(MAP) sets palaceQueued, the first non-menu drawGameScreen turns
	 * it into enteringPalace, and the next MAP tick opens the key guide and the entry message.
	 */
	private boolean enteringPalace = false;
	private boolean palaceQueued = false;
	/**
	 * Ticks spent in ENDING. handleEndingKey accepts the back key only from 10 on.
	 */
	private byte dialogTicks;
	private boolean paused = false;
	/**
	 * Lines of the current conversation, parallel to dialogSpeakers. triggerEvent picks a
	 * StoryData pair and a range from dialogIndex to dialogLast inclusive.
	 */
	private String[] dialogTexts;
	/**
	 * Speaker code for each line. Codes 1 and 7 have player.name put in front and a right-side
	 * portrait; codes 2 to 6 pick a left-side portrait.
	 */
	private byte[] dialogSpeakers;
	private byte dialogIndex;
	private byte dialogId;
	private String rewardName;
	private Image cachedImage;
	private Image overlayImage;
	private int frameCount;
	private byte dialogLast;
	/**
	 * The item stack under the cursor in the shop or inventory. It is null when the inventory is
	 * empty, and the draw and use code checks for that.
	 */
	private Actor selectedItem;
	/**
	 * Index into shopItems or player.items, depending on shopMode or screen. It is shared by the
	 * shop and the inventory, so each screen resets it on entry.
	 */
	private byte itemCursor;
	/**
	 * Refreshed from getVisibleSprites on each battle tick. null there means no enemy is left,
	 * which ends the battle as a win.
	 */
	private Hero[] enemies;
	private boolean attacking;
	private boolean enemyTurn;
	/**
	 * Step counter shared by the player's attack (1 to 5) and the enemy turn (cycling 0 to 4 per
	 * enemy).
	 */
	private byte animStep;
	/**
	 * Totals for the result screen, filled by collectRewards and added to the player when the
	 * result is confirmed.
	 */
	private short totalExp;
	private short totalGold;
	/**
	 * True while no enemy is animating or dying. The enemy turn starts only when this is true and
	 * turnCounter has reached 5.
	 */
	private boolean turnEnded = false;
	/**
	 * Counts ticks of the player's action. -1 means no action is pending, and 5 is the threshold
	 * the enemy turn waits for. Failed flees, skill ends and item waits jump straight to 5.
	 */
	private byte turnCounter = -1;
	/**
	 * Position in enemies of the enemy currently taking its turn.
	 */
	private byte enemyIndex;
	/**
	 * Merged drops of the last battle. collectRewards replaces it, and the money stack (id 21) is
	 * moved out into totalGold.
	 */
	private Vector rewardItems = new Vector(10);
	private static byte lastEventId;
	/**
	 * Set when an item is used in battle. It blocks the inventory keys while waitTimer counts, so
	 * only one item is used per turn.
	 */
	private boolean holdInput;
	/**
	 * True from the battle start until a win, loss or successful flee. handleItemKey and the
	 * INVENTORY tick use it to tell battle item use from map use.
	 */
	private boolean battleActive;
	/**
	 * While true, LEFT/RIGHT in battle cycle targetEnemy, and FIRE launches the attack or the
	 * chosen skill.
	 */
	private boolean selectingTarget;
	private byte targetIndex;
	/**
	 * Set once a target is confirmed for a skill. The BATTLE tick then runs skillStep 0 to 4 for
	 * skillIndex.
	 */
	private boolean castingSkill;
	private byte skillStep;
	/**
	 * Top-left corner where drawBattle paints skillImage during a cast.
	 */
	private short skillX;
	private short skillY;
	private Image skillImage;
	/**
	 * -1 when idle. It counts ticks after a battle item use: up to 5 in the INVENTORY tick before
	 * returning to battle, then up to 10 in the BATTLE tick, where the player's turn ends.
	 */
	private byte waitTimer;
	/**
	 * Set when the master appears (event 9). A win then leads to ENDING, and a loss leads to
	 * GAME_OVER instead of REVIVE.
	 */
	private boolean masterFight;
	/**
	 * Stat values when the status screen was entered. handleStatKey refunds a point only while the
	 * stat is still above this floor.
	 */
	private byte baseAttack;
	private byte baseDefense;
	private byte baseMp;
	/**
	 * Frame counter for the blinking free-point number: green on one frame in three.
	 */
	private byte pointBlink = 0;
	/**
	 * 176×208 off-screen copy of the map view. The pause menu draws over it, and the battle uses
	 * it as a backdrop, taken without actors.
	 */
	private Image backBuffer;
	/**
	 * Stat chosen on the status screen: 0 attack, 1 defense, 2 MP, -1 none. It goes back to -1
	 * when the last free point is spent.
	 */
	private byte statCursor = -1;
	/**
	 * Enemy targeted by the player, or the enemy acting during the enemy turn. The battle code
	 * reuses the one field for both roles.
	 */
	private Hero targetEnemy;
	/**
	 * Battle command in a 2×2 grid: 0 attack and 1 items on the top row, 2 skills and 3 flee
	 * below, matching where drawBattleHud places the icons.
	 */
	private byte battleCursor;
	private byte skillIndex;
	private static final byte ORIGIN = 0;
	/**
	 * Top of the 40-pixel battle HUD strip, which runs to the bottom of the 208-pixel screen.
	 */
	private static final short HUD_TOP = 168;
	private boolean skillLearned;
	private TextPanel infoPanel;
	private String messageText;
	/**
	 * -1 makes the MESSAGE state wait for a key. A positive value dismisses the message on its own
	 * after that many ticks.
	 */
	private short messageTimer = -1;
	private short messageTicks;
	/**
	 * Framed messages draw a box with centred black text. Unframed ones draw white text with no
	 * box.
	 */
	private boolean messageFramed;
	/**
	 * Shop stock, built once in setScene(SHOP) from item ids 1 to 5 and kept for later visits.
	 */
	private Vector shopItems = new Vector(10);
	/**
	 * 1 while browsing the shop list to buy, 2 while browsing the player's items to sell.
	 */
	private byte shopMode;
	/**
	 * First visible row of the five-row shop and item lists. itemScroll also pages the battle
	 * reward list.
	 */
	private short shopScroll;
	private short itemScroll;
	/**
	 * Static map shared with loadMap and showHint, which are static and run outside any instance
	 * method.
	 */
	private static GameMap gameMap;
	public Display display;
	private int originX = 0;
	private int tickDelay = 20;
	private HeroFactory heroFactory;
	private GameData resources = GameData.getInstance();
	public static Hero2 player;
	/**
	 * Quantity popup state. tradeCount goes from 0 to maxTrade, and maxTrade is limited by gold or
	 * by stack size.
	 */
	private boolean quantityOpen = false;
	private byte tradeCount = 0;
	private byte maxTrade = 0;
	/**
	 * Set by the elder's quest reward. The next MAP tick opens the status screen so the ten new
	 * points can be spent.
	 */
	private boolean pendingStats = false;
	private MusicPlayer audio;
	private TextPanel helpPanel;
	private short pauseTimer = 0;
	private TextPanel tutorialPanel;
	private Image logoImage;
	/**
	 * Choice on the shop entry prompt: 0 trade, 1 leave.
	 */
	private byte shopChoice = 0;
	/**
	 * Counts LOADING ticks. The first MAP tick with sceneChanged uses it to show the area name
	 * once, then sets it to -1.
	 */
	private byte loadTicks = 0;
	/**
	 * Unseeded source for encounter outcomes and treasure amounts, separate from the seeded
	 * chanceRandom.
	 */
	private Random encounterRandom = new Random();
	private static Random eventRandom = new Random();

	/**
	 * Private so that create is the only way in. The engine registers itself with the canvas
	 * before anything else, and is left in IDLE until a later setScene call.
	 */
	private MainCanvas(GameCanvas canvas) {
		super(canvas);
		this.canvas = canvas;
		this.canvas.setEngine(this);
		heroFactory = new HeroFactory();
		audio = MusicPlayer.getInstance();
		enterTitle();
	}

	/**
	 * Returns the existing engine when one is already stored in current. The canvas argument is
	 * then ignored.
	 */
	public static MainCanvas create(GameCanvas canvas) {
		if (current == null) {
			current = new MainCanvas(canvas);
		}

		return (MainCanvas) current;
	}

	private void enterTitle() {
		GameState.setState(GameState.IDLE);
	}

	/**
	 * The state is set first, so the switch reads the new state. Cases such as MAP call setScene
	 * again, so when the call returns the current state may differ from scene.
	 */
	public void setScene(byte scene) {
		GameState.setState(scene);
		switch (GameState.getCurrentState()) {
		case GameState.SPLASH:
			this.idleTicks = 0;
			break;
		case GameState.TITLE:
			this.resetMenu();
			break;
		case GameState.MAIN_MENU:
			inMenu = true;
			this.menuCursor = 0;
			this.noSaveFound = false;
			this.audio.stop();
			break;
		case GameState.MAP:
			// The hero always starts at 180,220. playerName from the name form is copied over, so
			// the form must have accepted a name first.
			player = this.heroFactory.createHero(7, 180, 220);
			player.name = playerName;
			// buildDialogs writes player.name into the shared story lines, so it has to run after
			// the name is set.
			this.buildDialogs();
			player.dead = false;
			this.newGame = true;
			this.palaceQueued = true;
			this.inputLocked = false;
			player.direction = 0;
			player.setDirection(player.direction);
			// Switches to LOADING before the map is entered, so after setScene(MAP) returns the
			// state is LOADING. The LOADING tick moves on to MAP once the map reports busy.
			this.setScene(GameState.LOADING);
			if (gameMap == null) {
				gameMap = GameMap.getInstance();
			}

			gameMap.enterMap(5, player, 180, 220, 0);
			this.resetMenu();
			gameMap.hero = player;
			player.setState((byte) 0);
			this.masterFight = false;
			break;
		case GameState.ENDING:
			// The ending password is created and the player is locked before saving. The main
			// menu's load entry sends locked saves to STORY instead of the map.
			player.password = player.makePassword(4);
			player.locked = true;
			this.saveRecord();
			this.dialogTicks = 0;
			this.dialog = new TextPanel();
			this.dialog.topPadding = 6;
			this.dialog.bottomPadding = 6;
			this.dialog.rightPadding = 6;
			this.dialog.leftPadding = 6;
			this.dialog.lineSpacing = 3;
			this.dialog.topPadding = 25;
			this.dialog.setText("    \u4e3a\u4f55\u6148\u822a\u4e0b\u4ee4\u5168\u4f53\u9053\u58eb\u653b\u51fb\u4f60\u5462\uff1f\n\u6253\u5012\u6148\u822a\u53c8\u610f\u5473\u7740\u4ec0\u4e48\u5462\uff1f\n\u4e22\u5931\u7684\u5c01\u795e\u699c\u4f1a\u600e\u4e48\u6837\u5462\uff1f\n    \u4e0b\u4e00\u96c6\u6545\u4e8b\u5c06\u53d1\u751f\u5728\u5c01\u795e\u4e16\u754c\u7684\u9996\u9633\u5c71\u3001\u6606\u4ed1\u5c71\u91ce\u5916\u3001\u78a7\u6e38\u5bab\uff01\n    \u8bf7\u5173\u6ce8\u7b2c\u4e8c\u96c6\uff01\n\u60a8\u7684\u4e0b\u6b21\u5192\u9669\u5bc6\u7801\uff1a"
					+ player.password, (short) 176, (short) 208);
			break;
		case GameState.BATTLE:
			// renderBackBuffer(true) captures the map with its actors hidden as the battle
			// backdrop. 20,20 is the player's battle home, the same point moveTo returns to after
			// an attack.
			this.audio.stop();

			try {
				if (this.backBuffer == null) {
					this.backBuffer = Image.createImage(176, 208);
				}

				this.renderBackBuffer(true);
				player.setState((byte) 1);
				player.posX = 20;
				player.posY = 20;
				inMenu = false;
				this.enemyTurn = false;
				this.attacking = false;
				this.turnEnded = false;
				// -1 marks no pending player action, so the enemy turn cannot start before the
				// player acts.
				this.turnCounter = -1;
				player.canAct = true;
				this.battleCursor = 0;
				this.holdInput = false;
				this.waitTimer = -1;
				this.battleActive = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case GameState.DIALOG: {
			if (this.dialog == null) {
				this.dialog = new TextPanel();
			}

			this.dialog.leftPadding = 0;
			this.dialog.rightPadding = 0;
			this.dialog.bottomPadding = 0;
			this.dialog.topPadding = 0;
			String line;
			// Lines spoken by codes 1 and 7 are given the player's name in front, the same rule
			// handleDialogKey follows when it advances.
			if (this.dialogSpeakers[this.dialogIndex] != 1 && this.dialogSpeakers[this.dialogIndex] != 7) {
				line = this.dialogTexts[this.dialogIndex];
			} else {
				line = player.name + this.dialogTexts[this.dialogIndex];
			}

			this.dialog.setText(line, DIALOG_WIDTH, DIALOG_HEIGHT);
			this.dialog.showChrome = false;
			// Each new dialog starts at the first line of the panel.
			this.dialog.scrollLine = 0;
			break;
		}
		case GameState.SHOP:
			this.audio.stop();
			this.shopMode = 1;
			this.shopScroll = 0;
			this.itemScroll = 0;
			this.itemCursor = 0;
			// The stock is filled only when the list is empty, so the same five stacks are reused
			// on each visit.
			if (this.shopItems.size() == 0) {
				for (int i = 1; i < 6; ++i) {
					this.shopItems.addElement(new Actor(this.resources.getItem(i), (short) 1));
				}
			}

			this.selectedItem = (Actor) this.shopItems.elementAt(0);
			break;
		case GameState.STATUS:
			// Snapshot of the current stats. handleStatKey can then take back only points added
			// during this visit.
			this.baseAttack = (byte) player.attackPoints;
			this.baseDefense = (byte) player.defensePoints;
			this.baseMp = (byte) (player.baseMaxMp + player.setBonusMp);
			player.freePointsStart = player.freePoints;
			break;
		case GameState.INVENTORY:
			// The first item is selected, or null when the bag is empty, which drawInventory and
			// handleItemKey test for.
			if (player.items.size() > 0) {
				this.selectedItem = (Actor) player.items.elementAt(0);
				this.itemCursor = 0;
			} else {
				this.selectedItem = null;
				this.itemCursor = 0;
			}

			this.itemScroll = 0;
			break;
		case GameState.LOADING:
			this.audio.stop();
			this.loadTicks = 0;
			// Painted at once so the loading screen shows before the map work that follows.
			canvas.repaintNow();
			break;
		case GameState.STORY:
			this.dialog = new TextPanel();
			this.dialog.topPadding = 6;
			this.dialog.bottomPadding = 6;
			this.dialog.rightPadding = 6;
			this.dialog.leftPadding = 6;
			this.dialog.lineSpacing = 3;
			this.dialog.topPadding = 25;
			this.dialog.setText("    \u4e3a\u4f55\u6148\u822a\u4e0b\u4ee4\u5168\u4f53\u9053\u58eb\u653b\u51fb\u4f60\u5462\uff1f\n\u6253\u5012\u6148\u822a\u53c8\u610f\u5473\u7740\u4ec0\u4e48\u5462\uff1f\n\u4e22\u5931\u7684\u5c01\u795e\u699c\u4f1a\u600e\u4e48\u6837\u5462\uff1f\n    \u4e0b\u4e00\u96c6\u6545\u4e8b\u5c06\u53d1\u751f\u5728\u5c01\u795e\u4e16\u754c\u7684\u9996\u9633\u5c71\u3001\u6606\u4ed1\u5c71\u91ce\u5916\u3001\u78a7\u6e38\u5bab\uff01\n    \u8bf7\u5173\u6ce8\u7b2c\u4e8c\u96c6\uff01\n\u60a8\u7684\u4e0b\u6b21\u5192\u9669\u5bc6\u7801\uff1a"
					+ player.password, (short) 176, (short) 208);
			break;
		case GameState.KEY_GUIDE:
			// The tutorial panel is kept and reused. Only its text and padding are reset on each
			// visit.
			if (this.tutorialPanel == null) {
				this.tutorialPanel = new TextPanel();
			}

			this.tutorialPanel.topPadding = 6;
			this.tutorialPanel.bottomPadding = 6;
			this.tutorialPanel.rightPadding = 6;
			this.tutorialPanel.leftPadding = 6;
			this.tutorialPanel.lineSpacing = 3;
			this.tutorialPanel.topPadding = 25;
			this.tutorialPanel.setText("\u5efa\u8bae\u64cd\u4f5c\uff1a\n\u53cc\u624b\u63e1\u4f4f\u624b\u673a ^_^\n\u64cd\u4f5c\u6307\u5357\uff1a\n\u5411\u5de6\u4e0a\u884c\u8d70: 1\n\u5411\u5de6\u4e0b\u884c\u8d70: 7\n\u5411\u53f3\u4e0a\u884c\u8d70: 3\n\u5411\u53f3\u4e0b\u884c\u8d70: 9\n\u786e\u8ba4\u952e:  5/\u4e2d\u952e\n\u83dc\u5355:\u5de6\u8f6f\u952e  \n\u8fd4\u56de/\u9000\u51fa:\u53f3\u8f6f\u952e\n\u8c03\u4eba\u7269\u5c5e\u6027\u754c\u9762   *\u952e\n\u8c03\u7269\u54c1\u680f\u754c\u9762     #\u952e\n\n        \u3010\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u3011",
					(short) 176, (short) 208);
			this.tutorialPanel.showChrome = true;
			break;
		case GameState.HELP:
			this.helpPanel = new TextPanel("\u6e38\u620f\u63cf\u8ff0\uff1a\n\u56fd\u4ea7\u795e\u8bdd\u7f51\u7edc\u6e38\u620f\u300a\u5c01\u795e\u699c\u300b\u60ca\u73b0\u624b\u673a\u5e73\u53f0\uff0c\u8ba9\u4f60\u79fb\u52a8\u5730\u9886\u7565\u8fd9\u4e2a\u53e6\u7c7b\u795e\u8bdd\u4e16\u754c\uff01\n\u6e38\u620f\u89c4\u5219\uff1a\n\u6839\u636e\u5267\u60c5\uff0c\u5b8c\u6210\u4efb\u52a1\uff0c\u63a5\u53d7\u4e00\u4e2a\u4e2a\u7684\u8003\u9a8c\uff01\n\u64cd\u4f5c\u6307\u5357\uff1a\n\u5efa\u8bae\u53cc\u624b\u63e1\u4f4f\u624b\u673a\uff01\n\u5411\u5de6\u4e0a\u884c\u8d70: 1\n\u5411\u5de6\u4e0b\u884c\u8d70: 7\n\u5411\u53f3\u4e0a\u884c\u8d70: 3\n\u5411\u53f3\u4e0b\u884c\u8d70: 9\n\u786e\u8ba4\u952e:  5/\u4e2d\u952e\n\u83dc\u5355:  \u5de6\u8f6f\u952e\n\u8fd4\u56de/\u9000\u51fa: \u53f3\u8f6f\u952e\n\u8c03\u4eba\u7269\u5c5e\u6027\u754c\u9762   *\u952e\n\u8c03\u7269\u54c1\u680f\u754c\u9762     #\u952e\n\u5bf9\u8bdd\u8fc7\u7a0b\u4e2d\u6309\u53f3\u8f6f\u952e\u7ed3\u675f\u5168\u90e8\u5bf9\u8bdd\n\u5173\u4e8e\uff1a\n\u793a\u4f8b\u6e38\u620f\u516c\u53f8\n\u793a\u4f8b\u6e38\u620f\u79fb\u52a8\u90e8\n\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\nhttp://mobile.sample.example/\n\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\n\u90ae\u7bb1\uff1asupport@sample.example",
					(short) 176, (short) 208);
			this.helpPanel.topPadding = 30;
			break;
		// HELP and PROLOGUE both use helpPanel, so drawInfoPanel serves both states.
		case GameState.PROLOGUE:
			this.helpPanel = new TextPanel("    \u5929\u4e0a\u6389\u4e86\u4e2a\u5c01\u795e\u699c\uff01\n\n    \u8fd9\u4e00\u8fdc\u53e4\u5929\u5e1d\u5723\u7269\u6bcf\u6b21\u7684\u5230\u6765\u90fd\u4f1a\u5e2d\u5377\u8d77\u51e1\u95f4\u7684\u8f69\u7136\u5927\u6ce2\uff0c\u8fd9\u6b21\u7684\u964d\u4e34\u53c8\u4f1a\u8ba9\u4eba\u4eec\u8c31\u5199\u51fa\u600e\u6837\u53ef\u6b4c\u53ef\u6ce3\u7684\u7bc7\u7ae0\u5462\uff1f\n\n    \u516c\u5143\u524d1150\u5e74\uff0c\u7075\u8fd0\u4e4b\u661f\u4e0b\u51e1\u7684\u4f60\u521a\u597d\u5728\u8fd9\u5e74\u964d\u751f\u4e86\uff01\n\n    1165\u5e74\uff0c\u5546\u671d\u660f\u541b\u7ea3\u738b\u5f53\u9053\uff0c\u53d7\u5996\u5983\u59b2\u5df1\u5de6\u53f3\uff0c\u5929\u4e0b\u6c11\u4e0d\u804a\u751f\uff01\u4f60\u7239\u5988\u517b\u4f60\u73b0\u5728\u5b9e\u5728\u662f\u56f0\u96be\uff0c\u6240\u4ee5\u5c06\u4f60\u9001\u5230\u4e86\u7389\u865a\u5bab\u5f53\u4e86\u5c0f\u9053\u58eb\u3002\u4e00\u8f6c\u773c\uff0c\u4f60\u6765\u4e86\u4e5f\u67092\u4e2a\u6708\u4e86\uff01\n\n",
					(short) 176, (short) 208);
			this.helpPanel.topPadding = 30;
			break;
		default:
			break;
		}
	}

	private void drawInfoPanel(Graphics graphics) {
		this.helpPanel.draw(graphics, 0, 0);
	}

	/**
	 * The back key returns to whatever state came before HELP, which is either the main menu or
	 * the map's pause menu.
	 */
	private void handleHelpKey(int keyCode, int action) {
		this.helpPanel.handleKey(keyCode, action);
		if (keyCode == -7) {
			GameState.setState(GameState.getPreviousState());
		}

		canvas.repaintNow();
	}

	/**
	 * Leaving the prologue with the back key is what starts the new game, through setScene(MAP).
	 */
	private void handlePrologueKey(int keyCode, int action) {
		this.helpPanel.handleKey(keyCode, action);
		if (keyCode == -7) {
			this.sceneChanged = true;
			this.setScene(GameState.MAP);
		} else {
			canvas.repaintNow();
		}
	}

	/**
	 * Closes the menu and rewinds the slide-in so the next opening animates again.
	 */
	private void resetMenu() {
		inMenu = false;
		this.menuScroll = 0;
	}

	/**
	 * Rebuilds the collision grid for mapId. The grid is 44 rows by 22 columns and is indexed
	 * [y][x] in checkTileAhead. Zone rects are marked first, and then gameMap.load fills in the rest.
	 */
	public static void loadMap(int mapId) {
		try {
			MainCanvas engine = (MainCanvas) getCurrent();
			player.mapId = (byte) mapId;
			gameMap = GameMap.getInstance();
			// A fresh grid drops all marks from the previous map before the zones and the loader
			// fill it again.
			GameMap.collision = new byte[44][22];
			int[][] zones = null;
			switch (mapId) {
			case 1:
				zones = StoryData.map1Zones;
				break;
			case 2:
				zones = StoryData.map2Zones;
				break;
			case 3:
				zones = StoryData.map3Zones;
				break;
			case 4:
				zones = StoryData.map4Zones;
				break;
			case 5:
				zones = StoryData.map5Zones;
				break;
			default:
				break;
			}

			if (zones != null) {
				for (int i = 0; i < zones.length; ++i) {
					gameMap.markAreaFrom(zones[i]);
				}
			}

			// With all three quests done and the final battle under way on map 5, empty tiles are
			// marked before the map's own data loads.
			if (player.fortuneQuestDone && player.merchantQuestDone && player.elderQuestDone && mapId == 5 && player.inFinalBattle) {
				gameMap.markEmptyTiles();
			}

			gameMap.load(mapId);
			// With all three quests done, every map load also calls markSafeTiles.
			if (player.fortuneQuestDone && player.merchantQuestDone && player.elderQuestDone) {
				gameMap.markSafeTiles();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These run even when loading threw. Cell [20][3] on map 5 holds -24, which triggerTile
		// turns into triggerEvent case 24, the level-8 gift.
		showHint(mapId);
		if (mapId == 5) {
			GameMap.collision[20][3] = -24;
		}
	}

	/**
	 * Acts only on map 1, and only between meeting the elder and finishing his quest. It marks a
	 * region with value 5.
	 */
	public static void showHint(int mapId) {
		if (mapId != 1) {
			return;
		}

		if (player.metElder && !player.elderQuestDone) {
			gameMap.markArea(40, 0, 340, 200, 5);
		}
	}

	/**
	 * Keys are routed by state. Across the handlers, key code -7 acts as back or exit and -6 as
	 * confirm. action holds the MIDP game action: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE.
	 */
	public void handleKey(int keyCode, int action) {
		switch (GameState.getCurrentState()) {
		case GameState.SPLASH:
			this.handleIntroKey(keyCode, action);
			break;
		case GameState.LOGO:
			this.handleLogoKey(keyCode, action);
			break;
		case GameState.TITLE:
			this.handleTitleKey(keyCode, action);
			break;
		case GameState.MAIN_MENU:
			this.handleMainMenuKey(keyCode, action);
			break;
		case GameState.MAP:
			this.handleMapKey(keyCode, action);
			break;
		case GameState.ENDING:
			this.handleEndingKey(keyCode, action);
			canvas.repaintNow();
			break;
		case GameState.BATTLE:
			this.handleBattleKey(keyCode, action);
			break;
		case GameState.DIALOG:
			this.handleDialogKey(keyCode, action);
			break;
		case GameState.SHOP:
			this.handleShopKey(keyCode, action);
			break;
		case GameState.NAME_INPUT:
			this.handleNameInputKey(keyCode, action);
			break;
		case GameState.STATUS:
			this.handleStatKey(keyCode, action);
			break;
		case GameState.BATTLE_RESULT:
			this.handleBattleResultKey(keyCode, action);
			break;
		case GameState.REVIVE:
			// Revival waits for the back key. Every other key is ignored here.
			if (keyCode != -7) {
				return;
			}

			player.dead = false;
			player.direction = 0;
			player.setDirection(player.direction);
			// The player respawns on map 5 at 240,240 with full HP and MP, and with the grid
			// rebuilt by loadMap.
			loadMap(5);
			this.resetMenu();
			gameMap.hero = player;
			player.setState((byte) 0);
			player.hp = player.maxHp;
			player.mp = (short) (byte) (player.baseMaxMp + player.setBonusMp);
			player.setPosition(240, 240);
			this.sceneChanged = true;
			GameState.setState(GameState.MAP);
			break;
		case GameState.INVENTORY:
			this.handleItemKey(keyCode, action);
			break;
		case GameState.MESSAGE:
			// Keys close only messages waiting for a key (timer below 0). Timed messages ignore
			// keys until updateFrame ends them.
			if (this.messageTimer < 0) {
				GameState.setState(GameState.getPreviousState());
			}

			canvas.repaintNow();
			break;
		case GameState.SHOP_ENTRY:
			this.handleShopEntry(keyCode, action);
			break;
		case GameState.PASSWORD_SAVED:
			if (keyCode == -7) {
				this.setScene(GameState.MAIN_MENU);
			}

			canvas.repaintNow();
			break;
		case GameState.STORY:
			this.dialog.handleKey(keyCode, action);
			if (keyCode == -7) {
				this.setScene(GameState.PASSWORD_SAVED);
			}

			canvas.repaintNow();
			break;
		case GameState.KEY_GUIDE:
			this.handleTutorialKey(keyCode, action);
			break;
		case GameState.HELP:
			this.handleHelpKey(keyCode, action);
			break;
		case GameState.PROLOGUE:
			this.handlePrologueKey(keyCode, action);
			break;
		case GameState.GAME_OVER:
			if (keyCode == -7) {
				this.setScene(GameState.MAIN_MENU);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The intro, logo and title screens each move forward on any key.
	 */
	private void handleIntroKey(int keyCode, int action) {
		this.setScene(GameState.TITLE);
		canvas.repaintNow();
	}

	private void handleLogoKey(int keyCode, int action) {
		this.setScene(GameState.TITLE);
		canvas.repaintNow();
	}

	private void handleTitleKey(int keyCode, int action) {
		this.setScene(GameState.MAIN_MENU);
		canvas.repaintNow();
	}

	/**
	 * The left soft key counts as FIRE, and the right soft key closes the application before the
	 * action switch runs.
	 */
	private void handleMainMenuKey(int keyCode, int action) {
		if (keyCode == -6) {
			action = 8;
		}

		if (keyCode == -7) {
			this.midlet.destroyApp(false);
			this.display.setCurrent(null);
			this.midlet.notifyDestroyed();
		}

		switch (action) {
		case 1:
			// The cursor wraps around the five entries. UP from 0 gives (-1 + 5) % 5 = 4.
			this.menuCursor = (byte) ((--this.menuCursor + 5) % 5);
			break;
		case 6:
			this.menuCursor = (byte) (++this.menuCursor % 5);
			break;
		case 8:
			// Cleared on every confirm, so a new game always asks for a fresh name.
			playerName = null;
			switch (this.menuCursor) {
			case 0:
				// Stage and item data are initialised whenever dataLoaded is false.
				if (!this.dataLoaded) {
					this.resources.initStages();
					this.resources.initItems();
				}

				this.setScene(GameState.NAME_INPUT);
				canvas.repaintNow();
				break;
			case 1: {
				byte[] data = this.loadRecord();
				// null comes from loadRecord when the store or record 1 cannot be read. The player
				// is told there is no save.
				if (data == null) {
					this.noSaveFound = true;
					this.showMessage("\u4f60\u8fd8\u6ca1\u6709\u5b58\u6863", -1, true);
					break;
				}

				if (!this.dataLoaded) {
					this.resources.initStages();
					this.resources.initItems();
				}

				player = this.heroFactory.createHero(7, 100, 300);

				try {
					player.load(data);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Unlocked saves resume on the saved map, position and direction. Locked ones,
				// written at the ending, show the story screen with the password.
				if (!player.locked) {
					try {
						this.newGame = false;
						this.inputLocked = false;
						this.buildDialogs();
						this.palaceQueued = false;
						this.setScene(GameState.LOADING);
						if (gameMap == null) {
							gameMap = GameMap.getInstance();
						}

						gameMap.enterMap(player.mapId, player, player.getBounds().x, player.getBounds().y, player.direction);
						this.sceneChanged = true;
						this.resetMenu();
						gameMap.hero = player;
						player.setState((byte) 0);
						this.masterFight = false;
						break;
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}

				this.setScene(GameState.STORY);
				canvas.repaintNow();
				break;
			}
			// Sound toggles at once. drawTitleMenu and drawScrollMenu show the new setting from
			// soundOn.
			case 2:
				this.soundOn = !this.soundOn;
				this.audio.setEnabled(this.soundOn);
				canvas.repaintNow();
				break;
			case 3:
				this.setScene(GameState.HELP);
				canvas.repaintNow();
				break;
			case 4:
				this.midlet.destroyApp(false);
				canvas.repaintNow();
				return;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * On the status screen UP spends a point on the chosen stat, LEFT/RIGHT move between the three
	 * stats, and DOWN takes back a point spent this visit. Everything needs at least one free
	 * point.
	 */
	private void handleStatKey(int keyCode, int action) {
		// Leaving resets the snapshot so the points just spent become the new floor. The rest of
		// the method still runs for this key.
		if (keyCode == -7) {
			player.freePointsStart = player.freePoints;
			this.baseAttack = (byte) player.getAttack();
			this.baseDefense = (byte) player.getDefense();
			this.baseMp = (byte) (player.baseMaxMp + player.setBonusMp);
			player.setState((byte) 0);
			GameState.setState(GameState.MAP);
			this.sceneChanged = true;
		}

		if (player.freePoints > 0) {
			switch (action) {
			case 1:
				switch (this.statCursor) {
				case 0:
					player.attackPoints++;
					break;
				case 1:
					player.defensePoints++;
					break;
				case 2:
					player.baseMaxMp++;
					break;
				default:
					// No stat under the cursor (-1): no point is spent.
					return;
				}

				player.freePoints--;
				// Once the last point is spent the cursor is cleared, and the arrows no longer
				// show a selection.
				if (player.freePoints == 0) {
					this.statCursor = -1;
				}
				break;
			case 2:
				// Wraps over three stats. From 0, LEFT gives (-1 + 3) % 3 = 2; from the cleared -1
				// it gives (-2 + 3) % 3 = 1.
				this.statCursor = (byte) ((--this.statCursor + 3) % 3);
				break;
			case 5:
				this.statCursor = (byte) (++this.statCursor % 3);
				break;
			case 6:
				// Example: attack snapshot 10, raised to 12 with two UPs. Two DOWNs bring it back
				// to 10 and return both points, and a third DOWN is refused.
				if (player.freePoints < player.freePointsStart) {
					switch (this.statCursor) {
					case 0:
						if (player.attackPoints > this.baseAttack) {
							player.attackPoints--;
							player.freePoints++;
						}
						break;
					case 1:
						if (player.defensePoints > this.baseDefense) {
							player.defensePoints--;
							player.freePoints++;
						}
						break;
					case 2:
						if (player.baseMaxMp + player.setBonusMp > this.baseMp) {
							player.baseMaxMp--;
							player.freePoints++;
						}
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * FIRE is treated like key 5 (code 53). Confirming moves on to the prologue only after a name
	 * was accepted.
	 */
	private void handleNameInputKey(int keyCode, int action) {
		if (action == 8) {
			keyCode = 53;
		}

		switch (keyCode) {
		case -7:
			this.setScene(GameState.MAIN_MENU);
			break;
		case -6:
		case 53:
			if (playerName != null) {
				this.setScene(GameState.PROLOGUE);
				canvas.repaintNow();
			}
			break;
		default:
			break;
		}

		// Without a name, any key other than back opens a native Form with a ten-character
		// TextField (constraint 0, ANY), an OK command (type 4) and a CANCEL command (type 3).
		if (playerName == null && keyCode != -7) {
			final Form form = new Form("\u8bf7\u8f93\u5165\u4f60\u7684\u540d\u5b57");
			form.append(this.nameField = new TextField("", "", 10, 0));
			form.addCommand(new Command("\u786e\u5b9a", 4, 1));
			form.addCommand(new Command("\u53d6\u6d88", 3, 2));
			form.setCommandListener(new CommandListener() {
				public void commandAction(Command command, Displayable displayable) {
					if (command.getCommandType() == 4) {
						playerName = MainCanvas.this.nameField.getString();
						// An invalid name is dropped again, so cancel cannot start a game with it.
						// The alert then returns to the form so the user can try again.
						if (!MainCanvas.this.isNameValid()) {
							playerName = null;
							Alert alert = new Alert("\u8f93\u5165\u65e0\u6548",
									"\u4f60\u7684\u8f93\u5165\u65e0\u6548\uff0c\u6709\u6548\u8f93\u5165\u4e3a5\u4e2a\u6c49\u5b57\u621610\u4e2a\u82f1\u6587\u5b57\u6bcd",
									null, AlertType.ERROR);
							// -2 is Alert.FOREVER, so the error stays until dismissed and then
							// returns to the form.
							alert.setTimeout(-2);
							MainCanvas.this.display.setCurrent(alert, form);
							return;
						}

						MainCanvas.this.nameField = null;
						MainCanvas.this.display.setCurrent(MainCanvas.this.canvas);
					} else if (command.getCommandType() == 3) {
						MainCanvas.this.display.setCurrent(MainCanvas.this.canvas);
					}
				}
			});
			this.display.setCurrent(form);
		}
	}

	private boolean isNameValid() {
		if (playerName != null && !playerName.equals("")) {
			char[] chars = playerName.toCharArray();
			int width = 0;
			for (int i = 0; i < chars.length; ++i) {
				// non-ASCII characters take two places
				if (chars[i] > '\u0080') {
					width++;
					width++;
				} else {
					width++;
				}
			}

			if (width > 10) {
				return false;
			}

			return true;
		}

		return false;
	}

	private void handleMapKey(int keyCode, int action) {
		// During the scripted walk after the palace entry the map takes no keys at all.
		if (this.inputLocked) {
			return;
		}

		// Pause menu branch. Its six entries wrap like the main menu: UP from 0 gives (-1 + 6) % 6
		// = 5.
		if (inMenu) {
			if (keyCode == -7) {
				this.resetMenu();
				this.audio.play(MusicPlayer.TRACK_MAP);
				this.sceneChanged = true;
				return;
			}

			if (keyCode == -6) {
				action = 8;
			}

			switch (action) {
			case 1:
				this.menuCursor = (byte) ((--this.menuCursor + 6) % 6);
				break;
			case 6:
				this.menuCursor = (byte) (++this.menuCursor % 6);
				break;
			case 8:
				switch (this.menuCursor) {
				case 0:
					GameState.setState(GameState.MAP);
					this.resetMenu();
					this.audio.play(MusicPlayer.TRACK_MAP);
					break;
				case 1:
					// Saving is blocked once the final battle has started, and refused when the
					// store did not take the save.
					if (!player.inFinalBattle && this.saveRecord()) {
						this.showMessage("\u8bb0\u5f55\u5df1\u4fdd\u5b58", -1, true);
						break;
					}

					this.showMessage("\u6b64\u65f6\u4e0d\u80fd\u5b58\u6863", -1, true);
					break;
				case 2:
					this.setScene(GameState.HELP);
					break;
				case 3:
					this.soundOn = !this.soundOn;
					this.audio.setEnabled(this.soundOn);
					break;
				case 4:
					this.setScene(GameState.MAIN_MENU);
					break;
				case 5:
					this.midlet.destroyApp(false);
					return;
				default:
					break;
				}
				break;
			default:
				break;
			}

			canvas.repaintNow();
			return;
		}

		// Keys are ignored mid-step. Walking itself is driven by updateFrame reading
		// canvas.lastKey, not by this handler.
		if (player.walkStep != -1) {
			return;
		}

		switch (keyCode) {
		// The current view, actors included, is copied into backBuffer, because the pause menu is
		// drawn over that copy instead of the live map.
		case -6:
			this.renderBackBuffer(false);
			if (!this.newGame) {
				inMenu = true;
			}

			this.audio.stop();
			break;
		case 35:
			// '#' (35) saves the state so the inventory's back key can return here through
			// getSavedState. '*' (42) opens the status screen.
			GameState.saveState();
			this.setScene(GameState.INVENTORY);
			break;
		case 42:
			this.setScene(GameState.STATUS);
			break;
		default:
			break;
		}

		canvas.repaintNow();
	}

	/**
	 * The left soft key counts as FIRE. Keys are dropped while the player cannot act, and the
	 * skill menu gets them first when it is open.
	 */
	private void handleBattleKey(int keyCode, int action) {
		if (keyCode == -6) {
			action = 8;
		}

		if (!player.canAct) {
			return;
		}

		if (inMenu) {
			this.handleSkillKey(keyCode, action);
			return;
		}

		// Target choice: LEFT steps forward and RIGHT steps back through the visible enemies,
		// wrapping by count. FIRE starts the attack (cursor 0) or the skill chosen earlier (cursor
		// 2).
		if (this.selectingTarget) {
			int count = this.heroFactory.getVisibleSprites().length;
			switch (action) {
			case 2:
				this.targetIndex = (byte) ((++this.targetIndex + count) % count);
				this.targetEnemy = this.heroFactory.getVisibleSprites()[this.targetIndex];
				break;
			case 5:
				this.targetIndex = (byte) ((--this.targetIndex + count) % count);
				this.targetEnemy = this.heroFactory.getVisibleSprites()[this.targetIndex];
				break;
			case 8:
				switch (this.battleCursor) {
				case 0:
					// Starting turnCounter at 0 lets the attack animation count up to the 5 that
					// the enemy turn waits for.
					this.attacking = true;
					player.canAct = false;
					this.animStep = 0;
					this.turnCounter = 0;
					this.selectingTarget = false;
					break;
				case 2:
					player.canAct = false;
					this.skillStep = 0;
					this.turnCounter = 0;
					this.castingSkill = true;
					this.selectingTarget = false;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

			if (keyCode == -7) {
				this.selectingTarget = false;
			}

			canvas.repaintNow();
			return;
		}

		// Moves within the 2×2 command grid. UP and DOWN change rows by 2; LEFT and RIGHT flip the
		// low bit. Example: from 3, UP gives 1, then LEFT gives 0.
		switch (action) {
		case 1:
			if (this.battleCursor > 1) {
				this.battleCursor -= 2;
			}
			break;
		case 2:
			if (this.battleCursor % 2 == 1) {
				--this.battleCursor;
			}
			break;
		case 5:
			if (this.battleCursor % 2 == 0) {
				++this.battleCursor;
			}
			break;
		case 6:
			if (this.battleCursor <= 1) {
				this.battleCursor += 2;
			}
			break;
		case 8:
			switch (this.battleCursor) {
			case 0:
				this.selectingTarget = true;
				break;
			case 1:
				// The state is saved so the inventory's back key returns to the battle. canAct
				// stays false until it does.
				GameState.saveState();
				this.setScene(GameState.INVENTORY);
				player.canAct = false;
				break;
			case 2:
				inMenu = true;
				this.menuCursor = 0;
				this.menuCount = 3;
				break;
			case 3:
				// A successful flee leaves the battle at once. A failed one gives up the turn by
				// setting turnCounter 5 and turnEnded, so the enemies act next tick.
				if (rollChance(50)) {
					player.setState((byte) 0);
					this.battleActive = false;
					GameState.setState(GameState.MAP);
					this.showMessage("\u9003\u8dd1\u6210\u529f", 10, true);
					break;
				}

				player.canAct = false;
				this.turnCounter = 5;
				this.turnEnded = true;
				this.showMessage("\u9003\u8dd1\u5931\u8d25", 10, true);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		// The number keys 1, 3, 7 and 9 (codes 49, 51, 55, 57) jump straight to the matching grid
		// cell.
		switch (keyCode) {
		case 49:
			this.battleCursor = 0;
			break;
		case 51:
			this.battleCursor = 1;
			break;
		case 55:
			this.battleCursor = 2;
			break;
		case 57:
			this.battleCursor = 3;
			break;
		default:
			break;
		}

		canvas.repaintNow();
	}

	private void handleBattleResultKey(int keyCode, int action) {
		// FIRE counts as the left soft key here. Either one applies the rewards and leaves the
		// result screen.
		if (action == 8) {
			keyCode = -6;
		}

		if (keyCode == -6) {
			// A won taoist fight adds to the count that updateFrame checks against 15 to allow the
			// master's encounter.
			if (player.foughtTaoist) {
				player.foughtTaoist = false;
				player.taoistsDefeated++;
			}

			// When addExp returns true, the player gets 5 free points and the status screen opens
			// with the cursor on attack. Levels 3, 6 and 8 also name the skill learned from
			// skillNames 0, 1 and 2.
			if (player.addExp(this.totalExp)) {
				player.freePoints += 5;
				player.freePointsStart = player.freePoints;
				this.statCursor = 0;
				this.setScene(GameState.STATUS);
				canvas.repaintNow();
				String text = "\u606d\u559c,\u5347\u7ea7\u4e86!";
				switch (player.level) {
				case 3:
					text = text + "\u4e60\u5f97 " + player.skillNames[0];
					this.skillLearned = true;
					break;
				case 6:
					text = text + "\u4e60\u5f97 " + player.skillNames[1];
					this.skillLearned = true;
					break;
				case 8:
					text = text + "\u4e60\u5f97 " + player.skillNames[2];
					this.skillLearned = true;
					break;
				default:
					break;
				}

				// Shown after setScene(STATUS), so the level-up message pops up over the stat
				// screen.
				this.showMessage(text, -1, true);
			} else {
				player.setState((byte) 0);
				GameState.setState(GameState.MAP);
				canvas.repaintNow();
			}

			// Items and gold are added in both branches, after the level check.
			for (int i = 0; i < this.rewardItems.size(); ++i) {
				player.addStack((Actor) this.rewardItems.elementAt(i));
			}

			player.gold += this.totalGold;
		}

		switch (action) {
		case 1:
		case 2:
			if (this.itemScroll > 0) {
				--this.itemScroll;
			}
			break;
		case 5:
		case 6:
			// Scrolls the seven-row reward window. With 9 rewards itemScroll can reach 2, showing
			// rows 2 to 8.
			if (this.itemScroll < this.rewardItems.size() - 7) {
				++this.itemScroll;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The panel pages long text itself. Confirm moves to the next line only once the panel reports
	 * atEnd, and the name rule for speakers 1 and 7 is applied again.
	 */
	private void handleDialogKey(int keyCode, int action) {
		this.dialog.handleKey(keyCode, action);
		if ((keyCode == -6 || action == 8) && this.dialog.atEnd) {
			if (this.dialogId == 103 && this.dialogIndex == 8) {
				this.showMessage("\u5f97\u5230" + this.rewardName, -1, true);
			}

			++this.dialogIndex;
			this.dialog.scrollLine = 0;
			if (this.dialogIndex <= this.dialogLast) {
				String line = this.dialogTexts[this.dialogIndex];
				if (this.dialogSpeakers[this.dialogIndex] == 1 || this.dialogSpeakers[this.dialogIndex] == 7) {
					line = player.name + this.dialogTexts[this.dialogIndex];
				}

				this.dialog.setText(line, DIALOG_WIDTH, DIALOG_HEIGHT);
			}
		}

		// The dialog ends when the index passes dialogLast or on the back key, which skips the
		// remaining lines.
		if (this.dialogIndex > this.dialogLast || keyCode == -7) {
			GameState.setState(GameState.MAP);
		}

		canvas.repaintNow();
	}

	/**
	 * Two layers. While the quantity popup is open, LEFT/RIGHT set tradeCount and FIRE buys or
	 * sells; otherwise keys move through the shop and item lists.
	 */
	private void handleShopKey(int keyCode, int action) {
		if (this.quantityOpen) {
			if (keyCode == -6) {
				action = 8;
			} else if (keyCode == -7) {
				this.quantityOpen = false;
			}

			switch (action) {
			case 2:
				if (this.tradeCount > 0) {
					--this.tradeCount;
				}
				break;
			case 5:
				if (this.tradeCount < this.maxTrade) {
					++this.tradeCount;
				}
				break;
			case 8:
				if (this.shopMode == 1) {
					player.buyItem(this.selectedItem.item, this.tradeCount);
				} else if (this.shopMode == 2) {
					player.sellItem(this.selectedItem.item, this.tradeCount);
					// When a sold stack reaches 0 the cursor is anchored again: the same index if
					// still in range, one back if it was past the end, or back to the shop list
					// when the bag is empty.
					if (this.selectedItem.count == 0) {
						if (this.itemCursor < player.items.size() && this.itemCursor >= 0) {
							this.selectedItem = (Actor) player.items.elementAt(this.itemCursor);
						} else if (this.itemCursor == player.items.size() && this.itemCursor != 0) {
							--this.itemCursor;
							this.selectedItem = (Actor) player.items.elementAt(this.itemCursor);
						} else {
							this.shopMode = 1;
							this.itemCursor = 0;
							this.selectedItem = (Actor) this.shopItems.elementAt(this.itemCursor);
						}
					}
				}

				this.quantityOpen = false;
				break;
			default:
				break;
			}

			canvas.repaintNow();
			return;
		}

		if (keyCode == -6) {
			action = 8;
		} else if (keyCode == -7) {
			GameState.setState(GameState.MAP);
			return;
		}

		// UP/DOWN move inside the active list with a five-row window. LEFT switches to the shop
		// stock, and RIGHT to the player's items if there are any.
		switch (action) {
		case 1:
			if (this.shopMode == 1) {
				if (this.itemCursor > 0) {
					--this.itemCursor;
					this.selectedItem = (Actor) this.shopItems.elementAt(this.itemCursor);
					if (this.itemCursor < this.shopScroll) {
						--this.shopScroll;
					}
				}
				break;
			}

			if (this.shopMode == 2 && this.itemCursor > 0) {
				--this.itemCursor;
				this.selectedItem = (Actor) player.items.elementAt(this.itemCursor);
				if (this.itemCursor < this.itemScroll) {
					--this.itemScroll;
				}
			}
			break;
		case 2:
			this.shopMode = 1;
			this.itemCursor = 0;
			this.shopScroll = 0;
			this.selectedItem = (Actor) this.shopItems.elementAt(this.itemCursor);
			break;
		case 5:
			if (player.items.size() == 0) {
				return;
			}

			this.shopMode = 2;
			this.itemCursor = 0;
			this.itemScroll = 0;
			this.selectedItem = (Actor) player.items.elementAt(this.itemCursor);
			break;
		case 6:
			if (this.shopMode == 1) {
				if (this.itemCursor < this.shopItems.size() - 1) {
					++this.itemCursor;
					this.selectedItem = (Actor) this.shopItems.elementAt(this.itemCursor);
					// The window follows the cursor. Moving to row 5 with shopScroll 0 gives 5 - 0
					// > 4, so shopScroll becomes 1 and rows 1 to 5 show.
					if (this.itemCursor - this.shopScroll > 4) {
						++this.shopScroll;
					}
				}
				break;
			}

			if (this.shopMode == 2 && this.itemCursor < player.items.size() - 1) {
				++this.itemCursor;
				this.selectedItem = (Actor) player.items.elementAt(this.itemCursor);
				if (this.itemCursor - this.itemScroll > 4) {
					++this.itemScroll;
				}
			}
			break;
		case 8:
			this.tradeCount = 0;
			switch (this.shopMode) {
			case 1: {
				// The buy limit is how many the gold covers, capped at 99 because tradeCount is a
				// byte. Example: 250 gold at cost 30 gives 8.
				int affordable = player.gold / this.selectedItem.item.cost;
				this.maxTrade = (byte) (affordable > 99 ? 99 : affordable);
				if (this.maxTrade <= 0) {
					this.showMessage("\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u94b1", -1, true);
				}
				break;
			}
			case 2:
				// The sell limit is the whole stack.
				this.maxTrade = (byte) this.selectedItem.count;
				break;
			default:
				break;
			}

			// The popup opens only when at least one unit can be traded.
			if (this.maxTrade > 0) {
				this.quantityOpen = true;
			}
			break;
		default:
			break;
		}

		canvas.repaintNow();
	}

	private void handleItemKey(int keyCode, int action) {
		// After a battle item use the inventory ignores keys until the wait returns to the battle.
		if (this.battleActive && this.holdInput) {
			return;
		}

		if (action == 8) {
			keyCode = -6;
		}

		if (keyCode == -6) {
			if (this.selectedItem == null) {
				this.showMessage("\u4f60\u73b0\u5728\u6ca1\u6709\u7269\u54c1\u53ef\u4ee5\u4f7f\u7528", -1, true);
				return;
			}

			// useItem returning false means it could not be used. Items 5 to 15 are level-locked,
			// and their requiredLevel holds the level they need.
			if (player.useItem(this.selectedItem.item)) {
				// A battle use starts waitTimer at 0. The INVENTORY tick counts it to 5 and
				// returns to the battle, then the BATTLE tick counts to 10 and ends the player's
				// turn.
				if (this.battleActive) {
					this.holdInput = true;
					this.waitTimer = 0;
				}
			} else if (this.selectedItem.item.id >= 5 && this.selectedItem.item.id <= 15) {
				this.showMessage("\u9700\u8981\u7b49\u7ea7\u8fbe\u5230" + this.selectedItem.item.requiredLevel + "\u7ea7", -1, true);
			} else {
				this.showMessage("\u5b9d\u7269\u4e0d\u53ef\u7528", -1, true);
			}

			// Selection is refreshed after use because the stack may have shrunk or left the list.
			// If the cursor falls off the end it moves back one, and selectedItem becomes null if
			// nothing remains.
			if (this.itemCursor >= 0 && this.itemCursor < player.items.size()) {
				this.selectedItem = (Actor) player.items.elementAt(this.itemCursor);
			} else {
				--this.itemCursor;
				if (this.itemCursor < player.items.size() && this.itemCursor >= 0) {
					this.selectedItem = (Actor) player.items.elementAt(this.itemCursor);
				} else {
					this.selectedItem = null;
				}
			}
		} else if (keyCode == -7) {
			// Back returns to the saved state (map or battle) and allows the player to act again,
			// undoing the lock set when the bag was opened in battle.
			GameState.setState(GameState.getSavedState());
			player.canAct = true;
			return;
		}

		switch (action) {
		case 1:
		case 2:
			if (this.itemCursor > 0) {
				--this.itemCursor;
				this.selectedItem = (Actor) player.items.elementAt(this.itemCursor);
				if (this.itemCursor < this.itemScroll) {
					--this.itemScroll;
				}
			}
			break;
		case 5:
		case 6:
			if (this.itemCursor < player.items.size() - 1) {
				++this.itemCursor;
				this.selectedItem = (Actor) player.items.elementAt(this.itemCursor);
				if (this.itemCursor - this.itemScroll > 4) {
					++this.itemScroll;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs one tick of the current state. Exceptions are caught and printed so that one bad tick
	 * does not end the game loop.
	 */
	public void updateFrame() {
		try {
			switch (GameState.getCurrentState()) {
			case GameState.SPLASH:
				++this.idleTicks;
				if (this.idleTicks >= 10) {
					this.setScene(GameState.LOGO);
				}

				canvas.repaintNow();
				return;
			case GameState.LOGO:
				++this.idleTicks;
				if (this.idleTicks >= 30) {
					this.setScene(GameState.TITLE);
				}

				canvas.repaintNow();
				return;
			case GameState.TITLE:
				canvas.repaintNow();
				return;
			case GameState.MAIN_MENU:
				canvas.repaintNow();
				return;
			case GameState.MAP:
				// Set by the elder's reward, so the status screen opens on the first map tick
				// after the dialog.
				if (this.pendingStats) {
					this.pendingStats = false;
					this.setScene(GameState.STATUS);
				}

				// With 15 or more taoists beaten, every map tick runs event 9, which may start the
				// master fight on its chance roll.
				if (player.taoistsDefeated >= 15) {
					this.triggerEvent((byte) -9);
				}

				// First map tick after the palace entry: the key guide opens with the entry
				// message. On a new game the player is also started walking with input locked.
				if (this.enteringPalace) {
					this.setScene(GameState.KEY_GUIDE);
					this.showMessage("\u8fdb\u5165\u7389\u865a\u5bab", -1, true);
					this.enteringPalace = false;
					this.audio.play(MusicPlayer.TRACK_MAP);
					if (this.newGame) {
						this.newGame = false;
						player.walkStep = 0;
						this.inputLocked = true;
					}
					return;
				}

				if (inMenu) {
					canvas.repaintNow();
					return;
				}

				// Direction is taken from the last key only between steps, and only when lastKey
				// is not -13.
				if (canvas.lastKey != -13 && player.walkStep == -1) {
					player.setDirectionByKey(canvas.lastKey, canvas.lastAction);
				}

				if (player != null) {
					this.updateWalk();
					// The camera centres on a point 10 right and 30 below the player's corner,
					// inside a 390-pixel world. On a 176-wide screen, centre 50 gives 0, 150 gives
					// 62, and 300 clamps to 390 - 176 = 214.
					Rect bounds = player.getBounds();
					int centerX = bounds.x + 10;
					int centerY = bounds.y + 30;
					int width = canvas.getWidth();
					// 15 pixels are kept for the soft-key bar drawn at y 193.
					int height = canvas.getHeight() - 15;
					int viewX;
					if (centerX <= width / 2) {
						viewX = 0;
					} else if (centerX + width / 2 > 390) {
						viewX = 390 - width;
					} else {
						viewX = centerX - width / 2;
					}

					int viewY;
					if (centerY <= height / 2) {
						viewY = 0;
					} else if (centerY + height / 2 > 390) {
						viewY = 390 - height;
					} else {
						viewY = centerY - height / 2;
					}

					gameMap.setViewport(viewX, viewY, width, height);
					// Repaints only while moving or while a key is held or repeating, which avoids
					// redrawing an idle map.
					if (player.walkStep != -1 || player.hasMoved || canvas.repeating || canvas.keyHeld) {
						canvas.repaintNow();
						player.hasMoved = false;
					}
				}

				if (this.sceneChanged) {
					canvas.repaintNow();
					// After a load, loadTicks is past 5, so the area name is shown once. Setting
					// it to -1 stops later redraw requests, such as closing the pause menu, from
					// showing it again.
					if (this.loadTicks >= 5) {
						switch (player.mapId) {
						case 1:
							this.showMessage("\u7389\u865a\u5bab\u897f\u5317\u89d2", -1, true);
							break;
						case 2:
							this.showMessage("\u7389\u865a\u5bab\u4e1c\u5317\u89d2", -1, true);
							break;
						case 3:
							this.showMessage("\u7389\u865a\u5bab\u897f\u5357\u89d2", -1, true);
							break;
						case 4:
							this.showMessage("\u7389\u865a\u5bab\u4e1c\u5357\u89d2", -1, true);
							break;
						case 5:
							if (player.metMaster) {
								this.showMessage("\u7389\u865a\u5bab\u5185", -1, true);
							}
							break;
						default:
							break;
						}

						this.loadTicks = -1;
					}

					this.sceneChanged = false;
				}
				return;
			case GameState.ENDING:
				++this.dialogTicks;
				return;
			// Battle tick, in order: item wait, pending redraw, item turn end, win check, loss
			// check, waiting for enemy animations, enemy turn start, one enemy step, one attack
			// step, one skill step.
			case GameState.BATTLE: {
				if (this.holdInput) {
					++this.waitTimer;
				}

				if (this.sceneChanged) {
					canvas.repaintNow();
					this.sceneChanged = false;
					return;
				}

				// Ten ticks after an item was used, the player's turn ends as if an action had
				// finished.
				if (this.waitTimer >= 10) {
					this.holdInput = false;
					this.waitTimer = -1;
					player.canAct = false;
					this.turnCounter = 5;
					this.turnEnded = true;
				}

				this.enemies = this.heroFactory.getVisibleSprites();
				if (this.enemies == null) {
					this.enemyTurn = false;
					this.collectRewards();
					this.battleActive = false;
					GameState.setState(GameState.BATTLE_RESULT);
					// Beating the master skips the reward screen's stay and moves to the ending
					// with its message on top.
					if (this.masterFight) {
						this.masterFight = false;
						this.setScene(GameState.ENDING);
						this.showMessage("\u4f60\u5df2\u7ecf\u6253\u8d25\u4e86\u6148\u822a\u9053\u4eba", -1, true);
						canvas.repaintNow();
						return;
					}

					canvas.repaintNow();
					return;
				}

				if (player.dead) {
					// Ordinary losses lead to the revive screen. Losing to a taoist or the master
					// ends the game.
					if (!player.foughtTaoist && !this.masterFight) {
						GameState.setState(GameState.REVIVE);
					} else {
						this.setScene(GameState.GAME_OVER);
						this.masterFight = false;
					}

					this.battleActive = false;
					canvas.repaintNow();
					return;
				}

				int index;
				// Looks for any enemy still in an animation step or death timer. index equal to
				// length means all are idle.
				for (index = 0; index < this.enemies.length; ++index) {
					if (this.enemies[index].animStep != -1 || this.enemies[index].deathTimer != -1) {
						canvas.repaintNow();
						break;
					}
				}

				if (index == this.enemies.length) {
					this.turnEnded = true;
				} else {
					this.turnEnded = false;
				}

				// Enemies act only after every enemy is idle and the player's action has counted
				// to 5. They then go in order from index 0.
				if (this.turnEnded && this.turnCounter >= 5) {
					this.enemies = this.heroFactory.getVisibleSprites();
					this.enemyTurn = true;
					this.animStep = 0;
					this.enemyIndex = 0;
					this.targetEnemy = this.enemies[this.enemyIndex];
					this.turnCounter = -1;
					this.turnEnded = false;
				}

				if (this.enemyTurn) {
					// stunned enemies skip their turn
					if (this.targetEnemy.stunTurns > 0) {
						this.targetEnemy.stunTurns--;
						// When the stunned enemy is the last one, animStep 4 makes the switch
						// below send it home and hand control back to the player on this same
						// tick.
						if (this.enemyIndex == this.enemies.length - 1) {
							this.animStep = 4;
							this.enemyTurn = false;
							player.canAct = true;
						} else {
							this.targetEnemy = this.enemies[++this.enemyIndex];
							if (this.targetEnemy.stunTurns > 0) {
								this.targetEnemy.stunTurns--;
								if (this.enemyIndex == this.enemies.length - 1) {
									this.animStep = 4;
									this.enemyTurn = false;
									player.canAct = true;
								}
							}
						}
					}

					// Five-tick cycle per enemy: 0 step out to 40,40; 1 face the player; 2 face
					// and deal damage; 3 turn back while the player shows pose 2; 4 return home
					// and move to the next enemy.
					switch (this.animStep) {
					case 0:
						this.targetEnemy.setPosition(40, 40);
						this.targetEnemy.setFacing((byte) 1);
						break;
					case 1:
					case 2:
						this.targetEnemy.setFacing((byte) 1);
						if (this.animStep == 2) {
							player.takeDamage(this.targetEnemy);
						}
						break;
					case 3:
						this.targetEnemy.setFacing((byte) 0);
						player.setState((byte) 2);
						break;
					case 4:
						this.targetEnemy.setPosition(this.targetEnemy.homeX, this.targetEnemy.homeY);
						if (this.enemyIndex == this.enemies.length - 1) {
							this.enemyTurn = false;
							player.canAct = true;
							break;
						}

						this.targetEnemy = this.enemies[++this.enemyIndex];
						break;
					default:
						break;
					}

					// animStep wraps 0 to 4 only while the enemy phase lasts. After the last enemy
					// it stays at 4 until the next phase sets it to 0.
					if (this.enemyTurn) {
						this.animStep = (byte) (++this.animStep % 5);
					}

					canvas.repaintNow();
					return;
				}

				// Player attack, one step per tick: 1 move to 25 left and 20 above the target's
				// home; 2 and 3 attack pose, with damage and sound on 3; 4 the target reacts; 5
				// return to 20,20 and finish.
				if (this.attacking) {
					// turnCounter starts at 0 when the attack is confirmed and reaches 5 on the
					// return step, which lets the enemy turn begin.
					++this.turnCounter;
					++this.animStep;
					if (this.animStep == 1) {
						player.moveTo(this.targetEnemy.homeX - 25, this.targetEnemy.homeY - 20);
					} else if (this.animStep <= 3) {
						player.setPose((byte) 1);
						if (this.animStep == 3) {
							this.targetEnemy.applyDamage(player);
							this.audio.play(MusicPlayer.TRACK_ATTACK);
						}
					} else if (this.animStep == 4) {
						player.setPose((byte) 0);
						this.targetEnemy.setState((byte) 2);
					} else if (this.animStep == 5) {
						player.moveTo(20, 20);
						this.attacking = false;
						this.animStep = 0;
					}

					canvas.repaintNow();
					return;
				}

				if (this.castingSkill) {
					// The labelled break leaves the whole skill switch. Plain breaks in steps 2
					// and 3 fall through to the lines after the inner switch, which place the
					// effect image.
					skill: switch (this.skillIndex) {
					case 0:
						switch (this.skillStep) {
						case 0:
							this.skillX = (short) (this.targetEnemy.getBounds().x - 31);
							this.skillY = -46;
							break skill;
						case 1:
							this.skillX = (short) (this.targetEnemy.getBounds().x - 31);
							this.skillY = (short) (this.targetEnemy.getBounds().y - 28);
							this.audio.play(MusicPlayer.TRACK_FLYING_FIST);
							break skill;
						case 2:
							this.targetEnemy.applyHit(player, 0);
							break;
						case 3:
							break;
						case 4:
							this.castingSkill = false;
							this.skillStep = -1;
							this.turnCounter = 5;
							this.animStep = 0;
							break skill;
						default:
							break skill;
						}

						// Steps 2 and 3 reach here. Step 3 shows the target's hit reaction, and
						// both steps keep the effect 31 left and 35 above the target.
						if (this.skillStep == 3) {
							this.targetEnemy.setState((byte) 2);
						}

						this.skillX = (short) (this.targetEnemy.getBounds().x - 31);
						this.skillY = (short) (this.targetEnemy.getBounds().y - 35);
						break;
					// The stun skill has no effect image. Step 0 announces it, 1 plays its sound,
					// 2 hits, 3 shows state 5, and 4 gives the target two stunned turns.
					case 1:
						switch (this.skillStep) {
						case 0:
							this.showMessage("\u4f7f\u7528\u6280\u80fd\u7729\u6655", 3, true);
							break;
						case 1:
							this.audio.play(MusicPlayer.TRACK_STUN);
							break;
						case 2:
						case 3:
							if (this.skillStep == 3) {
								this.targetEnemy.setState((byte) 5);
							} else {
								this.targetEnemy.applyHit(player, 1);
							}
							break;
						case 4:
							this.castingSkill = false;
							this.skillStep = -1;
							this.turnCounter = 5;
							this.animStep = 0;
							// Two stunned turns: the enemy turn code takes one away each time this
							// enemy would act.
							this.targetEnemy.stunTurns = 2;
							break;
						default:
							break;
						}
						break;
					// Same step plan as skill 0, with the effect 24 pixels left of the target,
					// dropping in from y -50.
					case 2:
						switch (this.skillStep) {
						case 0:
							this.skillX = (short) (this.targetEnemy.getBounds().x - 24);
							this.skillY = -50;
							break skill;
						case 1:
							this.skillX = (short) (this.targetEnemy.getBounds().x - 24);
							this.skillY = (short) (this.targetEnemy.getBounds().y - 17);
							this.audio.play(MusicPlayer.TRACK_SPIKE_BALL);
							break skill;
						case 2:
							this.targetEnemy.applyHit(player, 2);
							break;
						case 3:
							break;
						case 4:
							this.castingSkill = false;
							this.skillStep = -1;
							this.turnCounter = 5;
							this.animStep = 0;
							break skill;
						default:
							break skill;
						}

						if (this.skillStep == 3) {
							this.targetEnemy.setState((byte) 2);
						}

						this.skillX = (short) (this.targetEnemy.getBounds().x - 24);
						this.skillY = (short) (this.targetEnemy.getBounds().y - 30);
						break;
					default:
						break;
					}

					canvas.repaintNow();
					// Step 4 resets skillStep to -1, so this increment leaves it at 0 for the next
					// cast.
					++this.skillStep;
				}

				canvas.repaintNow();
				return;
			}
			case GameState.DIALOG:
				if (this.sceneChanged) {
					canvas.repaintNow();
					this.sceneChanged = false;
				}
				return;
			case GameState.SHOP:
				if (this.sceneChanged) {
					canvas.repaintNow();
					this.sceneChanged = false;
				}
				return;
			case GameState.STATUS:
				canvas.repaintNow();
				return;
			case GameState.INVENTORY:
				// Only a battle item use starts waitTimer. Reaching 5 returns to the battle, where
				// the BATTLE tick carries on counting.
				if (this.battleActive && this.waitTimer >= 0) {
					++this.waitTimer;
					if (this.waitTimer >= 5) {
						GameState.setState(GameState.getPreviousState());
					}
				}

				canvas.repaintNow();
				return;
			case GameState.MESSAGE:
				// Timed messages close when messageTicks reaches the timer. A timer of 10 closes
				// on the eleventh tick, and control goes back to the state underneath.
				if (this.messageTimer > 0) {
					if (this.messageTicks >= this.messageTimer) {
						this.messageTimer = -1;
						GameState.setState(GameState.getPreviousState());
						canvas.repaintNow();
						return;
					}

					++this.messageTicks;
				}
				return;
			case GameState.LOADING:
				// Loading lasts at least six ticks and ends only once the map reports busy.
				// sceneChanged then starts the MAP tick's redraw and area message.
				if (gameMap.busy && this.loadTicks > 5) {
					this.sceneChanged = true;
					GameState.setState(GameState.MAP);
					return;
				}

				++this.loadTicks;
				canvas.repaintNow();
				return;
			default:
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walk cycle. -1 means standing, 0 starts a step after checking the tile ahead, 1 is the
	 * second half, and 2 either stops or chains another step. Frames are animFrame*3 plus 0 or 2
	 * while moving and 1 while standing.
	 */
	private void updateWalk() {
		switch (player.walkStep) {
		case -1:
			player.setFrame(player.animFrame * 3 + 1);
			break;
		case 0:
			player.walkKey = canvas.lastKey;
			// checkTileAhead may block the step (walkStep -1) or fire an event whose resetTurn
			// also stops the walk. The step goes ahead only if walkStep is still 0.
			this.checkTileAhead(player.getBounds().x, player.getBounds().y, player.direction);
			if (player.walkStep < 0) {
				player.setFrame(player.animFrame * 3 + 1);
				break;
			}

			player.setFrame(player.animFrame * 3);
			++player.walkStep;
			player.moveByDirection(player.direction, 1);
			break;
		case 1:
			player.setFrame(player.animFrame * 3 + 2);
			++player.walkStep;
			player.moveByDirection(player.direction, 1);
			break;
		case 2:
			// A step chains only while the same key is still held or repeating. During the
			// scripted walk, inputLocked keeps it going with no key at all.
			if (((!canvas.repeating && !canvas.keyHeld) || player.walkKey != canvas.lastKey) && !this.inputLocked) {
				player.setFrame(player.animFrame * 3 + 1);
				player.walkStep = -1;
				canvas.repaintNow();
				break;
			}

			this.checkTileAhead(player.getBounds().x, player.getBounds().y, player.direction);
			if (player.walkStep < 0) {
				break;
			}

			player.setFrame(player.animFrame * 3);
			player.walkStep = 1;
			player.moveByDirection(player.direction, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds up experience and drops from every sprite the factory created this battle. Experience
	 * is scaled by enemy kind and player level, and the money stack becomes totalGold.
	 */
	private void collectRewards() {
		Hero[] sprites = this.heroFactory.sprites;
		this.totalExp = 0;
		this.totalGold = 0;
		this.rewardItems = new Vector();
		this.itemScroll = 0;

		for (int i = 0; i < this.heroFactory.getCount(); ++i) {
			// Kind 1 gives full experience below level 3, a quarter at levels 3 to 5 and an eighth
			// from 6; kind 2 gives a quarter from level 6. Example: a kind-1 roll of 40 at level 4
			// gives 10.
			switch (sprites[i].stats.kind) {
			case 1:
				if (player.level >= 6) {
					this.totalExp += sprites[i].stats.rollExp() / 8;
					break;
				}

				if (player.level >= 3) {
					this.totalExp += sprites[i].stats.rollExp() / 4;
					break;
				}

				this.totalExp += sprites[i].stats.rollExp();
				break;
			case 2:
				if (player.level >= 6) {
					this.totalExp += sprites[i].stats.rollExp() / 4;
					break;
				}

				this.totalExp += sprites[i].stats.rollExp();
				break;
			default:
				this.totalExp += sprites[i].stats.rollExp();
				break;
			}

			this.mergeItems(this.rewardItems, sprites[i].stats.rollDrops());
		}

		// item id 21 is money
		for (int i = 0; i < this.rewardItems.size(); ++i) {
			Actor stack = (Actor) this.rewardItems.elementAt(i);
			if (stack.item.id == 21) {
				this.totalGold = stack.count;
				this.rewardItems.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Merges each sprite's drops into rewardItems so every item id has a single stack. Example:
	 * rewards [A×2] and drops [A×1, B×3] give A×3, then B×3 is appended.
	 */
	private void mergeItems(Vector target, Vector drops) {
		if (drops.size() == 0) {
			return;
		}

		for (int i = 0; i < this.rewardItems.size(); ++i) {
			Actor existing = (Actor) this.rewardItems.elementAt(i);

			for (int j = 0; j < drops.size(); ++j) {
				Actor drop = (Actor) drops.elementAt(j);
				if (existing.item.id == drop.item.id) {
					existing.count += drop.count;
					// Only the first matching drop is merged per existing stack. The break stops
					// the inner loop right after the removal shifts the elements.
					drops.removeElement(drop);
					break;
				}
			}
		}

		// Drops that matched no existing stack are added as new reward rows.
		for (int i = 0; i < drops.size(); ++i) {
			this.rewardItems.addElement(drops.elementAt(i));
		}
	}

	public void render(Graphics graphics) {
		// While walking on the map, each render asks for the map track.
		if (GameState.getCurrentState() == GameState.MAP && !inMenu) {
			MusicPlayer.getInstance().play(MusicPlayer.TRACK_MAP);
		}

		// Font.getFont(0, 0, 8) is the system face, plain style, small size.
		graphics.setFont(Font.getFont(0, 0, 8));

		try {
			switch (GameState.getCurrentState()) {
			case GameState.SPLASH:
				this.drawSplash(graphics);
				break;
			case GameState.LOGO:
				this.drawLogo(graphics);
				break;
			case GameState.TITLE:
				this.drawTitleScreen(graphics);
				break;
			case GameState.MAIN_MENU:
				this.drawTitleMenu(graphics);
				break;
			case GameState.MAP:
				this.drawGameScreen(graphics);
				break;
			case GameState.ENDING:
				this.drawStory(graphics);
				break;
			case GameState.BATTLE:
				this.drawBattle(graphics);
				break;
			case GameState.DIALOG:
				this.drawDialog(graphics);
				break;
			case GameState.SHOP:
				this.drawShop(graphics);
				break;
			case GameState.NAME_INPUT:
				this.drawNameInput(graphics);
				break;
			case GameState.STATUS:
				this.drawStatus(graphics);
				break;
			case GameState.BATTLE_RESULT:
				this.drawBattleResult(graphics);
				break;
			case GameState.REVIVE:
				this.drawReviveScreen(graphics);
				break;
			case GameState.INVENTORY:
				this.drawInventory(graphics);
				break;
			case GameState.MESSAGE:
				this.drawMessage(graphics);
				break;
			case GameState.SHOP_ENTRY:
				this.drawShopEntry(graphics);
				break;
			case GameState.LOADING:
				this.drawLoading(graphics);
				break;
			case GameState.PASSWORD_SAVED:
				this.drawSaveDone(graphics);
				break;
			case GameState.STORY:
				this.drawStory(graphics);
				break;
			case GameState.KEY_GUIDE:
				this.drawTutorial(graphics);
				break;
			case GameState.HELP:
			case GameState.PROLOGUE:
				this.drawInfoPanel(graphics);
				break;
			case GameState.GAME_OVER:
				this.drawGameOver(graphics);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message screen for a lost taoist or master fight. The right soft key returns to the main
	 * menu.
	 */
	private void drawGameOver(Graphics graphics) {
		drawFrameBorder(graphics);
		graphics.setColor(0);
		graphics.drawString("\u5f88\u9057\u61be\uff01", 66, 25, 20);
		graphics.drawString("\u767e\u91cc\u6311\u4e00\u6ca1\u9009\u4e2d\u4f60", 34, 43, 20);
		graphics.drawString("GAME OVER\uff01", 55, 61, 20);
		graphics.drawString("\u91cd\u7ec3\u4e00\u4e2a\u4eba\u5427\uff01", 46, 79, 20);
		graphics.drawString("\u3010\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u3011", 40, 130, 20);
	}

	private void drawTutorial(Graphics graphics) {
		// The clip keeps the guide above y 174.
		graphics.setClip(0, 0, 176, 174);
		this.tutorialPanel.draw(graphics, 0, 0);
	}

	private void handleTutorialKey(int keyCode, int action) {
		this.tutorialPanel.handleKey(keyCode, action);
		if (keyCode == -7) {
			GameState.setState(GameState.MAP);
		}

		canvas.repaintNow();
	}

	private void drawSplash(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		// Anchor 2|1 centres the image on the screen. Elsewhere 20 is TOP|LEFT and 32|1 is
		// BOTTOM|HCENTER.
		graphics.drawImage(this.resources.loadImage(8), canvas.getWidth() / 2, canvas.getHeight() / 2, 2 | 1);
		graphics.setFont(Font.getFont(0, 0, 8));
		graphics.setColor(0);
		graphics.drawString("\u6309\u4efb\u610f\u952e\u8fdb\u5165", 88, 200, 32 | 1);
	}

	/**
	 * LEFT/RIGHT pick trade or leave. Confirm then opens the shop or returns to the map; both
	 * paths stop the walk first.
	 */
	private void handleShopEntry(int keyCode, int action) {
		if (keyCode != -6 && action != 8) {
			if (action == 2) {
				this.shopChoice = 0;
			} else if (action == 5) {
				this.shopChoice = 1;
			}

			canvas.repaintNow();
			return;
		}

		if (this.shopChoice == 0) {
			this.resetTurn();
			this.setScene(GameState.SHOP);
		} else if (this.shopChoice == 1) {
			GameState.setState(GameState.MAP);
			this.resetTurn();
		}
	}

	private void drawShopEntry(Graphics graphics) {
		this.drawPanelBox(graphics, 31, 35);
		graphics.setColor(0);
		graphics.drawString("\u5ba2\u5b98,\u9700\u8981\u70b9\u4ec0\u4e48?", 36, 40, 20);
		if (this.shopChoice == 0) {
			graphics.setColor(0, 0, 255);
			graphics.drawString("\u4e70\u5356", 35, 63, 20);
			graphics.setColor(0);
			graphics.drawString("\u79bb\u5f00", 116, 63, 20);
		} else {
			graphics.setColor(0, 0, 0);
			graphics.drawString("\u4e70\u5356", 35, 63, 20);
			graphics.setColor(0, 0, 255);
			graphics.drawString("\u79bb\u5f00", 116, 63, 20);
		}
	}

	/**
	 * Draws a 4-pixel vertical bar from row 1 to 32 of the dialog strip, between the portrait and
	 * the text. The caller's colour is kept.
	 */
	private void drawPortraitDivider(int x, Graphics graphics) {
		int color = graphics.getColor();
		graphics.setColor(0, 135, 170);
		graphics.drawLine(x, 1, x + 3, 1);
		graphics.drawLine(x, 32, x + 3, 32);
		graphics.drawLine(x + 1, 2, x + 1, 32);
		graphics.setColor(190, 230, 245);
		graphics.drawLine(x, 2, x, 32);
		graphics.drawLine(x + 2, 2, x + 2, 32);
		graphics.setColor(color);
	}

	/**
	 * Redraws the map, then a 176×34 strip at y 174. Speakers 1 and 7 put the portrait on the
	 * right (divider 141, text at 3); codes 2 to 6 put it on the left (divider 32, text at 39).
	 */
	private void drawDialog(Graphics graphics) {
		this.drawGameScreen(graphics);
		int translateX = graphics.getTranslateX();
		int translateY = graphics.getTranslateY();
		graphics.translate(0 - translateX, 174 - translateY);
		graphics.setClip(0, 0, 176, 34);
		switch (this.dialogSpeakers[this.dialogIndex]) {
		case 1:
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 0, 0, 0, 0, 176, 34, 20);
			this.drawPortraitDivider(141, graphics);
			this.dialog.setColor(0);
			this.dialog.draw(graphics, 3, 3);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 0, 0, 0, 0, 176, 34, 20);
			this.drawPortraitDivider(32, graphics);
			this.dialog.setColor(0);
			this.dialog.draw(graphics, 39, 3);
			break;
		case 7:
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 0, 0, 0, 0, 176, 34, 20);
			this.drawPortraitDivider(141, graphics);
			this.dialog.setColor(0);
			this.dialog.draw(graphics, 3, 3);
			break;
		default:
			break;
		}

		// Each portrait is a 28×28 cell of image 3, selected by its x offset: 0, 28, 56, 84, 112
		// or 140.
		switch (this.dialogSpeakers[this.dialogIndex]) {
		case 1:
		case 7:
			GraphicsUtil.drawImageClipped(this.resources.loadImage(3), graphics, 146, 3, 140, 0, 28, 28, 20);
			break;
		case 2:
			GraphicsUtil.drawImageClipped(this.resources.loadImage(3), graphics, 3, 3, 84, 0, 28, 28, 20);
			break;
		case 3:
			GraphicsUtil.drawImageClipped(this.resources.loadImage(3), graphics, 3, 3, 28, 0, 28, 28, 20);
			break;
		case 4:
			GraphicsUtil.drawImageClipped(this.resources.loadImage(3), graphics, 3, 3, 112, 0, 28, 28, 20);
			break;
		case 5:
			GraphicsUtil.drawImageClipped(this.resources.loadImage(3), graphics, 3, 3, 0, 0, 28, 28, 20);
			break;
		case 6:
			GraphicsUtil.drawImageClipped(this.resources.loadImage(3), graphics, 3, 3, 56, 0, 28, 28, 20);
			break;
		default:
			break;
		}

		// Restores the caller's translation and resets the clip to the full screen.
		graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Shop layout: item description box on top, shop stock on the left, the player's items on the
	 * right, and the quantity slider drawn last so it sits on top.
	 */
	private void drawShop(Graphics graphics) {
		drawFrameBorder(graphics);
		graphics.drawString("\u5269" + player.gold + "\u91d1", 88, 200, 32 | 1);
		if (this.shopMode == 1) {
			drawSoftKeys(graphics, "\u4e70\u5165", "\u8fd4\u56de", (byte) 3);
		}

		if (this.shopMode == 2) {
			drawSoftKeys(graphics, "\u5356\u51fa", "\u8fd4\u56de", (byte) 3);
		}

		this.drawDialogBox(graphics, 13, 15, 150, 60);
		graphics.setColor(0);
		if (this.selectedItem == null) {
			graphics.drawString("\u4f60\u6ca1\u6709\u4efb\u4f55\u7269\u54c1\u54e6!", 17, 19, 20);
		} else {
			if (this.dialog == null) {
				this.dialog = new TextPanel();
			}

			this.dialog.topPadding = 0;
			this.dialog.leftPadding = 0;
			this.dialog.bottomPadding = 0;
			this.dialog.rightPadding = 0;
			this.dialog.setText(this.selectedItem.item.description + "  \u4ef7\u94b1\uff1a" + this.selectedItem.item.cost,
					(short) 150, (short) 59);
			this.dialog.showChrome = false;
			this.dialog.draw(graphics, 17, 19);
		}

		this.drawDialogBox(graphics, 13, 77, 74, 18);
		graphics.drawString("\u96c6\u5e02\u7269\u54c1", 25, 80, 20);
		this.drawDialogBox(graphics, 13, 97, 74, 85);
		int shown = 0;
		// Shows at most five rows from the scroll offset, 15 pixels apart. The cursor row is
		// highlighted only while that list is active.
		for (int row = this.shopScroll; row < this.shopItems.size() && shown < 5; row++, shown++) {
			if (row == this.itemCursor && this.shopMode == 1) {
				graphics.setColor(250, 200, 75);
			} else {
				graphics.setColor(0);
			}

			graphics.drawString(((Actor) this.shopItems.elementAt(row)).item.title, 17, 101 + shown * 15, 20);
		}

		this.drawDialogBox(graphics, 89, 77, 74, 18);
		graphics.setColor(0);
		graphics.drawString("\u6211\u7684\u7269\u54c1", 101, 80, 20);
		this.drawDialogBox(graphics, 89, 97, 74, 85);
		int owned = 0;
		for (int row = this.itemScroll; row < player.items.size() && owned < 5; row++, owned++) {
			Actor stack = (Actor) player.items.elementAt(row);
			if (row == this.itemCursor && this.shopMode == 2) {
				graphics.setColor(250, 200, 75);
			} else {
				// Rows not under the cursor are coloured by item id: 16 to 19 grey, 20 dark blue,
				// all others black.
				switch (stack.item.id) {
				case 16:
				case 17:
				case 18:
				case 19:
					graphics.setColor(160, 160, 160);
					break;
				case 20:
					graphics.setColor(0, 35, 170);
					break;
				default:
					graphics.setColor(0);
					break;
				}
			}

			graphics.drawString(stack.item.title + " " + stack.count, 93, 101 + owned * 15, 20);
		}

		if (this.quantityOpen) {
			graphics.drawImage(this.resources.loadImage(9), 44, 22, 20);
			if (this.tradeCount > 0) {
				// Slider knob position: 57 + 2*(tradeCount*29/maxTrade). With a maximum of 10, 5
				// units give 57 + 28 = 85, and the maximum gives 115.
				graphics.fillRect(57 + 2 * (this.tradeCount * 29 / this.maxTrade), 28, 2, 6);
			}

			graphics.drawString(this.tradeCount + "", 81, 41, 20);
		}
	}

	/**
	 * Draws a rounded two-tone frame of the given size. The caller's translation, clip and colour
	 * are saved first and restored at the end, so it can be called in the middle of any drawing
	 * code.
	 */
	private void drawDialogBox(Graphics graphics, int x, int y, int width, int height) {
		int translateX = graphics.getTranslateX();
		int translateY = graphics.getTranslateY();
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int color = graphics.getColor();
		graphics.translate(x - translateX, y - translateY);
		graphics.setClip(0, 0, width, height);
		// From here width and height are the last pixel index, so the edges land inside the clip.
		--width;
		--height;
		graphics.setColor(0, 35, 170);
		graphics.drawLine(2, 0, width - 2, 0);
		graphics.drawLine(2, height, width - 2, height);
		graphics.drawLine(0, 2, 0, height - 2);
		graphics.drawLine(width, 2, width, height - 2);
		graphics.fillRect(1, 1, 1, 1);
		graphics.fillRect(width - 1, height - 1, 1, 1);
		graphics.fillRect(0, height - 1, 1, 1);
		graphics.fillRect(width - 1, 0, 1, 1);
		graphics.setColor(190, 230, 245);
		graphics.drawLine(2, 1, width - 2, 1);
		graphics.drawLine(2, height - 1, width - 2, height - 1);
		graphics.drawLine(1, 2, 1, height - 2);
		graphics.drawLine(width - 1, 2, width - 1, height - 2);
		graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(color);
	}

	/**
	 * Inventory: description box, then five rows of name and count from itemScroll, then the HP/MP
	 * bars at the bottom.
	 */
	private void drawInventory(Graphics graphics) {
		drawFrameBorder(graphics);
		drawSoftIcons(graphics, (byte) 3);
		this.drawDialogBox(graphics, 12, 15, 150, 59);
		drawSoftKeys(graphics, "\u4f7f\u7528", "\u8fd4\u56de", (byte) 3);
		drawSoftIcons(graphics, (byte) 3);
		if (this.selectedItem != null) {
			if (this.dialog == null) {
				this.dialog = new TextPanel();
			}

			this.dialog.topPadding = 0;
			this.dialog.leftPadding = 0;
			this.dialog.bottomPadding = 0;
			this.dialog.rightPadding = 0;
			this.dialog.setText(this.selectedItem.item.description + "  \u4ef7\u94b1\uff1a" + this.selectedItem.item.cost,
					(short) 150, (short) 59);
			this.dialog.showChrome = false;
			this.dialog.draw(graphics, 15, 19);
		} else {
			graphics.drawString("\u4f60\u8fd8\u6ca1\u6709\u4efb\u4f55\u7269\u54c1\u5462!", 15, 19, 20);
		}

		int shown = 0;
		for (int row = this.itemScroll; row < player.items.size() && shown < 5; row++, shown++) {
			Actor stack = (Actor) player.items.elementAt(row);
			short count = stack.count;
			short id = stack.item.id;
			if (row != this.itemCursor) {
				switch (id) {
				case 16:
				case 17:
				case 18:
				case 19:
					graphics.setColor(160, 160, 160);
					break;
				case 20:
					graphics.setColor(0, 35, 170);
					break;
				default:
					graphics.setColor(0);
					break;
				}
			} else {
				graphics.setColor(250, 200, 75);
			}

			graphics.drawString(this.resources.getItem(id).title + ":", 13, 85 + shown * 15, 20);
			graphics.drawString(count + "", 92, 85 + shown * 15, 20);
		}

		this.drawHpMpBars(graphics);
	}

	/**
	 * Each bar is 50 pixels at full value, drawn as five shaded rows. Example: 30 of 120 HP gives
	 * 30*50/120 = 12 pixels.
	 */
	private void drawHpMpBars(Graphics graphics) {
		int hpX = 13;
		int hpY = 170;
		int mpX = 73;
		int mpY = 170;
		int color = graphics.getColor();
		// A negative HP fill is clamped to 0 so the bar never draws to the left of its start.
		int hpFill = player.hp * 50 / player.maxHp;
		int hpWidth = hpFill <= 0 ? 0 : hpFill;
		graphics.setColor(0);
		graphics.drawLine(hpX - 1, hpY, hpX - 1, hpY + 4);
		graphics.drawLine(hpX + 50, hpY, hpX + 50, hpY + 4);
		graphics.drawLine(hpX, hpY - 1, hpX + 49, hpY - 1);
		graphics.drawLine(hpX, hpY + 5, hpX + 49, hpY + 5);
		graphics.setColor(0);
		graphics.drawLine(mpX - 1, mpY, mpX - 1, mpY + 4);
		graphics.drawLine(mpX + 50, mpY, mpX + 50, mpY + 4);
		graphics.drawLine(mpX, mpY - 1, mpX + 49, mpY - 1);
		graphics.drawLine(mpX, mpY + 5, mpX + 49, mpY + 5);
		graphics.setColor(255, 0, 0);
		graphics.drawLine(hpX, hpY, hpX + hpWidth, hpY);
		graphics.setColor(245, 65, 65);
		graphics.drawLine(hpX, hpY + 1, hpX + hpWidth, hpY + 1);
		graphics.setColor(235, 160, 160);
		graphics.drawLine(hpX, hpY + 2, hpX + hpWidth, hpY + 2);
		graphics.setColor(245, 65, 65);
		graphics.drawLine(hpX, hpY + 3, hpX + hpWidth, hpY + 3);
		graphics.setColor(120, 0, 0);
		graphics.drawLine(hpX, hpY + 4, hpX + hpWidth, hpY + 4);
		int mpWidth = player.mp * 50 / (player.baseMaxMp + player.setBonusMp);
		graphics.setColor(165, 0, 255);
		graphics.drawLine(mpX, mpY, mpX + mpWidth, mpY);
		graphics.setColor(185, 80, 250);
		graphics.drawLine(mpX, mpY + 1, mpX + mpWidth, mpY + 1);
		graphics.setColor(225, 180, 250);
		graphics.drawLine(mpX, mpY + 2, mpX + mpWidth, mpY + 2);
		graphics.setColor(185, 80, 250);
		graphics.drawLine(mpX, mpY + 3, mpX + mpWidth, mpY + 3);
		graphics.setColor(80, 0, 125);
		graphics.drawLine(mpX, mpY + 4, mpX + mpWidth, mpY + 4);
		graphics.setColor(color);
	}

	private void drawLogo(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		// The logo image is loaded once. A load failure is ignored and logoImage stays null.
		if (this.logoImage == null) {
			try {
				this.logoImage = Image.createImage("/res/Mbox-lcon.png");
			} catch (Exception e) {
			}
		}

		graphics.drawImage(this.logoImage, 0, 0, 20);
		graphics.drawImage(this.resources.loadImage(15), canvas.getWidth() / 2, canvas.getHeight() / 2, 2 | 1);
		graphics.setFont(Font.getFont(0, 0, 8));
		graphics.setColor(0);
		graphics.drawString("\u6309\u4efb\u610f\u952e\u8fdb\u5165", 88, 200, 32 | 1);
	}

	/**
	 * Staged reveal: title and subtitle at once, the emblem from frame 10, and the figures with
	 * the blinking prompt from frame 20.
	 */
	private void drawTitleScreen(Graphics graphics) {
		graphics.setColor(13, 144, 205);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		GraphicsUtil.drawImageClipped(this.resources.loadImage(2), graphics, 18, 11, 0, 0, 145, 49, 20);
		GraphicsUtil.drawImageClipped(this.resources.loadImage(2), graphics, 40, 70, 0, 49, 97, 23, 20);
		if (this.titleTick >= 10) {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(2), graphics, 75, 48, 97, 49, 26, 26, 20);
			++this.titleTick;
			if (this.titleTick >= 20) {
				this.drawTitleFigures(graphics);
				this.drawBlinkPrompt(graphics);
			}
		} else {
			++this.titleTick;
		}

		// Moves the origin to y 193 for the 15-pixel black soft-key bar along the bottom.
		graphics.translate(0 - graphics.getTranslateX(), 193 - graphics.getTranslateY());
		graphics.setColor(0);
		graphics.fillRect(0, 0, canvas.getWidth(), 15);
		graphics.setColor(250, 200, 75);
		graphics.setFont(Font.getFont(0, 0, 8));
		graphics.drawString("\u83dc\u5355", 3, 0, 20);
	}

	private void drawTitleFigures(Graphics graphics) {
		GraphicsUtil.drawImageClipped(this.resources.loadImage(5), graphics, 40, 120, 60, 0, 20, 40, 20);
		GraphicsUtil.drawImageClipped(this.resources.loadImage(5), graphics, 59, 105, 40, 0, 20, 40, 20);
		GraphicsUtil.drawImageClipped(this.resources.loadImage(5), graphics, 78, 95, 20, 0, 20, 40, 20);
		GraphicsUtil.drawImageClipped(this.resources.loadImage(5), graphics, 97, 105, 80, 0, 20, 40, 20);
		GraphicsUtil.drawImageClipped(this.resources.loadImage(5), graphics, 116, 120, 100, 0, 20, 40, 20);
		GraphicsUtil.drawImageClipped(this.resources.loadImage(11), graphics, 78, 136, 25, 0, 20, 40, 20);
	}

	private void drawBlinkPrompt(Graphics graphics) {
		++this.blinkTick;
		if (this.blinkTick % 5 == 0) {
			this.blinkOn = !this.blinkOn;
		}

		if (this.blinkOn) {
			graphics.setFont(Font.getFont(0, 0, 0));
			graphics.setColor(250, 200, 75);
			graphics.drawString("\u6309\u4efb\u610f\u952e\u8fdb\u5165", 88, 185, 32 | 1);
		}
	}

	/**
	 * Main menu over the title art. The list is drawn only while inMenu is set, which
	 * setScene(MAIN_MENU) does.
	 */
	private void drawTitleMenu(Graphics graphics) {
		String[] items = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u97f3\u6548 / \u5f00",
				"\u83b7\u53d6\u5e2e\u52a9", "\u9000\u51fa\u7a0b\u5e8f"};
		if (this.soundOn) {
			items[2] = "\u97f3\u6548 / \u5f00";
		} else {
			items[2] = "\u97f3\u6548 / \u5173";
		}

		graphics.setColor(13, 144, 205);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		GraphicsUtil.drawImageClipped(this.resources.loadImage(2), graphics, 18, 11, 0, 0, 145, 49, 20);
		GraphicsUtil.drawImageClipped(this.resources.loadImage(2), graphics, 41, 68, 0, 49, 97, 23, 20);
		GraphicsUtil.drawImageClipped(this.resources.loadImage(2), graphics, 75, 46, 97, 49, 26, 26, 20);
		this.drawTitleFigures(graphics);
		if (inMenu) {
			this.drawScrollMenu(graphics, items, 2, 55, 115, 5);
		}

		graphics.translate(0 - graphics.getTranslateX(), 193 - graphics.getTranslateY());
		graphics.setColor(0);
		graphics.fillRect(0, 0, canvas.getWidth(), 15);
		graphics.setColor(250, 200, 75);
		if (inMenu) {
			graphics.drawString("\u786e\u8ba4", 3, 0, 20);
		}

		graphics.drawString("\u8fd4\u56de", 148, 0, 20);
	}

	/**
	 * Draws one 66×16 menu button from image 1 at source 0,94, with its label inset 8,2.
	 */
	private void drawMenuItem(Image image, int x, int y, String text, Graphics graphics) {
		GraphicsUtil.drawImageClipped(image, graphics, x, y, 0, 94, 66, 16, 16 | 4);
		graphics.drawString(text, x + 8, y + 2, 20);
	}

	/**
	 * Slides the first entries in, 3 pixels per frame, until menuScroll reaches 36. After that it
	 * shows three rows starting at menuCursor with blinking arrows above and below. The sound
	 * entry's label is rewritten from soundOn.
	 */
	private void drawScrollMenu(Graphics graphics, String[] items, int soundIndex, int x, int y, int blinkPeriod) {
		if (this.soundOn) {
			items[soundIndex] = "\u97f3\u6548 / \u5f00";
		} else {
			items[soundIndex] = "\u97f3\u6548 / \u5173";
		}

		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int translateX = graphics.getTranslateX();
		int translateY = graphics.getTranslateY();
		graphics.translate(x - translateX, y - translateY);
		// The clip reaches 12 pixels above the origin so the upper arrow, drawn at y -10 or -12,
		// stays visible.
		graphics.setClip(0, -12, 66, 18 * items.length + 50);
		graphics.setColor(0);
		// the first three entries slide in before the menu becomes interactive
		if (this.menuScroll < 36) {
			this.drawMenuItem(this.resources.loadImage(1), 0, 0, items[0], graphics);
			// Entry 1 slides from y 0 to 18 in six frames, then entry 2 slides from 18 to 36.
			// Entry 0 stays at the top the whole time.
			if (this.menuScroll < 18) {
				this.drawMenuItem(this.resources.loadImage(1), 0, this.menuScroll, items[1], graphics);
				this.menuScroll += 3;
			}

			if (this.menuScroll >= 18) {
				this.drawMenuItem(this.resources.loadImage(1), 0, 18, items[1], graphics);
				if (this.menuScroll <= 36) {
					this.drawMenuItem(this.resources.loadImage(1), 0, this.menuScroll, items[2], graphics);
					this.menuScroll += 3;
				}
			}

			if (this.menuScroll >= 36) {
				this.drawMenuItem(this.resources.loadImage(1), 0, 36, items[2], graphics);
			}
		} else {
			// The arrows bob by two pixels each time blinkTick wraps to 0, so a period of 5 or 6
			// sets the pace.
			if (this.blinkTick % blinkPeriod == 0) {
				this.blinkOn = !this.blinkOn;
			}

			if (this.blinkOn) {
				GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 27, -10, 64, 78, 12, 8, 20);
				GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 27, 54, 76, 78, 12, 8, 20);
			} else {
				GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 27, -12, 64, 78, 12, 8, 20);
				GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 27, 56, 76, 78, 12, 8, 20);
			}

			this.blinkTick = (byte) (++this.blinkTick % blinkPeriod);

			for (int row = 0; row < 3; ++row) {
				if (row == 0) {
					graphics.setColor(250, 200, 75);
				} else {
					graphics.setColor(0, 0, 0);
				}

				// Row 0 is the selected entry, and the next two follow with wraparound. With six
				// entries and cursor 5, rows show entries 5, 0 and 1.
				this.drawMenuItem(this.resources.loadImage(1), 0, 0 + 18 * row, items[(this.menuCursor + row) % items.length], graphics);
			}
		}

		graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Status screen: level, HP and gold, then three stat values with arrow pairs (highlighted on
	 * the selected stat), experience, five equipment slots and any set bonus.
	 */
	private void drawStatus(Graphics graphics) {
		drawFrameBorder(graphics);
		drawSoftKeys(graphics, null, "\u8fd4\u56de", (byte) 2);
		int translateX = graphics.getTranslateX();
		int translateY = graphics.getTranslateY();
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.translate(0 - translateX, 0 - translateY);
		graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		GraphicsUtil.drawImageClipped(this.resources.loadImage(3), graphics, 20, 25, 140, 0, 28, 28, 20);
		graphics.setColor(0);
		graphics.drawString("\u7b49\u7ea7\uff1a", 60, 10, 20);
		graphics.drawString(player.level + "", 105, 10, 20);
		// Unspent points blink green on one frame in three.
		if (player.freePoints > 0) {
			if (this.pointBlink % 3 == 0) {
				graphics.setColor(65280);
			} else {
				graphics.setColor(0);
			}

			graphics.drawString(player.freePoints + "", 145, 10, 20);
			graphics.setColor(0);
			this.pointBlink = (byte) (++this.pointBlink % 3);
		}

		graphics.drawString("\u751f\u547d\uff1a", 60, 25, 20);
		graphics.drawString(player.hp + "/" + player.maxHp, 105, 25, 20);
		graphics.drawString("\u91d1\u94b1\uff1a", 60, 40, 20);
		graphics.drawString(player.gold + "", 105, 40, 20);
		graphics.drawString("\u653b", 11, 60, 20);
		graphics.drawString(player.getAttack() + "", 27, 60, 20);
		if (this.statCursor != 0) {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 45, 58, 64, 86, 12, 8, 20);
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 45, 67, 76, 86, 12, 8, 20);
		} else {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 45, 58, 64, 78, 12, 8, 20);
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 45, 67, 76, 78, 12, 8, 20);
		}

		graphics.drawString("\u9632", 64, 60, 20);
		graphics.drawString(player.getDefense() + "", 80, 60, 20);
		if (this.statCursor != 1) {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 99, 58, 64, 86, 12, 8, 20);
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 99, 67, 76, 86, 12, 8, 20);
		} else {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 99, 58, 64, 78, 12, 8, 20);
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 99, 67, 76, 78, 12, 8, 20);
		}

		graphics.drawString("\u7075", 117, 60, 20);
		graphics.drawString("" + (player.baseMaxMp + player.setBonusMp), 133, 60, 20);
		if (this.statCursor != 2) {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 153, 58, 64, 86, 12, 8, 20);
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 153, 67, 76, 86, 12, 8, 20);
		} else {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 153, 58, 64, 78, 12, 8, 20);
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 153, 67, 76, 78, 12, 8, 20);
		}

		graphics.drawString("\u7ecf\u9a8c", 11, 81, 20);
		// The experience target comes from EXP_TABLE row 0 at level + 1. From level 12 a fixed
		// full value is shown.
		if (player.level < 12) {
			graphics.drawString(player.exp + "/" + Hero2.EXP_TABLE[0][player.level + 1], 54, 81, 20);
		} else {
			graphics.drawString("2900/2900", 54, 81, 20);
		}

		graphics.setColor(0);
		// Each empty equipment slot falls back to a default name. A filled slot shows its title,
		// an icon and the +amount.
		if (player.headgear != null) {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 115, 105, 76, 94, 10, 10, 20);
			graphics.drawString("\u5934\u6234\uff1a" + player.headgear.title, 11, 103, 20);
			graphics.drawString("+" + player.headgear.amount, 130, 105, 20);
		} else {
			graphics.drawString("\u5934\u6234\uff1a\u5e73\u6c11\u51a0", 11, 103, 20);
		}

		if (player.armor != null) {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 115, 120, 76, 94, 10, 10, 20);
			graphics.drawString("\u8eab\u7a7f\uff1a" + player.armor.title, 11, 118, 20);
			graphics.drawString("+" + player.armor.amount, 130, 120, 20);
		} else {
			graphics.drawString("\u8eab\u7a7f\uff1a\u5e73\u6c11\u888d", 11, 118, 20);
		}

		if (player.weapon != null) {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 115, 135, 66, 94, 10, 10, 20);
			graphics.drawString("\u624b\u6301\uff1a" + player.weapon.title, 11, 133, 20);
			graphics.drawString("+" + player.weapon.amount, 130, 135, 20);
		} else {
			graphics.drawString("\u624b\u6301\uff1a\u5e73\u6c11\u5251", 11, 133, 20);
		}

		if (player.belt != null) {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 115, 150, 76, 94, 10, 10, 20);
			graphics.drawString("\u8170\u7cfb\uff1a" + player.belt.title, 11, 148, 20);
			graphics.drawString("+" + player.belt.amount, 130, 150, 20);
		} else {
			graphics.drawString("\u8170\u7cfb\uff1a\u5e73\u6c11\u8170\u5e26", 11, 148, 20);
		}

		if (player.boots != null) {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 115, 165, 76, 94, 10, 10, 20);
			graphics.drawString("\u811a\u8e0f\uff1a" + player.boots.title, 11, 163, 20);
			graphics.drawString("+" + player.boots.amount, 130, 165, 20);
		} else {
			graphics.drawString("\u811a\u8e0f\uff1a\u5e73\u6c11\u978b", 11, 163, 20);
		}

		if (player.setBonusAttack > 0) {
			graphics.setColor(220, 155, 0);
			graphics.drawString("\u5957\u88c5\u5c5e\u6027\uff1a\u653b+" + player.setBonusAttack + " \u7075+" + player.setBonusMp, 11, 180, 20);
		}

		graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Shows the accepted name in a framed field. The left label changes once a name exists,
	 * because confirming then moves on.
	 */
	private void drawNameInput(Graphics graphics) {
		drawFrameBorder(graphics);
		if (playerName != null) {
			drawSoftKeys(graphics, "\u786e\u5b9a", "\u53d6\u6d88", (byte) 3);
		} else {
			drawSoftKeys(graphics, "\u8f93\u5165", "\u53d6\u6d88", (byte) 3);
		}

		graphics.setColor(0);
		graphics.drawString("\u5ba2\u5b98\uff0c\u8bf7\u8f93\u5165\u4f60\u7684\u5927\u540d\uff1a", 20, 15, 20);
		graphics.setColor(0, 35, 170);
		graphics.drawLine(21, 43, 154, 43);
		graphics.drawLine(21, 62, 154, 62);
		graphics.drawLine(19, 45, 19, 60);
		graphics.drawLine(156, 45, 156, 60);
		graphics.fillRect(20, 44, 1, 1);
		graphics.fillRect(155, 44, 1, 1);
		graphics.fillRect(20, 61, 1, 1);
		graphics.fillRect(155, 61, 1, 1);
		graphics.setColor(190, 230, 245);
		graphics.drawLine(21, 44, 154, 44);
		graphics.drawLine(21, 61, 154, 61);
		graphics.drawLine(20, 45, 20, 60);
		graphics.drawLine(155, 45, 155, 60);
		if (playerName != null) {
			graphics.setColor(0);
			graphics.drawString(playerName, 23, 47, 20);
		}
	}

	/**
	 * Lists experience, gold and up to seven reward rows from itemScroll.
	 */
	private void drawBattleResult(Graphics graphics) {
		drawFrameBorder(graphics);
		graphics.setColor(0, 35, 170);
		graphics.drawString("\u6218\u679c\u7edf\u8ba1", 88, 20, 32 | 1);
		graphics.setColor(0);
		graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c\uff1a", 15, 30, 20);
		graphics.drawString("" + this.totalExp, 107, 30, 20);
		graphics.drawString("\u83b7\u5f97\u91d1\u94b1\uff1a", 15, 45, 20);
		graphics.drawString("" + this.totalGold, 107, 45, 20);
		graphics.drawString("\u83b7\u5f97\u7269\u54c1\uff1a", 15, 60, 20);
		int shown = 0;

		// Up to 7 reward rows are listed from itemScroll, the same window that handleBattleResultKey
		// scrolls.
		for (int row = this.itemScroll; row < this.rewardItems.size() && shown < 7; row++, shown++) {
			Actor stack = (Actor) this.rewardItems.elementAt(row);
			graphics.drawString(stack.item.title, 30, 75 + shown * 15, 20);
			graphics.drawString(stack.count + "", 107, 75 + shown * 15, 20);
		}
	}

	private void drawReviveScreen(Graphics graphics) {
		drawFrameBorder(graphics);
		drawSoftKeys(graphics, "", "\u7ee7\u7eed", (byte) 2);
		graphics.drawString("\u82f1\u96c4\uff1a", 10, 10, 20);
		graphics.drawString("\u7f3a\u80f3\u818a\u3001\u5c11\u817f\uff1f", 88, 73, 32 | 1);
		graphics.drawString("\u6ca1\u4ec0\u4e48\uff01", 88, 88, 32 | 1);
		graphics.drawString("\u4e00\u8fb9\u53d7\u4f24\uff0c", 88, 103, 32 | 1);
		graphics.drawString("\u4e00\u8fb9\u575a\u5f3a\u3002", 88, 118, 32 | 1);
		graphics.drawString("\u5e0c\u671b\u5728\u524d\u65b9\u3002", 88, 133, 32 | 1);
	}

	/**
	 * Clears the whole screen to the light panel colour and draws the double rounded border. The
	 * caller's translation, clip and colour are restored afterwards.
	 */
	public static void drawFrameBorder(Graphics graphics) {
		int translateX = graphics.getTranslateX();
		int translateY = graphics.getTranslateY();
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int color = graphics.getColor();
		graphics.translate(0 - translateX, 0 - translateY);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(135, 235, 255);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(0, 35, 170);
		graphics.drawLine(4, 2, 171, 2);
		graphics.drawLine(4, 205, 171, 205);
		graphics.drawLine(2, 4, 2, 203);
		graphics.drawLine(173, 4, 173, 203);
		graphics.fillRect(3, 3, 1, 1);
		graphics.fillRect(172, 3, 1, 1);
		graphics.fillRect(3, 204, 1, 1);
		graphics.fillRect(172, 204, 1, 1);
		graphics.setColor(190, 230, 245);
		graphics.drawLine(4, 3, 171, 3);
		graphics.drawLine(4, 204, 171, 204);
		graphics.drawLine(3, 4, 3, 203);
		graphics.drawLine(172, 4, 172, 203);
		graphics.setColor(40, 124, 202);
		graphics.drawRect(4, 4, 167, 199);
		graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(color);
	}

	/**
	 * Draws soft-key labels at the bottom corners. Bit 1 of mask draws the left label and bit 2
	 * the right, so 3 draws both.
	 */
	public static void drawSoftKeys(Graphics graphics, String left, String right, byte mask) {
		int translateX = graphics.getTranslateX();
		int translateY = graphics.getTranslateY();
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.translate(0 - translateX, 0 - translateY);
		graphics.setClip(0, 180, 176, 28);
		if ((mask & 1) == 1) {
			graphics.setColor(0, 35, 170);
			graphics.drawLine(7, 186, 35, 186);
			graphics.drawLine(7, 201, 35, 201);
			graphics.drawLine(6, 187, 6, 200);
			graphics.drawLine(36, 187, 36, 200);
			graphics.setColor(190, 230, 245);
			graphics.drawRect(7, 187, 28, 13);
			graphics.setColor(0);
			graphics.drawString(left, 9, 188, 20);
		}

		if ((mask & 2) == 2) {
			graphics.setColor(0, 35, 170);
			graphics.drawLine(140, 186, 168, 186);
			graphics.drawLine(140, 201, 168, 201);
			graphics.drawLine(139, 187, 139, 200);
			graphics.drawLine(169, 187, 169, 200);
			graphics.setColor(190, 230, 245);
			graphics.drawRect(140, 187, 28, 13);
			graphics.setColor(0);
			graphics.drawString(right, 142, 188, 20);
		}

		graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws the up (bit 1) and down (bit 2) arrows at the bottom centre, taken from image 1.
	 */
	public static void drawSoftIcons(Graphics graphics, byte mask) {
		int translateX = graphics.getTranslateX();
		int translateY = graphics.getTranslateY();
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.translate(0 - translateX, 0 - translateY);
		graphics.setClip(0, 0, 176, 208);
		if ((mask & 1) == 1) {
			GraphicsUtil.drawImageClipped(GameData.getInstance().loadImage(1), graphics, 82, 185, 64, 78, 12, 8, 20);
		}

		if ((mask & 2) == 2) {
			GraphicsUtil.drawImageClipped(GameData.getInstance().loadImage(1), graphics, 82, 194, 76, 78, 12, 8, 20);
		}

		graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws the map view, or the saved backBuffer with the pause menu over it, then the compass
	 * and the soft-key bar. In DIALOG it stops after the map so drawDialog can cover the bottom.
	 */
	private void drawGameScreen(Graphics graphics) {
		graphics.fillRect(0, 0, 176, 208);
		// The first live map draw after a new game turns palaceQueued into enteringPalace.
		if (!inMenu) {
			if (this.palaceQueued) {
				this.palaceQueued = false;
				this.enteringPalace = true;
			}

			gameMap.render(graphics, 0, 0);
		}

		// The menu draws over the copy saved by handleMapKey, not the live map.
		if (inMenu && GameState.getCurrentState() == GameState.MAP) {
			graphics.drawImage(this.backBuffer, 0, 0, 20);
			this.drawScrollMenu(graphics,
					new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u5b58\u5165\u6863\u6848", "\u83b7\u53d6\u5e2e\u52a9",
							"\u97f3\u6548/\u5f00", "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"}, 3, 55, 65, 6);
		}

		if (GameState.DIALOG == GameState.getCurrentState()) {
			return;
		}

		// compass in the top right corner
		graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
		// Small compass in the top-right corner, drawn from outlined triangles and quads, with its
		// label beside it.
		graphics.setColor(0);
		this.drawTriangleOutline(graphics, 145, 21, 154, 21, 154, 30);
		this.drawTriangleOutline(graphics, 149, 23, 152, 23, 152, 26);
		this.drawQuadOutline(graphics, 148, 24, 151, 27, 148, 30, 145, 27);
		this.drawQuadOutline(graphics, 148, 26, 149, 27, 148, 28, 147, 27);
		graphics.setColor(255, 255, 255);
		this.drawQuadOutline(graphics, 148, 25, 150, 27, 148, 29, 146, 27);
		this.drawTriangleOutline(graphics, 147, 22, 153, 22, 153, 28);
		GraphicsUtil.drawOutlinedString(graphics, "\u5317", 16777215, 0, 157, 7, 20);
		// Moves to y 193 for the soft-key bar, whose labels depend on whether the pause menu is
		// open.
		graphics.translate(0 - graphics.getTranslateX(), 193 - graphics.getTranslateY());
		graphics.setColor(0);
		graphics.fillRect(0, 0, canvas.getWidth(), 15);
		graphics.setColor(250, 200, 75);
		if (!inMenu) {
			graphics.drawString("\u83dc\u5355", 3, 0, 20);
		} else {
			graphics.drawString("\u786e\u8ba4", 3, 0, 20);
			graphics.drawString("\u8fd4\u56de", 148, 0, 20);
		}
	}

	private void drawTriangleOutline(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x1, y1, x3, y3);
		graphics.drawLine(x2, y2, x3, y3);
	}

	private void drawQuadOutline(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x2, y2, x3, y3);
		graphics.drawLine(x3, y3, x4, y4);
		graphics.drawLine(x4, y4, x1, y1);
	}

	/**
	 * Black screen with a centred loading caption at the bottom.
	 */
	private void drawLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(255, 255, 255);
		graphics.drawString("\u5730\u56fe\u52a0\u8f7d\u4e2d......", 88, 200, 32 | 1);
	}

	/**
	 * Battle scene: map backdrop, ground strip, target marker, player, enemies with stun labels,
	 * the skill effect, the HUD and, when open, the skill list.
	 */
	private void drawBattle(Graphics graphics) {
		graphics.drawImage(this.backBuffer, 0, 0, 20);

		// Tiles one 2-pixel row of image 1 down 86 rows (y 0 to 171), using source row 36 on map 5
		// and 34 elsewhere.
		for (int row = 0; row < 86; ++row) {
			int sourceY;
			if (player.mapId == 5) {
				sourceY = 36;
			} else {
				sourceY = 34;
			}

			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 0, 0 + row * 2, 0, sourceY, 176, 2, 20);
		}

		if (this.selectingTarget) {
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, this.targetEnemy.getBounds().x + 3,
					this.targetEnemy.getBounds().y - 13, 86, 78, 14, 8, 20);
			graphics.setColor(255, 0, 0);
			// The target's health bar is 20 pixels at full health. Example: 15 of 60 gives 5
			// pixels.
			graphics.fillRect(this.targetEnemy.getBounds().x, this.targetEnemy.getBounds().y + 42,
					this.targetEnemy.health * 20 / this.targetEnemy.stats.maxHealth, 2);
		}

		player.draw(graphics);
		Hero[] sprites = this.heroFactory.getVisibleSprites();
		if (sprites != null) {
			for (int i = 0; i < sprites.length; ++i) {
				sprites[i].draw(graphics);
				if (sprites[i].stunTurns > 0) {
					graphics.setColor(255, 255, 255);
					graphics.drawString("\u7729\u6655", sprites[i].getBounds().x + 10, sprites[i].getBounds().y + 3, 32 | 1);
				}
			}
		}

		if (this.castingSkill && this.skillImage != null) {
			graphics.drawImage(this.skillImage, this.skillX, this.skillY, 20);
		}

		this.drawBattleHud(graphics);
		if (inMenu) {
			String[] names = new String[3];

			for (int i = 0; i < 3; ++i) {
				names[i] = player.skillNames[i];
			}

			// Skills not yet reached are shown under one placeholder label, using the same
			// thresholds (3, 6, 8) that handleBattleResultKey announces.
			if (player.level < 8) {
				names[2] = "\u672a\u4e60\u5f97";
				if (player.level < 6) {
					names[1] = "\u672a\u4e60\u5f97";
					if (player.level < 3) {
						names[0] = "\u672a\u4e60\u5f97";
					}
				}
			}

			// Places the skill list at x 21, y 168 + 21 - 36 = 153, just above the HUD.
			this.drawMenuList(ORIGIN + 21, HUD_TOP + 21 - 36, names, graphics);
		}
	}

	/**
	 * Draws a damage or heal number that rises 5 pixels per step, up to 25 at step 4. Gains are
	 * green with a plus sign, losses red with a minus sign, and the caller's colour is restored.
	 */
	public static void drawFloatingNumber(Graphics graphics, short value, int x, int y, boolean gain, short step) {
		int textY = y;
		int color = graphics.getColor();
		switch (step) {
		case 0:
			textY -= 5;
			break;
		case 1:
			textY -= 10;
			break;
		case 2:
			textY -= 15;
			break;
		case 3:
			textY -= 20;
			break;
		case 4:
			textY -= 25;
			break;
		default:
			break;
		}

		if (gain) {
			graphics.setColor(0, 255, 0);
			graphics.drawString("+" + value, x, textY, 20);
		} else {
			graphics.setColor(255, 0, 0);
			graphics.drawString("-" + value, x, textY, 20);
		}

		graphics.setColor(color);
	}

	/**
	 * HUD strip with the highlighted command icon placed in its 2×2 cell, the command label, the
	 * HP and MP numbers, and 50-pixel bars.
	 */
	private void drawBattleHud(Graphics graphics) {
		GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 0, HUD_TOP, 0, 38, 176, 40, 20);
		String label = null;
		switch (this.battleCursor) {
		case 0:
			label = "\u653b\u51fb";
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 5, 171, 0, 78, 16, 16, 16 | 4);
			break;
		case 1:
			label = "\u9053\u5177";
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 23, 171, 16, 78, 16, 16, 16 | 4);
			break;
		case 2:
			label = "\u9b54\u6cd5";
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 5, 189, 32, 78, 16, 16, 16 | 4);
			break;
		case 3:
			label = "\u9003\u8dd1";
			GraphicsUtil.drawImageClipped(this.resources.loadImage(1), graphics, 23, 189, 48, 78, 16, 16, 16 | 4);
			break;
		default:
			break;
		}

		graphics.setColor(255, 0, 0);
		GraphicsUtil.drawOutlinedString(graphics, label, 16777215, 0, 3, 153, 20);
		graphics.setColor(0);
		graphics.drawString(player.hp + "/" + player.maxHp, 60, 175, 16 | 4);
		graphics.drawString(player.mp + "/" + (player.baseMaxMp + player.setBonusMp), 60, 193, 16 | 4);
		int color = graphics.getColor();
		int hpFill = player.hp * 50 / player.maxHp;
		int hpWidth = hpFill <= 0 ? 0 : hpFill;
		graphics.setColor(255, 0, 0);
		graphics.drawLine(116, 178, 116 + hpWidth, 178);
		graphics.setColor(245, 65, 65);
		graphics.drawLine(116, 179, 116 + hpWidth, 179);
		graphics.setColor(235, 160, 160);
		graphics.drawLine(116, 180, 116 + hpWidth, 180);
		graphics.setColor(245, 65, 65);
		graphics.drawLine(116, 181, 116 + hpWidth, 181);
		graphics.setColor(120, 0, 0);
		graphics.drawLine(116, 182, 116 + hpWidth, 182);
		int mpWidth = player.mp * 50 / (player.baseMaxMp + player.setBonusMp);
		graphics.setColor(165, 0, 255);
		graphics.drawLine(116, 196, 116 + mpWidth, 196);
		graphics.setColor(185, 80, 250);
		graphics.drawLine(116, 197, 116 + mpWidth, 197);
		graphics.setColor(225, 180, 250);
		graphics.drawLine(116, 198, 116 + mpWidth, 198);
		graphics.setColor(185, 80, 250);
		graphics.drawLine(116, 199, 116 + mpWidth, 199);
		graphics.setColor(80, 0, 125);
		graphics.drawLine(116, 200, 116 + mpWidth, 200);
		graphics.setColor(color);
	}

	private void drawPause(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		graphics.setColor(0);
		graphics.drawString("pause", 120, 120, 4 | 16);
	}

	/**
	 * Key presses go straight to the state dispatcher. Touch and release events are not used.
	 */
	protected void onPress(int keyCode, int action) {
		this.handleKey(keyCode, action);
	}

	protected void onTouch(int keyCode, int action) {
	}

	protected void onRelease(int keyCode, int action) {
	}

	/**
	 * Looks up the cell one step ahead in the collision grid. -1 and off-grid cells block the
	 * step; any other value goes to triggerTile, and 0 there does nothing, so the step goes ahead.
	 */
	public void checkTileAhead(int x, int y, int direction) {
		byte[] tile = GameMap.offsetTile(x, y, direction);
		// tile[0] is the column, checked against 22, and tile[1] is the row, checked against 44.
		if (tile[0] < GameMap.collision[0].length && tile[1] < GameMap.collision.length && tile[0] >= 0 && tile[1] >= 0) {
			byte event = GameMap.collision[tile[1]][tile[0]];
			if (event == -1) {
				player.walkStep = -1;
				return;
			}

			this.triggerTile(event);
			return;
		}

		player.walkStep = -1;
		player.setFrame(player.animFrame * 3 + 1);
	}

	/**
	 * Positive cells go to handleTileEvent. Negative cells are negated in triggerEvent, so a -24
	 * cell runs case 24.
	 */
	public void triggerTile(byte event) {
		if (event > 0) {
			this.handleTileEvent(event);
		} else if (event < 0) {
			this.triggerEvent(event);
		}
	}

	/**
	 * Stops the walk and clears the canvas's held and repeating flags, so a step does not carry on
	 * after an event changes scene. It also asks for a redraw.
	 */
	private void resetTurn() {
		player.walkStep = -1;
		canvas.keyHeld = false;
		canvas.repeating = false;
		player.setFrame(player.animFrame * 3 + 1);
		this.sceneChanged = true;
	}

	/**
	 * Cases 2 to 9 are chance encounters on each step, 10 to 23 change maps (10 to 13 are blocked
	 * during the final battle), 24 is the gift, 100 to 110 are NPC dialogs, and 111 opens the
	 * shop.
	 */
	private void triggerEvent(byte event) {
		switch (-event) {
		case 2:
			// rollChance(8) succeeds on 9 of its 100 values, because rollChance compares with <=.
			if (rollChance(8)) {
				this.resetTurn();
				this.heroFactory.reset();
				this.setScene(GameState.BATTLE);
				this.targetEnemy = this.heroFactory.createSprite(1, StoryData.enemyPosition[0], StoryData.enemyPosition[1]);
				this.showMessage("\u96ea\u5996\u51fa\u73b0", 10, true);
			}
			break;
		case 3:
			if (rollChance(5)) {
				this.resetTurn();
				// The roll is non-negative after the shift. Below 800 is a fight (80%), 800 to 899
				// is treasure, and the rest halves HP and MP.
				int roll = (this.encounterRandom.nextInt() >>> 1) % 1000;
				if (roll < 800) {
					this.heroFactory.reset();
					this.setScene(GameState.BATTLE);
					this.targetEnemy = this.heroFactory.createSprite(2, StoryData.enemyPosition[0], StoryData.enemyPosition[1]);
					this.showMessage("\u73af\u72d7\u51fa\u73b0", 10, true);
					break;
				}

				if (roll >= 800 && roll < 900) {
					// Treasure is 200 plus 0 to 100 gold.
					int found = 200 + (this.encounterRandom.nextInt() >>> 1) % 101;
					player.gold += found;
					this.showMessage("\u9047\u5230\u5b9d\u85cf,\u5f97\u91d1\u94b1" + found, -1, true);
					break;
				}

				// HP is halved but kept at least 1. For example 7 becomes 3, and 1 becomes 0 and
				// is set back to 1.
				player.hp >>= 1;
				player.hp = player.hp <= 0 ? (short) 1 : player.hp;
				player.mp >>= 1;
				this.showMessage("\u906d\u96f7\u5288,HP\u548cMP\u503c\u51cf\u534a", -1, true);
			}
			break;
		case 4:
			if (rollChance(10)) {
				this.resetTurn();
				int roll = (this.encounterRandom.nextInt() >>> 1) % 1000;
				if (roll < 800) {
					this.heroFactory.reset();
					this.setScene(GameState.BATTLE);
					this.targetEnemy = this.heroFactory.createSprite(4, StoryData.enemyPosition[0], StoryData.enemyPosition[1]);
					this.showMessage("\u538c\u706b\u51fa\u73b0", 10, true);
					break;
				}

				if (roll >= 800 && roll < 900) {
					int found = 200 + (this.encounterRandom.nextInt() >>> 1) % 101;
					player.gold += found;
					this.showMessage("\u9047\u5230\u5b9d\u85cf,\u5f97\u91d1\u94b1" + found, -1, true);
					break;
				}

				player.hp >>= 1;
				player.hp = player.hp <= 0 ? (short) 1 : player.hp;
				player.mp >>= 1;
				this.showMessage("\u906d\u96f7\u5288,HP\u548cMP\u503c\u51cf\u534a", -1, true);
			}
			break;
		case 5:
			if (rollChance(12)) {
				this.resetTurn();
				this.heroFactory.reset();
				this.setScene(GameState.BATTLE);
				this.targetEnemy = this.heroFactory.createSprite(3, StoryData.enemyPosition[0], StoryData.enemyPosition[1]);
				this.showMessage("\u6811\u7cbe\u51fa\u73b0", 10, true);
			}
			break;
		case 6:
			if (rollChance(12)) {
				this.resetTurn();
				this.heroFactory.reset();
				this.setScene(GameState.BATTLE);
				// Two-enemy encounters place the first enemy at firstEnemyPosition and the second
				// at secondEnemyPosition. targetEnemy is set to the first.
				this.targetEnemy = this.heroFactory.createSprite(2, StoryData.firstEnemyPosition[0], StoryData.firstEnemyPosition[1]);
				this.heroFactory.createSprite(1, StoryData.secondEnemyPosition[0], StoryData.secondEnemyPosition[1]);
				this.showMessage("\u96ea\u5996\u3001\u73af\u72d7\u51fa\u73b0", 10, true);
			}
			break;
		case 7:
			if (rollChance(12)) {
				this.resetTurn();
				this.heroFactory.reset();
				this.setScene(GameState.BATTLE);
				this.targetEnemy = this.heroFactory.createSprite(1, StoryData.firstEnemyPosition[0], StoryData.firstEnemyPosition[1]);
				this.heroFactory.createSprite(4, StoryData.secondEnemyPosition[0], StoryData.secondEnemyPosition[1]);
				this.showMessage("\u538c\u706b\u3001\u96ea\u5996\u51fa\u73b0", 10, true);
			}
			break;
		case 8:
			if (rollChance(15)) {
				this.resetTurn();
				this.heroFactory.reset();
				this.setScene(GameState.BATTLE);
				this.targetEnemy = this.heroFactory.createSprite(5, StoryData.enemyPosition[0], StoryData.enemyPosition[1]);
				this.showMessage("\u9053\u58eb\u51fa\u73b0", 10, true);
			}

			// The taoist flag is set on every step onto this tile, whether or not the roll starts
			// a fight.
			player.foughtTaoist = true;
			break;
		case 9:
			if (rollChance(15)) {
				this.resetTurn();
				this.heroFactory.reset();
				this.setScene(GameState.BATTLE);
				this.targetEnemy = this.heroFactory.createSprite(6, StoryData.enemyPosition[0], StoryData.enemyPosition[1]);
				this.showMessage("\u529f\u592b\u4e0d\u9519\n\u6148\u822a\u9053\u4eba\u51fa\u73b0", 10, true);
				// Marks the fight so a win leads to the ending and a loss to game over.
				this.masterFight = true;
			}
			break;
		case 10:
			// The four exits out of the palace grounds are blocked once the final battle has
			// begun.
			if (!player.inFinalBattle) {
				this.resetTurn();
				this.setScene(GameState.LOADING);
				gameMap.enterMap(1, player, 350, 330, 3);
			}
			break;
		case 11:
			if (!player.inFinalBattle) {
				this.resetTurn();
				this.setScene(GameState.LOADING);
				gameMap.enterMap(3, player, 320, 20, 2);
			}
			break;
		case 12:
			if (!player.inFinalBattle) {
				this.resetTurn();
				this.setScene(GameState.LOADING);
				gameMap.enterMap(2, player, 40, 320, 0);
			}
			break;
		case 13:
			if (!player.inFinalBattle) {
				this.resetTurn();
				this.showMessage("\u672c\u96c6\u4e2d,\u5f1f\u5b50\u4e0d\u5f97\u4e0b\u5c71", -1, true);
			}
			break;
		case 14:
			this.resetTurn();
			this.setScene(GameState.LOADING);
			gameMap.enterMap(5, player, 40, 320, 0);
			break;
		case 15:
			this.resetTurn();
			this.setScene(GameState.LOADING);
			gameMap.enterMap(1, player, 40, 340, 0);
			break;
		case 16:
			this.resetTurn();
			this.showMessage("\u672c\u96c6\u4e2d,\u5f1f\u5b50\u4e0d\u5f97\u4e0b\u5c71", -1, true);
			break;
		case 17:
			this.resetTurn();
			this.setScene(GameState.LOADING);
			gameMap.enterMap(5, player, 20, 40, 1);
			break;
		case 18:
			this.resetTurn();
			this.setScene(GameState.LOADING);
			gameMap.enterMap(3, player, 50, 30, 1);
			break;
		case 19:
			this.resetTurn();
			this.setScene(GameState.LOADING);
			gameMap.enterMap(2, player, 40, 200, 0);
			break;
		case 20:
			this.resetTurn();
			this.setScene(GameState.LOADING);
			gameMap.enterMap(5, player, 360, 40, 2);
			break;
		case 21:
			this.resetTurn();
			this.setScene(GameState.LOADING);
			gameMap.enterMap(1, player, 360, 180, 2);
			break;
		case 22:
			this.resetTurn();
			this.setScene(GameState.LOADING);
			gameMap.enterMap(5, player, 340, 320, 2);
			break;
		case 23:
			this.resetTurn();
			this.setScene(GameState.LOADING);
			gameMap.enterMap(3, player, 360, 220, 2);
			break;
		case 24:
			this.resetTurn();
			// The gift is given once, at level 8 or above, after all three quests.
			if (player.fortuneQuestDone && player.merchantQuestDone && player.elderQuestDone && player.level >= 8 && !player.giftReceived) {
				// ((r % 5 + 3) << 1) + 1 gives one of the odd ids 7, 9, 11, 13 or 15.
				int itemId = ((new Random().nextInt() >>> 1) % 5 + 3 << 1) + 1;
				NpcInfo gift = this.resources.getItem(itemId);
				player.addItem(gift);
				player.giftReceived = true;
				this.showMessage("\u793a\u4f8b\u6e38\u620f\u8d60\n" + gift.title, -1, true);
			}
			break;
		case 100:
			this.resetTurn();
			if (player.fortuneQuestDone && player.merchantQuestDone && player.elderQuestDone) {
				if (!player.inFinalBattle) {
					this.dialogIndex = 0;
					this.dialogLast = 3;
					player.inFinalBattle = true;
					gameMap.markEmptyTiles();
				} else {
					this.dialogIndex = 4;
					this.dialogLast = 4;
				}

				this.dialogTexts = StoryData.masterBattleLines;
				this.dialogSpeakers = StoryData.masterBattleSpeakers;
			} else {
				if (!player.metMaster) {
					player.metMaster = true;
					this.dialogIndex = 0;
					this.dialogLast = 14;
					this.inputLocked = false;
				} else {
					this.dialogIndex = 15;
				}

				this.dialogLast = 15;
				this.dialogTexts = StoryData.masterLines;
				this.dialogSpeakers = StoryData.masterSpeakers;
			}

			this.dialogId = 100;
			this.setScene(GameState.DIALOG);
			break;
		case 101:
			this.resetTurn();
			if (!player.metElder) {
				this.dialogIndex = 3;
				this.dialogLast = 12;
				player.metElder = true;
				showHint(1);
			} else if (!player.elderQuestDone) {
				Actor stack = player.findItem(18);
				// The elder's quest takes 18 of item 18 (bark) and gives 10 free points,
				// and the stat screen opens on the next map tick.
				if (stack == null || stack.count < StoryData.treeBarkCount) {
					this.dialogIndex = 15;
					this.dialogLast = 15;
				} else {
					stack.count -= StoryData.treeBarkCount;
					if (stack.count == 0) {
						player.removeItemById(18);
					}

					player.freePoints += 10;
					player.freePointsStart = player.freePoints;
					this.dialogIndex = 13;
					this.dialogLast = 14;
					player.elderQuestDone = true;
					this.statCursor = 0;
					this.pendingStats = true;

					// Marks map 1's zones again on the live grid, so they appear without reloading the
					// map.
					for (int i = 0; i < StoryData.map1Zones.length; ++i) {
						gameMap.markAreaFrom(StoryData.map1Zones[i]);
					}
				}
			} else {
				this.dialogIndex = 16;
				this.dialogLast = 16;
			}

			this.dialogTexts = StoryData.elderLines;
			this.dialogSpeakers = StoryData.elderSpeakers;
			this.dialogId = 101;
			this.setScene(GameState.DIALOG);
			// Finishing the last of the three quests here marks the safe tiles at once.
			if (player.fortuneQuestDone && player.merchantQuestDone && player.elderQuestDone) {
				gameMap.markSafeTiles();
			}
			break;
		case 102:
			this.resetTurn();
			// The disciple shares the elder's lines: 0 to 1 on the first meeting, 2 after that.
			if (!player.metDisciple) {
				this.dialogIndex = 0;
				this.dialogLast = 1;
				player.metDisciple = true;
			} else {
				this.dialogIndex = 2;
				this.dialogLast = 2;
			}

			this.dialogTexts = StoryData.elderLines;
			this.dialogSpeakers = StoryData.elderSpeakers;
			this.dialogId = 102;
			this.setScene(GameState.DIALOG);
			break;
		case 103:
			this.resetTurn();
			if (!player.metMerchant) {
				this.dialogIndex = 0;
				this.dialogLast = 7;
				player.metMerchant = true;
			} else {
				if (player.merchantQuestDone) {
					if (player.gold >= StoryData.moneyGoal) {
						this.dialogIndex = 12;
						this.dialogLast = 12;
						player.gold -= StoryData.moneyGoal;
						// (r % 10) + 6 picks an item id from 6 to 15.
						int itemId = (new Random().nextInt() >>> 1) % 10 + 6;
						NpcInfo reward = this.resources.getItem(itemId);
						player.addItem(reward);
						this.showMessage("\u5f97\u5230" + reward.title, -1, true);
						this.dialogId = 103;
						this.rewardName = reward.title;
						// A repeat purchase returns here, before setScene(DIALOG), so only the
						// reward message is shown.
						break;
					}

					this.dialogIndex = 12;
					this.dialogLast = 12;
					this.dialogTexts = StoryData.merchantLines;
					this.dialogSpeakers = StoryData.merchantSpeakers;
					this.setScene(GameState.DIALOG);
					this.showMessage("\u4f60\u7684\u94b1\u4e0d\u591f\uffe58888\uff01", -1, true);
					break;
				}

				if (player.gold >= StoryData.moneyGoal) {
					this.dialogIndex = 8;
					this.dialogLast = 10;
					player.merchantQuestDone = true;
					player.gold -= StoryData.moneyGoal;
					int itemId = (new Random().nextInt() >>> 1) % 10 + 6;
					NpcInfo reward = this.resources.getItem(itemId);
					player.addItem(reward);
					this.dialogId = 103;
					this.rewardName = reward.title;
				} else {
					this.dialogIndex = 11;
					this.dialogLast = 11;
				}
			}

			this.dialogTexts = StoryData.merchantLines;
			this.dialogSpeakers = StoryData.merchantSpeakers;
			this.dialogId = 103;
			this.setScene(GameState.DIALOG);
			if (player.fortuneQuestDone && player.merchantQuestDone && player.elderQuestDone) {
				gameMap.markSafeTiles();
			}
			break;
		case 104:
			this.resetTurn();
			if (!player.metFortuneTeller) {
				this.dialogIndex = 0;
				this.dialogLast = 5;
				player.metFortuneTeller = true;
			} else {
				Actor stack = player.findItem(16);
				// -1 stands for no jade at all, which fails the count check below.
				short count = stack == null ? (short) -1 : stack.count;
				if (!player.fortuneQuestDone) {
					if (count < StoryData.requiredJadeCount) {
						this.dialogIndex = 8;
						this.dialogLast = 7;
					} else {
						stack.count -= StoryData.requiredJadeCount;
						if (stack.count == 0) {
							player.removeItemById(16);
						}

						this.dialogIndex = 6;
						this.dialogLast = 7;
						player.fortuneQuestDone = true;
					}
				} else {
					this.dialogIndex = 9;
					this.dialogLast = 9;
				}
			}

			this.dialogTexts = StoryData.fortuneLines;
			this.dialogSpeakers = StoryData.fortuneSpeakers;
			this.dialogId = 104;
			this.setScene(GameState.DIALOG);
			if (player.fortuneQuestDone && player.merchantQuestDone && player.elderQuestDone) {
				gameMap.markSafeTiles();
			}
			break;
		case 110:
			this.resetTurn();
			this.dialogTexts = StoryData.guardLines;
			this.dialogSpeakers = StoryData.guardSpeakers;
			this.dialogId = 110;
			if (player.fortuneQuestDone && player.merchantQuestDone && player.elderQuestDone && !player.inFinalBattle) {
				this.dialogIndex = 1;
				this.dialogLast = 1;
			} else if (player.inFinalBattle) {
				this.dialogIndex = 2;
				this.dialogLast = 2;
			} else {
				this.dialogIndex = 0;
				this.dialogLast = 0;
			}

			this.setScene(GameState.DIALOG);
			break;
		case 111:
			this.resetTurn();
			this.setScene(GameState.SHOP_ENTRY);
			this.shopChoice = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Math.abs(nextInt()) % 100 gives 0 to 99, and <= percent makes percent + 1 of those values
	 * succeed. This version uses the seeded generator.
	 */
	public static boolean rollChance(int percent) {
		return Math.abs(chanceRandom.nextInt()) % 100 <= percent;
	}

	/**
	 * Same test on the unseeded eventRandom, so its results differ from run to run.
	 */
	public static boolean rollEventChance(int percent) {
		return Math.abs(eventRandom.nextInt()) % 100 <= percent;
	}

	private void handleTileEvent(byte event) {
	}

	/**
	 * Skill list: UP/DOWN move without wrapping. FIRE checks the level and MP cost, then opens
	 * target selection; the cast itself starts when handleBattleKey confirms the target. The back
	 * key closes the list.
	 */
	private void handleSkillKey(int keyCode, int action) {
		switch (action) {
		case 1:
			if (this.menuCursor > 0) {
				--this.menuCursor;
			}
			break;
		case 6:
			if (this.menuCursor < this.menuCount - 1) {
				++this.menuCursor;
			}
			break;
		case 8:
			// Needs both the skill's level and its MP cost from row 0 of skillStats. Skill 1
			// (stun) fails when the roll is 70 or less, and that still uses up the turn.
			if (player.level >= player.skillLevels[this.menuCursor] && player.mp >= player.skillStats[0][this.menuCursor]) {
				// A failed stun ends the player's turn the same way a failed flee does:
				// turnCounter 5 and turnEnded.
				if (this.menuCursor == 1 && rollChance(70)) {
					this.showMessage("\u4f7f\u7528\u6280\u80fd\u5931\u8d25", 3, true);
					inMenu = false;
					player.canAct = false;
					this.turnCounter = 5;
					this.turnEnded = true;
					return;
				}

				int enemyCount = this.heroFactory.getVisibleSprites().length;
				// The stun skill draws no effect image. The others load theirs from skillImageIds.
				if (this.menuCursor == 1) {
					this.skillImage = null;
				} else {
					this.skillImage = this.resources.loadImage(player.skillImageIds[this.menuCursor]);
				}

				this.skillIndex = this.menuCursor;
				this.selectingTarget = true;
				inMenu = false;
				break;
			}

			// Reports the first unmet requirement: level first, then MP.
			if (player.level < player.skillLevels[this.menuCursor]) {
				this.showMessage(player.skillLevels[this.menuCursor] + "\u7ea7\u624d\u80fd\u7528", -1, true);
				break;
			}

			if (player.mp < player.skillStats[0][this.menuCursor]) {
				this.showMessage("\u4f60\u7684\u7075\u6c14\u4e0d\u591f,\u9700" + player.skillStats[0][this.menuCursor], -1, true);
			}
			break;
		default:
			break;
		}

		switch (keyCode) {
		case -7:
			inMenu = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Draws each name on a 55×16 button from image 1, 18 pixels apart, with the menuCursor entry
	 * in white.
	 */
	private void drawMenuList(int x, int y, String[] names, Graphics graphics) {
		Image image = this.resources.loadImage(1);

		for (int i = 0; i < names.length; ++i) {
			GraphicsUtil.drawImageClipped(image, graphics, x, y + 18 * i, 102, 78, 55, 16, 20);
			if (i == this.menuCursor) {
				graphics.setColor(255, 255, 255);
			} else {
				graphics.setColor(0, 0, 0);
			}

			graphics.drawString(names[i], x + 2, y + 18 * i + 2, 16 | 4);
		}
	}

	/**
	 * Replaces the single "role" record. Opening with create first makes sure the delete finds a
	 * store. Record 1 then holds the only save. Returns whether the save was stored; a player
	 * that cannot be written leaves the old save in place.
	 */
	private boolean saveRecord() {
		try {
			byte[] data = player.save();
			if (data == null) {
				return false;
			}
			RecordStore.openRecordStore("role", true).closeRecordStore();
			RecordStore.deleteRecordStore("role");
			RecordStore store = RecordStore.openRecordStore("role", true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Reads record 1, the only record saveRecord writes. A missing store or any store error
	 * returns null, which the main menu treats as no save.
	 */
	private byte[] loadRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("role", false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			return record;
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		return null;
	}

	private void drawMessage(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int translateX = graphics.getTranslateX();
		int translateY = graphics.getTranslateY();
		// The message box sits at 31,55. Text is laid out in a 100×30 area inset by 5,3.
		graphics.translate(31 - translateX, 55 - translateY);
		if (this.messagePanel == null) {
			this.messagePanel = new TextPanel();
			this.messagePanel.bottomPadding = 0;
			this.messagePanel.rightPadding = 0;
			this.messagePanel.topPadding = 0;
			this.messagePanel.leftPadding = 0;
			this.messagePanel.lineSpacing = 0;
			this.messagePanel.showChrome = false;
		}

		// Framed messages switch the panel to centred text, and drawPanelBox paints the box behind
		// it.
		if (this.messageFramed) {
			this.drawPanelBox(graphics, 31, 55);
			this.messagePanel.centered = true;
		}

		this.messagePanel.setColor(0);
		if (!this.messageFramed) {
			this.messagePanel.setColor(16777215);
		}

		this.messagePanel.setText(this.messageText, (short) 100, (short) 30);
		this.messagePanel.draw(graphics, 5, 3);
		graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Fills a 114×44 rounded box, with its top-left corner given relative to the current
	 * translation. Only the translation is restored afterwards.
	 */
	private void drawPanelBox(Graphics graphics, int x, int y) {
		int translateX = graphics.getTranslateX();
		int translateY = graphics.getTranslateY();
		graphics.translate(x - translateX, y - translateY);
		graphics.setColor(0, 35, 170);
		graphics.drawLine(2, 0, 111, 0);
		graphics.drawLine(2, 43, 111, 43);
		graphics.drawLine(0, 2, 0, 41);
		graphics.drawLine(113, 2, 113, 41);
		graphics.fillRect(1, 1, 1, 1);
		graphics.fillRect(112, 1, 1, 1);
		graphics.fillRect(1, 42, 1, 1);
		graphics.fillRect(112, 42, 1, 1);
		graphics.setColor(40, 124, 202);
		graphics.drawLine(2, 1, 111, 1);
		graphics.drawLine(2, 42, 111, 42);
		graphics.drawLine(1, 2, 1, 41);
		graphics.drawLine(112, 2, 112, 41);
		graphics.setColor(170, 210, 250);
		graphics.fillRect(2, 2, 110, 40);
		graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
	}

	/**
	 * Shows text in the MESSAGE state over the previous screen. A duration of -1 waits for a key;
	 * a positive duration closes after that many ticks and returns to the earlier state.
	 */
	private void showMessage(String text, int duration, boolean framed) {
		this.messageText = text;
		this.messageTimer = (short) duration;
		this.messageTicks = 0;
		this.messageFramed = framed;
		GameState.setState(GameState.MESSAGE);
		canvas.repaintNow();
	}

	/**
	 * Renders the map view into backBuffer. With hideActors set, map actors are left out for the
	 * battle backdrop, and drawing actors is switched back on afterwards in both cases.
	 */
	private void renderBackBuffer(boolean hideActors) {
		if (this.backBuffer == null) {
			this.backBuffer = Image.createImage(176, 208);
		}

		Graphics graphics = this.backBuffer.getGraphics();
		if (hideActors) {
			gameMap.drawActors = false;
		}

		this.drawGameScreen(graphics);
		gameMap.drawActors = true;
	}

	/**
	 * Writes the player's name into shared static StoryData lines. It has to run again whenever
	 * player.name changes, on a new game or a load.
	 */
	private void buildDialogs() {
		StoryData.masterLines[0] = "\u6148\u822a\u9053\u4eba\uff1a" + player.name
				+ "\uff0c\u4f60\u6765\u7389\u865a\u5bab\u4e5f\u6709\u65f6\u65e5\u4e86\uff0c\u6709\u4e9b\u8bdd\u5f97\u8ddf\u4f60\u8bf4\u4e86\u3002";
		StoryData.fortuneLines[0] = "\u8d64\u7cbe\u5b50\uff1a\u5466\uff0c" + player.name
				+ "\u548b\u6765\u4e86\uff1f\u6211\u7b97\u7b97\u2026\u2026\u54e6\uff0c\u95ee\u6700\u4f73\u4eba\u9009\uff1f";
		StoryData.elderLines[6] = "\u56de\u7b54\uff1a\u6211\u53eb" + player.name + "\u3002";
		StoryData.masterBattleLines[2] = "\u6148\u822a\u9053\u4eba\uff1a\u54e6\uff0c\u539f\u6765\u5982\u6b64\uff01\u5404\u5f1f\u5b50\u6ce8\u610f\uff0c\u5927\u5bb6\u7fa4\u6bb4"
				+ player.name + "\uff01" + player.name
				+ "\uff0c\u6218\u80dc\u4f60\u7684\u5e08\u5144\u540e\u6211\u81ea\u4f1a\u6765\u627e\u4f60\uff01";
	}

	/**
	 * Stops the engine, releases map and resource data, and clears references. After this the
	 * instance cannot draw or run events.
	 */
	public void destroy() {
		super.stop();
		this.heroFactory.dispose();
		if (gameMap != null) {
			gameMap.releaseResources();
		}
		this.resources.release();
		this.heroFactory = null;
		gameMap = null;
		this.resources = null;
		this.infoPanel = null;
		this.dialog = null;
		this.dialogTexts = null;
		this.canvas = null;
		this.enemies = null;
		this.rewardItems = null;
		this.dialogSpeakers = null;
		chanceRandom = null;
		this.nameField = null;
		this.shopItems = null;
	}

	private void drawSaveDone(Graphics graphics) {
		graphics.setColor(13, 144, 205);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		GraphicsUtil.drawImageClipped(this.resources.loadImage(2), graphics, 18, 11, 0, 0, 145, 49, 20);
		this.drawTitleFigures(graphics);
		// The password screen reuses drawMessage with a fixed framed text.
		this.messageText = "\u4f60\u7684\u901a\u5173\u5bc6\u7801\u5df2\u4fdd\u5b58\u5728\u5b58\u6863\u4e2d";
		this.messageFramed = true;
		this.drawMessage(graphics);
	}

	/**
	 * ENDING and STORY both draw the dialog panel set up by setScene.
	 */
	private void drawStory(Graphics graphics) {
		this.dialog.draw(graphics, 0, 0);
	}

	private void handleEndingKey(int keyCode, int action) {
		this.dialog.handleKey(keyCode, action);
		// The back key is accepted only after 10 ENDING ticks.
		if (this.dialogTicks >= 10 && keyCode == -7) {
			this.setScene(GameState.PASSWORD_SAVED);
		}
	}
}
