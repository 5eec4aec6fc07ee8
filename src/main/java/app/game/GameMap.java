/*
 * Holds the single loaded map. load reads a map stream into NPC and doodad lists, stamps their
 * footprints into the static collision grid and builds the TileMap. computeDrawOrder then sorts
 * doodads and NPCs into one back-to-front list with a matching depth per slot. render draws the
 * tiles, then renderEntities draws that list with the hero placed by findHeroDepth. isWalkable and
 * the mark methods read and rewrite collision, where a negative cell blocks movement. collision
 * must be allocated before load, and load must run before rendering so that drawOrder and depths
 * exist.
 */
package app.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.core.GameData;
import game.core.GraphicsUtil;
import game.engine.GameState;
import game.engine.Rect;
import game.engine.TileMap;

public class GameMap {
   private static final short MARGIN = 10;
   private static TileMap tileMap;
   /**
    * Shared walk grid, indexed [row][column] by isWalkable, where any negative value blocks; it is
    * not allocated anywhere in this class.
    */
   public static byte[][] collision;
   private static GameMap instance;
   private GameData assets;
   private byte[] drawOrder;
   /**
    * Bottom-edge y of the entity in each drawOrder slot, non-decreasing, read by findHeroDepth to
    * place the hero.
    */
   private short[] depths;
   private short viewX = 0;
   private short viewY = 0;
   private short viewWidth = 176;
   private short viewHeight = 208;
   public boolean drawActors = true;
   private Rect viewport;
   public Hero2 hero;
   private byte[] doodadTypes;
   private short[][] doodadPos;
   private byte doodadCount;
   private Image doodadImage;
   private byte npcCount;
   private byte npcImageId;
   private byte[] npcTypes;
   private short[][] npcPos;
   private byte[] npcFlags;
   private byte framesPerRow;
   private byte frameWidth;
   private byte frameHeight;
   /**
    * Set false while moveRoleNow reloads the map and true once the hero has been placed.
    */
   public volatile boolean busy;

   private GameMap() {
      this.viewport = new Rect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
   }

   public static GameMap getInstance() {
      if (instance == null) {
         instance = new GameMap();
      }

      return instance;
   }

   /**
    * tiles is row-major: index i maps to column i % width and row i / width, so with width 20
    * index 45 becomes (5, 2); blocks are rendered once after every tile is set.
    */
   private void buildTileMap(Image image, int width, int height, int tileWidth, int tileHeight, byte[] tiles) {
      tileMap = new TileMap(width, height, image, tileWidth, tileHeight);

      for(int i = 0; i < tiles.length; ++i) {
         int x = i % width;
         int y = (i - x) / width;
         tileMap.setTile(x, y, tiles[i]);
      }

      tileMap.renderBlocks();
   }

   public TileMap getTileMap() {
      return tileMap;
   }

   public void render(Graphics graphics, int x, int y) {
      int _clipX = graphics.getClipX();
      int _clipY = graphics.getClipY();
      int _clipWidth = graphics.getClipWidth();
      int _clipHeight = graphics.getClipHeight();
      int _transX = graphics.getTranslateX();
      int _transY = graphics.getTranslateY();
      // translate is relative, so subtracting the current offset makes the result absolute: the
      // view's top-left plus the 10-pixel margin lands at (x, y) on screen.
      graphics.translate(x - this.viewX - 10 - _transX, y - this.viewY - 10 - _transY);
      graphics.setClip(this.viewX + 10, this.viewY + 10, this.viewWidth, this.viewHeight);
      tileMap.drawBlocks(graphics);
      this.renderEntities(graphics);
      // Restoring the caller's translation and clip keeps render from leaking drawing state.
      graphics.translate(_transX - graphics.getTranslateX(), _transY - graphics.getTranslateY());
      graphics.setClip(_clipX, _clipY, _clipWidth, _clipHeight);
   }

