package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The target zone of an item: the user's own tile and the four next to it.
 */
public final class ChainSelector {

	private static final byte[][] ZONE = EffectPlayer.diamond(1, true);
	private static final byte[][] CURSOR = EffectPlayer.diamond(0, true);

	private static Image zoneTile;
	private static Image cursorTile;

	private int row;
	private int col;

	public ChainSelector() {
		if (zoneTile == null) {
			zoneTile = EffectPlayer.tileImage(0x6020c040);
			cursorTile = EffectPlayer.tileImage(0x9040ff60);
		}
	}

	/**
	 * Centres the zone on the user's tile at pixel (px, py).
	 */
	public final void start(int px, int py) {
		this.row = py / 30;
		this.col = px / 30;
	}

	public final boolean contains(int px, int py) {
		return EffectPlayer.maskHas(ZONE, this.row, this.col, py / 30, px / 30);
	}

	public final void draw(Graphics g) {
		EffectPlayer.drawMask(g, ZONE, this.row, this.col, zoneTile);
	}

	/**
	 * Marks the tile at pixel (px, py), the one the item would go to.
	 */
	public final void drawAt(Graphics g, int px, int py) {
		EffectPlayer.drawMask(g, CURSOR, py / 30, px / 30, cursorTile);
	}
}
