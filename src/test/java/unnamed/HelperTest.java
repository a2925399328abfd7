/*
 * Checks the helpers beneath the menus against the booted game: the save store's slots and lesson
 * marks, text wrapping, string splitting and sprite frames. Tests run in name order because a_
 * reads the store as the game opened it before b_ writes slot 1 and the lesson marks into it, so
 * renaming them can break the first check.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules under the menus: text wrapping, splitting, sprites and the save store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelperTest {

	@BeforeClass
	public static void start() {
		// Booting is needed before any check here, since the store and Fonts.font are used as the
		// running game left them.
		GameDriver.boot();
	}

	@Test
	public void a_aNewStoreHoldsEmptySlotsAndOnlyTheFirstLessonOpen() {
		assertEquals(-1, SaveSlots.slots[0][0]);
		assertEquals(-1, SaveSlots.slots[1][0]);
		assertArrayEquals(new int[] { 0, -1, -1, -1, -1, -1 }, SaveSlots.lessons);
	}

	@Test
	public void b_aWrittenSlotAndTheLessonMarksAreReadBack() {
		SaveSlots.slots[1] = new int[] { 1, 2026, 12, 17, 4, 1234 };
		GameState.chapter = 4;
		SaveSlots.writeSlot(1);
		SaveSlots.lessons[0] = 1;
		SaveSlots.lessons[1] = 0;
		SaveSlots.flush();
		// The in-memory slot, the lesson mark and the chapter are overwritten so that only open()
		// can restore them from the store; chapter stays 0 after open and only load(1) sets it
		// back to 4.
		SaveSlots.slots[1] = new int[] { -1, 0, 0, 0, 0, 0 };
		SaveSlots.lessons[1] = -1;
		GameState.chapter = 0;
		SaveSlots.open();
		assertArrayEquals(new int[] { 1, 2026, 12, 17, 4, 1234 }, SaveSlots.slots[1]);
		assertEquals(-1, SaveSlots.slots[0][0]);
		assertArrayEquals(new int[] { 1, 0, -1, -1, -1, -1 }, SaveSlots.lessons);
		assertEquals(0, GameState.chapter);
		SaveSlots.load(1);
		assertEquals(4, GameState.chapter);
	}

	@Test
	public void c_wrappingBreaksAtTheBreakCharAndKeepsEachLineInsideTheWidth() {
		// Two break chars in a row give an empty line between "ab" and "c".
		assertArrayEquals(new String[] { "ab", "", "c" }, Geometry.splitText(Fonts.font, "ab&&c", '&', 200));
		String text = "\u6570\u5b57\u952e2/\u65b9\u5411\u952e\u4e0a\uff1a\u5411\u4e0a\u79fb\u52a8 www.studio.example";
		// '@' never occurs in this text, so every break comes from the 60-pixel width alone; the
		// joined lines must give back the text with no character lost or added.
		String[] lines = Geometry.splitText(Fonts.font, text, '@', 60);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(Fonts.font.stringWidth(lines[i]) <= 60);
			all.append(lines[i]);
		}
		assertTrue(lines.length > 2);
		assertEquals(text, all.toString());
		// a glyph wider than the width still gets a line of its own
		assertArrayEquals(new String[] { "W", "W" }, Geometry.splitText(Fonts.font, "WW", '&', 1));
	}

	@Test
	public void d_splitKeepsEveryPieceBetweenSeparators() {
		// Leading and trailing separators keep their empty pieces, so three separators yield four
		// strings.
		assertArrayEquals(new String[] { "", "a", "b", "" }, ResourceReader.split("#a#b#", "#"));
		assertArrayEquals(new String[] { "x", "y" }, ResourceReader.split("x\r\ny", "\r\n"));
		// A lone newline does not match the two-character separator, so the text stays whole.
		assertArrayEquals(new String[] { "x\ny" }, ResourceReader.split("x\ny", "\r\n"));
	}

	@Test
	public void e_spriteActionsHoldTheirFramesAndDrawEachRegionAtItsOffset() {
		Image sheet = Image.createImage(4, 2);
		Graphics g = sheet.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 2, 2);
		g.setColor(0x00ff00);
		g.fillRect(2, 0, 2, 2);
		// The sheet is red in its left 2x2 cell and green in its right one; action 0 has two
		// frames that alternate and wrap back to the first, action 1 has one frame, and each probe
		// point lies inside the region that frame draws.
		Sprite sprite = new Sprite("/cells.sprite", sheet);
		assertEquals(2, sprite.getFrameCount());
		assertEquals(0xff0000, drawn(sprite, 9, 8));
		sprite.nextFrame();
		assertEquals(0x00ff00, drawn(sprite, 15, 15));
		sprite.nextFrame();
		assertEquals(0xff0000, drawn(sprite, 9, 8));
		sprite.setAction(1);
		assertEquals(1, sprite.getAction());
		assertEquals(1, sprite.getFrameCount());
		assertEquals(0x00ff00, drawn(sprite, 11, 11));
		// With a single frame, nextFrame after setFrame(0) still draws green.
		sprite.setFrame(0);
		sprite.nextFrame();
		assertEquals(0x00ff00, drawn(sprite, 10, 10));
	}

	/**
	 * The colour at x,y after drawing the sprite at 10,10 on white.
	 */
	private static int drawn(Sprite sprite, int x, int y) {
		// A new mutable image starts white, so any other colour at the probe comes from the
		// sprite.
		Image screen = Image.createImage(30, 30);
		sprite.draw(screen.getGraphics(), 10, 10);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}
}
