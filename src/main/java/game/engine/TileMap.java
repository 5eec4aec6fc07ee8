package game.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile grid drawn in staggered pairs, prerendered into six 135x200 blocks in a 3x2 layout.
 */
public class TileMap {

  private byte[][] tiles;

  private int tileWidth, tileHeight;


  private int width, height;


    private Image tileset;


    private int tilesPerRow;


    private int viewX, viewY;

    private int viewW, viewH;

  public TileMap(int width, int height, Image tiles, int tileWidth, int tileHeight)
  {
    this.width = width;
    this.height = height;
    // Indexed tiles[x][y], so the first dimension is the width.
    this.tiles = new byte[width][height];

    // Setup tile set
    tileset = tiles;
    tilesPerRow = tiles.getWidth() / tileWidth;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;

    // By default, the view starts at the origin with the screen size
    viewX = viewY = 0;

    viewW
      = 176;
    viewH
      = 208;
  }

  public void setTile(int x, int y, byte id)
  {
    tiles[x][y] = id;
  }

  private static Image[] blockImages=new Image[6];

  public void renderBlocks()
    {
        // Blocks are created once and shared by all maps, since the array is static; after
        // releaseBlocks they are created again.
        if(blockImages==null) blockImages=new Image[6];
        if(blockImages[0]==null)
            for(int z=0;z<6;z++)
             blockImages[z]=Image.createImage(135,200);
               
        Image img=null;
        for(int z=0;z<6;z++)
        {
          img=blockImages[z];  
          Graphics g=img.getGraphics();
          int tx=g.getTranslateX();        
          int ty=g.getTranslateY();           

        // Set new translation and clipping    
          int tpX=135*(z%3);
          // Block 4 starts at x 135, y 200; the clip is screen sized so each block only draws its
          // own tiles.
          int tpY=200*(z/3);
                       
          g.translate(-tpX -tx,-tpY -ty);
          g.setClip(tpX,tpY,176,208);
    
        // Draw tiles
          drawTiles(g);
       }
    }
  
  private void drawTile(Image image,Graphics g,int x,int y,int imgOffsetX,int imgOffsetY,int sW,int sH)
    {
        int cx=g.getTranslateX()+x;
        int cy=g.getTranslateY()+y;

        // Tiles entirely right of or below the 176x208 screen are skipped before drawing.
        if(cx> 176 || cy > 208) return;
        //control for obtuse tile coordinates
        if(    (cx<0 && cx+sW<0)
            || (cy<0 && cy+sH <0) ) return;

        g.setClip(x,y,sW,sH);
        g.drawImage(image,x-(imgOffsetX),y-(imgOffsetY),Graphics.TOP|Graphics.LEFT);
    }

    public void setViewport(int x, int y, int w, int h)
    {

        viewX = x;

        viewY = y;

        viewW = w;

        viewH = h;

    }

    public void drawBlocks(Graphics g)
    {
        if(tiles==null) return;
        Rect clip= new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        for(int i = 0; i<6; i++) if(clip.intersects( 135*(i%3), 200*(i/3), 135,200)) g.drawImage(blockImages[i], 135*(i%3), 200*(i/3), Graphics.TOP|Graphics.LEFT);
    }

    public void releaseBlocks()
    {
        // Dispose the image array with the recently drawn screen area
        for(int o = 0; o < blockImages.length; o++) blockImages[o]=null;
       // The static array is null until the next renderBlocks creates it again.
       blockImages=null;
        tileset=null;
    }

    public void drawTiles(Graphics g)
    {
        int halfCellW=tileWidth /2;
        int halfCellH=tileHeight /2;

        int j = 0;

        
     // Draw from top left to bottom right
        int startX = g.getClipX() / 20;

        // Tile indices assume 20-pixel cells; one extra row and column on each side covers partly
        // visible tiles.
        int endX = (g.getClipX() + g.getClipWidth()) / 20 + 2;

        int startY = g.getClipY() / 20;

        int endY = (g.getClipY() + g.getClipHeight()) / 20 + 2;

        for (int y = startY - 1; y < endY; y++) {
            // Cull vertically
            if (y < 0 || y >= tiles[0].length)
                continue;

            // Each visual column holds two map columns, the odd one drawn half a tile right and
            // down, so x steps two per pass.
            for (int x = (startX - 1) << 1; x < (endX << 1); x++) {
                // Cull horizontally
                if (x < 0 || x >= tiles.length)
                    continue;

                int tx = (x >> 1) * tileWidth,
                        ty = y * tileHeight;
                j = tiles[x][y];

                // Tile ids are stored one-based
                j--;

                int sx = (j % tilesPerRow) * tileWidth, sy = (j / tilesPerRow) * tileHeight;
                drawTile(tileset, g, tx, ty, sx, sy, tileWidth, tileHeight);
                // The following column is drawn offset by half a tile
                x++;
                tx += halfCellW;
                ty += halfCellH;
                // Reading x + 1 assumes an even map width; an odd width throws
                // ArrayIndexOutOfBoundsException on the last column.
                j = tiles[x][y];

                j--;

                sx = (j % tilesPerRow) * tileWidth;
                sy = (j / tilesPerRow) * tileHeight;
                drawTile(tileset, g, tx, ty, sx, sy, tileWidth, tileHeight);
            }


        }
    }

}
