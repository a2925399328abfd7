package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The move area: every tile a unit can walk to in at most its move range of steps (up, down, left,
 * right), over walkable terrain (0 in the map) and around the tiles other units stand on.
 */
public final class MoveSelector {

	private static Image[] tiles;

	/**
	 * True while the area is shown and a target tile may be chosen.
	 */
	public boolean active = false;

	private short[][] map;
	private byte[][] mask = EffectPlayer.diamond(0, true);
	private int row;
	private int col;
	private int ticks;

	public MoveSelector() {
		if (tiles == null) {
			tiles = new Image[] { EffectPlayer.tileImage(0x602060e0), EffectPlayer.tileImage(0x803080ff) };
		}
	}

	/**
	 * The terrain, [row][col].
	 */
	public final void setMap(short[][] map) {
		this.map = map;
	}

	/**
	 * Works out the area from tile (col, row). units holds each unit's tile as {row, col}, or
	 * {-1, -1} for a unit off the field; the unit in slot self is the mover and blocks nothing.
	 */
	public final void start(int col, int row, int range, int[][] units, int self) {
		this.col = col;
		this.row = row;
		int size = range * 2 + 1;
		byte[][] steps = new byte[size][size];
		for (int r = 0; r < size; r++) {
			for (int c = 0; c < size; c++) {
				steps[r][c] = -1;
			}
		}
		// breadth-first: each pass adds the free tiles next to the tiles reached in the pass before
		int[] queue = new int[size * size];
		int head = 0;
		int tail = 0;
		steps[range][range] = 0;
		queue[tail++] = range * size + range;
		while (head < tail) {
			int r = queue[head] / size;
			int c = queue[head++] % size;
			if (steps[r][c] == range) {
				continue;
			}
			for (int d = 0; d < 4; d++) {
				int nr = r + ((d == 0) ? -1 : ((d == 1) ? 1 : 0));
				int nc = c + ((d == 2) ? -1 : ((d == 3) ? 1 : 0));
				if ((nr < 0) || (nc < 0) || (nr >= size) || (nc >= size) || (steps[nr][nc] != -1)) {
					continue;
				}
				if (!isFree(row - range + nr, col - range + nc, units, self)) {
					continue;
				}
				steps[nr][nc] = (byte) (steps[r][c] + 1);
				queue[tail++] = nr * size + nc;
			}
		}
		this.mask = steps;
	}

	private boolean isFree(int r, int c, int[][] units, int self) {
		if ((this.map == null) || (r < 0) || (c < 0) || (r >= this.map.length) || (c >= this.map[r].length)
				|| (this.map[r][c] != 0)) {
			return false;
		}
		for (int i = 0; i < units.length; i++) {
			if ((i != self) && (units[i][0] == r) && (units[i][1] == c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when the tile at pixel (px, py) is in the area
	 */
	public final boolean contains(int px, int py) {
		return EffectPlayer.maskHas(this.mask, this.row, this.col, py / 30, px / 30);
	}

	/**
	 * Advances the area's blink, once per frame.
	 */
	public final void update() {
		this.ticks = (this.ticks + 1) % 16;
	}

	public final void draw(Graphics g) {
		if (!this.active) {
			return;
		}
		EffectPlayer.drawMask(g, this.mask, this.row, this.col, tiles[this.ticks / 8]);
	}
}
