package app.game;

/**
 * A plain record of an item's identifying, descriptive and pricing values; the constructor stores
 * its arguments without any checks.
 */
public class NpcInfo {
   public short id;
   public byte type;
   public byte kind;
   public String title;
   public String description;
   public short requiredLevel;
   public short amount;
   public short cost;

   public NpcInfo(short id, byte type, byte kind, String title, String description, short requiredLevel, short amount, short cost) {
      this.id = id;
      this.type = type;
      this.kind = kind;
      this.title = title;
      this.description = description;
      this.requiredLevel = requiredLevel;
      this.amount = amount;
      this.cost = cost;
   }
}
