/*
 * Describes one enemy-like entry with combat stats, an experience range and parallel drop arrays,
 * and rolls random rewards from them. add appends one drop rule at index size. rollDrops walks
 * every rule and turns each successful chance roll into an Actor item looked up in the shared
 * GameData. rollExp picks an experience amount.
 */
package app.game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import game.core.GameData;

public class DropTable {
   private static GameData itemDatabase = GameData.getInstance();
   public short kind;
   public short id;
   public byte frameWidth;
   public byte frameHeight;
   public String name;
   public short maxDamage;
   public short minDamage;
   public short maxHealth;
   public short y;
   public short hp;
   public short defense;
   public int minExp;
   public int maxExp;
   public short[] types;
   public short[] chances;
   public short[] minCounts;
   public short[] maxCounts;
   /**
    * Count of drop rules filled by add; the four drop arrays must already be allocated with room
    * for every rule added.
    */
   public short size = 0;
   public Image icon;
   public static Random random = new Random();

   public DropTable(int id, int frameWidth, int frameHeight) {
      this.id = (short)id;
      this.frameWidth = (byte)frameWidth;
      this.frameHeight = (byte)frameHeight;
   }

   public void add(short type, short chance, short minCount, short maxCount) {
      this.types[this.size] = type;
      this.chances[this.size] = chance;
      this.minCounts[this.size] = minCount;
      this.maxCounts[this.size] = maxCount;
      ++this.size;
   }

   public Vector rollDrops() {
      try {
         Vector drops = new Vector();
         Object item = null;
         boolean groupRolled = false;

         // types 6..15 form a group of which at most one is dropped
         for(int i = 0; i < this.types.length; ++i) {
            if ((!groupRolled || this.types[i] < 6 || this.types[i] > 15)
               && MainCanvas.rollEventChance(this.chances[i])) {
               int count;
               if (this.minCounts[i] == this.maxCounts[i]) {
                  count = this.minCounts[i];
               } else {
                  // Uniform count between the two bounds inclusive: with minCount 2 and maxCount 5
                  // the remainder is 0..3, giving 2..5.
                  count = this.minCounts[i] + Math.abs(random.nextInt()) % (this.maxCounts[i] - this.minCounts[i] + 1);
               }

               if (this.types[i] >= 6 && this.types[i] <= 15) {
                  groupRolled = true;
               }

               // A rolled count of zero still marks the group as used but adds nothing to the
               // list.
               if (count > 0) {
                  drops.addElement(new Actor(itemDatabase.getItem(this.types[i]), (short)count));
               }
            }
         }

         return drops;
      } catch (Exception e) {
         e.printStackTrace();
         return new Vector();
      }
   }

   public short rollExp() {
      Random random = new Random();
      // The unsigned shift keeps the random value non-negative. The result ranges over
      // minExp..maxExp-1; maxExp equal to minExp gives that fixed amount.
      if (this.maxExp == this.minExp) {
         return (short)this.minExp;
      }
      return (short)(this.minExp + (random.nextInt() >>> 1) % (this.maxExp - this.minExp));
   }
}
