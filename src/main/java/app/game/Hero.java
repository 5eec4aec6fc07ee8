/*
 * Drives one battle combatant. setStage gives it a DropTable, and health starts from that table's
 * maxHealth. applyDamage and applyHit take health away using a Hero2 opponent's attack and this
 * combatant's defense. draw is called once per frame and steps a small state machine: it draws the
 * plain sprite or the facing frame, runs a shake that shows the damage number, or runs a death
 * blink that ends by setting finished. setStage has to run before either damage method, because
 * both read stats.defense.
 */
package app.game;

import java.util.Random;

import game.core.GraphicsUtil;
import game.engine.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero extends Sprite
{

    /**
     * Only draw sets this to true, when the death blink in state 4 ends; nothing in this class
     * sets it back to false.
     */
    public boolean finished;
    public DropTable stats;
    private Random random;
    /**
     * Picks the draw branch: 0 is the plain sprite, 1 the facing frame, 2 and 5 the shakes, 4 the
     * death blink. Any other value, such as 3, makes draw render nothing.
     */
    private byte state;
    /**
     * Step counter for the shake branches: each draw moves it forward by one, and the last step
     * sets it to -1.
     */
    public byte animStep;
    public byte deathTimer;
    private volatile byte facing;
    public short health;
    /**
     * Holds the last computed damage for the floating number in state 2; applyHit with hitIdx 1
     * leaves the previous value in place.
     */
    private short damage;
    public short homeX;
    public short homeY;
    public byte stunTurns;

    public Hero(Image image, int frameWidth, int frameHeight)
    {
        super(image, frameWidth, frameHeight);
        finished = false;
        state = -1;
        animStep = -1;
        deathTimer = -1;
        facing = 0;
        damage = 0;
        random = new Random();
        state = 1;
    }

    public void setStage(DropTable stage)
    {
        stats = stage;
        // Health starts from the stage's maxHealth each time a stage is set.
        health = stage.maxHealth;
    }

    /**
     * animStep is reset only when the state actually changes, so setting the current state again
     * does not restart a shake that is running.
     */
    public void setState(byte newState)
    {
        if (state != newState)
        {

            state = newState;

            animStep = 0;

        }
    }

    public void setFacing(byte newFacing)
    {
        facing = newFacing;
    }

    /**
     * Example: an opponent attack of 30 against defense 12 gives damage 18, which takes health
     * from 100 to 82.
     */
    public void applyDamage(Hero2 opponent)
    {
        // damage is the opponent's attack minus defense. If defense is larger, the result is negative
        // and health rises.
        damage = (short)(opponent.getAttack() - stats.defense);
        health -= damage;
    }

    /**
     * hitIdx 1 deals no health damage but still drains the opponent's mp by
     * skillStats[0][1].
     */
    public void applyHit(Hero2 opponent, int hitIdx)
    {
        if (hitIdx != 1)
        {
            // Example: attack 20 plus skillStats[1][2] of 15, against defense 10, gives 25. The
            // cast to short keeps only the low 16 bits of the int sum.
            damage = (short)((opponent.getAttack() + opponent.skillStats[1][hitIdx]) - stats.defense);
            health -= damage;
        }
        // Example: mp of 5 minus a cost of 8 gives -3, and the next line raises that to 0.
        opponent.mp = (short)(opponent.mp - opponent.skillStats[0][hitIdx]);
        // mp is clamped so it never drops below 0.
        opponent.mp = opponent.mp >= 0 ? opponent.mp : 0;
    }

    public void draw(Graphics g)
    {
        switch (state)
        {
            case 0:
                super.draw(g);
                break;

            case 1:
                renderAnimation(g);
                break;

            // The four steps move x by -5, +10, -10, +5 and y by +5, -10, +10, -5, so bounds end
            // up exactly where they started.
            case 2:
                // shake while the damage number is shown
                switch (animStep)
                {
                    case 0:
                        bounds.x = (short)(bounds.x - 5);
                        bounds.y = (short)(bounds.y + 5);
                        animStep++;
                        break;

                    case 1:
                        bounds.x = (short)(bounds.x + 10);
                        bounds.y = (short)(bounds.y - 10);
                        animStep++;
                        break;

                    case 2:
                        bounds.x = (short)(bounds.x - 10);
                        bounds.y = (short)(bounds.y + 10);
                        animStep++;
                        break;

                    case 3:
                        bounds.x = (short)(bounds.x + 5);
                        bounds.y = (short)(bounds.y - 5);
                        // Health is checked only after the last shake step, so a fatal hit still
                        // plays the full shake before the blink starts.
                        if (health <= 0)
                        {
                            state = 4;
                            animStep = -1;
                            deathTimer = 0;
                            break;
                        }
                        state = 1;
                        animStep = -1;
                        break;
                }
                // This runs after the step switch, so the number is drawn with animStep 1, 2 and
                // 3, and then -1 on the final frame.
                MainCanvas.drawFloatingNumber(g, damage, homeX, homeY, false, (short)animStep);

                super.draw(g);
                break;

            case 4:
                // blink a few frames, then mark as finished
                if (deathTimer == -1)
                {
                    break;
                }
                // Trace: deathTimer 0 is visible, 1 hidden, 2 visible, 3 hidden, 4 visible. The
                // increment to 5 then resets it to -1 and sets finished, and after that the early
                // break above stops all drawing.
                if (deathTimer % 2 == 0)
                {
                    setVisible(true);
                }
                else
                {
                    setVisible(false);
                }
                deathTimer++;
                if (deathTimer >= 5)
                {
                    deathTimer = -1;
                    finished = true;
                }
                super.draw(g);
                break;

            // Mirrors state 2 but moves x and y in the same direction (+5, -10, +10, -5). It ends
            // back in place and returns to state 1 without drawing a floating number.
            case 5:
                switch (animStep)
                {
                    case 0:
                        bounds.x = (short)(bounds.x + 5);
                        bounds.y = (short)(bounds.y + 5);
                        animStep++;
                        break;

                    case 1:
                        bounds.x = (short)(bounds.x - 10);
                        bounds.y = (short)(bounds.y - 10);
                        animStep++;
                        break;

                    case 2:
                        bounds.x = (short)(bounds.x + 10);
                        bounds.y = (short)(bounds.y + 10);
                        animStep++;
                        break;

                    case 3:
                        bounds.x = (short)(bounds.x - 5);
                        bounds.y = (short)(bounds.y - 5);
                        state = 1;
                        animStep = -1;
                        break;
                }
                super.draw(g);
                break;
        }
    }



    private void renderAnimation(Graphics g)
    {
        // Facing 0 and 1 differ only in the source x offset passed, 0 or 20; any other facing
        // draws nothing.
        switch (facing)
        {
            case 0:
                GraphicsUtil.drawImageClipped(image, g, bounds.x, bounds.y, 0, 0, 20, 40, 20);
                break;

            case 1:
                GraphicsUtil.drawImageClipped(image, g, bounds.x, bounds.y, 20, 0, 40, 40, 20);
                break;
        }
    }
}
