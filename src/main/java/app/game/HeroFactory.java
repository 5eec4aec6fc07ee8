/*
 * Creates Hero2 characters and tracks Hero sprites made through GameData in an array that grows as
 * needed. createSprite registers each new sprite with addSprite, and getVisibleSprites later
 * filters out the finished ones. reset only clears the count, while dispose drops both the array
 * and the GameData reference.
 */
package app.game;

import game.core.GameData;

public class HeroFactory {
	private static final short BASE_X = 20;
	private static final short BASE_Y = 40;
	private short count;
	private GameData factory;
	/**
	 * This factory's own registry; each constructor starts it with three slots.
	 */
	public Hero sprites[];

	public HeroFactory() {
		this.count = 0;
		this.factory = GameData.getInstance();
		sprites = new Hero[3];
	}

	public short getCount() {
		return count;
	}

	/**
	 * Returns null for a heroType outside 1..12 or when image loading throws; otherwise heroType
	 * is not used.
	 */
	public Hero2 createHero(int heroType, int x, int y) {
		Hero2 hero = null;
		if (heroType < 1 || heroType > 12) {
			return null;
		}
		try {
			hero = new Hero2(factory.loadImage(4), BASE_X, BASE_Y, x, y,
					Hero2.FACE_FRONT);
			hero.setImage(factory.loadImage(11));
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return hero;
	}

	public Hero createSprite(int id, int x, int y) {
		Hero sprite = factory.createSprite(id, x, y);
		addSprite(sprite);
		return sprite;
	}

	/**
	 * Later adds overwrite the old slots, and the array keeps its current size.
	 */
	public void reset() {
		count = 0;
	}

	public void hideSprite(Hero hero) {
		hero.setVisible(false);
	}

	/**
	 * Stores the sprite and returns its index. The array doubles as soon as it is full, so the
	 * next call always has a free slot. Example: the third add fills length 3 and grows it to 6.
	 */
	public int addSprite(Hero hero) {
		sprites[count] = hero;
		count++;
		// grow the array once it is full
		if (count >= sprites.length) {
			Hero[] arr = new Hero[sprites.length << 1];
			System.arraycopy(sprites, 0, arr, 0, sprites.length);
			sprites = arr;
		}
		return count - 1;
	}

	/**
	 * Returns null rather than an empty array when every sprite is finished.
	 */
	public Hero[] getVisibleSprites() {
		Hero[] visible = new Hero[count];
		int i = 0;
		for (int index = 0; index < count; index++) {
			if (!sprites[index].finished) {
				visible[i] = sprites[index];
				i++;
			}
		}
		Hero[] arr = null;
		if (i != 0) {
			arr = new Hero[i];
			System.arraycopy(visible, 0, arr, 0, i);
		}
		return arr;
	}

	public void dispose() {
		sprites = null;
		factory = null;
		count = 0;
	}
}
