/**
 * Stores a target's position, size and display flags. setLayout halves the height when bType is
 * true; setLayoutSized uses the given height then, and the width otherwise.
 */
class Target
{

	int x;
	int y;
	int size;
	int width;
	int height;
	boolean visible;
	int angle;
	boolean active;
	boolean done;
	long time;
	int frame;
	boolean hidden;

	public Target()
	{

	}

	public void setLayout(int x, int y, int size, boolean bType)
	{
		this.x = x;
		this.y = y;
		this.size = size;
		this.width = size;
		if (bType)
			this.height = size >> 1;
		else
			this.height = size;
	}

	public void setLayoutSized(int x, int y, int width, int height, boolean bType)
	{
		this.x = x;
		this.y = y;
		this.size = width;
		if (bType)
		{
			this.width = width;
			this.height = height;
		}
		else
		{
			this.width = width;
			this.height = width;
		}
	}

}
