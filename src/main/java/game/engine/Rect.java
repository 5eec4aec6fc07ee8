package game.engine;

public class Rect
{
	public int x, y, width, height;

        public Rect()
        {
                super();
        }
	public Rect(Rect r)
	{
		this(r.x, r.y, r.width, r.height);
	}

	public Rect(int x, int y, int width, int height)
	{
		this.x=x;
		this.y=y;
		this.width=width;
		this.height = height;
	}

	public int centerX()
	{
		// Integer division rounds down: x=10 and width=5 give 12.
		return x+(width)/2;
	}
	public int centerY()
	{
		return y+(height)/2;
	}
        public boolean intersects(int rx, int ry, int rwidth, int rheight)
	{
		// Edges are inclusive, so rectangles that only touch count: x=0 and width=10 meet rx=10.
		return ((x<= rx+rwidth)  && (x+width>= rx) && (y<= ry+rheight) && (y+height >=  ry));
	}
}
