package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation cut from one image. A .sprite file is text: a line "action" starts the next action
 * (numbered from 0), and each line after it is one frame "x y w h dx dy", the part of the image at
 * x,y of size w,h drawn with its top-left corner dx,dy from the point given to draw. Empty lines
 * and lines starting with '#' are skipped.
 */
public final class Sprite {

	private Image image;
	private int[][][] actions;
	private int action;
	private int frame;

	public Sprite(String spritePath, String imagePath) {
		this(spritePath, ImageLoader.load(imagePath));
	}

	/**
	 * The image is only drawn from, so several sprites may share it.
	 */
	public Sprite(String spritePath, Image image) {
		this.image = image;
		Vector list = new Vector();
		Vector frames = null;
		String[] lines = ResourceReader.split(ResourceReader.instance.readText(spritePath), "\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			if (line.equals("action")) {
				frames = new Vector();
				list.addElement(frames);
				continue;
			}
			String[] fields = ResourceReader.split(line, " ");
			int[] f = new int[6];
			for (int j = 0; j < 6; j++) {
				f[j] = Integer.parseInt(fields[j]);
			}
			frames.addElement(f);
		}
		actions = new int[list.size()][][];
		for (int a = 0; a < actions.length; a++) {
			frames = (Vector) list.elementAt(a);
			actions[a] = new int[frames.size()][];
			frames.copyInto(actions[a]);
		}
	}

	/**
	 * Another sprite on the same frames and image, with its own action and frame.
	 */
	public Sprite(Sprite template) {
		image = template.image;
		actions = template.actions;
	}

	/**
	 * A new action starts at its first frame; the action already shown keeps its frame.
	 */
	public void setAction(int action) {
		if (this.action != action) {
			this.action = action;
			frame = 0;
		}
	}

	public int getActionCount() {
		return actions.length;
	}

	public int getFrame() {
		return frame;
	}

	public int getAction() {
		return action;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	/**
	 * @return the number of frames of the current action
	 */
	public int getFrameCount() {
		return actions[action].length;
	}

	/**
	 * Steps to the next frame of the current action, back to the first after the last.
	 */
	public void nextFrame() {
		if (++frame >= actions[action].length) {
			frame = 0;
		}
	}

	/**
	 * Draws the current frame at the reference point x,y without advancing it.
	 */
	public void draw(Graphics g, int x, int y) {
		int[] f = actions[action][frame];
		g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
	}
}
