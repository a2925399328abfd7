package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the tiles of a battle map. A map is the text file /map/map_<id>.txt: one line per row of
 * 30 px tiles, one digit per tile, 0 open ground and 1 blocked. The same numbers are the map's
 * collision map. /map/tiles.png holds the tile pictures side by side, tile n at x = 30 * n.
 */
public final class MapView {

	private Image tiles;
	private short[][] map = new short[0][0];

	public void initialize() {
		tiles = ImageLoader.load("/map/tiles.png");
	}

	/**
	 * Reads the map of a battle.
	 * 
	 * @return its tiles [row][column], which are also its collision map
	 */
	public short[][] load(int id) {
		String[] lines = ResourceReader.split(ResourceReader.instance.readText("/map/map_" + id + ".txt").trim(), "\n");
		map = new short[lines.length][];
		for (int r = 0; r < lines.length; r++) {
			String line = lines[r].trim();
			map[r] = new short[line.length()];
			for (int c = 0; c < line.length(); c++) {
				map[r][c] = (short) (line.charAt(c) - '0');
			}
		}
		return map;
	}

	/**
	 * @return the map's width in pixels
	 */
	public int getWidth() {
		return map.length == 0 ? 0 : map[0].length * 30;
	}

	/**
	 * @return the map's height in pixels
	 */
	public int getHeight() {
		return map.length * 30;
	}

	/**
	 * Draws the tiles on screen, the map's top-left corner at x,y.
	 */
	public void paint(Graphics g, int x, int y) {
		int firstRow = Math.max(0, -y / 30);
		int lastRow = Math.min(map.length - 1, (320 - y) / 30);
		for (int r = firstRow; r <= lastRow; r++) {
			int firstCol = Math.max(0, -x / 30);
			int lastCol = Math.min(map[r].length - 1, (240 - x) / 30);
			for (int c = firstCol; c <= lastCol; c++) {
				g.drawRegion(tiles, map[r][c] * 30, 0, 30, 30, 0, x + c * 30, y + r * 30, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
