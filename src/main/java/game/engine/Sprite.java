/*
 * Draws an image either whole or as one cell of a grid of equal frames cut from it, at a position
 * held in a bounds Rect. The frame constructor derives the grid size and frame count from the
 * image. setFrame turns a frame index into pixel offsets, and draw uses them to clip and shift the
 * image so only that cell shows.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{

        protected Image image;

        protected int frame;

        private int frameCount;

        private int columns;

        private int rows;

        private int offsetX;

        private int offsetY;

 

        public static int INITIAL_FRAME = -1;

 

        /**
         * Public and non-final, so a change here alters the anchor of every sprite.
         */
        public static int ANCHOR = Graphics.TOP | Graphics.LEFT;

 

        protected Rect bounds;

        protected boolean visible;

       

        public Sprite(Image image) {

                bounds = new Rect();

                visible = true;

               

                this.image = image;

                bounds.width = image.getWidth();

                bounds.height = image.getHeight();

                // A whole-image sprite keeps frameCount 1 and columns 0, so setFrame only stores
                // the index and never divides by columns.
                frame = INITIAL_FRAME;

                frameCount = 1;

        }

 

        public Sprite(Image image, int inFrameWidth, int inFrameHeight)

        {

                bounds = new Rect();

                visible = true;

               

                this.image = image;

                bounds.width = inFrameWidth;

                bounds.height = inFrameHeight;

                // Integer division drops leftover pixels: a 70-pixel-wide image with 16-pixel
                // frames gives 4 columns.
                columns = image.getWidth() / inFrameWidth;

                rows = image.getHeight() / inFrameHeight;

                frameCount = columns * rows;

                offsetX = offsetY = 0;

                frame = 0;

        }

       

        public void draw(Graphics g)

        {

                // Only paint if actually visible

                if (!isVisible())

                        return;

               

                if (frameCount > 1)

                {

                        // Save current clipping information and present translation

                int px = g.getClipX();

                int py = g.getClipY();

                int pw = g.getClipWidth();

                int ph = g.getClipHeight();

                int tx = g.getTranslateX();

                int ty = g.getTranslateY();

               

                // Set new translation and clipping

                g.translate(bounds.x, bounds.y);

                // The clip is set in the translated space, so it covers exactly one frame at the
                // sprite's position.
                g.setClip(0, 0, bounds.width, bounds.height);

               

                // Paint sprite

                g.drawImage(image, -offsetX, -offsetY, ANCHOR);

               

                // Restore state

                g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());

                // translate is relative, so the line above moves back by the difference to the
                // saved origin. The clip is restored after that, so the saved values apply in the
                // original space.
                g.setClip(px, py, pw, ph);

        }

        else

                // Just draw image

                g.drawImage(image, bounds.x, bounds.y, ANCHOR);

    }

 

        public int getFrame()

        {

                return frame;

        }

 

        public void setFrame(int frame) throws IndexOutOfBoundsException

        {

                this.frame = frame;

                if (frameCount > 1)

        {

        // Frames run row by row: with 4 columns and 16-pixel frames, frame 5 gives offsetX 16 and
        // offsetY one frame height.
        offsetX = this.frame % columns * bounds.width;

        offsetY = this.frame / columns * bounds.height;

        }

    }

 

        public Rect getBounds()

        {

                // The live Rect is returned, so changing it moves or resizes the sprite.
                return bounds;

        }

 

        public boolean isVisible()

        {

                return visible;

        }

       

        public void setVisible(boolean val)

        {

                visible = val;

        }

 

        public void move(int dx, int dy)

        {

                bounds.x += dx;

                bounds.y += dy;

        }

       

        public void setPosition(int x, int y)

        {

                bounds.x = x;

                bounds.y = y;

        }

}
