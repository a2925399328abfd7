package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script runner and the paged text box.
 */
public class ScriptTest {

	@BeforeClass
	public static void start() {
		GameDriver.boot();
	}

	/**
	 * Records the events a script hands on.
	 */
	static class Recorder implements Screen {
		StringBuffer seen = new StringBuffer();

		public void handleEvent(int type, int value, int extra) {
			seen.append(type).append(',').append(value).append(',').append(extra).append(';');
		}
	}

	@Test
	public void blocksRunTheirEventsInOrderAndStopAtWaits() {
		GameSettings runner = new GameSettings();
		Recorder screen = new Recorder();
		runner.attach(screen);
		runner.load("// two blocks\r\n@0\r\n35 1\r\n\r\n28\t4\t7\r\nw 2\r\n8\r\n@1\r\n59 3 0\r\n");
		runner.trigger(5);
		runner.tick(0, 0);
		assertEquals("", screen.seen.toString());
		assertFalse(GameSettings.isActive());
		runner.trigger(0);
		assertTrue(GameSettings.isActive());
		runner.tick(0, 0);
		assertEquals("35,1,0;28,4,7;", screen.seen.toString());
		runner.tick(0, 0);
		runner.tick(0, 0);
		assertEquals("35,1,0;28,4,7;", screen.seen.toString());
		runner.tick(0, 0);
		assertEquals("35,1,0;28,4,7;8,0,0;", screen.seen.toString());
		assertFalse(GameSettings.isActive());
		runner.trigger(1);
		runner.tick(0, 0);
		assertEquals("35,1,0;28,4,7;8,0,0;59,3,0;", screen.seen.toString());
	}

	@Test
	public void aWaitHoldsWhileAStorySceneOrADialogueShows() {
		GameSettings runner = new GameSettings();
		Recorder screen = new Recorder();
		runner.attach(screen);
		runner.load("@0\n28 2\nw\n8\n");
		runner.trigger(0);
		Game.scene.story.startScene(2);
		runner.tick(0, 0);
		runner.tick(0, 0);
		assertEquals("28,2,0;", screen.seen.toString());
		Game.scene.story.handleKey(-7);
		DialogBox box = new DialogBox();
		box.loadScript("0\tline");
		box.handleEvent(0);
		runner.tick(0, 0);
		assertEquals("28,2,0;", screen.seen.toString());
		DialogBox.shown = null;
		runner.tick(0, 0);
		assertEquals("28,2,0;8,0,0;", screen.seen.toString());
	}

	@Test
	public void aMissingScriptLoadsNothing() {
		GameSettings runner = new GameSettings();
		Recorder screen = new Recorder();
		runner.attach(screen);
		runner.load(null);
		runner.trigger(0);
		runner.tick(0, 0);
		assertFalse(GameSettings.isActive());
		assertEquals(null, ResourceReader.instance.readText("/data/script_999.txt"));
	}

	@Test
	public void pagesSplitTheTextWithoutRepeatingACharacter() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 300; i++) {
			text.append((char) ('\u4e00' + i));
			if (i % 40 == 39) {
				text.append('&');
			}
		}
		StoryPanel panel = new StoryPanel();
		panel.paginate(Fonts.font, text.toString(), 18, 98, 204, 124);
		assertTrue(panel.count > 0);
		StringBuffer joined = new StringBuffer((String) GameDriver.get(panel, "currentPage"));
		while (panel.index < panel.count) {
			panel.advancePage();
			joined.append((String) GameDriver.get(panel, "currentPage"));
		}
		assertEquals(text.toString(), joined.toString());
	}

	@Test
	public void theTextDialogPagesWithZeroAndClosesOnItsLastPage() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 300; i++) {
			text.append('\u56fd');
		}
		GameHud.showTreasureDialog(text.toString());
		assertTrue(GameHud.dialogOpen);
		int pages = StoryPanel.instance.count;
		GameHud.onKeyPressed(53);
		assertEquals(0, StoryPanel.instance.index);
		for (int i = 0; i < pages; i++) {
			GameHud.onKeyPressed(48);
		}
		assertEquals(pages, StoryPanel.instance.index);
		assertTrue(GameHud.dialogOpen);
		GameHud.onKeyPressed(48);
		assertFalse(GameHud.dialogOpen);
	}
}
