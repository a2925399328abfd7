package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A skill's two tile shapes: the cast range around the caster, where the target tile may be
 * chosen, and the area of effect around the target tile. Shapes are square byte masks centred on
 * their middle cell, -1 for a cell outside the shape; SkillTable columns 1 and 2 pick them by id.
 * The mask helpers here also serve the other tile selectors.
 */
public final class EffectPlayer {

	/**
	 * Cast ranges: 0 the caster's own tile, 1 to 3 a diamond of that many steps, 4 the 3x3 square.
	 */
	private static final byte[][][] SHAPES = { diamond(0, true), diamond(1, true), diamond(2, true),
			diamond(3, true), square(1) };

	/**
	 * Areas: 0 the target tile, 1 the tile and its four neighbours, 2 the 3x3 square, 3 a diamond of
	 * two steps.
	 */
	private static final byte[][][] AREAS = { diamond(0, true), diamond(1, true), square(1),
			diamond(2, true) };

	private static Image shapeTile;
	private static Image areaTile;

	/**
	 * False once the skill was cast; BattleMap sets it back when the cast has played out.
	 */
	public boolean active = true;

	private byte[][] shape = SHAPES[0];
	private byte[][] area = AREAS[0];
	private int row;
	private int col;

	public EffectPlayer() {
		if (shapeTile == null) {
			shapeTile = tileImage(0x60f0a020);
			areaTile = tileImage(0x90ff3020);
		}
	}

	/**
	 * Sets up the cast range centred on the tile at pixel (px, py) and the area of effect.
	 */
	public final void play(int shapeId, int areaId, int px, int py) {
		this.shape = SHAPES[shapeId];
		this.area = AREAS[areaId];
		this.row = py / 30;
		this.col = px / 30;
		this.active = true;
	}

	/**
	 * @return true when the tile at pixel (px, py) lies in the cast range
	 */
	public final boolean contains(int px, int py) {
		return maskHas(this.shape, this.row, this.col, py / 30, px / 30);
	}

	/**
	 * @return true when cell (r, c) of the cast-range mask is in range; cells off the mask are not
	 */
	public final boolean covers(int r, int c) {
		return (r >= 0) && (r < this.shape.length) && (c >= 0) && (c < this.shape[r].length)
				&& (this.shape[r][c] != -1);
	}

	public final byte[][] getShape() {
		return this.shape;
	}

	public final byte[][] getArea() {
		return this.area;
	}

	/**
	 * Draws the cast range on the map.
	 */
	public final void draw(Graphics g) {
		drawMask(g, this.shape, this.row, this.col, shapeTile);
	}

	/**
	 * Draws the area of effect around the tile at pixel (px, py).
	 */
	public final void drawAt(Graphics g, int px, int py) {
		drawMask(g, this.area, py / 30, px / 30, areaTile);
	}

	/**
	 * A diamond mask of the tiles at most steps away from the middle, with or without the middle.
	 */
	static byte[][] diamond(int steps, boolean withCentre) {
		byte[][] mask = new byte[steps * 2 + 1][steps * 2 + 1];
		for (int r = 0; r < mask.length; r++) {
			for (int c = 0; c < mask.length; c++) {
				int d = Math.abs(r - steps) + Math.abs(c - steps);
				mask[r][c] = (byte) (((d <= steps) && ((d > 0) || withCentre)) ? 0 : -1);
			}
		}
		return mask;
	}

	private static byte[][] square(int steps) {
		return new byte[steps * 2 + 1][steps * 2 + 1];
	}

	/**
	 * @return true when tile (tileRow, tileCol) is a cell of the mask centred on (row, col)
	 */
	static boolean maskHas(byte[][] mask, int row, int col, int tileRow, int tileCol) {
		int r = tileRow - row + mask.length / 2;
		int c = tileCol - col + mask[0].length / 2;
		return (r >= 0) && (r < mask.length) && (c >= 0) && (c < mask[r].length) && (mask[r][c] != -1);
	}

	/**
	 * Draws a tile image on every cell of the mask centred on (row, col), scrolled by the camera.
	 */
	static void drawMask(Graphics g, byte[][] mask, int row, int col, Image tile) {
		int top = row - mask.length / 2;
		int left = col - mask[0].length / 2;
		for (int r = 0; r < mask.length; r++) {
			for (int c = 0; c < mask[r].length; c++) {
				if ((mask[r][c] != -1) && (top + r >= 0) && (left + c >= 0)) {
					g.drawImage(tile, (left + c) * 30 - Camera.x, (top + r) * 30 - Camera.y, 20);
				}
			}
		}
	}

	/**
	 * A 30x30 tile of one translucent colour (0xAARRGGBB) with a darker rim.
	 */
	static Image tileImage(int argb) {
		int[] pixels = new int[30 * 30];
		int rim = (argb & 0xff000000) | ((argb >> 1) & 0x7f7f7f);
		for (int i = 0; i < pixels.length; i++) {
			int x = i % 30;
			int y = i / 30;
			pixels[i] = ((x == 0) || (y == 0) || (x == 29) || (y == 29)) ? rim : argb;
		}
		return Image.createRGBImage(pixels, 30, 30, true);
	}
}
