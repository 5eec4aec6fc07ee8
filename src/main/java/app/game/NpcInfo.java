package app.game;

/**
 * A plain record of an NPC's identifying, descriptive and pricing values; the constructor stores
 * its arguments without any checks.
 */
public class NpcInfo {
   public short id;
   public byte type;
   public byte level;
   public String title;
   public String description;
   public short price;
   public short stock;
   public short cost;

   public NpcInfo(short id, byte type, byte level, String title, String description, short price, short stock, short cost) {
      this.id = id;
      this.type = type;
      this.level = level;
      this.title = title;
      this.description = description;
      this.price = price;
      this.stock = stock;
      this.cost = cost;
   }
}
