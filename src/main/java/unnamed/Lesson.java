package unnamed;

/**
 * Runs lessons 21..25 (lesson 26 is a plain battle). A lesson puts the battle in lesson state
 * (Game.state 7) at its first step and shows its first hint. BattleMap moves Game.step on the
 * player's actions and shows the hints they call for; a step that waits for a hint to be read
 * moves on here once the hint box has closed. At the lesson's last step the lesson is marked done,
 * the next one opens, the marks are saved and the lessons list comes back.
 */
public final class Lesson {

	/**
	 * {step, next}: the step moves on to next once its hint has been read. Steps 100..103 are
	 * lesson 21's hints, each shown as its step begins.
	 */
	private static final int[][] AFTER_HINT = { { 100, 101 }, { 101, 102 }, { 102, 103 }, { 103, 104 },
			{ 206, 212 }, { 211, 212 }, { 305, 306 }, { 307, 310 }, { 309, 310 }, { 404, 405 },
			{ 406, 407 }, { 408, 410 }, { 409, 410 }, { 506, 507 }, { 508, 510 }, { 509, 510 },
			{ 511, 512 } };

	/**
	 * Lessons 21..25: first step, and the step that ends the lesson once its action is over.
	 */
	private static final int[][] STEPS = { { 100, 104 }, { 205, 2120 }, { 304, 311 }, { 403, 411 },
			{ 505, 513 } };

	/**
	 * Ticks the last action still has to play before the lesson ends.
	 */
	private static int endTicks;

	/**
	 * Starts lesson id in its battle; any other battle plays as usual.
	 */
	public static void start(int id) {
		if (id < 21 || id > 25) {
			return;
		}
		Game.state = 7;
		Game.step = STEPS[id - 21][0];
		endTicks = 40;
		if (id == 25) {
			// choosing Item uses up one potion (BattleMap, step 507), giving it uses the other
			Game.scene.battle.bag.addItem(0, 0, 2);
		}
		Game.scene.battle.messageBox.showHint(id == 21 ? 0 : 1);
	}

	/**
	 * Once per tick while a lesson runs and no hint shows.
	 */
	public static void update() {
		if (Game.state != 7 || Game.scene.battle.messageBox.getState() != 5) {
			return;
		}
		int lesson = GameState.targetLevel - 21;
		if (Game.step == STEPS[lesson][1]) {
			if (GameHud.isEffectsIdle() && Game.scene.battle.field.combat.isIdle() && --endTicks < 0) {
				finish(lesson);
			}
			return;
		}
		for (int i = 0; i < AFTER_HINT.length; i++) {
			if (AFTER_HINT[i][0] == Game.step) {
				Game.step = AFTER_HINT[i][1];
				if (Game.step >= 100 && Game.step < 104) {
					Game.scene.battle.messageBox.showHint(Game.step - 100);
				}
				return;
			}
		}
	}

	/**
	 * Marks lesson row done, opens the next row, saves the marks and goes back to the lessons list.
	 */
	private static void finish(int row) {
		SaveSlots.lessons[row] = 1;
		if (SaveSlots.lessons[row + 1] == -1) {
			SaveSlots.lessons[row + 1] = 0;
		}
		SaveSlots.flush();
		Game.state = 6;
		LoadingScreen.startLoad(1, 1);
	}
}
