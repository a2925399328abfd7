package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text wrapping and the number drawers that build a number out of digit images (index 0..9 are
 * the digits).
 */
public final class Geometry {

	private static Random random = new Random();

	/**
	 * @return a random int from 0 to n - 1
	 */
	public static int random(int n) {
		return (random.nextInt() & 0x7fffffff) % n;
	}

	/**
	 * @return a random int from lo to hi, both included
	 */
	public static int randomRange(int lo, int hi) {
		return lo + random(hi - lo + 1);
	}

	/**
	 * @return true when px,py lies in the rectangle at rx,ry of size rw,rh
	 */
	public static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
		return px >= rx && py >= ry && px < rx + rw && py < ry + rh;
	}

	/**
	 * Breaks text into lines no wider than maxWidth pixels. breakChar forces a new line and is not
	 * shown.
	 */
	public static String[] splitText(Font font, String text, char breakChar, int maxWidth) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == breakChar) {
				lines.addElement(line.toString());
				line = new StringBuffer();
				width = 0;
				continue;
			}
			int w = font.charWidth(c);
			if (width + w > maxWidth && line.length() > 0) {
				lines.addElement(line.toString());
				line = new StringBuffer();
				width = 0;
			}
			line.append(c);
			width += w;
		}
		if (line.length() > 0 || lines.size() == 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws the glyphs left to right from x, gap pixels apart, and returns the x after the last.
	 */
	private static int drawGlyphs(Graphics g, Image[] digits, Image before, String number, Image after, int x, int y, int gap) {
		if (before != null) {
			g.drawImage(before, x, y, Graphics.TOP | Graphics.LEFT);
			x += before.getWidth() + gap;
		}
		for (int i = 0; i < number.length(); i++) {
			Image digit = digits[number.charAt(i) - '0'];
			g.drawImage(digit, x, y, Graphics.TOP | Graphics.LEFT);
			x += digit.getWidth() + gap;
		}
		if (after != null) {
			g.drawImage(after, x, y, Graphics.TOP | Graphics.LEFT);
			x += after.getWidth() + gap;
		}
		return x;
	}

	private static int glyphsWidth(Image[] digits, Image before, String number, Image after, int gap) {
		int width = 0;
		if (before != null) {
			width += before.getWidth() + gap;
		}
		for (int i = 0; i < number.length(); i++) {
			width += digits[number.charAt(i) - '0'].getWidth() + gap;
		}
		if (after != null) {
			width += after.getWidth() + gap;
		}
		return width - gap;
	}

	/**
	 * The number followed by a suffix glyph such as '%'. With leftAligned x is the left edge,
	 * otherwise the right edge.
	 */
	public static void drawNumber(Graphics g, Image[] digits, Image suffix, int value, int x, int y, int gap,
			boolean leftAligned) {
		String number = String.valueOf(value);
		if (!leftAligned) {
			x -= glyphsWidth(digits, null, number, suffix, gap);
		}
		drawGlyphs(g, digits, null, number, suffix, x, y, gap);
	}

	/**
	 * With leftAligned x is the left edge of the number, otherwise its right edge.
	 */
	public static void drawNumber(Graphics g, Image[] digits, int value, int x, int y, boolean leftAligned) {
		drawNumber(g, digits, null, value, x, y, 0, leftAligned);
	}

	/**
	 * An optional sign glyph and the number, centred on x.
	 */
	public static void drawSignedNumber(Graphics g, Image[] digits, Image sign, int value, int x, int y) {
		String number = String.valueOf(value);
		drawGlyphs(g, digits, sign, number, null, x - glyphsWidth(digits, sign, number, null, 0) / 2, y, 0);
	}

	/**
	 * "a/b" with the separator glyph between, centred on x.
	 */
	public static void drawFraction(Graphics g, Image[] digits, Image separator, int a, int b, int x, int y) {
		String number = String.valueOf(a);
		String max = String.valueOf(b);
		int width = glyphsWidth(digits, null, number, separator, 0) + glyphsWidth(digits, null, max, null, 0);
		x = drawGlyphs(g, digits, null, number, separator, x - width / 2, y, 0);
		drawGlyphs(g, digits, null, max, null, x, y, 0);
	}

	/**
	 * The number padded with zeros to nDigits, centred on x.
	 */
	public static void drawPaddedNumber(Graphics g, Image[] digits, int value, int nDigits, int x, int y) {
		StringBuffer number = new StringBuffer(String.valueOf(value));
		while (number.length() < nDigits) {
			number.insert(0, '0');
		}
		String padded = number.toString();
		drawGlyphs(g, digits, null, padded, null, x - glyphsWidth(digits, null, padded, null, 0) / 2, y, 0);
	}
}
