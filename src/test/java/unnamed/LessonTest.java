/*
 * Plays the first three lessons through key events on the running MIDlet, checking Game.step after
 * each hint and input, then the lesson marks saved on the way out. Marks go from -1 locked to 0
 * open to 1 done, and each lesson opens only once the one before it is done. Name order matters:
 * each test needs the lesson the previous one opened, and c_ reopens the store to read back what
 * a_ and b_ wrote.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.GameCore;

/**
 * Lessons from the main menu's lessons list, played through the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LessonTest {

	@BeforeClass
	public static void start() {
		boot();
	}

	private static boolean hintShown() {
		// The message box reports state 5 when nothing is shown; any other state counts as a hint
		// on screen.
		return Game.scene.battle.messageBox.getState() != 5;
	}

	/**
	 * Reads the hint that shows: 5 fills its page, then turns pages until it closes (and the
	 * lesson may move on to its next step).
	 */
	private static void readHint() {
		waitUntil("a hint", new Check() {
			public boolean ok() {
				return hintShown();
			}
		});
		// Tapping stops once the step changes, so the next step's hint is left for the caller; 20
		// taps cap a hint that never closes.
		int step = Game.step;
		for (int i = 0; i < 20 && hintShown() && Game.step == step; i++) {
			frames(6);
			tap(53);
		}
		frames(3);
	}

	/**
	 * Glides the cursor one tile.
	 */
	private static void step(int key) {
		tap(key);
		frames(10);
	}

	private static void startLesson(int row) {
		open(1);
		// Taps -2 until the list's sel_back field equals the wanted row.
		while (menu("sel_back") != row) {
			tap(-2);
		}
		tap(-5);
		waitUntil("the lesson", new Check() {
			public boolean ok() {
				// The lesson counts as started once GameCore shows screen 2 with Game.state 7.
				return GameCore.screen == 2 && Game.state == 7;
			}
		});
	}

	private static void waitLessonsList() {
		waitUntil("the lessons list", new Check() {
			public boolean ok() {
				return GameCore.screen == 1 && menu("state") == 1;
			}
		});
	}

	@Test
	public void a_aLockedLessonIsRefusedAndTheFirstWalksItsHintsThenOpensTheNext() {
		open(1);
		// Row 1 is still locked at this point, so confirming it leaves GameCore on screen 0, and
		// -7 backs out of the list.
		tap(-2);
		tap(-5);
		frames(5);
		assertEquals(0, GameCore.screen);
		tap(-7);
		startLesson(0);
		// Lesson 0 walks steps 100 to 103 with one hint each and returns to the list by itself.
		for (int hint = 0; hint < 4; hint++) {
			assertEquals(100 + hint, Game.step);
			readHint();
		}
		waitLessonsList();
		assertArrayEquals(new int[] { 1, 0, -1, -1, -1, -1 }, SaveSlots.lessons);
	}

	@Test
	public void b_theMoveLessonGivesItsHintAgainOnAWrongTileAndEndsOnTheRightOne() {
		startLesson(1);
		assertEquals(205, Game.step);
		readHint();
		tap(-5);
		assertEquals(206, Game.step);
		readHint();
		assertEquals(212, Game.step);
		// Move, then confirm on the unit's own tile: the hint comes again
		tap(-5);
		tap(-5);
		assertEquals(211, Game.step);
		readHint();
		assertEquals(212, Game.step);
		step(-2);
		tap(-5);
		// Step 2120 is the right tile: the lesson closes, marking lesson 1 done and opening lesson
		// 2.
		assertEquals(2120, Game.step);
		waitLessonsList();
		assertArrayEquals(new int[] { 1, 1, 0, -1, -1, -1 }, SaveSlots.lessons);
	}

	@Test
	public void c_theMarksAreReadBackAtTheNextStart() {
		// Clearing the marks in memory first means only open() can bring back the saved 1, 1, 0.
		SaveSlots.lessons = new int[] { 0, -1, -1, -1, -1, -1 };
		SaveSlots.open();
		assertArrayEquals(new int[] { 1, 1, 0, -1, -1, -1 }, SaveSlots.lessons);
	}

	@Test
	public void d_theAttackLessonGivesItsHintAgainOnAWrongCommandOrTileAndEndsOnTheEnemy() {
		startLesson(2);
		assertEquals(304, Game.step);
		readHint();
		tap(-5);
		assertEquals(305, Game.step);
		readHint();
		assertEquals(306, Game.step);
		// Move is the wrong command: the hint comes again
		tap(-5);
		assertEquals(305, Game.step);
		readHint();
		// -4 changes the command before confirming, which leads on to step 307.
		tap(-4);
		tap(-5);
		assertEquals(307, Game.step);
		readHint();
		assertEquals(310, Game.step);
		// One glide lands on a wrong tile, which sends the lesson back to 309 for its hint; two
		// more glides then reach the enemy and end the lesson at 311.
		step(-1);
		tap(-5);
		assertEquals(309, Game.step);
		readHint();
		assertEquals(310, Game.step);
		step(-2);
		step(-4);
		tap(-5);
		assertEquals(311, Game.step);
		waitLessonsList();
		assertArrayEquals(new int[] { 1, 1, 1, 0, -1, -1 }, SaveSlots.lessons);
	}
}
