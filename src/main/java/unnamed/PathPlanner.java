package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shortest walks on the tile grid, one step up, down, left or right at a time, over walkable
 * terrain (0 in the map) and around the tiles units stand on. A path is a list of [row, col]
 * tiles from the start tile (entry 0) to the goal.
 */
public final class PathPlanner {

	private short[][] map;
	private byte[][] path;
	private boolean found;

	/**
	 * The terrain, [row][col].
	 */
	public final void setMap(short[][] map) {
		this.map = map;
	}

	/**
	 * Forgets the planned path; isFound() answers found until the next plan.
	 */
	public final void reset(boolean found) {
		this.path = null;
		this.found = found;
	}

	/**
	 * Plans from the tile at pixel (fromPx, fromPy) to the tile at pixel (toPx, toPy). Without a
	 * way there the path is the start tile alone and isFound() is false.
	 */
	public final void plan(int fromPx, int fromPy, int toPx, int toPy) {
		int startRow = fromPy / 30;
		int startCol = fromPx / 30;
		int goalRow = toPy / 30;
		int goalCol = toPx / 30;
		this.path = new byte[][] { { (byte) startRow, (byte) startCol } };
		this.found = false;
		int rows = this.map.length;
		int cols = this.map[0].length;
		if ((goalRow < 0) || (goalCol < 0) || (goalRow >= rows) || (goalCol >= cols) || (startRow < 0)
				|| (startCol < 0) || (startRow >= rows) || (startCol >= cols)) {
			return;
		}
		boolean[] blocked = new boolean[rows * cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				blocked[r * cols + c] = (this.map[r][c] != 0);
			}
		}
		BattleUnit[] units = Game.scene.battle.field.npcs;
		for (int i = 0; (units != null) && (i < units.length); i++) {
			if ((units[i] != null) && (units[i].visible) && (!units[i].selected)) {
				int r = units[i].getTileRow();
				int c = units[i].getTileCol();
				if ((r >= 0) && (c >= 0) && (r < rows) && (c < cols)) {
					blocked[r * cols + c] = true;
				}
			}
		}
		// breadth-first from the start; prev leads each reached tile back one step
		int start = startRow * cols + startCol;
		int goal = goalRow * cols + goalCol;
		int[] prev = new int[rows * cols];
		for (int i = 0; i < prev.length; i++) {
			prev[i] = -1;
		}
		int[] queue = new int[rows * cols];
		int head = 0;
		int tail = 0;
		prev[start] = start;
		queue[tail++] = start;
		while ((head < tail) && (prev[goal] == -1)) {
			int at = queue[head++];
			int r = at / cols;
			int c = at % cols;
			for (int d = 0; d < 4; d++) {
				int nr = r + ((d == 0) ? -1 : ((d == 1) ? 1 : 0));
				int nc = c + ((d == 2) ? -1 : ((d == 3) ? 1 : 0));
				if ((nr < 0) || (nc < 0) || (nr >= rows) || (nc >= cols)) {
					continue;
				}
				int next = nr * cols + nc;
				if ((prev[next] == -1) && (!blocked[next])) {
					prev[next] = at;
					queue[tail++] = next;
				}
			}
		}
		if (prev[goal] == -1) {
			return;
		}
		int length = 1;
		for (int at = goal; at != start; at = prev[at]) {
			length++;
		}
		this.path = new byte[length][2];
		for (int at = goal, i = length - 1; i >= 0; at = prev[at], i--) {
			this.path[i][0] = (byte) (at / cols);
			this.path[i][1] = (byte) (at % cols);
		}
		this.found = true;
	}

	public final boolean isFound() {
		return this.found;
	}

	public final byte[][] getPath() {
		return this.path;
	}

	/**
	 * @return the planned path cut to its first steps tiles after the start
	 */
	public final byte[][] getPathWithin(int steps) {
		if (this.path == null) {
			return new byte[1][2];
		}
		if (this.path.length <= steps + 1) {
			return this.path;
		}
		byte[][] part = new byte[steps + 1][];
		System.arraycopy(this.path, 0, part, 0, part.length);
		return part;
	}

	/**
	 * Marks the tiles of the path a unit is walking; (ox, oy) is the scroll offset to add.
	 */
	public final void draw(Graphics g, int ox, int oy) {
		if ((this.path == null) || (!NpcManager.cursor.moving)) {
			return;
		}
		g.setColor(0xffe060);
		for (int i = 1; i < this.path.length; i++) {
			g.fillRect(this.path[i][1] * 30 + ox + 11, this.path[i][0] * 30 + oy + 11, 8, 8);
		}
	}
}
