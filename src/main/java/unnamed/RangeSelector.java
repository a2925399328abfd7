package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The attack range: the tiles at most range steps (up, down, left, right) from the attacker, not
 * its own tile.
 */
public final class RangeSelector {

	private static Image tile;

	/**
	 * False once an attack was issued; BattleMap and BattleUnit set it back.
	 */
	public boolean active = true;

	private byte[][] mask = EffectPlayer.diamond(0, false);
	private int row;
	private int col;

	public RangeSelector() {
		if (tile == null) {
			tile = EffectPlayer.tileImage(0x70e02020);
		}
	}

	/**
	 * Armed, with no range.
	 */
	public final void reset() {
		this.active = true;
		this.mask = EffectPlayer.diamond(0, false);
	}

	/**
	 * Sets the range around tile (col, row). active is left as it is.
	 */
	public final void start(int col, int row, int range) {
		this.col = col;
		this.row = row;
		this.mask = EffectPlayer.diamond(range, false);
	}

	/**
	 * @return true when the tile at pixel (px, py) is in range
	 */
	public final boolean contains(int px, int py) {
		return EffectPlayer.maskHas(this.mask, this.row, this.col, py / 30, px / 30);
	}

	public final void draw(Graphics g) {
		EffectPlayer.drawMask(g, this.mask, this.row, this.col, tile);
	}
}
