/*
 * Holds the game's shared catalogues. initItems fills 21 item definitions, and initStages builds
 * six stage records, each with combat and experience numbers and a run of add entries. Both must
 * run before getItem or createSprite read from them. createSprite looks a stage up by its 1-based
 * id, builds a Hero from that stage's image and frame size, and places it. Images are cached by id
 * on first load, maps are opened as resource streams, and release drops every shared table so the
 * class cannot be used afterwards.
 */
package game.core;

import app.game.DropTable;
import app.game.Hero;
import app.game.NpcInfo;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameData {
	/**
	 * Created eagerly when the class loads, so getInstance returns a usable object until release
	 * clears it.
	 */
	private static GameData instance = new GameData();

	/**
	 * Indexed by item id minus one; initItems fills all 21 slots.
	 */
	private static NpcInfo items[] = new NpcInfo[21];

	/**
	 * Indexed by stage id minus one; slots stay null until initStages runs.
	 */
	private static DropTable stages[] = new DropTable[6];

	/**
	 * Indexed directly by image id, not id minus one, so the 22 slots allow ids 0 to 21. Entries
	 * stay null until loadImage succeeds for that id.
	 */
	private static Image images[] = new Image[21 + 1];

	private GameData() {
	}

	public static GameData getInstance() {
		return instance;
	}

	/**
	 * Every stage is filled the same way: a DropTable built with an image id and 20, 40, then its
	 * numbers, then four parallel short arrays, then the add calls. The arrays are allocated
	 * before any add call, and each stage sizes them at least as large as the number of calls that
	 * follow.
	 */
	public void initStages() {
		int gid = 18;
		stages[0] = new DropTable(gid, 20, 40);
		stages[0].kind = 1;
		stages[0].minDamage = 13;
		stages[0].maxDamage = 15;
		stages[0].defense = 5;
		stages[0].maxHealth = 20;
		stages[0].name = "雪妖";
		stages[0].minExp = 11;
		stages[0].maxExp = 13;
		stages[0].types = new short[9];
		stages[0].maxCounts = new short[9];
		stages[0].minCounts = new short[9];
		stages[0].chances = new short[9];

		// i from 0 to 4 gives first arguments 6, 8, 10, 12 and 14.
		for (int i = 0; i < 5; i++) {
			stages[0].add((short) (6 + i * 2), (short) 1, (short) 1, (short) 1);
		}
		stages[0].add((short) 17, (short) 40, (short) 1, (short) 1);
		stages[0].add((short) 3, (short) 50, (short) 1, (short) 1);
		stages[0].add((short) 1, (short) 100, (short) 1, (short) 2);
		stages[0].add((short) 21, (short) 100, (short) 5, (short) 10);

		gid = 19;

		stages[1] = new DropTable(gid, 20, 40);
		stages[1].kind = 2;
		stages[1].minDamage = 40;
		stages[1].maxDamage = 44;
		stages[1].defense = 5;
		stages[1].maxHealth = 30;
		stages[1].name = "环狗";
		stages[1].minExp = 15;
		stages[1].maxExp = 17;
		stages[1].types = new short[14];
		stages[1].maxCounts = new short[14];
		stages[1].minCounts = new short[14];
		stages[1].chances = new short[14];

		for (int i = 0; i < 5; i++) {
			stages[1].add((short) (6 + i * 2), (short) 1, (short) 1, (short) 1);

		}
		stages[1].add((short) 16, (short) 40, (short) 1, (short) 1);
		stages[1].add((short) 3, (short) 100, (short) 1, (short) 2);
		stages[1].add((short) 1, (short) 100, (short) 1, (short) 2);
		stages[1].add((short) 21, (short) 100, (short) 10, (short) 30);

		gid = 21;

		stages[2] = new DropTable(gid, 20, 40);
		stages[2].kind = 3;
		stages[2].minDamage = 130;
		stages[2].maxDamage = 140;
		stages[2].defense = 9;
		stages[2].maxHealth = 40;
		stages[2].name = "大树精";
		stages[2].minExp = 19;
		stages[2].maxExp = 21;
		stages[2].types = new short[15];
		stages[2].maxCounts = new short[15];
		stages[2].minCounts = new short[15];
		stages[2].chances = new short[15];
		// Ten entries with first arguments 6 through 15, so together with the four below, 14 of
		// the 15 slots are used.
		for (int i = 0; i < 10; i++) {
			stages[2].add((short) (6 + i), (short) 1, (short) 1, (short) 1);
		}
		stages[2].add((short) 18, (short) 40, (short) 1, (short) 1);
		stages[2].add((short) 2, (short) 100, (short) 1, (short) 2);
		stages[2].add((short) 3, (short) 100, (short) 1, (short) 2);
		stages[2].add((short) 21, (short) 100, (short) 25, (short) 40);

		gid = 20;
		stages[3] = new DropTable(gid, 20, 40);
		stages[3].kind = 4;
		stages[3].minDamage = 125;
		stages[3].maxDamage = 135;
		stages[3].defense = 9;
		stages[3].maxHealth = 40;
		stages[3].name = "厌火";
		stages[3].minExp = 21;
		stages[3].maxExp = 23;
		stages[3].types = new short[9];
		stages[3].maxCounts = new short[9];
		stages[3].minCounts = new short[9];
		stages[3].chances = new short[9];
		// Odd values 7, 9, 11, 13 and 15, instead of the even run used by stages 0, 1 and 4.
		for (int i = 0; i < 5; i++) {
			stages[3].add((short) (7 + i * 2), (short) 1, (short) 1, (short) 1);
		}
		stages[3].add((short) 19, (short) 40, (short) 1, (short) 1);
		stages[3].add((short) 4, (short) 100, (short) 0, (short) 1);
		stages[3].add((short) 2, (short) 100, (short) 0, (short) 1);
		stages[3].add((short) 21, (short) 100, (short) 20, (short) 40);

		gid = 13;
		stages[4] = new DropTable(gid, 20, 40);
		stages[4].kind = 5;
		stages[4].minDamage = 135;
		stages[4].maxDamage = 145;
		stages[4].defense = 9;
		stages[4].maxHealth = 300;
		stages[4].name = "道士";
		stages[4].minExp = 23;
		stages[4].maxExp = 25;
		stages[4].types = new short[8];
		stages[4].maxCounts = new short[8];
		stages[4].minCounts = new short[8];
		stages[4].chances = new short[8];
		for (int i = 0; i < 5; i++) {
			stages[4].add((short) (6 + i * 2), (short) 2, (short) 1, (short) 1);
		}
		stages[4].add((short) 5, (short) 100, (short) 1, (short) 1);
		stages[4].add((short) 2, (short) 100, (short) 1, (short) 2);

		gid = 12;
		stages[5] = new DropTable(gid, 20, 40);
		stages[5].kind = 6;
		stages[5].minDamage = 175;
		stages[5].maxDamage = 180;
		stages[5].defense = 9;
		stages[5].maxHealth = 640;
		stages[5].name = "慈航道人";
		stages[5].minExp = 90;
		stages[5].maxExp = 110;
		stages[5].types = new short[6];
		stages[5].maxCounts = new short[6];
		stages[5].minCounts = new short[6];
		stages[5].chances = new short[6];
		for (int i = 0; i < 5; i++) {
			stages[5].add((short) (7 + i * 2), (short) 0, (short) 1, (short) 1);
		}
		stages[5].add((short) 5, (short) 100, (short) 2, (short) 2);
	}

	/**
	 * Each item's first argument is its array index plus one, which lets getItem map a 1-based id
	 * back to its slot: getItem(1) returns items[0]. Some values are written as sums or products.
	 * For example, items[14] receives 10, 15 and 900, and the 8000 for items[19] still fits in a
	 * short.
	 */
	public void initItems() {
		items[0] = new NpcInfo((short) (0 + 1), (byte) 0, (byte) 1, "小红丹",
				"补充角色生命值30%.", (short) 0, (short) 30, (short) 30);
		items[1] = new NpcInfo((short) (1 + 1), (byte) 0, (byte) 1, "大红丹",
				"补充角色生命值60%.", (short) 0, (short) 60, (short) 55);

		items[2] = new NpcInfo((short) (2 + 1), (byte) 0, (byte) 2, "小蓝丹",
				"补充角色灵气值20%.", (short) 0, (short) 20, (short) 40);
		items[3] = new NpcInfo((short) (3 + 1), (byte) 0, (byte) 2, "大蓝丹",
				"补充角色灵气值50%.", (short) 0, (short) 50, (short) 90);

		items[4] = new NpcInfo((short) (4 + 1), (byte) 0, (byte) 3, "全灵丹",
				"补充生命值、灵气值50%.", (short) 0, (short) 50, (short) 120);

		items[5] = new NpcInfo((short) (5 + 1), (byte) 1, (byte) 4, "天权冠",
				"天权－昆仑山道士常穿的道冠,上映北斗天象,防+2", (short) 2, (short) 2,
				(short) 150);
		items[6] = new NpcInfo((short) (6 + 1), (byte) 2, (byte) 4, "广成冠",
				"广成－外观朴素的道冠,据说可增强法力,是九仙山广成子所制,防+8,", (short) 5,
				(short) 8, (short) 600);

		items[7] = new NpcInfo((short) (7 + 1), (byte) 1, (byte) 5, "天权袍",
				"昆仑山道士常穿的道袍,上映文曲天象,防+8,", (short) 5, (short) 8,
				(short) 485);
		items[8] = new NpcInfo((short) (8 + 1), (byte) 2, (byte) 5, "广成袍",
				"外观朴素的道袍,但据说可增强法力,是九仙山广成子所制,防+20,", (short) 9,
				(short) 20, (short) 1000);

		items[9] = new NpcInfo((short) (9 + 1), (byte) 1, (byte) 6, "天权履",
				"天权－昆仑山道士常穿的道靴,上映北斗天象,防+3,", (short) 3,
				(short) 3, (short) 195);
		items[10] = new NpcInfo((short) (10 + 1), (byte) 2, (byte) 6, "广成履",
				"广成－外观朴素的道靴,但据说可增强法力,是九仙山广成子所制,,防+8,", (short) 8,
				(short) 8, (short) 400);

		items[11] = new NpcInfo((short) (11 + 1), (byte) 1, (byte) 7, "天权带",
				"天权－昆仑山道士常用的腰带,上映北斗天象,防+3,", (short) 3,
				(short) 3, (short) 195);
		items[12] = new NpcInfo((short) (12 + 1), (byte) 2, (byte) 7, "广成带",
				"广成－外观朴素的布制腰带,据说可增强道术,是九仙山广成子所制,防+7,", (short) 6,
				(short) 7, (short) 410);

		items[13] = new NpcInfo((short) (13 + 1), (byte) 1, (byte) 8, "霹雳剑",
				"燃灯道人所制，赠与徒弟惧留孙,攻+5", (short) 5, (short) 5, (short) 150);
		items[14] = new NpcInfo((short) (14 + 1), (byte) 2, (byte) 8, "云水剑",
				"云中子所制,取“心似白云常自在,意如流水任东西”之意,攻+15",
				(short) (5 + 5), (short) (10 + 5), (short) (300 * 3));

		items[15] = new NpcInfo((short) (15 + 1), (byte) 0, (byte) 9, "玉骨",
				"崇城野外环狗身体中最小的一块骨头", (short) 0, (short) 0, (short) 300);
		items[16] = new NpcInfo((short) (16 + 1), (byte) 0, (byte) 9, "冰肌",
				"昆仑山麓固有宝物,雪妖守候", (short) 0, (short) 0, (short) 100);
		items[17] = new NpcInfo((short) (17 + 1), (byte) 0, (byte) 9, "树皮",
				"南极先翁仙气熏染的领物", (short) 0, (short) 0, (short) 220);
		items[18] = new NpcInfo((short) (18 + 1), (byte) 0, (byte) 9, "甲壳",
				"传说中假壳怪兽的护甲", (short) 0, (short) 0, (short) 280);
		items[19] = new NpcInfo((short) (19 + 1), (byte) 0, (byte) 10,
				"环狗丹", "赤精子练就仙丹中的最低级品种", (short) 0, (short) 30,
				(short) (80 * 100));
		items[20] = new NpcInfo((short) (20 + 1), (byte) 0, (byte) 11, "金钱",
				"这个不用说了", (short) 0, (short) 30, (short) 30);
	}

	// ids are 1-based
	public NpcInfo getItem(int id) {
		// Ids outside 1 to 21, including 0, return null rather than throwing.
		id--;
		if (id < 0 || id >= items.length) {
			return null;
		}
		return items[id];
	}

	private DropTable getStage(int stageId) {
		stageId--;
		if (stageId < 0 || stageId >= stages.length) {
			return null;
		}
		return stages[stageId];
	}

	/**
	 * stageId must be 1 to 6, and initStages must already have run. Otherwise stage is null and
	 * the first field access throws NullPointerException.
	 */
	public Hero createSprite(int stageId, int x, int y) {
		DropTable stage = getStage(stageId);
		Hero spr = new Hero(loadImage(stage.id), stage.frameWidth, stage.frameHeight);
		spr.setPosition(x, y);
		// The home point is the spawn position, where the sprite returns after its attack.
		spr.homeX = (short) spr.getBounds().x;
		spr.homeY = (short) spr.getBounds().y;
		spr.setStage(stage);
		return spr;
	}

	/**
	 * Returns the cached image when one is present. Otherwise it loads /res/<id>.png, for example
	 * /res/18.png, and stores it. A failed load prints the stack trace, caches nothing and returns
	 * null, so the next call tries again. The array lookup sits outside the try, so an id below 0
	 * or above 21 throws instead of returning null.
	 */
	public Image loadImage(int id) {
		if (images[id] != null) {
			return images[id];
		}
		try {
			return images[id] = Image.createImage("/res/" + id + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * For id 3 this builds /res/map3.res. The stream is returned open for the caller to read and
	 * close, and it is null when no such resource exists.
	 */
	public InputStream openMap(int id) {
		StringBuffer path = new StringBuffer();
		path.append("/res/map" + id + ".res");
		InputStream is = getClass().getResourceAsStream(path.toString());
		return is;
	}

	/**
	 * Static fields are initialised only once, so after this call getInstance returns null and any
	 * method touching the tables throws NullPointerException.
	 */
	public void release() {
		instance = null;
		images = null;
		items = null;
		stages = null;
	}

}
