package unnamed;

/**
 * The battle view: the map size in pixels and the scroll offset that every battlefield drawing
 * subtracts. The view keeps the followed point in the middle of the 240x320 screen and never shows
 * anything past the map's edges.
 */
public final class Camera {

	/**
	 * Scroll offset in map pixels.
	 */
	public static int x;
	public static int y;

	/**
	 * Map size in pixels (columns * 30, rows * 30).
	 */
	public static int width;
	public static int height;

	/**
	 * Centres the view on the tile whose top-left corner is at (px, py), clamped to the map. A map
	 * narrower or shorter than the screen stays at offset 0.
	 */
	public static void follow(int px, int py) {
		x = clamp(px + 15 - 120, width - 240);
		y = clamp(py + 15 - 160, height - 320);
	}

	private static int clamp(int value, int max) {
		if (value > max) {
			value = max;
		}
		if (value < 0) {
			value = 0;
		}
		return value;
	}
}
