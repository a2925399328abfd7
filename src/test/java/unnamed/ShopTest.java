/*
 * Plays the paid shop and the activation prompt through the running MIDlet. The tests run in name
 * order because each one starts from the screen, money, bag and purchased flag that the one before
 * left. The helpers read the current Displayable, poll until a given one is shown, send keys
 * straight to the menu canvas, and read PurchaseCanvas's private statics by reflection. An unpaid
 * answer comes from the payment screen's own commandAction, and a paid answer is given by calling
 * onPurchaseResult(true) on the menu directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.GameCore;
import main.MyMid;

/**
 * The paid shop and the activation prompt. The billing service's stand-in always answers unpaid;
 * a paid answer is given here by the test itself, as the billing service would give it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	/**
	 * The MIDlet is booted once for the whole class, so every test shares one running game.
	 */
	@BeforeClass
	public static void start() {
		boot();
	}

	private static Displayable current() {
		return Display.getDisplay(MyMid.instance).getCurrent();
	}

	/**
	 * The comparison is by identity, so only that exact Displayable instance ends the wait.
	 */
	private static void shown(final Displayable d) {
		waitUntil("the screen shown", new Check() {
			public boolean ok() {
				return current() == d;
			}
		});
	}

	/**
	 * Unlike tap, this calls keyPressed synchronously, so the selection can be asserted on the
	 * very next line with no frames in between.
	 */
	private static void key(int k) {
		MyMid.instance.menu.keyPressed(k);
	}

	private static int selected() {
		return ((Integer) getStatic(PurchaseCanvas.class, "selectedItem")).intValue();
	}

	/**
	 * Loads screen 5 with parameter 0, waits for it, then runs 10 more frames before the test
	 * presses anything.
	 */
	private static void toCamp() {
		LoadingScreen.startLoad(5, 0);
		waitScreen(5);
		frames(10);
	}

	@Test
	public void a_theCampOpensTheShopWhoseListWrapsAndAnUnpaidBuyChangesNothing() {
		toCamp();
		int money = Money.amount;
		int wares = Game.scene.bag.countOf(0);
		// From the camp this key brings up the shop on the menu canvas, starting on item 0.
		tap(-7);
		shown(MyMid.instance.menu);
		assertEquals(0, selected());
		// Moving back from item 0 wraps the selection round to index 2.
		key(-1);
		assertEquals(2, selected());
		key(-2);
		key(56);
		assertEquals(1, selected());
		// Key -5 sets detailMode to 1 and key -7 sets it back to 0, without changing the
		// selection.
		key(-5);
		assertEquals(1, ((Integer) getStatic(PurchaseCanvas.class, "detailMode")).intValue());
		key(-7);
		assertEquals(0, ((Integer) getStatic(PurchaseCanvas.class, "detailMode")).intValue());
		key(53);
		key(-6);
		waitUntil("the payment screen", new Check() {
			public boolean ok() {
				return current() instanceof PurchaseDialog;
			}
		});
		((PurchaseDialog) current()).commandAction(null, current());
		shown(MyMid.instance.canvas);
		assertEquals(5, GameCore.screen);
		assertEquals(money, Money.amount);
		assertEquals(wares, Game.scene.bag.countOf(0));
	}

	@Test
	public void b_eachPaidRewardIsAdded() {
		// Reopens the shop directly on item 0. Two presses of -5 reach the payment request, and
		// the paid answer is then given by hand.
		MyMid.instance.setState((byte) 1);
		MyMid.instance.menu.setScreen(1, 0, 0);
		int money = Money.amount;
		key(-5);
		key(-5);
		MyMid.instance.menu.onPurchaseResult(true);
		// Item 0 pays out 10000 money.
		assertEquals(money + 10000, Money.amount);
		shown(MyMid.instance.canvas);
		MyMid.instance.setState((byte) 1);
		MyMid.instance.menu.setScreen(1, 0, 0);
		// Item 1 adds one each of weapon 10, armour 5 and accessory 15; index 1 of each returned
		// array is checked as that count.
		key(-2);
		key(-5);
		key(-5);
		MyMid.instance.menu.onPurchaseResult(true);
		assertEquals(1, Game.scene.bag.findWeapon(10)[1]);
		assertEquals(1, Game.scene.bag.findArmor(5)[1]);
		assertEquals(1, Game.scene.bag.findAccessory(15)[1]);
		MyMid.instance.setState((byte) 1);
		MyMid.instance.menu.setScreen(1, 0, 0);
		key(-1);
		key(-5);
		key(-5);
		// Ware 7 may not be in the bag yet, where findWare gives null, so a missing entry counts
		// as 0 before the gain of 8 is checked.
		int seals = Game.scene.bag.findWare(7) == null ? 0 : Game.scene.bag.findWare(7)[1];
		MyMid.instance.menu.onPurchaseResult(true);
		assertEquals(seals + 8, Game.scene.bag.findWare(7)[1]);
		// These are checked with >= because wares 1 and 3 may already be held, so only the floor
		// of 18 is certain.
		assertTrue(Game.scene.bag.findWare(1)[1] >= 18);
		assertTrue(Game.scene.bag.findWare(3)[1] >= 18);
		shown(MyMid.instance.canvas);
	}

	@Test
	public void c_battle29WithoutActivationOpensThePromptAndLeavingItGoesToTheMainMenu() {
		// This relies on test b never touching the flag, since b's purchases all go through the
		// shop screen.
		assertFalse(PurchaseCanvas.purchased);
		// While unactivated, loading battle 29 shows the prompt on the menu canvas as screen 0
		// instead of starting the battle.
		LoadingScreen.startLoad(2, 29);
		waitUntil("the prompt", new Check() {
			public boolean ok() {
				return current() == MyMid.instance.menu;
			}
		});
		assertEquals(0, ((Integer) getStatic(PurchaseCanvas.class, "currentScreen")).intValue());
		key(-6);
		waitUntil("the payment screen", new Check() {
			public boolean ok() {
				return current() instanceof PurchaseDialog;
			}
		});
		((PurchaseDialog) current()).commandAction(null, current());
		// An unpaid answer leaves the flag false and falls back to screen 1 with no battle
		// created.
		assertFalse(PurchaseCanvas.purchased);
		shown(MyMid.instance.canvas);
		waitScreen(1);
		assertEquals(null, Game.scene.battle);
		LoadingScreen.startLoad(2, 29);
		waitUntil("the prompt", new Check() {
			public boolean ok() {
				return current() == MyMid.instance.menu;
			}
		});
		// Leaving the prompt with -7 also returns to screen 1, without any payment screen.
		key(-7);
		shown(MyMid.instance.canvas);
		waitScreen(1);
	}

	@Test
	public void d_aPaidActivationLoadsBattle29AndIsKeptForTheNextStart() {
		LoadingScreen.startLoad(2, 29);
		waitUntil("the prompt", new Check() {
			public boolean ok() {
				return current() == MyMid.instance.menu;
			}
		});
		key(-6);
		// The paid answer sets the flag and lets the load of battle 29 go on to screen 2.
		MyMid.instance.menu.onPurchaseResult(true);
		assertTrue(PurchaseCanvas.purchased);
		waitScreen(2);
		assertNotNull(Game.scene.battle);
		// battle 29 plays its scene and leads on to the camp's chapter 2 title
		while (GameCore.screen == 2) {
			frames(10);
			// Each dialog box is dismissed with 53 so the scene can move on; the loop ends once
			// the game leaves screen 2.
			if (DialogBox.shown != null) {
				tap(53);
			}
		}
		// After the battle the loader targets screen 5 with parameter 101.
		assertEquals(5, ((Integer) getStatic(LoadingScreen.class, "targetScene")).intValue());
		assertEquals(101, ((Integer) getStatic(LoadingScreen.class, "targetParam")).intValue());
		// the next start reads the flag back from the record store
		PurchaseCanvas.purchased = false;
		// loadPurchased has to restore true here, which proves the flag was stored when the paid
		// answer came.
		PurchaseCanvas.loadPurchased();
		assertTrue(PurchaseCanvas.purchased);
		// With the flag set, the prompt is skipped, so the game canvas is still current 5 frames
		// after the load.
		LoadingScreen.startLoad(2, 29);
		frames(5);
		assertTrue(current() == MyMid.instance.canvas);
	}
}
