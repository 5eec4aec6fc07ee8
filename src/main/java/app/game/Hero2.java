/*
 * Holds the player character's stats, equipment, inventory and story flags, and turns them into
 * combat numbers, movement and a saved byte record. The inventory is a Vector of Actor stacks
 * keyed by item id. addItem, addStack, buyItem, sellItem and useItem all work through findItem,
 * and useItem moves items between those stacks and the five equipment slots. Attack, defense and
 * the MP cap combine base points with equipped amounts and the set bonus from updateSetBonus. save
 * and load write and read the same fields in the same order, so a change to one must be mirrored
 * in the other.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.core.GameData;
import game.core.GraphicsUtil;
import game.engine.Sprite;

public class Hero2 extends Sprite {
	public byte saveVersion = 5;// 存档版本信息
	private GameData itemRegistry;
	private Random random;
	/**
	 * Damage from the latest takeDamage call; draw shows it as a floating number during the shake.
	 */
	private short lastDamage;
	/**
	 * Set by draw when the shake animation finishes with hp at or below zero.
	 */
	public boolean dead;
	private static final byte DEFAULT_SPEED = 5;
	/**
	 * Starts at -1; setDirectionByKey sets it to 0 when the pressed key matches the current
	 * facing.
	 */
	public byte walkStep;
	/**
	 * Selects what draw paints: 0 the sprite, 1 the face image, 2 the shake with the damage
	 * number, 3 a single sprite frame.
	 */
	private byte state = 0;
	private static final byte DEFAULT_RANGE = 5;
	private static final byte DEFAULT_LIMIT = 5;
	public static final byte DIR_LEFT = 0;
	public static final byte DIR_RIGHT = 1;
	public static final byte DIR_DOWN = 2;
	public byte faceIndex;
	private boolean paused;
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_ATTACK = 2;
	public static final byte STATE_HURT = 3;
	public static final byte FACE_FRONT = 1;
	/**
	 * Facing 0..3, kept in step with animFrame by setDirection.
	 */
	public byte direction;
	/**
	 * Row of the sprite sheet chosen by setDirection; STATE_HURT draws frame animFrame * 3 + 1.
	 */
	public byte animFrame;
	public boolean hasMoved;
	public String name;
	public short exp;
	public byte level;
	public short hp;
	public short maxHp;
	public short mp;
	public short baseMaxMp;
	public short attackPoints;
	public short defensePoints;
	public int gold;
	public short freePoints;
	public short freePointsStart;
	public NpcInfo headgear;
	public NpcInfo armor;
	public NpcInfo belt;
	public NpcInfo weapon;
	public NpcInfo boots;
	/**
	 * Parallel to skillLevels and skillImageIds by index, three skills in all; skillStats holds
	 * two rows of three values.
	 */
	public String skillNames[];
	public short skillStats[][];
	public byte skillLevels[];
	public byte skillImageIds[];
	/**
	 * Actor stacks, one per item id when added through addItem, addStack or buyItem.
	 */
	public Vector items;
	public short taoistsDefeated;
	public short losses;

	/**
	 * Drawn by paintFace; faceType picks which region of it is shown.
	 */
	private Image faceImage;
	private byte faceType;
	/**
	 * Position of the face image, separate from the sprite position set by setPosition.
	 */
	public short posX;
	public short posY;
	/**
	 * Step of the four-frame shake; setState(2) resets it to 0.
	 */
	public byte animStep;
	public boolean canAct;
	public boolean metDisciple;
	public boolean metMaster;
	public boolean metElder;
	public boolean metMerchant;
	public boolean fortuneQuestDone;
	public boolean metFortuneTeller;
	public boolean inFinalBattle;
	public boolean elderQuestDone;
	public boolean merchantQuestDone;
	public boolean foughtTaoist;
	public byte mapId;
	public String password;
	public boolean locked;

	public int walkKey;
	public boolean giftReceived;

	/**
	 * Row 0 is the total exp needed to reach each level 0..12, and row 1 is the maxHp given at
	 * that level; addExp indexes both by level. Example: reaching 70 exp at level 1 moves to level
	 * 2 with maxHp 100.
	 */
	public static short EXP_TABLE[][] = {
			{ 0, 30, 70, 120, 200, 320, 450, 600, 780, 1100, 1500, 2100, 2900 },
			{ 35, 70, 100, 140, 180, 230, 280, 330, 390, 450, 510, 580, 650 } };
	/**
	 * Recomputed by updateSetBonus; 0 unless a full matching set is worn.
	 */
	public byte setBonusAttack;
	public byte setBonusMp;

	/**
	 * Starts at level 0 with 35 hp, which matches EXP_TABLE[1][0], plus 10 mp, 10 attack and
	 * defense points and no gold; position and facing come from the arguments.
	 */
	public Hero2(Image image, int width, int height, int x, int y,
			byte direction) {
		super(image, width, height);
		this.hasMoved = false;
		this.level = 0;
		this.hp = 35;
		this.maxHp = 35;
		this.mp = 10;
		this.baseMaxMp = 10;
		this.attackPoints = 10;
		this.defensePoints = 10;
		this.gold = 0;
		this.skillNames = new String[] { "\u5929\u5916\u98de\u62f3", "\u7729\u6655\u672f",
				"\u9489\u9489\u7403" };
		this.skillStats = new short[][] { new short[] { 4, 10, 22 },
				new short[] { 10, -1, 55 } };
		this.skillLevels = new byte[] { 3, 6, 8 };
		this.skillImageIds = new byte[] { 16, 17, 10 };
		this.items = new Vector();
		this.itemRegistry = GameData.getInstance();
		this.random = new Random();
		this.dead = false;
		this.walkStep = -1;
		this.faceIndex = FACE_FRONT;
		this.canAct = true;
		this.metDisciple = false;
		this.metMaster = false;
		this.metElder = false;
		this.metMerchant = false;
		this.fortuneQuestDone = false;
		this.metFortuneTeller = false;
		this.inFinalBattle = false;
		this.elderQuestDone = false;
		this.merchantQuestDone = false;
		this.foughtTaoist = false;
		this.password = "00";
		this.walkKey = 0;
		this.giftReceived = false;
		this.setBonusAttack = 0;
		this.setBonusMp = 0;
		setPosition(x, y);
		this.direction = direction;
		// Called instead of only assigning the field, so that animFrame matches the starting
		// facing.
		setDirection(this.direction);
		this.dead = false;
	}

	/**
	 * Adds exp, capped at 2900 (the last threshold), and raises the level by at most one per call,
	 * returning true only on a level-up. Example: level 0 with 25 exp gaining 10 reaches 35 ≥ 30,
	 * so level becomes 1 and maxHp and hp become 70.
	 */
	public boolean addExp(short gained) {
		if (this.level == 12) {
			return false;
		} else {
			this.exp += gained;
			if (this.exp > 2900) {
				this.exp = 2900;
			}
			boolean flag = false;
			// level + 1 is at most 12 here, because level 12 returned early, so the index stays
			// inside the table.
			if (this.exp >= EXP_TABLE[0][this.level + 1]) {
				this.level++;
				this.maxHp = EXP_TABLE[1][this.level];
				this.hp = this.maxHp;
				// Levelling up refills hp and resets mp to its base, dropping any boosts
				// from items.
				this.mp = this.baseMaxMp;
				flag = true;
			}
			return flag;
		}
	}

	/**
	 * Stacks by item id; the count is held in Actor.count and capped at 99.
	 */
	public void addItem(NpcInfo npcinfo) {
		Actor actor = findItem(npcinfo.id);
		if (actor == null) {
			items.addElement(new Actor(npcinfo, (short) 1));
		} else {
			actor.count++;
			actor.count = actor.count < 99 ? actor.count : (short) 99;
		}
	}

	/**
	 * Merges a whole stack: a new id adds the given Actor object itself, while an existing id adds
	 * its count to the held stack, capped at 99. Example: 95 held plus 10 gives 99.
	 */
	public void addStack(Actor actor) {
		Actor actor1 = findItem(actor.item.id);
		if (actor1 == null) {
			items.addElement(actor);
		} else {
			actor1.count += actor.count;
			actor1.count = actor1.count < 99 ? actor1.count : (short) 99;
		}
	}

	/**
	 * An item whose requiredLevel exceeds the hero's level cannot be used. The item's kind
	 * selects the effect: 1 heals, 2 restores MP, 3
	 * does both, and 4..8 equip into a slot.
	 */
	public boolean useItem(NpcInfo npcinfo) {
		boolean flag = false;
		Actor actor = findItem(npcinfo.id);
		if (actor == null) {
			System.out.println("item not exist");
			return false;
		}
		// i holds the count before use; the consumable cases pre-decrement it, so a stack of 1 is
		// removed instead of being left at 0.
		int i = actor.count;
		if (npcinfo.requiredLevel > level) {
			return false;
		}
		switch (npcinfo.kind) {
		case 1:
			short newHp = hp;
			// amount is a percentage of maxHp. Example: amount 30 with maxHp 70 adds 21, and the
			// result is capped at maxHp.
			newHp+=(npcinfo.amount * maxHp / 100);
			hp = newHp > maxHp ? maxHp : newHp;
			if (--i > 0) {
				actor.count--;
			} else {
				this.removeItem(npcinfo);
			}
			flag = true;
			break;

		case 2:
			updateSetBonus();
			short newMp = mp;
			// The MP restore is a percentage of baseMaxMp plus setBonusMp, which is
			// also its cap, so updateSetBonus must run first.
			newMp += (npcinfo.amount * (baseMaxMp + setBonusMp) / 100);
			mp = newMp > baseMaxMp + setBonusMp ? (short) (baseMaxMp + setBonusMp)
					: newMp;
			if (--i > 0) {
				actor.count--;
			} else {
				this.removeItem(npcinfo);
			}
			flag = true;
			break;

		case 3:
			short newHp1 = hp;
			// Heals by the same percentage as case 1, then restores MP as in case 2.
			newHp1+=(npcinfo.amount * maxHp / 100);
			hp = newHp1 > maxHp ? maxHp : newHp1;
			updateSetBonus();
			short newMp1 = mp;
			newMp1+=(npcinfo.amount * (baseMaxMp + setBonusMp) / 100);
			mp = newMp1 > baseMaxMp + setBonusMp ? (short) (baseMaxMp + setBonusMp)
					: newMp1;
			if (--i > 0) {
				actor.count--;
			} else {
				this.removeItem(npcinfo);
			}
			flag = true;
			break;

		case 4:
			// One unit leaves the stack before the old piece goes back, so after a swap the old
			// piece sits in the inventory as a new or merged stack.
			if (i > 1) {
				actor.count--;
			} else {
				this.removeItem(npcinfo);
			}
			if (headgear == null) {
				this.headgear = npcinfo;
			} else {
				this.addItem(headgear);
				this.headgear = npcinfo;
			}
			flag = true;
			break;

		case 5:
			if (i > 1) {
				actor.count--;
			} else {
				this.removeItem(npcinfo);
			}
			if (armor == null) {
				this.armor = npcinfo;
			} else {
				this.addItem(armor);
				this.armor = npcinfo;
			}
			flag = true;
			break;

		case 6:
			if (i > 1) {
				actor.count--;
			} else {
				this.removeItem(npcinfo);
			}
			if (boots == null) {
				this.boots = npcinfo;
			} else {
				this.addItem(boots);
				this.boots = npcinfo;
			}
			flag = true;
			break;

		case 7:
			if (i > 1) {
				actor.count--;
			} else {
				this.removeItem(npcinfo);
			}
			if (belt == null) {
				this.belt = npcinfo;
			} else {
				this.addItem(belt);
				this.belt = npcinfo;
			}
			flag = true;
			break;

		case 8:
			if (i > 1) {
				actor.count--;
			} else {
				this.removeItem(npcinfo);
			}
			if (weapon == null) {
				this.weapon = npcinfo;
			} else {
				this.addItem(weapon);
				this.weapon = npcinfo;
			}
			flag = true;
			break;

		// Other kinds are not consumed, and the call returns false.
		default:
			break;
		}
		return flag;
	}

	/**
	 * 出售物品
	 * 
	 * @param npcinfo
	 *            物品信息
	 * @param i
	 *            数量
	 * @return boolean
	 */
	public boolean sellItem(NpcInfo npcinfo, int i) {
		Actor actor = findItem(npcinfo.id);
		if (actor == null) {
			return false;
		} else {
			// Asking to sell more than is held fails with no change, and selling the exact count
			// removes the stack. Example: cost 5, selling 3 of 4 adds 15 gold and leaves 1.
			if (actor.count >= i) {
				actor.count -= i;
				gold += actor.item.cost * i;
				if (actor.count == 0) {
					removeItem(npcinfo);
				}
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Sums the amount of headgear, armor, boots and belt with defensePoints; the weapon counts only
	 * toward getAttack.
	 */
	public short getDefense() {
		int defense = 0;
		if (headgear != null) {
			defense += headgear.amount;
		}
		if (armor != null) {
			defense += armor.amount;
		}
		if (boots != null) {
			defense += boots.amount;
		}
		if (belt != null) {
			defense += belt.amount;
		}
		defense += defensePoints;
		return (short) defense;
	}

	/**
	 * Weapon amount plus attackPoints plus the set bonus; updateSetBonus runs on each call, so the
	 * bonus follows the current slots.
	 */
	public short getAttack() {
		int attack = 0;
		if (weapon != null) {
			attack += weapon.amount;
		}
		attack += attackPoints;
		updateSetBonus();
		attack += setBonusAttack;
		return (short) attack;
	}

	/**
	 * A missing stack is created with count 0 and appended only after the purchase succeeds, so a
	 * failed purchase leaves the inventory unchanged. Example: with 30 gold and cost 10, buying 3
	 * succeeds and leaves 0 gold, while buying 4 fails.
	 */
	public boolean buyItem(NpcInfo npcinfo, int i) {
		int j = 0;
		Actor actor = findItem(npcinfo.id);
		if (actor == null) {
			j = 1;
			actor = new Actor(npcinfo, (short) 0);
		}
		if (gold - actor.item.cost * i >= 0) {
			actor.count += i;
			gold -= actor.item.cost * i;
			// j marks a newly created stack; an existing one is already in items.
			if (actor.count > 0 && j != 0) {
				items.addElement(actor);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes a hit from the given Hero and lowers hp, never below 0; lastDamage keeps the amount
	 * for draw.
	 */
	public void takeDamage(Hero hero) {
		// The damage roll is in minDamage+1 .. maxDamage of the hero's stage, less defensePoints
		// and the equipment amounts. maxDamage must be greater than minDamage, or the modulo divides
		// by zero.
		short range = (short) (hero.stats.maxDamage - hero.stats.minDamage);
		// >>> 1 clears the sign bit, so the modulo result is never negative. Example: min 4, max
		// 10, roll 3 and defensePoints 5 give 3 + 4 + 1 - 5 = 3 before equipment.
		lastDamage = (short) ((random.nextInt() >>> 1) % range
				+ hero.stats.minDamage + 1 - defensePoints);
		if (headgear != null) {
			lastDamage -= headgear.amount;
		}
		if (armor != null) {
			lastDamage -= armor.amount;
		}
		if (belt != null) {
			lastDamage -= belt.amount;
		}
		if (boots != null) {
			lastDamage -= boots.amount;
		}
		// A negative result becomes 1; a result of exactly 0 stays 0.
		if (lastDamage < 0) {
			lastDamage = 1;
		}
		hp -= lastDamage;
		hp = hp < 0 ? 0 : hp;
	}

	/**
	 * Maps soft keys -4..-1 and keypad 9, 1, 7, 3 to directions 1, 3, 2, 0. Pressing the key for
	 * the current facing only sets walkStep and returns, without calling setDirection.
	 */
	public void setDirectionByKey(int i, int j) {
		switch (i) {
		case -4: // '\uFFFC'
		case 57: // '9'
			if (direction == 1) {
				walkStep = 0;
				return;
			} else {
				direction = 1;
			}
			break;
		case -3: // '\uFFFD'
		case 49: // '1'
			if (direction == 3) {
				walkStep = 0;
				return;
			} else {
				direction = 3;
			}
			break;
		case -2: // '\uFFFE'
		case 55: // '7'
			if (direction == 2) {
				walkStep = 0;
				return;
			} else {
				direction = 2;
			}
			break;
		case -1: // '\uFFFF'
		case 51: // '3'
			if (direction == 0) {
				walkStep = 0;
				return;
			} else {
				direction = 0;
			}
			break;
		default:
			break;
		}
		// Reached only when the facing changed or the key is unmapped; an unmapped key reapplies
		// the current facing.
		setDirection(direction);
	}

	/**
	 * Moves by 5 on each axis for direction i: 0 gives (+5, -5), 1 gives (+5, +5), 2 gives (-5,
	 * +5) and 3 gives (-5, -5). j must be 1..4 or nothing moves, and its value does not change the
	 * step.
	 */
	public void moveByDirection(int i, int j) {
		switch (i) {
		case 0:
			switch (j) {
			case 1:
			case 3:
				move(5, -5);
				break;
			case 2:
			case 4:
				move(5, -5);
				break;
			}
			break;
		case 1:
			switch (j) {
			case 1:
			case 3:
				move(5, 5);
				break;
			case 2:
			case 4:
				move(5, 5);
				break;
			}
			break;
		case 2:
			switch (j) {
			case 1:
			case 3:
				move(-5, 5);
				break;
			case 2:
			case 4:
				move(-5, 5);
				break;
			}
			break;
		case 3:
			switch (j) {
			case 1:
			case 3:
				move(-5, -5);
				break;
			case 2:
			case 4:
				move(-5, -5);
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Maps facing to animFrame as 0→2, 1→1, 2→0 and 3→3; any other value still sets direction but
	 * keeps the previous frame.
	 */
	public void setDirection(byte byte0) {
		direction = byte0;
		switch (byte0) {
		default:
			break;

		case 0:
			animFrame = 2;
			break;

		case 1:
			animFrame = 1;
			break;

		case 2:
			animFrame = 0;
			break;

		case 3:
			animFrame = 3;
			break;
		}
	}

	/**
	 * Entering the attack-shake state restarts its animation at step 0; other states leave
	 * animStep unchanged.
	 */
	public void setState(byte byte0) {
		state = byte0;
		if (state == 2) {
			animStep = 0;
		}
	}

	/**
	 * Called once per frame; in state 2 each call advances one shake step.
	 */
	public void draw(Graphics graphics) {
		switch (state) {
		case STATE_IDLE:
			super.draw(graphics);
			break;

		case 1:
			paintFace(graphics);
			break;

		case STATE_ATTACK:
			// shake back and forth over four frames while showing the damage
			switch (animStep) {
			// The offsets add up to zero over steps 0..3 (-5 +10 -10 +5 on x, the reverse on y),
			// so the face returns to where it started.
			case 0:
				posX -= 5;
				posY += 5;
				animStep++;
				break;

			case 1:
				posX += 10;
				posY -= 10;
				animStep++;
				break;

			case 2:
				posX -= 10;
				posY += 10;
				animStep++;
				break;

			case 3:
				posX += 5;
				posY -= 5;
				if (hp <= 0) {
					dead = true;
				}
				// FACE_FRONT is 1, used here as a state value, so later frames paint only the
				// face.
				state = FACE_FRONT;
				animStep++;
				break;
			}
			MainCanvas.drawFloatingNumber(graphics, lastDamage, 40, 40, false,
					(short) animStep);
			paintFace(graphics);
			break;
		case STATE_HURT:
			setFrame(animFrame * 3 + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * faceType 0 draws the 20-wide region at x 25 of faceImage and faceType 1 the 25-wide region
	 * at x 0, both 40 high, at posX, posY.
	 */
	private void paintFace(Graphics g) {
		switch (faceType) {
		case 0:
			GraphicsUtil.drawImageClipped(faceImage, g, posX, posY, 25, 0, 20,
					40, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			if (faceImage != null) {
				GraphicsUtil.drawImageClipped(faceImage, g, posX, posY, 0, 0, 25,
						40, Graphics.TOP | Graphics.LEFT);
			}
			break;
		default:
			break;
		}
	}

	public void setImage(Image image) {
		faceImage = image;
	}

	public void setPose(byte byte0) {
		faceType = byte0;
	}

	/**
	 * Sets only the face position used by paintFace; the sprite position is separate.
	 */
	public void moveTo(int i, int j) {
		posX = (short) i;
		posY = (short) j;
	}

	public void moveBy(int i, int j) {
		posX += i;
		posY += j;
	}

	/**
	 * Linear search by item id; returns the first matching stack or null.
	 */
	public Actor findItem(int i) {
		Actor actor = null;
		for (int j = 0; j < items.size(); j++) {
			actor = (Actor) items.elementAt(j);
			if (i == actor.item.id) {
				return actor;
			}
		}
		return null;
	}

	public void removeItemById(int i) {
		for (int j = 0; j < items.size(); j++) {
			if (i == ((Actor) items.elementAt(j)).item.id) {
				items.removeElementAt(j);
			}
		}
	}

	public void removeItem(NpcInfo npcinfo) {
		removeItemById(npcinfo.id);
	}

	/**
	 * Serializes the hero in a fixed field order that load reads back. An exception while writing
	 * is printed, and null is returned.
	 */
	public byte[] save() throws IOException {
		byte abyte0[] = null;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try {
			dataoutputstream.writeByte(saveVersion);
			// The position is written here, and load() passes these two ints to setPosition.
			dataoutputstream.writeInt(getBounds().x);
			dataoutputstream.writeInt(bounds.y);
			// An empty slot is written as -1, which load turns back into null; item ids are
			// written as one byte each.
			if (headgear == null) {
				dataoutputstream.writeByte(-1);
			} else {
				dataoutputstream.writeByte(headgear.id);
			}
			if (armor == null) {
				dataoutputstream.writeByte(-1);
			} else {
				dataoutputstream.writeByte(armor.id);
			}
			if (belt == null) {
				dataoutputstream.writeByte(-1);
			} else {
				dataoutputstream.writeByte(belt.id);
			}
			if (weapon == null) {
				dataoutputstream.writeByte(-1);
			} else {
				dataoutputstream.writeByte(weapon.id);
			}
			if (boots == null) {
				dataoutputstream.writeByte(-1);
			} else {
				dataoutputstream.writeByte(boots.id);
			}
			// The item list is a short count, then one id byte and one count short per stack.
			dataoutputstream.writeShort(items.size());
			for (int i = 0; i < items.size(); i++) {
				Actor actor = (Actor) items.elementAt(i);
				dataoutputstream.writeByte(actor.item.id);
				dataoutputstream.writeShort(actor.count);
			}
			// writeUTF throws on a null name, which the catch walkKey into a null return.
			dataoutputstream.writeUTF(name);
			dataoutputstream.writeByte(level);
			dataoutputstream.writeShort(exp);
			dataoutputstream.writeInt(gold);
			dataoutputstream.writeShort(hp);
			dataoutputstream.writeShort(maxHp);
			dataoutputstream.writeShort(mp);
			dataoutputstream.writeShort(baseMaxMp);
			dataoutputstream.writeShort(attackPoints);
			dataoutputstream.writeShort(defensePoints);
			dataoutputstream.writeShort(freePoints);
			dataoutputstream.writeShort(freePointsStart);
			dataoutputstream.writeByte(direction);
			dataoutputstream.writeByte(animFrame);
			dataoutputstream.writeBoolean(metMaster);
			dataoutputstream.writeBoolean(metElder);
			dataoutputstream.writeBoolean(metDisciple);
			dataoutputstream.writeBoolean(metMerchant);
			dataoutputstream.writeBoolean(metFortuneTeller);
			dataoutputstream.writeBoolean(fortuneQuestDone);
			dataoutputstream.writeBoolean(merchantQuestDone);
			dataoutputstream.writeBoolean(elderQuestDone);
			dataoutputstream.writeBoolean(inFinalBattle);
			dataoutputstream.writeBoolean(foughtTaoist);
			dataoutputstream.writeByte(mapId);
			dataoutputstream.writeBoolean(locked);
			dataoutputstream.writeBoolean(giftReceived);
			dataoutputstream.writeUTF(password);
			dataoutputstream.writeShort(taoistsDefeated);
			dataoutputstream.writeShort(losses);
			abyte0 = bytearrayoutputstream.toByteArray();
			dataoutputstream.close();
			bytearrayoutputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return abyte0;
	}

	/**
	 * Reads fields in exactly the order save writes them. Items are appended to the existing list
	 * without merging, so any items the hero already holds are kept as well. A short or malformed
	 * record stops partway with the exception printed, and the fields read before that stay set.
	 */
	public void load(byte loadedData[]) throws IOException {
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
				loadedData);
		DataInputStream DataInputStream = new DataInputStream(
				bytearrayinputstream);
		try {
			saveVersion = DataInputStream.readByte();
			// Java evaluates arguments left to right, so x is read before y, matching save.
			setPosition(DataInputStream.readInt(), DataInputStream.readInt());
			byte itemId = DataInputStream.readByte();
			if (itemId == -1) {
				headgear = null;
			} else {
				headgear = itemRegistry.getItem(itemId);
			}
			itemId = DataInputStream.readByte();
			if (itemId == -1) {
				armor = null;
			} else {
				armor = itemRegistry.getItem(itemId);
			}
			itemId = DataInputStream.readByte();
			if (itemId == -1) {
				belt = null;
			} else {
				belt = itemRegistry.getItem(itemId);
			}
			itemId = DataInputStream.readByte();
			if (itemId == -1) {
				weapon = null;
			} else {
				weapon = itemRegistry.getItem(itemId);
			}
			itemId = DataInputStream.readByte();
			if (itemId == -1) {
				boots = null;
			} else {
				boots = itemRegistry.getItem(itemId);
			}
			short itemCount = DataInputStream.readShort();
			for (int i = 0; i < itemCount; i++) {
				Actor actor = new Actor(
						itemRegistry.getItem(DataInputStream.readByte()),
						DataInputStream.readShort());
				items.addElement(actor);
			}
			name = DataInputStream.readUTF();
			level = DataInputStream.readByte();
			exp = DataInputStream.readShort();
			gold = DataInputStream.readInt();
			hp = DataInputStream.readShort();
			maxHp = DataInputStream.readShort();
			mp = DataInputStream.readShort();
			baseMaxMp = DataInputStream.readShort();
			attackPoints = DataInputStream.readShort();
			defensePoints = DataInputStream.readShort();
			freePoints = DataInputStream.readShort();
			freePointsStart = DataInputStream.readShort();
			direction = DataInputStream.readByte();
			animFrame = DataInputStream.readByte();
			metMaster = DataInputStream.readBoolean();
			metElder = DataInputStream.readBoolean();
			metDisciple = DataInputStream.readBoolean();
			metMerchant = DataInputStream.readBoolean();
			metFortuneTeller = DataInputStream.readBoolean();
			fortuneQuestDone = DataInputStream.readBoolean();
			merchantQuestDone = DataInputStream.readBoolean();
			elderQuestDone = DataInputStream.readBoolean();
			inFinalBattle = DataInputStream.readBoolean();
			foughtTaoist = DataInputStream.readBoolean();
			mapId = DataInputStream.readByte();
			locked = DataInputStream.readBoolean();
			giftReceived = DataInputStream.readBoolean();
			password = DataInputStream.readUTF();
			taoistsDefeated = DataInputStream.readShort();
			losses = DataInputStream.readShort();
			DataInputStream.close();
			bytearrayinputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns the collision cell {j / 20, i / 10} of the point (i, j), y first. Example: (25, 40)
	 * gives {2, 2}.
	 */
	public static final byte[] cellAt(int i, int j) {
		int k = i / 10;
		int l = j / 20;
		return (new byte[] { (byte) l, (byte) k });
	}

	/**
	 * Builds a hex code from the level, a check byte derived from level and
	 * gold, and the gold amount.
	 */
	public String makePassword(int i) {
		// & binds more loosely than -, so the check byte is (level - i) & (gold - i) cut to a
		// byte. Example: level 3, gold 100 and i 1 give 2 & 99 = 2, so the result is "03" + "02" +
		// "64".
		byte byte0 = (byte) (level - i & gold - i);
		String s1 = Integer.toHexString(level);
		if (s1.length() == 1) {
			s1 = (new StringBuffer()).append("0").append(s1).toString();
		}
		// Only one-digit values get a leading zero; the gold hex that follows is not padded.
		String s2 = Integer.toHexString(byte0);
		if (s2.length() == 1) {
			s2 = (new StringBuffer()).append("0").append(s2).toString();
		}
		s1 = (new StringBuffer()).append(s1).append(s2).toString();
		s1 = (new StringBuffer()).append(s1).append(Integer.toHexString(gold))
				.toString();
		return s1;
	}

	/**
	 * The bonus applies only with all five slots filled and a type sum of exactly 5 (12/8) or 10
	 * (21/22); otherwise both are 0. setBonusAttack feeds getAttack and setBonusMp feeds the
	 * MP cap.
	 */
	public void updateSetBonus() {
		// i sums the type of each filled slot; the slot checks below require all five to be
		// filled.
		int i = 0;
		setBonusAttack = 0;
		setBonusMp = 0;
		if (armor != null) {
			i += armor.type;
		}
		if (headgear != null) {
			i += headgear.type;
		}
		if (belt != null) {
			i += belt.type;
		}
		if (weapon != null) {
			i += weapon.type;
		}
		if (boots != null) {
			i += boots.type;
		}
		if (i == 5 && armor != null && headgear != null && belt != null
				&& weapon != null && boots != null) {
			setBonusAttack = 12;
			setBonusMp = 8;
		} else if (i == 10 && armor != null && headgear != null && belt != null
				&& weapon != null && boots != null) {
			setBonusAttack = 21;
			setBonusMp = 22;
		}
	}
}
