package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The game's font and the frame counter that every blinking and bobbing animation reads.
 */
public final class Fonts {

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Height of one text line in pixels; rows are drawn lineHeight + 2 apart.
	 */
	public static int lineHeight = font.getHeight();

	/**
	 * Advanced once per frame by the main loop; kept at 0 or above.
	 */
	public static int frameCount = 0;

	/**
	 * True while every unit's HP and MP are shown in battle.
	 */
	public static boolean showStats = false;
}