   public void renderEntities(Graphics graphics) {
      boolean drawHero = false;
      // A negative result means the hero is above every entity's bottom edge, so it is drawn
      // first, behind everything.
      short heroDepth = (short)this.findHeroDepth(this.hero);
      if (heroDepth < 0) {
         this.hero.draw(graphics);
      }

      graphics.setClip(this.viewX + 10, this.viewY + 10, this.viewWidth, this.viewHeight);
      // Mirrors the clip in map coordinates so drawDoodad and drawNpc skip entities outside it.
      this.viewport.x = graphics.getClipX();
      this.viewport.y = graphics.getClipY();
      this.viewport.width = graphics.getClipWidth();
      this.viewport.height = graphics.getClipHeight();

      // non-negative entries are doodads, negative entries are NPCs stored as -(index + 1)
      for(int i = 0; i < this.drawOrder.length; ++i) {
         byte actorIndex = this.drawOrder[i];
         if (actorIndex >= 0) {
            this.drawDoodad(graphics, actorIndex);
         } else if (this.drawActors) {
            this.drawNpc(graphics, (byte)(-actorIndex - 1));
         }

         // The hero is drawn right after the slot findHeroDepth chose, but only in the map and
         // dialog states; the behind-everything case above draws it in any state.
         if (heroDepth == i && (GameState.getCurrentState() == GameState.MAP || GameState.getCurrentState() == GameState.DIALOG)) {
            this.hero.draw(graphics);
         }
      }
   }

