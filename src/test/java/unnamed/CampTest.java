/*
 * Drives the camp scene of the running MIDlet with simulated key taps and checks its fields and
 * pixels, then calls the bag and party rules directly. The tests run in name order and share one
 * game: the camp is loaded once before them, and each test hands the next one the camp list
 * (subState -1) and whatever money, bag and save it left behind. For example, the last load test
 * expects the 777 saved by the save test and the stacks kept from the shop, equipment and bag
 * tests. Battle starts are checked through the loading screen's target, and then the camp is
 * loaded again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.GameCore;
import main.MyMid;

/**
 * The war-preparation camp (scene 5), played through the running MIDlet: its list, the party,
 * equipment, bag, side missions, shop, save and load; then the rules these rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampTest {

	@BeforeClass
	public static void start() {
		boot();
		// a campaign in chapter 3: roles 0..11 joined, side missions 0..4 open
		GameState.chapter = 3;
		toCamp();
	}

	private static WarPrepScreen camp() {
		return Game.scene.warPrep;
	}

	private static int at(String field) {
		// Reads a private field by reflection and unboxes it; a field that is not an Integer fails
		// with a ClassCastException.
		return ((Integer) get(camp(), field)).intValue();
	}

	private static int loading(String field) {
		return ((Integer) getStatic(LoadingScreen.class, field)).intValue();
	}

	private static String toast() {
		String[] lines = (String[]) getStatic(GameHud.class, "messageLines");
		// Returns "" when no message has been shown, so a test can compare strings without a null
		// check.
		return lines == null ? "" : lines[0];
	}

	private static void toCamp() {
		LoadingScreen.startLoad(5, 0);
		waitCamp();
	}

	private static void waitCamp() {
		// The ten extra frames let the camp finish its first draws before keys are sent.
		waitScreen(5);
		frames(10);
	}

	/**
	 * Waits for a battle load started from the camp and comes back to the camp.
	 */
	private static void battleLoadStarted(int id) {
		// Screen -1 is the loading screen. After the battle screen comes up, the camp is reloaded
		// so the following test again starts on the list.
		assertEquals(-1, GameCore.screen);
		assertEquals(2, loading("targetScene"));
		assertEquals(id, loading("targetParam"));
		assertEquals(id, GameState.targetLevel);
		waitScreen(2);
		toCamp();
	}

	/**
	 * Opens row r of the camp list.
	 */
	private static void row(int r) {
		assertEquals(-1, at("subState"));
		// Each -2 tap moves the selection one row. r must be a list row (0..6), or the loop never
		// ends.
		while (at("selectedIndex") != r) {
			tap(-2);
		}
		tap(-5);
	}

	/**
	 * Leaves the paid shop's list with its back key.
	 */
	private static void toCanvas() {
		// The key is sent straight to the purchase displayable. Then the method waits until the
		// Display shows the game canvas again.
		MyMid.instance.menu.keyPressed(-7);
		waitUntil("the game canvas", new Check() {
			public boolean ok() {
				return Display.getDisplay(MyMid.instance).getCurrent() == MyMid.instance.canvas;
			}
		});
	}

	private static int owned(int category, int id) {
		int[] stack = Game.scene.bag.find(category, id);
		// The stack's element 1 is its count; no stack counts as 0.
		return stack == null ? 0 : stack[1];
	}

	/**
	 * In the shop at buyPhase 2: buys or sells `extra + 1` of the row under the cursor.
	 */
	private static void trade(int extra) {
		// Works through the trade phases: -5 opens the quantity (phase 3), each 54 adds one, -5
		// confirms (phase 4), and -5 again returns to the list (phase 2). So trade(1) trades two.
		tap(-5);
		assertEquals(3, at("buyPhase"));
		for (int i = 0; i < extra; i++) {
			tap(54);
		}
		tap(-5);
		assertEquals(4, at("buyPhase"));
		frames(2);
		tap(-5);
		assertEquals(2, at("buyPhase"));
	}

	@Test
	public void a_theListHasSevenRowsThatWrapShowsTheMoneyAndItsRightKeyOpensThePaidShop() {
		assertEquals(-1, at("subState"));
		assertEquals(0, at("selectedIndex"));
		// The list wraps: up from row 0 lands on row 6, and 56 steps down from row 6 back to row
		// 0.
		tap(-1);
		assertEquals(6, at("selectedIndex"));
		tap(56);
		assertEquals(0, at("selectedIndex"));
		// With the money fixed at 0, the money strip at the bottom is captured. It differs while
		// the bag viewer is open and matches again once the viewer is closed.
		Money.amount = 0;
		frames(3);
		// the money row at the bottom is drawn on the list and not in the bag viewer
		int[] shown = pixels(91, 304, 110, 14);
		row(2);
		frames(3);
		assertFalse(Arrays.equals(shown, pixels(91, 304, 110, 14)));
		tap(-7);
		frames(3);
		assertTrue(Arrays.equals(shown, pixels(91, 304, 110, 14)));
		// -7 on the list opens the paid shop on its first screen, without details.
		tap(-7);
		assertTrue(Display.getDisplay(MyMid.instance).getCurrent() == MyMid.instance.menu);
		assertEquals(1, ((Integer) getStatic(PurchaseCanvas.class, "currentScreen")).intValue());
		assertEquals(0, ((Integer) getStatic(PurchaseCanvas.class, "detailMode")).intValue());
		toCanvas();
		assertEquals(5, GameCore.screen);
	}

	@Test
	public void b_thePartyRefusesRequiredAndUnjoinedRolesTogglesFillsAndStartsTheBattle() {
		row(0);
		assertTrue(((Boolean) get(camp(), "confirmEnterBattle")).booleanValue());
		tap(-5);
		assertEquals(0, at("subState"));
		assertEquals(1, GameState.partyFlags[0]);
		// Role 0 is required, so toggling it is refused with a message and its flag stays 1.
		tap(-5);
		assertEquals("\u5fc5\u9009\u4eba\u7269", toast());
		assertEquals(1, GameState.partyFlags[0]);
		for (int i = 0; i < 12; i++) {
			tap(-4);
		}
		// Twelve downs reach role 12, counted as cursorRow plus scrollOffset. This role has not
		// joined, so it is refused.
		assertEquals(12, at("cursorRow") + at("scrollOffset"));
		tap(-5);
		assertEquals("\u89d2\u8272\u672a\u52a0\u5165", toast());
		assertEquals(0, GameState.partyFlags[12]);
		tap(-3);
		tap(-5);
		assertEquals(1, GameState.partyFlags[11]);
		tap(53);
		assertEquals(0, GameState.partyFlags[11]);
		// The first 48 fills the party to five. Once the party is full, -5 cannot add role 11, and
		// a second 48 starts battle 3 with five spawn entries.
		tap(48);
		assertTrue(GameState.partyFull());
		assertEquals(5, GameState.assignedTroops());
		// a full party takes no one more
		tap(-5);
		assertEquals(0, GameState.partyFlags[11]);
		tap(48);
		assertEquals(5, GameState.spawnData.length);
		battleLoadStarted(3);
		// the camp loaded anew shows the party screen on its own background
		row(0);
		tap(-5);
		// assertSame holds only if the loader hands back the same image object the camp keeps for
		// chapter 3.
		assertSame(ImageLoader.load("/restmenu/bg_3.png"), get(camp(), "background"));
		tap(-7);
	}

	@Test
	public void bb_inChapter4TheCampScriptStartsBattle4WithItsFixedParty() {
		GameState.chapter = 4;
		toCamp();
		row(0);
		tap(-5);
		assertEquals(1, GameState.partyFlags[10]);
		assertEquals(5, GameState.spawnData.length);
		// The chapter goes back to 3 before the camp reloads, so later tests still see chapter 3.
		GameState.chapter = 3;
		battleLoadStarted(4);
	}

	@Test
	public void c_theShopBuysAQuantityAndSellsOne() {
		Money.amount = 5000;
		row(4);
		assertEquals(4, at("subState"));
		tap(-2);
		tap(-5);
		tap(-5);
		assertEquals(2, at("buyPhase"));
		tap(-2);
		tap(-2);
		// the shop sells weapon 2 for 1200 and buys it back for 600
		trade(1);
		assertEquals(2, owned(1, 2));
		assertEquals(5000 - 2 * 1200, Money.amount);
		tap(-7);
		tap(-2);
		assertEquals(1, at("tradeMode"));
		tap(-5);
		int stacks = Game.scene.bag.countOf(1);
		trade(0);
		assertEquals(1, owned(1, 2));
		assertEquals(stacks, Game.scene.bag.countOf(1));
		assertEquals(5000 - 2 * 1200 + 600, Money.amount);
		tap(-7);
		tap(-7);
		tap(-7);
		assertEquals(-1, at("subState"));
	}

	@Test
	public void d_notEnoughMoneyOffersThePaidGoldPack() {
		Money.amount = 10;
		row(4);
		tap(-5);
		tap(-5);
		trade(0);
		// With 10 in money the buy is refused and nothing is charged. The display then switches to
		// the gold pack's details, which are closed before returning to the canvas.
		assertEquals("\u91d1\u94b1\u4e0d\u8db3", toast());
		assertEquals(10, Money.amount);
		waitUntil("the gold pack", new Check() {
			public boolean ok() {
				return Display.getDisplay(MyMid.instance).getCurrent() == MyMid.instance.menu;
			}
		});
		assertEquals(1, ((Integer) getStatic(PurchaseCanvas.class, "currentScreen")).intValue());
		assertEquals(1, ((Integer) getStatic(PurchaseCanvas.class, "detailMode")).intValue());
		assertEquals(0, ((Integer) getStatic(PurchaseCanvas.class, "selectedItem")).intValue());
		MyMid.instance.menu.keyPressed(-7);
		toCanvas();
		tap(-7);
		tap(-7);
		tap(-7);
		assertEquals(-1, at("subState"));
	}

	@Test
	public void e_equipmentTakesFromTheBagPreviewsAndTakesOffBackIntoIt() {
		Role role = (Role) get(camp(), "currentRole");
		// the party screen left on another role, who wears a weapon and an accessory
		GameState.rolesData[2][3] = 3;
		GameState.rolesData[2][5] = 0;
		row(0);
		tap(-5);
		tap(-4);
		tap(-4);
		tap(-7);
		row(0);
		tap(-5);
		assertEquals("", get(camp(), "description"));
		tap(-7);
		row(1);
		assertEquals(1, at("subState"));
		assertEquals(-1, role.equipment[0]);
		GameState.rolesData[2][3] = -1;
		GameState.rolesData[2][5] = -1;
		tap(-5);
		assertEquals(2, at("phase"));
		tap(-2);
		int power = role.power();
		// The preview adds weapon 2's 30 before it is worn. Equipping moves the weapon out of the
		// bag into column 3 and drops the phase to 1. Taking it off puts it back and restores the
		// power.
		assertEquals(power + 30, role.previewPower());
		tap(-5);
		assertEquals(2, GameState.rolesData[0][3]);
		assertEquals(0, owned(1, 2));
		assertEquals(1, at("phase"));
		assertEquals(power + 30, role.power());
		tap(-5);
		tap(-5);
		assertEquals(-1, GameState.rolesData[0][3]);
		assertEquals(1, owned(1, 2));
		assertEquals(power, role.power());
		// five weapons: the list scrolls its take-off row out of sight
		Bag bag = new Bag();
		bag.copyFrom(Game.scene.bag);
		for (int id = 3; id < 7; id++) {
			Game.scene.bag.addItem(1, id, 1);
		}
		tap(-5);
		int[] icon = new int[1];
		((Image) get(camp(), "removeIcon")).getRGB(icon, 0, 1, 11, 5, 1, 1);
		int[] name = new int[1];
		WareUi.weaponNameImages[2].getRGB(name, 0, 1, 9, 4, 1, 1);
		assertEquals(icon[0] & 0xffffff, rgb(95, 175));
		for (int i = 0; i < 5; i++) {
			tap(-2);
		}
		assertEquals(1, at("scrollOffset"));
		assertEquals(name[0] & 0xffffff, rgb(95, 175));
		tap(-7);
		Game.scene.bag.copyFrom(bag);
		tap(-7);
		assertEquals(-1, at("subState"));
	}

	@Test
	public void f_theBagViewerListsEachCategory() {
		Game.scene.bag.addItem(0, 0, 3);
		Game.scene.bag.addItem(0, 2, 1);
		row(2);
		assertEquals(2, at("subState"));
		tap(-1);
		// The category cursor wraps: up from wares reaches the last of four tabs (3).
		assertEquals(3, at("cursor"));
		tap(-2);
		tap(-5);
		assertEquals(1, at("tabMode"));
		// wares hold two stacks: the cursor stops on the second
		tap(-2);
		tap(-2);
		// The two ware stacks are ware 0 and ware 2. Extra downs keep the cursor on the second
		// row.
		assertEquals(1, at("cursorRow"));
		tap(-5);
		assertEquals(1, at("tabMode"));
		tap(-7);
		tap(-2);
		tap(-5);
		// one weapon stack
		tap(-2);
		assertEquals(0, at("cursorRow"));
		tap(-7);
		tap(-7);
		assertEquals(-1, at("subState"));
	}

	@Test
	public void g_sideMissionsRefuseLockedOnesBriefAndStartBattle11PlusI() {
		row(3);
		assertEquals(3, at("subState"));
		for (int i = 0; i < 5; i++) {
			tap(-2);
		}
		tap(-5);
		// The fifth mission is still locked, so a message appears and the step stays 0. One up
		// selects mission 4, which opens its briefing.
		assertEquals("\u672a\u5f00\u542f", toast());
		assertEquals(0, at("step"));
		tap(-1);
		tap(-5);
		assertEquals(1, at("step"));
		// the story scrolls, and starts from the top when the briefing opens again
		frames(45);
		assertTrue(at("storyScroll") < 0);
		tap(-7);
		tap(-5);
		// Reopening the briefing resets the scroll that 45 frames had moved below 0.
		assertEquals(0, at("storyScroll"));
		tap(-5);
		assertEquals(2, at("step"));
		assertEquals(4, GameState.sideMission);
		assertEquals(1, GameState.assignedTroops());
		tap(48);
		assertTrue(GameState.partyFull());
		tap(48);
		// Mission 4 starts battle 11 + 4 = 15 once the party has been filled and confirmed.
		battleLoadStarted(15);
	}

	@Test
	public void h_saveAsksBeforeOverwritingAndLoadRestoresTheCamp() {
		Money.amount = 1234;
		row(5);
		assertEquals(5, at("subState"));
		tap(-5);
		tap(-5);
		assertEquals("\u4fdd\u5b58\u6210\u529f", toast());
		// Column 5 of slot 0 holds the saved money.
		assertEquals(1234, SaveSlots.slots[0][5]);
		Money.amount = 777;
		tap(-5);
		assertTrue(((Boolean) get(camp(), "overwriteConfirm")).booleanValue());
		assertEquals(1234, SaveSlots.slots[0][5]);
		// Cancelling the overwrite leaves the saved 1234. Confirming writes 777, and loading
		// replaces the money of 1 with 777 through the loading screen.
		tap(-7);
		assertFalse(((Boolean) get(camp(), "overwriteConfirm")).booleanValue());
		tap(-5);
		tap(-5);
		assertEquals(777, SaveSlots.slots[0][5]);
		Money.amount = 1;
		tap(-7);
		tap(-2);
		tap(-5);
		tap(-5);
		assertEquals(-1, GameCore.screen);
		assertEquals(777, Money.amount);
		waitCamp();
		assertEquals(-1, at("subState"));
	}

	@Test
	public void i_leavingTheCampGoesToTheMainMenuWhoseLoadOpensTheSavedCamp() {
		// Setting the money to 2 and emptying the bag show that everything checked afterwards
		// comes from the save, not from memory.
		Money.amount = 2;
		Game.scene.bag.copyFrom(new Bag());
		row(6);
		tap(-5);
		waitScreen(1);
		assertEquals(-1, menu("state"));
		open(2);
		tap(-5);
		assertEquals(-1, GameCore.screen);
		waitCamp();
		assertEquals(777, Money.amount);
		assertEquals(3, GameState.chapter);
		// The save holds one weapon 2 and three of ware 0, left by the earlier tests.
		assertEquals(1, owned(1, 2));
		assertEquals(3, owned(0, 0));
	}

	@Test
	public void j_aBagStacksTheSameIdAndDropsAnEmptiedStack() {
		Bag bag = new Bag();
		bag.addItem(1, 4, 1);
		bag.addWeapon(4, 2);
		bag.addWeapon(6, 1);
		// Adding to weapon 4 grows its stack to three, and weapon 6 makes a second stack. Taking
		// the last one of weapon 4 drops its stack, so weapon 6 moves to index 0.
		assertEquals(2, bag.countOf(1));
		assertEquals(3, bag.findWeapon(4)[1]);
		bag.removeWeaponAt(0, 2);
		assertEquals(1, bag.weaponAt(0)[1]);
		bag.removeItem(1, 0, 1);
		assertEquals(1, bag.countOf(1));
		assertNull(bag.findWeapon(4));
		assertEquals(6, bag.weaponAt(0)[0]);
		assertEquals(0, bag.countOf(0));
	}

	@Test
	public void k_eachShopCategoryBuysAndSellsAtItsPriceColumns() {
		// ware 0, weapon 0, armour 0, accessory 0 of bag_data.txt: buy and sell prices
		int[][] prices = { { 100, 50 }, { 400, 200 }, { 500, 250 }, { 300, 150 } };
		Game.scene.bag.copyFrom(new Bag());
		row(4);
		for (int c = 0; c < 4; c++) {
			Money.amount = 1000;
			tap(-5);
			tap(-5);
			trade(0);
			assertEquals(1, owned(c, 0));
			// Each category sells at its buy price and buys back at half. For weapons: 1000 − 400
			// + 200 = 800. Each pass ends on the next category's tab.
			assertEquals(1000 - prices[c][0], Money.amount);
			tap(-7);
			tap(-2);
			tap(-5);
			trade(0);
			assertEquals(0, Game.scene.bag.countOf(c));
			assertEquals(1000 - prices[c][0] + prices[c][1], Money.amount);
			tap(-7);
			tap(-7);
			tap(-2);
		}
		tap(-7);
	}

	@Test
	public void l_partyRulesKeepRequiredRolesAndFillOnlyJoinedOnes() {
		assertTrue(RoleRestrictions.isRequired(3, 0));
		assertFalse(RoleRestrictions.isRequired(3, 1));
		GameState.chapter = 0;
		assertTrue(GameState.isRoleLocked(0, 6));
		assertFalse(GameState.isRoleLocked(3, 6));
		GameState.clearParty();
		GameState.partyFlags[5] = 1;
		// Filling keeps the chosen role 5 and brings the party to five without taking role 4.
		GameState.fillParty();
		assertEquals(5, GameState.assignedTroops());
		assertEquals(1, GameState.partyFlags[5]);
		assertEquals(0, GameState.partyFlags[4]);
		assertTrue(GameState.partyFull());
		GameState.applyParty();
		GameState.clearParty();
		// Clearing the flags after applying the party leaves spawnData as it was built, with role
		// 5 last.
		assertEquals(5, GameState.spawnData.length);
		assertEquals(5, GameState.spawnData[4][0]);
		GameState.chapter = 3;
	}
}
