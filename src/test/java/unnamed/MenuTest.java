/*
 * Drives the title screen and the main menu through key taps, reading the title menu's private
 * fields to check the carousel, volume, help, about, load and exit screens. Icons are opened with
 * open(n): 1 lessons, 2 load, 3 volume, 4 help, 5 about and 6 exit. Name order matters: a_ needs
 * the title still showing, f_ starts a load that g_ waits out, and h_ ends the MIDlet, so it has
 * to run last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import main.GameCore;
import main.MyMid;

/**
 * The title and the main menu, driven through the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start() {
		boot();
	}

	@Test
	public void a_startsOnTheTitleWhosePromptBlinksUntilAKeyOpensTheMenu() {
		assertEquals(240, MyMid.instance.canvas.getWidth());
		assertEquals(320, MyMid.instance.canvas.getHeight());
		assertTrue(Display.getDisplay(MyMid.instance).getCurrent() == MyMid.instance.canvas);
		// State -2 is the title before a key has opened the menu; -1 is the carousel.
		assertEquals(-2, menu("state"));
		// the prompt at 120,275 shows 10 frames out of 20
		boolean shown = false;
		boolean hidden = false;
		for (int i = 0; i < 25; i++) {
			// The prompt's centre is compared with a background pixel on the same row, and equal
			// means the prompt is off in this frame; 25 frames cover more than one 20-frame blink,
			// so both cases must turn up.
			if (rgb(120, 285) == rgb(20, 285)) {
				hidden = true;
			} else {
				shown = true;
			}
			frames(1);
		}
		assertTrue(shown && hidden);
		tap(53);
		frames(10);
		// The menu does not open at once: ten frames after the key the state is still -2.
		assertEquals(-2, menu("state"));
		waitUntil("the menu", new Check() {
			public boolean ok() {
				return menu("state") == -1;
			}
		});
		assertEquals(0, GameCore.screen);
	}

	@Test
	public void b_carouselTurnsBothWaysAndWraps() {
		toMenu();
		int first = menu("cur_sel");
		tap(-4);
		// The carousel holds 7 icons and wraps; from icon 0, -4 gives 1, then -3 and 52 each step
		// back once, ending on 6.
		assertEquals((first + 1) % 7, menu("cur_sel"));
		tap(-3);
		tap(52);
		assertEquals((first + 6) % 7, menu("cur_sel"));
		tap(54);
		open(5);
		assertEquals(5, menu("state"));
	}

	@Test
	public void c_volumeFollowsTheHeldKeyAndZeroStopsTheMusic() {
		assertEquals(4, GaugeData.instance.track);
		assertEquals(Player.STARTED, GaugeData.instance.midi.getState());
		open(3);
		press(-2);
		frames(10);
		release(-2);
		int held = GaugeData.volume;
		// Ten frames with -2 held lower the volume to at most 52, and it stays put once the key is
		// released.
		assertTrue(held <= 52);
		frames(5);
		assertEquals(held, GaugeData.volume);
		press(-2);
		waitUntil("volume 0", new Check() {
			public boolean ok() {
				return GaugeData.volume == 0;
			}
		});
		release(-2);
		// At volume 0 the MIDI player is stopped back to PREFETCHED, and raising the volume with
		// -1 starts it again.
		assertEquals(Player.PREFETCHED, GaugeData.instance.midi.getState());
		press(-1);
		frames(3);
		release(-1);
		assertTrue(GaugeData.volume > 0);
		assertEquals(Player.STARTED, GaugeData.instance.midi.getState());
	}

	@Test
	public void d_eachHelpTopicOpensItsTextWhichScrollsFasterWhileDownIsHeld() {
		open(4);
		for (int topic = 0; topic < 11; topic++) {
			tap(-5);
			assertEquals(7, menu("state"));
			String[] lines = (String[]) get(Game.scene.titleMenu, "split");
			assertTrue(lines.length > 0);
			// scrollHelp falls each frame; its drop over five frames is compared without and with
			// -2 held.
			int before = menu("scrollHelp");
			frames(5);
			int slow = before - menu("scrollHelp");
			press(-2);
			before = menu("scrollHelp");
			frames(5);
			int fast = before - menu("scrollHelp");
			release(-2);
			assertTrue(fast > slow && slow > 0);
			tap(-7);
			assertEquals(4, menu("state"));
			tap(-2);
			// After a topic closes, -2 selects the next one, wrapping from topic 10 back to 0.
			assertEquals((topic + 1) % 11, menu("scrollMenu"));
		}
	}

	@Test
	public void e_aboutScrollsItsCredits() {
		open(5);
		int before = menu("scrollAbout");
		frames(10);
		assertTrue(menu("scrollAbout") < before);
		tap(-7);
		toMenu();
	}

	@Test
	public void f_loadShowsTwoSlotsAndRefusesAnEmptyOne() {
		open(2);
		assertEquals(2, menu("state"));
		// With slot 0 emptied and slot 1 selected, -2 moves the selection to slot 0, and
		// confirming the empty slot leaves the menu in state 2.
		SaveSlots.slots[0][0] = -1;
		SaveSlots.current = 1;
		tap(-2);
		assertEquals(0, SaveSlots.current);
		tap(-5);
		frames(5);
		assertEquals(0, GameCore.screen);
		assertEquals(2, menu("state"));
		// Once slot 0 holds a save and the store is flushed, the same confirm starts a load and
		// GameCore switches to screen -1.
		SaveSlots.slots[0] = new int[] { 1, 2026, 12, 17, 3, 500 };
		SaveSlots.writeSlot(0);
		SaveSlots.flush();
		tap(-5);
		assertEquals(-1, GameCore.screen);
	}

	@Test
	public void g_theLoadingScreenReleasesTheTitleAndOpensTheMenuScene() {
		// Waits out the load that f_ started before starting another one.
		waitUntil("the end of the load", new Check() {
			public boolean ok() {
				return GameCore.screen != -1;
			}
		});
		final HelpMenu title = Game.scene.titleMenu;
		// startLoad(1, 1) keeps the loading screen for at least ten frames, then lands on screen 1
		// with a new titleMenu in state 1 and the old menu's imgState cleared.
		LoadingScreen.startLoad(1, 1);
		assertEquals(-1, GameCore.screen);
		frames(10);
		assertEquals(-1, GameCore.screen);
		waitScreen(1);
		assertEquals(null, get(title, "imgState"));
		assertNotSame(title, Game.scene.titleMenu);
		assertEquals(1, menu("state"));
		toMenu();
		assertFalse(GameCore.screen == -1);
	}

	@Test
	public void h_exitGoesBackWithTheRightKeyAndEndsTheProgramWithTheLeft() {
		open(6);
		tap(-7);
		toMenu();
		open(6);
		// -6 on the exit screen stops the canvas loop, and the emulator no longer reports this
		// MIDlet as current.
		tap(-6);
		assertEquals(Boolean.FALSE, get(MyMid.instance.canvas, "running"));
		assertNotSame(MyMid.instance, MIDletBridge.getCurrentMIDlet());
	}
}