   private void drawDoodad(Graphics graphics, int index) {
      int[] srcRegion = null;
      // Each doodad type maps to {sourceX, sourceY, width, height} in the doodad sheet; width and
      // height also size the visibility test.
      switch(this.doodadTypes[index]) {
      case 1:
         srcRegion = new int[]{40, 0, 20, 40};
         break;
      case 2:
         srcRegion = new int[]{0, 0, 40, 70};
         break;
      case 3:
         srcRegion = new int[]{40, 40, 20, 20};
         break;
      case 4:
         srcRegion = new int[]{60, 40, 20, 20};
         break;
      case 8:
         srcRegion = new int[]{100, 0, 40, 60};
         break;
      case 9:
         srcRegion = new int[]{120, 40, 20, 40};
         break;
      case 10:
         srcRegion = new int[]{80, 0, 20, 80};
         break;
      case 11:
         srcRegion = new int[]{60, 0, 20, 40};
         break;
      case 16:
         srcRegion = new int[]{100, 40, 20, 40};
         break;
      case 17:
         srcRegion = new int[]{120, 0, 20, 40};
         break;
      case 18:
         srcRegion = new int[]{100, 0, 20, 40};
      }

      // The sheet is loaded on the first doodad draw and kept; a failed load is only printed.
      if (this.doodadImage == null) {
         try {
            this.doodadImage = Image.createImage("/res/doodad.png");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (this.viewport.intersects(this.doodadPos[index][0], this.doodadPos[index][1], srcRegion[2], srcRegion[3])) {
         // Anchor 16 | 4 is TOP | LEFT, so the stored position is the doodad's top-left corner.
         GraphicsUtil.drawImageClipped(
            this.doodadImage,
            graphics,
            this.doodadPos[index][0],
            this.doodadPos[index][1],
            srcRegion[0],
            srcRegion[1],
            srcRegion[2],
            srcRegion[3],
            16 | 4
         );
      }
   }

   private void drawNpc(Graphics graphics, int index) {
      // All NPCs share one sheet of frames in a row; type t uses frame t - 1, so with frameWidth
      // 20 type 3 starts at x 40.
      Image image = this.assets.loadImage(this.npcImageId);
      if (this.viewport.intersects(this.npcPos[index][0], this.npcPos[index][1], image.getWidth(), image.getHeight())) {
         GraphicsUtil.drawImageClipped(
            image,
            graphics,
            this.npcPos[index][0],
            this.npcPos[index][1],
            (this.npcTypes[index] - 1) * this.frameWidth,
            0,
            this.frameWidth,
            this.frameHeight,
            16 | 4
         );
         String roleName = "";
         boolean drawTitle = true;
         // Types 1 and 6 get no title; listed types get a name, and any other type draws an empty
         // white box.
         switch(this.npcTypes[index]) {
         case 1:
            drawTitle = false;
            break;
         case 2:
            roleName = "灵宝大法师";
            break;
         case 3:
            roleName = "赤精子";
            break;
         case 4:
            roleName = "慈航道人";
            break;
         case 5:
            roleName = "南极仙翁";
            break;
         case 6:
            drawTitle = false;
            break;
         case 7:
            roleName = "杂货商";
         }

         if (drawTitle) {
            graphics.setColor(255, 255, 255);
            // Face 0, style 0 and size 8 are the system face, plain style and small size.
            Font font = Font.getFont(0, 0, 8);
            graphics.setFont(font);
            int titleWidth = font.stringWidth(roleName);
            int titleHeight = font.getHeight();
            // The white box is centred on the NPC's x plus 10 and ends two pixels above its top;
            // the black text uses anchor 20, TOP | LEFT.
            graphics.fillRect(this.npcPos[index][0] + 9 - (titleWidth >> 1), this.npcPos[index][1] - titleHeight - 4, titleWidth + 2, titleHeight + 2);
            graphics.setColor(0);
            graphics.drawString(roleName, this.npcPos[index][0] + 10 - (titleWidth >> 1), this.npcPos[index][1] - titleHeight - 3, 20);
         }
      }
   }

   private void computeDrawOrder() {
      int npcIndex = 0;
      // One slot per doodad and NPC; doodads fill the first doodadCount slots before NPCs are
      // merged in.
      this.drawOrder = new byte[this.doodadCount + this.npcCount];
      this.depths = new short[this.doodadCount + this.npcCount];

      for(int i = 0; i < this.doodadCount; ++i) {
         this.drawOrder[i] = (byte)i;
      }

      boolean swapped = false;

      // selection sort of the doodads by their bottom edge
      for(int i = 0; i < this.doodadCount; ++i) {
         // A doodad's depth is its y plus its type's height, its bottom edge; only a strictly
         // smaller depth sets swapped, so no swap happens when slot i already holds the minimum.
         int minY = this.doodadPos[this.drawOrder[i]][1] + this.doodadHeight(this.doodadTypes[this.drawOrder[i]]);
         int minIdx = this.drawOrder[i];

         for(int j = i; j < this.doodadCount; ++j) {
            int depth;
            if ((depth = this.doodadPos[this.drawOrder[j]][1] + this.doodadHeight(this.doodadTypes[this.drawOrder[j]])) < minY) {
               minY = depth;
               minIdx = j;
               swapped = true;
            }
         }

         if (swapped) {
            byte temp = this.drawOrder[minIdx];
            this.drawOrder[minIdx] = this.drawOrder[i];
            this.drawOrder[i] = temp;
            swapped = false;
         }
      }

      byte[] npcDrawOrder = null;
      // NPCs sort by y alone; since all share frameHeight, this is also their bottom-edge order.
      if (this.npcCount > 0) {
         npcDrawOrder = new byte[this.npcCount];

         for(int i = 0; i < this.npcCount; ++i) {
            npcDrawOrder[i] = (byte)i;
         }

         boolean npcSwapped = false;

         // selection sort of the NPCs by their y position
         for(int i = 0; i < this.npcCount; ++i) {
            short minY = this.npcPos[npcDrawOrder[i]][1];
            int minIdx = npcDrawOrder[i];

            for(int j = i; j < this.npcCount; ++j) {
               short npcY;
               if ((npcY = this.npcPos[npcDrawOrder[j]][1]) < minY) {
                  minY = npcY;
                  minIdx = j;
                  npcSwapped = true;
               }
            }

            if (npcSwapped) {
               byte temp = npcDrawOrder[minIdx];
               npcDrawOrder[minIdx] = npcDrawOrder[i];
               npcDrawOrder[i] = temp;
               npcSwapped = false;
            }
         }
      }

      // merge the sorted NPCs into the doodad order; the doodads and the i NPCs placed so far
      // fill the first doodadCount + i slots
      for(int i = 0; i < this.npcCount; ++i) {
         int j;
         // The scan starts after the previous NPC, keeping NPCs in sorted order, and every slot
         // from there on still holds a doodad whose depth is refreshed here. Example: doodad
         // bottoms 50 and 120 and an NPC at y 60 with frameHeight 30 give depth 90, inserted
         // before the 120 doodad: order d0, NPC, d1 with depths 50, 90, 120.
         for(j = npcIndex; j < this.doodadCount + i; ++j) {
            this.depths[j] = (short)(this.doodadPos[this.drawOrder[j]][1] + this.doodadHeight(this.doodadTypes[this.drawOrder[j]]));
            if (this.npcPos[npcDrawOrder[i]][1] + this.frameHeight < this.depths[j]) {
               // j is a filled slot, so the free slot j + 1 is still inside the array.
               this.depths[j + 1] = this.depths[j];
               this.depths[j] = (short)(this.npcPos[npcDrawOrder[i]][1] + this.frameHeight);
               this.insertAt(this.drawOrder, j, (byte)(-(npcDrawOrder[i] + 1)));
               npcIndex = j + 1;
               break;
            }
         }

         // An NPC deeper than everything placed so far goes into the first free slot.
         if (j == this.doodadCount + i) {
            this.depths[j] = (short)(this.npcPos[npcDrawOrder[i]][1] + this.frameHeight);
            this.drawOrder[j] = (byte)(-(npcDrawOrder[i] + 1));
            npcIndex = j + 1;
         }
      }

      // Slots after the last placed NPC hold only doodads, possibly shifted, so their depths are
      // recomputed; with no NPCs this fills every depth.
      for(int i = npcIndex; i < this.drawOrder.length; ++i) {
         this.depths[i] = (short)(this.doodadPos[this.drawOrder[i]][1] + this.doodadHeight(this.doodadTypes[this.drawOrder[i]]));
      }
   }

   /**
    * Height added to a doodad's y to get its depth in computeDrawOrder; unlisted types use 20.
    */
   private int doodadHeight(int type) {
      switch(type) {
      case 1:
      case 9:
         return 40;
      case 2:
         return 70;
      case 3:
      case 4:
         return 20;
      case 5:
      case 6:
      case 7:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      default:
         return 20;
      case 8:
         return 60;
      case 10:
         return 80;
      case 11:
         return 0;
      }
   }

   private void insertAt(byte[] array, int pos, byte value) {
      // Shifts pos..length-2 one place right and drops the last element, so callers must leave the
      // last slot unused.
      System.arraycopy(array, pos, array, pos + 1, array.length - pos - 1);
      array[pos] = value;
   }

   public static boolean isWalkable(int x, int y, int direction) {
      boolean flag = false;
      byte[] cell = offsetTile(x, y, direction);
      // Cells outside the grid count as blocked; inside it a cell is walkable when its value is
      // zero or positive.
      flag = cell[0] < collision[0].length
         && cell[1] < collision.length
         && cell[0] >= 0
         && cell[1] >= 0
         && (collision[cell[1]][cell[0]] < 0 ? false : true);
      return flag;
   }

   public static byte[] offsetTile(int x, int y, int direction) {
      // The probe point is 20 pixels below the position, then moved 10 pixels on each axis:
      // direction 0 to +x -y, 1 to +x +y, 2 to -x +y, 3 to -x -y, other values unmoved. For (100,
      // 50) facing 1 the probe is (110, 80).
      y += 20;
      switch(direction) {
      case 0:
         x += 10;
         y -= 10;
         break;
      case 1:
         y += 10;
         x += 10;
         break;
      case 2:
         y += 10;
         x -= 10;
         break;
      case 3:
         x -= 10;
         y -= 10;
      }

      byte[] cell = Hero2.cellAt(x, y);
      return cell;
   }

   public void load(int mapId) {
      this.assets = GameData.getInstance();
      DataInputStream input = new DataInputStream(this.assets.openMap(mapId));

      try {
         // Border cells are blocked first: all of rows 0 and 39, column 0 in even rows 0 to 38 and
         // column 19 in odd rows 1 to 39, so collision needs at least 40 rows and 20 columns.
         for(int i = 0; i < collision[0].length; ++i) {
            collision[0][i] = -1;
         }

         for(int i = 0; i < 20; ++i) {
            collision[i << 1][0] = -1;
         }

         for(int i = 0; i < 20; ++i) {
            collision[(i << 1) + 1][19] = -1;
         }

         for(int i = 0; i < collision[0].length; ++i) {
            collision[39][i] = -1;
         }

         this.npcCount = 0;
         // Stream layout: NPC count, NPC sheet id, frames per row, then per NPC x and y shorts
         // plus type and flag bytes; then the doodad count with x, y and type each; then map
         // width, tile size, tile sheet id and width * width * 2 tile bytes.
         byte npcTotal = input.readByte();
         this.npcTypes = new byte[npcTotal];
         this.npcPos = new short[npcTotal][2];
         this.npcFlags = new byte[npcTotal];
         this.npcImageId = input.readByte();
         this.framesPerRow = input.readByte();
         this.frameHeight = (byte)this.assets.loadImage(this.npcImageId).getHeight();
         // Each NPC frame is one column of the sheet; a framesPerRow of zero throws and lands in
         // the catch below.
         this.frameWidth = (byte)(this.assets.loadImage(this.npcImageId).getWidth() / this.framesPerRow);

         for(int i = 0; i < npcTotal; ++i) {
            short x = input.readShort();
            short y = input.readShort();
            byte type = input.readByte();
            // Every NPC blocks the column right of its own cell, the type 1 footprint; a positive
            // flag then overwrites that cell with -flag.
            this.markBlocked(x, y, 1);
            byte flag = input.readByte();
            if (flag > 0) {
               this.setBlockedValue(x, y, flag);
            }

            this.addNpc(type, x, y, flag);
         }

         this.doodadCount = 0;
         byte doodadTotal = input.readByte();
         this.doodadTypes = new byte[doodadTotal];
         this.doodadPos = new short[doodadTotal][2];

         for(int i = 0; i < doodadTotal; ++i) {
            short x = input.readShort();
            short y = input.readShort();
            byte type = input.readByte();
            // The doodad's type selects its collision footprint in markBlocked.
            this.markBlocked(x, y, type);
            this.addDoodad(type, x, y);
         }

         short mapWidth = input.readByte();
         // Height reuses the width byte and tile height reuses the tile width, so both are square.
         short mapHeight = mapWidth;
         byte tileWidth = input.readByte();
         byte tileHeight = tileWidth;
         byte imageId = input.readByte();
         // The tile grid is twice as wide as tall: width 10 gives 20 columns, 10 rows and 200 tile
         // bytes.
         byte[] tiles = new byte[mapWidth * mapHeight << 1];

         for(int i = 0; i < tiles.length; ++i) {
            tiles[i] = input.readByte();
         }

         int tileCount;
         // Only tile sheet 7 blocks tiles 8, 9, 10 and 16; the flat index splits into x = i % (2 *
         // width) and y = i / (2 * width), written as collision[x][y].
         if (imageId == 7) {
            tileCount = mapWidth << 1;

            for(int i = 0; i < tiles.length; ++i) {
               switch(tiles[i]) {
               case 8:
               case 9:
               case 10:
               case 16:
                  int posX = i % tileCount;
                  int posY = (i - posX) / tileCount;
                  collision[posX][posY] = -1;
               }
            }
         }

         this.buildTileMap(
            this.assets.loadImage(imageId),
            mapWidth << 1,
            mapHeight,
            tileHeight,
            tileWidth,
            tiles
         );
         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Runs even after a read failure, sorting whatever entities were added before it.
      this.computeDrawOrder();
   }

   private void addDoodad(byte type, short x, short y) {
      this.doodadTypes[this.doodadCount] = type;
      this.doodadPos[this.doodadCount][0] = x;
      this.doodadPos[this.doodadCount][1] = y;
      ++this.doodadCount;
   }

   private void addNpc(byte type, short x, short y, byte flag) {
      this.npcTypes[this.npcCount] = type;
      this.npcPos[this.npcCount][0] = x;
      this.npcPos[this.npcCount][1] = y;
      this.npcFlags[this.npcCount] = flag;
      ++this.npcCount;
   }

   /**
    * Only stores the values; render and renderEntities apply them on the next frame.
    */
   public void setViewport(int x, int y, int width, int height) {
      this.viewX = (short)x;
      this.viewY = (short)y;
      this.viewWidth = (short)width;
      this.viewHeight = (short)height;
   }

   public int findHeroDepth(Hero2 hero) {
      int heroIndex = this.depths.length - 1;
      // The hero's feet are taken 40 pixels below its bounds. The result is the slot before the
      // first entity that is at the same depth or deeper, or the last slot when none is.
      int heroY = hero.getBounds().y + 40;

      for(int i = 0; i < this.depths.length; ++i) {
         if (heroY <= this.depths[i]) {
            heroIndex = i - 1;
            break;
         }
      }

      return heroIndex;
   }

   /**
    * Blocks cells relative to the cell holding (x, y) by each type's footprint; types 2 and 8 pick
    * columns by row parity, and types not listed block nothing.
    */
   public void markBlocked(int x, int y, int type) {
      byte[] cell = Hero2.cellAt(x, y);
      switch(type) {
      case 1:
         collision[cell[1]][cell[0] + 1] = -1;
         break;
      case 2:
         if (cell[1] % 2 == 0) {
            collision[cell[1] + 1][cell[0] + 2] = -1;
         } else {
            collision[cell[1] + 1][cell[0] + 3] = -1;
         }
         break;
      case 3:
         collision[cell[1]][cell[0]] = -1;
         break;
      case 4:
         collision[cell[1]][cell[0]] = -1;
         break;
      case 8:
         collision[cell[1]][cell[0] + 2] = -1;
         if (cell[1] % 2 == 0) {
            collision[cell[1] + 1][cell[0] + 1] = -1;
            collision[cell[1] + 2][cell[0] + 1] = -1;
         } else {
            collision[cell[1] + 2][cell[0] + 1] = -1;
            collision[cell[1] + 1][cell[0] + 2] = -1;
         }
         break;
      case 9:
         collision[cell[1]][cell[0] + 1] = -1;
         break;
      case 10:
         collision[cell[1]][cell[0] + 3] = -1;
         break;
      case 16:
      case 17:
      case 18:
         collision[cell[1]][cell[0] + 1] = -1;
         collision[cell[1]][cell[0]] = -1;
      }
   }

   public void setBlockedValue(int x, int y, int blockedValue) {
      byte[] cell = Hero2.cellAt(x, y);
      // Stores the value negated, so isWalkable treats it as blocked, in the same cell that type 1
      // in markBlocked uses.
      collision[cell[1]][cell[0] + 1] = (byte)(-blockedValue);
   }

   public void markArea(int x1, int y1, int x2, int y2, int blockValue) {
      // Pixel ranges become cells as x / 20 doubled and y / 20, with exclusive ends: x from 45 to
      // 105 covers columns 4 to 9. Cells already -1 or below -100 keep their values.
      int startX = (x1 <= x2 ? x1 : x2) / 20 << 1;
      int startY = (y1 <= y2 ? y1 : y2) / 20;
      int endX = (x2 >= x1 ? x2 : x1) / 20 << 1;
      int endY = (y2 >= y1 ? y2 : y1) / 20;

      for(int y = startY; y < endY; ++y) {
         for(int x = startX; x < endX; ++x) {
            if (collision[x][y] != -1 && collision[x][y] >= -100) {
               collision[x][y] = (byte)(-blockValue);
            }
         }
      }
   }

   public void markAreaFrom(int[] args) {
      // args must hold x1, y1, x2, y2 and the value, in that order.
      this.markArea(args[0], args[1], args[2], args[3], args[4]);
   }

   public void enterMap(int mapId, Hero2 role, int px, int py, int direction) {
      // The load runs on a new thread so the caller returns at once; busy shows when it has
      // finished.
      new Thread(new Runnable() {
         public void run() {
            GameMap.this.moveRoleNow(mapId, role, px, py, direction);
         }
      }).start();
   }

   public void moveRoleNow(int mapId, Hero2 role, int px, int py, int direction) {
      this.busy = false;
      MainCanvas.loadMap(mapId);
      // role is positioned after the load, and its direction is copied to hero, which must already
      // be set.
      role.setPosition(px, py);
      role.direction = (byte)direction;
      this.hero.setDirection(role.direction);
      this.busy = true;
   }

   public void releaseResources() {
      // Also clears the static singleton and grid, so getInstance builds a new map afterwards and
      // collision must be reallocated before the next load; tileMap must still exist on this call.
      tileMap.releaseBlocks();
      collision = null;
      tileMap = null;
      instance = null;
      this.assets = null;
      this.drawOrder = null;
      this.depths = null;
      this.viewport = null;
      this.hero = null;
      this.doodadTypes = null;
      this.doodadPos = null;
      this.npcPos = null;
      this.npcTypes = null;
      this.npcFlags = null;
   }

   public void markSafeTiles() {
      // Cells -3 and -4 become -6 and -2 becomes -7; all other cells are left alone.
      for(int x = 0; x < collision.length; ++x) {
         for(int y = 0; y < collision[0].length; ++y) {
            if (collision[x][y] != -3 && collision[x][y] != -4) {
               if (collision[x][y] == -2) {
                  collision[x][y] = -7;
               }
            } else {
               collision[x][y] = -6;
            }
         }
      }
   }

   public void markEmptyTiles() {
      for(int x = 0; x < collision.length; ++x) {
         for(int y = 0; y < collision[0].length; ++y) {
            // Zero cells become -8, which isWalkable treats as blocked.
            if (collision[x][y] == 0) {
               collision[x][y] = -8;
            }
         }
      }
   }
}
