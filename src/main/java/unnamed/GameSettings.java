package unnamed;

import java.util.Vector;

import main.MyMid;

/**
 * The script runner. A script text holds numbered blocks: a line "@n" starts block n, and every
 * other line is one command, its fields apart by spaces or tabs:
 * <ul>
 * <li>"type value extra" hands the event to the attached screen (value and extra default to 0);</li>
 * <li>"w" waits until the story scene has ended and no dialogue is open;</li>
 * <li>"w n" waits n ticks.</li>
 * </ul>
 * Empty lines and lines starting with "//" are skipped. trigger(n) starts block n; tick runs its
 * commands up to the next wait.
 */
public final class GameSettings {

	/**
	 * The runner whose block is running, null when none is.
	 */
	private static GameSettings running;

	private Screen screen;
	private Vector blocks = new Vector();
	private int[] blockIds = new int[0];
	private String[] block;
	private int line;
	private int waitTicks;
	private boolean waitIdle;

	/**
	 * @return true while a script block runs
	 */
	public static boolean isActive() {
		return running != null;
	}

	/**
	 * Forgets the loaded script and stops its block.
	 */
	public void reset() {
		blocks.removeAllElements();
		blockIds = new int[0];
		stop();
	}

	public void attach(Screen screen) {
		this.screen = screen;
	}

	/**
	 * Reads the blocks of a script text; null loads none.
	 */
	public void load(String text) {
		reset();
		if (text == null) {
			return;
		}
		Vector ids = new Vector();
		Vector current = null;
		String[] lines = ResourceReader.split(text, "\n");
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i].trim();
			if (l.length() == 0 || l.startsWith("//")) {
				continue;
			}
			if (l.charAt(0) == '@') {
				current = new Vector();
				blocks.addElement(current);
				ids.addElement(l.substring(1).trim());
			} else if (current != null) {
				current.addElement(l);
			}
		}
		blockIds = new int[ids.size()];
		for (int i = 0; i < blockIds.length; i++) {
			blockIds[i] = Integer.parseInt((String) ids.elementAt(i));
		}
	}

	/**
	 * Starts block n from its first command; a block that is not there starts nothing.
	 */
	public void trigger(int n) {
		for (int i = 0; i < blockIds.length; i++) {
			if (blockIds[i] == n) {
				Vector commands = (Vector) blocks.elementAt(i);
				block = new String[commands.size()];
				commands.copyInto(block);
				line = 0;
				waitTicks = 0;
				waitIdle = false;
				running = this;
				return;
			}
		}
	}

	/**
	 * Runs the running block's commands until a wait or its end.
	 */
	public void tick(int unusedA, int unusedB) {
		if (block == null) {
			return;
		}
		if (waitTicks > 0) {
			waitTicks--;
			return;
		}
		if (waitIdle) {
			if (MyMid.instance.game.story.isActive() || DialogBox.shown != null) {
				return;
			}
			waitIdle = false;
		}
		while (block != null && line < block.length) {
			String[] fields = fields(block[line++]);
			if (fields[0].equals("w")) {
				if (fields.length > 1) {
					waitTicks = Integer.parseInt(fields[1]);
				} else {
					waitIdle = true;
				}
				return;
			}
			String[] runningBlock = block;
			screen.handleEvent(Integer.parseInt(fields[0]), fields.length > 1 ? Integer.parseInt(fields[1]) : 0,
					fields.length > 2 ? Integer.parseInt(fields[2]) : 0);
			if (runningBlock != block) {
				// the event started another block or stopped this one
				return;
			}
		}
		stop();
	}

	private void stop() {
		block = null;
		if (running == this) {
			running = null;
		}
	}

	private static String[] fields(String line) {
		Vector parts = new Vector();
		StringBuffer part = new StringBuffer();
		for (int i = 0; i <= line.length(); i++) {
			char c = i < line.length() ? line.charAt(i) : ' ';
			if (c == ' ' || c == '\t') {
				if (part.length() > 0) {
					parts.addElement(part.toString());
					part = new StringBuffer();
				}
			} else {
				part.append(c);
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
