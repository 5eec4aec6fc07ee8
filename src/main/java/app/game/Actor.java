package app.game;

/**
 * Pairs an item with its count in a stack. Both fields are public and are set only by the
 * constructor.
 */
public class Actor
{
   
   public NpcInfo item;
   public short count;

   public Actor(NpcInfo s, short o)
   {
      item = s;
      count = o;
   }
        
}
