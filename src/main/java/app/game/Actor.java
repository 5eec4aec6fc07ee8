package app.game;

/**
 * Pairs an NpcInfo with a short offset. Both fields are public and are set only by the
 * constructor.
 */
public class Actor
{
   
   public NpcInfo sprite;
   public short offset;

   public Actor(NpcInfo s, short o)
   {
      sprite = s;
      offset = o;
   }
        
}
