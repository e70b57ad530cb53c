/*
 * Touch area of one drawn menu row: its rectangle and the index of the item in the menu.
 */
public final class HitRegion {

	public int x;

	public int y;

	public int width;

	public int height;

	public int index;

	public HitRegion(int x, int y, int height, int width, int index) {
		this.x = x;
		this.y = y;
		this.height = height;
		this.width = width;
		this.index = index;
	}

}
