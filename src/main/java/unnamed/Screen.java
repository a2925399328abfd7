package unnamed;

/**
 * A screen that a script (GameSettings) drives: each script event is handed to it.
 */
public interface Screen {

	/**
	 * @param type
	 *            what to do, as the screen defines it
	 * @param value
	 *            its argument
	 * @param extra
	 *            a second argument
	 */
	void handleEvent(int type, int value, int extra);
}
