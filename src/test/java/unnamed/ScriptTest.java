/*
 * Checks the script runner GameSettings against a recording Screen, then the story scenes, the
 * paged StoryPanel, and GameHud's message and text dialog. A script is loaded as text, started by
 * trigger with a block number and advanced by tick, which hands each event line to the attached
 * screen until it reaches a wait or the end of the block. Most tests build their own objects; the
 * message and dialog tests go through GameHud's shared state on the booted game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script runner, the story scenes and messages it starts, and the paged text box.
 */
public class ScriptTest {

	@BeforeClass
	public static void start() {
		// Booting provides the font, resources and scene objects that the runner and the scenes
		// use.
		GameDriver.boot();
	}

	/**
	 * Records the events a script hands on.
	 */
	static class Recorder implements Screen {
		StringBuffer seen = new StringBuffer();

		public void handleEvent(int type, int value, int extra) {
			// Each event is logged as type,value,extra; so the order of events and any missing
			// arguments show in one string.
			seen.append(type).append(',').append(value).append(',').append(extra).append(';');
		}
	}

	@Test
	public void blocksRunTheirEventsInOrderAndStopAtWaits() {
		GameSettings runner = new GameSettings();
		Recorder screen = new Recorder();
		runner.attach(screen);
		// The script holds a comment, block @0 with spaces or a tab between numbers and a blank
		// line, a wait of 2, and block @1; an event with fewer numbers reports 0 for the rest.
		runner.load("// two blocks\r\n@0\r\n35 1\r\n\r\n28\t4\t7\r\nw 2\r\n8\r\n@1\r\n59 3 0\r\n");
		// No block 5 exists, so the tick runs nothing and the runner stays inactive.
		runner.trigger(5);
		runner.tick(0, 0);
		assertEquals("", screen.seen.toString());
		assertFalse(GameSettings.isActive());
		runner.trigger(0);
		assertTrue(GameSettings.isActive());
		runner.tick(0, 0);
		assertEquals("35,1,0;28,4,7;", screen.seen.toString());
		// The first tick ran every event up to the wait; the wait of 2 now holds for these two
		// ticks, and the next tick runs 8, reaches the end of the block and goes inactive.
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
		// While a story scene is open, ticks after the bare wait run nothing; after -7 closes it,
		// a dialogue held in DialogBox.shown keeps the wait until shown is set to null.
		Game.scene.story.startScene(2);
		runner.tick(0, 0);
		runner.tick(0, 0);
		assertEquals("28,2,0;", screen.seen.toString());
		Game.scene.story.handleKey(-7);
		DialogBox box = new DialogBox();
		box.loadScript("0\tline");
		box.handleEvent(0);
		// The box counts 4 characters, the text after the tab.
		assertEquals(4, ((Integer) GameDriver.get(GameDriver.get(box, "box"), "totalChars")).intValue());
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
		// A null script leaves trigger and tick harmless and the runner inactive, and readText
		// returns null for a resource that is absent.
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
			// 300 wide glyphs with a break char after every 40th fill several pages; joining each
			// page back must give the exact text, so no character is repeated or dropped at a page
			// boundary.
			if (i % 40 == 39) {
				text.append('&');
			}
		}
		StoryPanel panel = new StoryPanel();
		panel.paginate(Fonts.font, text.toString(), 18, 98, 204, 124);
		assertTrue(panel.lastPage > 0);
		StringBuffer joined = new StringBuffer((String) GameDriver.get(panel, "currentPage"));
		while (panel.index < panel.lastPage) {
			panel.advancePage();
			joined.append((String) GameDriver.get(panel, "currentPage"));
		}
		assertEquals(text.toString(), joined.toString());
		// a text that ends on the last slot of its second page
		int page = ((Integer) GameDriver.get(panel, "charsPerLine")).intValue()
				* ((Integer) GameDriver.get(panel, "linesPerPage")).intValue();
		StringBuffer full = new StringBuffer();
		for (int i = 0; i < 2 * page; i++) {
			full.append((char) ('\u4e00' + i));
		}
		// Exactly two pages of text: lastPage must be 1 and the second page must start at index
		// page, with no empty third page.
		panel.paginate(Fonts.font, full.toString(), 18, 98, 204, 124);
		assertEquals(1, panel.lastPage);
		panel.advancePage();
		assertEquals(full.toString().substring(page), GameDriver.get(panel, "currentPage"));
	}

	private static int paintUntilEnded(StoryScene story, Graphics g) {
		int frames = 0;
		while (story.isActive()) {
			// 5000 paints bound a scene that never ends.
			assertTrue("the scene ends", frames++ < 5000);
			story.paint(g, 0, 0);
		}
		return frames;
	}

	@Test
	public void textPagesEndByThemselvesWithoutAnOldPictureAndAProfileOpensUntilItsKey() {
		StoryScene story = new StoryScene();
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		// Scene 31 holds text pages that finish by themselves after enough paints.
		story.startScene(31);
		paintUntilEnded(story, g);
		assertTrue(((Boolean) GameDriver.get(story, "finished")).booleanValue());
		story.startScene(12);
		for (int i = 0; i < 8; i++) {
			story.paint(g, 0, 0);
		}
		// After eight paints scene 12 sits in state 1, waiting for a key; -7 then ends it within
		// ten paints.
		assertEquals(1, ((Integer) GameDriver.get(story, "state")).intValue());
		story.handleKey(-7);
		assertTrue(paintUntilEnded(story, g) < 10);
		// the ending's picture stays with its page
		story.startScene(35);
		story.startScene(36);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// Scene 36 starts right after 35, and one paint over black leaves the corner black, so no
		// picture from 35 is carried over.
		story.paint(g, 0, 0);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		assertEquals(0, pixel[0] & 0xffffff);
	}

	@Test
	public void aMessageTallerThanTheScreenOpensShowsItsTextAndCloses() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			text.append("\u56fd&");
		}
		// Twenty lines, each ended by the break char, make the text taller than the screen; state
		// 1 means the text shows, and the message then closes by itself to state 0 without a key.
		GameHud.showMessage(text.toString(), true);
		GameDriver.waitUntil("the text shown", new GameDriver.Check() {
			public boolean ok() {
				return GameHud.getMessageState() == 1;
			}
		});
		GameDriver.waitUntil("the message closed", new GameDriver.Check() {
			public boolean ok() {
				return GameHud.getMessageState() == 0;
			}
		});
	}

	@Test
	public void theTextDialogPagesWithZeroAndClosesOnItsLastPage() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 300; i++) {
			text.append('\u56fd');
		}
		GameHud.showTextDialog(text.toString());
		assertTrue(GameHud.dialogOpen);
		int pages = StoryPanel.instance.lastPage;
		// 53 does not turn the page; each 48 turns one, and the 48 after the last page closes the
		// dialog.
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
