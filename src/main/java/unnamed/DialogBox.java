package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The dialogue of a script: its lines are "face text" (the portrait id, -1 for none, then a tab
 * and the text with '$' colour codes), and event 6 with value n shows line n in a MessageBox,
 * paged with 5 or fire. While a line shows, the camp is in its dialogue mode.
 */
public final class DialogBox {

	/**
	 * The box whose line shows, null when none does.
	 */
	public static DialogBox shown;

	private MessageBox box = new MessageBox();
	private String[] lines = new String[0];
	private int previousMode;

	public void reset() {
		if (shown == this) {
			shown = null;
		}
		lines = new String[0];
	}

	/**
	 * Takes the dialogue lines of a script; null takes none.
	 */
	public void loadScript(String text) {
		Vector list = new Vector();
		if (text != null) {
			String[] all = ResourceReader.split(text, "\n");
			for (int i = 0; i < all.length; i++) {
				if (all[i].trim().length() > 0) {
					list.addElement(all[i].trim());
				}
			}
		}
		lines = new String[list.size()];
		list.copyInto(lines);
	}

	/**
	 * Shows dialogue line n.
	 */
	public void handleEvent(int n) {
		String[] fields = ResourceReader.split(lines[n], "\t");
		box.open(MessageBox.textFont, fields[fields.length - 1].trim(), Integer.parseInt(fields[0].trim()), -1, 0, 0, 0, 0);
		if (shown == null) {
			previousMode = WarPrepScreen.mode;
		}
		shown = this;
		WarPrepScreen.showDialog();
	}

	public void onKey(int key) {
		box.handleKey(key);
	}

	public void paint(Graphics g) {
		box.paint(g);
	}

	/**
	 * Advances the page; once the last page is closed the camp returns to the mode it was in.
	 */
	public void update() {
		box.update(Fonts.frameCount);
		if (box.getState() == 5 && shown == this) {
			shown = null;
			WarPrepScreen.mode = previousMode;
		}
	}
}
