/*
 * Links a Color and its x, y, z coordinates into a singly linked list through next.
 */
package app.image.palette;

public final class ColorNode
{
	public int z;
	public int x;
	public int y;
	public Color color;
	public ColorNode next;

	public ColorNode(int x, int y, int z, Color col, ColorNode nextNode)
	{
		this.x     = x;
		this.y     = y;
		this.z     = z;
		this.color = col;
		this.next  = nextNode;
	}
}
