/*
 * Plays a new game and the opening story through the running MIDlet, with the tests in name order
 * so each one carries on from where the last stopped. The story's private sceneId is read by
 * reflection, and waitScene polls until the story is active on a given scene. The checks then
 * follow game statics such as WarPrepScreen.mode, DialogBox.shown, the HUD message state and
 * LoadingScreen's targets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.GameCore;

/**
 * New game and the opening story, played through the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

	/**
	 * Booted once, so the four tests form one continuous play-through.
	 */
	@BeforeClass
	public static void start() {
		boot();
	}

	private static int scene() {
		return ((Integer) get(Game.scene.story, "sceneId")).intValue();
	}

	/**
	 * Both conditions are needed, so a sceneId left over from a story that has ended does not
	 * count.
	 */
	private static void waitScene(final int id) {
		waitUntil("story scene " + id, new Check() {
			public boolean ok() {
				return Game.scene.story.isActive() && scene() == id;
			}
		});
	}

	@Test
	public void a_newGameAsksAboutTheLessonsWhileTheFirstIsUnplayed() {
		// Entry 0 of the title menu first raises a confirm question. Pressing -5 there leaves the
		// menu in state 1, and the test goes back to try the other answer.
		open(0);
		assertTrue(((Boolean) get(Game.scene.titleMenu, "confirm")).booleanValue());
		tap(-5);
		assertEquals(1, menu("state"));
		toMenu();
		open(0);
		// Money is set to 99 so that the reset to 0 shows that starting a new game clears it.
		Money.amount = 99;
		tap(-7);
		assertEquals(-1, GameCore.screen);
		assertEquals(0, Money.amount);
		waitScreen(4);
		// the story plays its own music track
		assertEquals(3, GaugeData.instance.track);
	}

	@Test
	public void b_theOpeningPlaysItsScenesAndLoadsTheFirstBattle() {
		// narration: -7 ends the page
		waitScene(2);
		frames(20);
		tap(-7);
		// profiles: -7 closes a card only once it is open
		int[] profiles = { 1, 0, 4, 5 };
		// The profile cards come in the order 1, 0, 4, 5. Each is given 8 frames to reach state 1
		// before -7, then the wait ends when the scene changes or the story stops.
		for (int i = 0; i < profiles.length; i++) {
			final int profile = profiles[i];
			waitScene(profile);
			frames(8);
			assertEquals(1, ((Integer) get(Game.scene.story, "state")).intValue());
			tap(-7);
			waitUntil("the card closed", new Check() {
				public boolean ok() {
					return scene() != profile || !Game.scene.story.isActive();
				}
			});
		}
		// the caption fades in and ends by itself
		waitScene(25);
		// No key is pressed here; the wait ends on its own once the caption finishes.
		waitUntil("the caption ended", new Check() {
			public boolean ok() {
				return scene() != 25 || !Game.scene.story.isActive();
			}
		});
		waitScene(3);
		tap(-7);
		// dialogue with its portrait, closed with 5
		waitUntil("the dialogue", new Check() {
			public boolean ok() {
				return DialogBox.shown != null;
			}
		});
		// WarPrepScreen.mode is 1 while the dialogue runs and 2 once it closes, and the box must
		// carry a portrait image.
		assertEquals(1, WarPrepScreen.mode);
		assertNotNull(get(get(DialogBox.shown, "box"), "headImage"));
		while (DialogBox.shown != null) {
			tap(53);
			frames(8);
		}
		assertEquals(2, WarPrepScreen.mode);
		// the script message, then the load of battle 0
		waitUntil("the message", new Check() {
			public boolean ok() {
				return GameHud.getMessageState() != 0;
			}
		});
		// The end of the opening loads screen 2 with parameter 0, with the settings screen not
		// active.
		waitScreen(-1);
		assertEquals(2, ((Integer) getStatic(LoadingScreen.class, "targetScene")).intValue());
		assertEquals(0, ((Integer) getStatic(LoadingScreen.class, "targetParam")).intValue());
		assertFalse(GameSettings.isActive());
	}

	@Test
	public void c_aCampSceneShowsItsChapterTitleAndReturnsToTheCampList() {
		// Camp parameter 102 plays story scene 40 on screen 5 in mode 2, then returns by itself to
		// the list in mode 0.
		LoadingScreen.startLoad(5, 102);
		waitScene(40);
		assertEquals(5, GameCore.screen);
		assertEquals(2, WarPrepScreen.mode);
		waitUntil("the camp list", new Check() {
			public boolean ok() {
				return WarPrepScreen.mode == 0;
			}
		});
		assertFalse(Game.scene.story.isActive());
		assertFalse(GameSettings.isActive());
	}

	@Test
	public void d_chapter4sCampSceneLeadsOnToStoryBattle32() {
		// The chapter is set to 3 before the load so that camp parameter 103 plays scene 41. That
		// scene then loads battle 32 on screen 2 and raises the chapter to 4.
		GameState.chapter = 3;
		LoadingScreen.startLoad(5, 103);
		waitScene(41);
		waitScreen(-1);
		assertEquals(2, ((Integer) getStatic(LoadingScreen.class, "targetScene")).intValue());
		assertEquals(32, GameState.targetLevel);
		assertEquals(4, GameState.chapter);
	}
}
