package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.boot;
import static unnamed.GameDriver.frames;
import static unnamed.GameDriver.get;
import static unnamed.GameDriver.getStatic;
import static unnamed.GameDriver.waitScreen;
import static unnamed.GameDriver.waitUntil;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.GameCore;

/**
 * The rules under the battles, on battles the game loads from its own data. The game loop is held
 * (screen 3 updates and paints nothing) and the test steps the battle frame by frame, so the
 * rules play out fast and in a fixed order; the dice are loaded where a rate decides.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {

	private static Image screen;

	@BeforeClass
	public static void start() {
		boot();
		// the first battle comes in as the camp loads one; later ones are loaded straight away
		LoadingScreen.startLoad(2, 0);
		waitScreen(2);
		screen = Image.createImage(240, 320);
	}

	/**
	 * A Random whose nextInt gives the values set, then 99 (no evade, no counter, no cast).
	 */
	static class Dice extends Random {
		private int[] values;
		private int next;

		Dice(int[] values) {
			this.values = values;
		}

		public int nextInt() {
			return next < values.length ? values[next++] : 99;
		}
	}

	static void dice(int[] values) {
		set(Geometry.class, null, "random", new Dice(values));
	}

	private static void set(Class owner, Object object, String name, Object value) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			f.set(object, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int num(Object owner, String name) {
		return ((Integer) get(owner, name)).intValue();
	}

	/**
	 * One frame of the battle as GameCore runs it.
	 */
	private static void step(int n) {
		for (int i = 0; i < n; i++) {
			Game.scene.battle.update();
			Graphics g = screen.getGraphics();
			Game.scene.battle.paint(g);
			GameHud.drawPopup(g);
			GameHud.drawMessage(g);
			Fonts.frameCount++;
		}
	}

	private static void stepUntil(String what, GameDriver.Check until) {
		for (int i = 0; !until.ok(); i++) {
			if (i > 2000) {
				throw new AssertionError("no " + what);
			}
			step(1);
		}
	}

	private static void key(int key) {
		Game.scene.battle.keyPressed(key);
		step(1);
		Game.scene.battle.keyReleased(key);
		step(1);
	}

	private static void closeDialogues() {
		for (int i = 0; DialogBox.shown != null; i++) {
			assertTrue("the dialogue closes", i < 1000);
			step(1);
			if (i % 10 == 9) {
				Game.scene.battle.keyPressed(53);
			}
		}
	}

	static int phase() {
		return num(NpcManager.cursor, "phase");
	}

	static int banner() {
		return ((Byte) getStatic(CgTransition.class, "currentState")).intValue();
	}

	/**
	 * Loads a battle as LoadingScreen does, with the loop held, and plays its start banner.
	 */
	private static void load(int id) {
		closeDialogues();
		waitUntil("the load", new GameDriver.Check() {
			public boolean ok() {
				return GameCore.screen != -1;
			}
		});
		GameCore.screen = 3;
		frames(2);
		dice(new int[0]);
		Game.scene.loadBattle(id);
		stepUntil("start banner", new GameDriver.Check() {
			public boolean ok() {
				return phase() != 4;
			}
		});
	}

	/**
	 * Stops the load a script or a result screen started, after checking where it goes.
	 */
	private static void assertLoads(int scene, int param) {
		assertEquals(-1, GameCore.screen);
		assertEquals(scene, ((Integer) getStatic(LoadingScreen.class, "targetScene")).intValue());
		assertEquals(param, ((Integer) getStatic(LoadingScreen.class, "targetParam")).intValue());
		GameCore.screen = 3;
	}

	static BattleUnit unit(int id) {
		return Game.scene.battle.field.findNpcById(id);
	}

	private static BattleUnit kind(int kind) {
		BattleUnit[] units = Game.scene.battle.field.npcs;
		for (int i = 0; i < units.length; i++) {
			if (units[i].roleId == kind) {
				return units[i];
			}
		}
		return null;
	}

	static void place(BattleUnit unit, int col, int row) {
		unit.posX = col * 30;
		unit.posY = row * 30;
	}

	/**
	 * Closes the bar that is open and puts the cursor on a unit, whose command bar it opens.
	 */
	private static void select(BattleUnit unit) {
		if (BattleMap.state == 1) {
			key(-7);
		}
		NpcManager.cursor.setPosition(unit.posX, unit.posY);
		key(-5);
		assertEquals(1, BattleMap.state);
	}

	/**
	 * Confirms command i of the open bar: 0 Move, 1 Attack, 2 Skill, 3 Item, 4 Wait.
	 */
	private static void command(int i) {
		for (int n = 0; num(NpcManager.cursor, "menuIndex") != i; n++) {
			assertTrue("command " + i + " offered", n < 5);
			key(-4);
		}
		key(-5);
	}

	/**
	 * Confirms the tile of a unit as the target of the open command.
	 */
	private static void aim(BattleUnit target) {
		NpcManager.cursor.setPosition(target.posX, target.posY);
		key(-5);
	}

	private static void settle() {
		stepUntil("the action played", new GameDriver.Check() {
			public boolean ok() {
				return actionPlayed();
			}
		});
	}

	/**
	 * @return true once no unit acts, no effect plays and the cursor or the bar takes keys again
	 */
	static boolean actionPlayed() {
		BattleUnit[] units = Game.scene.battle.field.npcs;
		for (int i = 0; i < units.length; i++) {
			if (units[i].isActing() || units[i].isFighting() || units[i].isCasting() || units[i].isUsingItem()
					|| units[i].isPathing()) {
				return false;
			}
		}
		return GameHud.isEffectsIdle() && Game.scene.battle.field.combat.isIdle() && !ScreenEffects.landStop
				&& (BattleMap.state == 0 || (BattleMap.state == 1 && num(NpcManager.cursor, "subState") == -1));
	}

	private static void attack(BattleUnit attacker, BattleUnit target) {
		select(attacker);
		command(1);
		aim(target);
		settle();
	}

	/**
	 * A blow that takes all the unit's HP, as a hit does it.
	 */
	private static void kill(BattleUnit unit) {
		unit.applyStatusEffect();
		unit.changeHp(-unit.stats.getHp());
	}

	private static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/**
	 * @return true when a floating number of this value shows
	 */
	private static boolean shown(int value) {
		int[][] numbers = (int[][]) getStatic(GameHud.class, "floatNumbers");
		for (int i = 0; i < numbers.length; i++) {
			if (numbers[i][0] != -1 && numbers[i][2] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when the word effect of this type (0 no effect, 1 miss, 3 level up) shows
	 */
	static boolean effect(int type) {
		int[][] effects = (int[][]) getStatic(GameHud.class, "animEffects");
		for (int i = 0; i < effects.length; i++) {
			if (effects[i][0] != -1 && effects[i][1] == type) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void a_movesAndPathsGoAroundBlockedTilesAndUnits() {
		load(0);
		NpcManager field = Game.scene.battle.field;
		BattleUnit hero = unit(70);
		MoveSelector moves = new MoveSelector();
		moves.setMap(field.collisionMap);
		moves.start(3, 10, hero.stats.getMoveRange(), field.getNpcPositions(), field.indexOfNpc(70));
		assertEquals(4, hero.stats.getMoveRange());
		assertTrue(moves.contains(90, 180));
		assertTrue(moves.contains(30, 240));
		assertFalse("a blocked tile", moves.contains(60, 210));
		assertFalse("a unit's tile", moves.contains(120, 300));
		assertFalse("five steps", moves.contains(90, 150));
		// walled in by units it reaches nothing
		place(unit(1), 3, 9);
		place(unit(2), 2, 10);
		place(unit(3), 3, 11);
		moves.start(3, 10, 4, field.getNpcPositions(), field.indexOfNpc(70));
		assertFalse(moves.contains(90, 240));
		assertFalse(moves.contains(60, 270));

		PathPlanner planner = new PathPlanner();
		planner.setMap(field.collisionMap);
		place(unit(1), 9, 0);
		place(unit(2), 9, 1);
		place(unit(3), 9, 2);
		// the blocked tiles at rows 6 and 7 make the walk two steps longer than the distance
		planner.plan(90, 300, 30, 180);
		assertTrue(planner.isFound());
		byte[][] path = planner.getPath();
		assertEquals(9, path.length);
		assertEquals(10, path[0][0]);
		assertEquals(3, path[0][1]);
		assertEquals(6, path[8][0]);
		assertEquals(1, path[8][1]);
		for (int i = 1; i < path.length; i++) {
			assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
			assertEquals(0, field.collisionMap[path[i][0]][path[i][1]]);
			assertNull(field.findNpc(path[i][0], path[i][1]));
		}
		assertEquals(3, planner.getPathWithin(2).length);
		planner.plan(90, 300, 30, 210);
		assertFalse("to a blocked tile", planner.isFound());
		assertEquals(1, planner.getPath().length);
		planner.plan(90, 300, 150, 300);
		assertFalse("to a unit's tile", planner.isFound());
	}

	@Test
	public void b_attackRangeAndCounterReach() {
		load(0);
		RangeSelector range = new RangeSelector();
		range.start(3, 10, 1);
		assertTrue(range.contains(90, 270));
		assertTrue(range.contains(120, 300));
		assertFalse("diagonal", range.contains(120, 270));
		assertFalse("own tile", range.contains(90, 300));
		range.start(3, 10, 3);
		assertTrue(range.contains(0, 300));
		assertTrue(range.contains(120, 240));
		assertFalse(range.contains(150, 240));
		// Xiao He reaches two tiles, Liu Bang one
		BattleUnit hero = unit(70);
		BattleUnit healer = unit(73);
		BattleUnit foe = unit(4);
		place(foe, 6, 8);
		assertTrue(NpcManager.cursor.canReach(healer, foe));
		place(foe, 4, 9);
		assertFalse(NpcManager.cursor.canReach(hero, foe));
		place(foe, 3, 9);
		assertTrue(NpcManager.cursor.canReach(hero, foe));
	}

	@Test
	public void c_aBlowDealsTheAttackAndTheRatesDecideEvadeAndCounter() {
		load(0);
		BattleUnit hero = unit(70);
		BattleUnit fan = unit(71);
		BattleUnit archer = unit(72);
		BattleUnit healer = unit(73);
		final BattleUnit foe = unit(3);
		// a hit, then a counter that is not evaded
		place(foe, 3, 9);
		dice(new int[] { 99, 0, 99 });
		select(hero);
		command(1);
		aim(foe);
		stepUntil("the blow", new GameDriver.Check() {
			public boolean ok() {
				return shown(-95);
			}
		});
		stepUntil("the counter", new GameDriver.Check() {
			public boolean ok() {
				return shown(-75);
			}
		});
		settle();
		assertEquals(265, foe.stats.getHp());
		assertEquals(445, hero.stats.getHp());
		assertTrue(hero.isReady());
		// evaded, countered, and the counter evaded too: a counter is never answered
		place(foe, 4, 9);
		dice(new int[] { 0, 0, 0, 0, 0 });
		select(fan);
		command(1);
		aim(foe);
		stepUntil("the miss", new GameDriver.Check() {
			public boolean ok() {
				return effect(1);
			}
		});
		settle();
		assertEquals(265, foe.stats.getHp());
		assertEquals(560, fan.stats.getHp());
		// the rolls: the evade, the counter and the evade of the counter, no counter to it
		assertEquals(3, ((Dice) getStatic(Geometry.class, "random")).next);
		// a unit that may not counter does not, whatever the dice
		place(foe, 6, 8);
		foe.applySkillEffect(28);
		assertEquals(0, foe.stats.getCounterRate());
		dice(new int[] { 99, 0 });
		attack(healer, foe);
		assertEquals(190, foe.stats.getHp());
		assertEquals(400, healer.stats.getHp());
		// attack up adds half, weakening takes 70 percent off
		archer.applySkillEffect(17);
		assertEquals(150, archer.stats.getAttack());
		foe.applySkillEffect(21);
		assertEquals(23, foe.stats.getAttack());
		place(foe, 5, 9);
		attack(archer, foe);
		assertEquals(40, foe.stats.getHp());
	}

	@Test
	public void d_aDefeatedUnitFadesOutItsKillerGainsExpAndTheAutoPotionSparesNoDeadUnit() {
		Game.scene.bag = new Bag();
		Game.scene.bag.addItem(0, 0, 2);
		load(0);
		BattleUnit hero = unit(70);
		final BattleUnit fan = unit(71);
		final BattleUnit foe = unit(3);
		place(foe, 3, 9);
		foe.stats.hp = 10;
		hero.stats.exp = 95;
		// the accessory that doubles the exp of a kill: 30 * 2
		hero.stats.equipment[2] = 9;
		select(hero);
		command(1);
		aim(foe);
		stepUntil("the level up", new GameDriver.Check() {
			public boolean ok() {
				return effect(3);
			}
		});
		assertEquals(2, hero.stats.level);
		assertEquals(55, hero.stats.exp);
		assertEquals(200, hero.stats.maxExp);
		assertEquals(GameState.effectiveStats(GameState.statsForRole(0), 2, -1, -1, 9)[0], hero.stats.getMaxHp());
		stepUntil("the death", new GameDriver.Check() {
			public boolean ok() {
				return foe.selected;
			}
		});
		stepUntil("the fade out", new GameDriver.Check() {
			public boolean ok() {
				return !foe.visible;
			}
		});
		assertTrue(foe.isIdle());
		assertNull(Game.scene.battle.field.findNpc(9, 3));
		settle();
		// a unit that takes a potion when hit does so after a blow it survives, not a fatal one
		fan.stats.equipment[2] = 8;
		fan.applyStatusEffect();
		fan.changeHp(-200);
		stepUntil("the potion", new GameDriver.Check() {
			public boolean ok() {
				return fan.stats.getHp() > 360;
			}
		});
		assertEquals(360 + 168, fan.stats.getHp());
		assertEquals(1, Game.scene.battle.bag.findWare(0)[1]);
		kill(fan);
		stepUntil("the death", new GameDriver.Check() {
			public boolean ok() {
				return fan.selected;
			}
		});
		step(60);
		assertEquals(0, fan.stats.getHp());
		assertEquals(1, Game.scene.battle.bag.findWare(0)[1]);
	}

	private static void endTurn(BattleUnit any) {
		select(any);
		key(-1);
		key(-5);
		assertTrue(((Boolean) get(NpcManager.cursor, "confirmPending")).booleanValue());
		key(-5);
	}

	private static void untilPhase(final int phase) {
		stepUntil("phase " + phase, new GameDriver.Check() {
			public boolean ok() {
				return phase() == phase;
			}
		});
	}

	@Test
	public void e_turnsPassWhenEverySideActedStatusesTickAndTheDaysRunOut() {
		load(0);
		final BattleUnit hero = unit(70);
		hero.applySkillEffect(17);
		hero.applySkillEffect(14);
		assertEquals(3, hero.stats.attackUpTurns);
		set(BattleMap.class, NpcManager.cursor, "turnsLeft", new Integer(5));
		// three units wait, the fourth ends the turn through the prompt, taking its poison; the
		// accessory of the extra action lets Fan Kuai go on once, the one of regrowth gives the
		// archer a tenth of his HP
		BattleUnit fan = unit(71);
		fan.stats.equipment[2] = 10;
		select(fan);
		command(4);
		settle();
		assertFalse(fan.isIdle());
		assertTrue(fan.standing);
		assertEquals(0, num(NpcManager.cursor, "menuIndex"));
		command(4);
		settle();
		assertTrue(fan.isIdle());
		BattleUnit archer = unit(72);
		archer.stats.equipment[2] = 4;
		archer.stats.hp = 300;
		select(archer);
		command(4);
		settle();
		assertEquals(348, archer.stats.getHp());
		select(unit(73));
		command(4);
		settle();
		assertEquals(0, phase());
		endTurn(hero);
		assertEquals(442, hero.stats.getHp());
		untilPhase(2);
		assertEquals(2, banner());
		// the red bands of the enemy's banner show
		step(10);
		assertEquals(0xff1e00, pixel(5, 137));
		untilPhase(1);
		// no quick menu in the enemy's turn
		key(-7);
		assertFalse(((Boolean) get(Game.scene.battle, "menuOpen")).booleanValue());
		// the enemy's turn, then the warning of four days left, the player's banner, the turn
		untilPhase(7);
		assertEquals(6, banner());
		assertEquals(4, NpcManager.cursor.getTurnsLeft());
		assertEquals(2, hero.stats.attackUpTurns);
		assertEquals(2, hero.stats.ailmentTurns);
		assertFalse(hero.isIdle());
		untilPhase(3);
		assertEquals(1, banner());
		untilPhase(0);
		// the last day is warned of, and the day after it the battle is lost (the hero holding out)
		hero.stats.hp = 5000;
		set(BattleMap.class, NpcManager.cursor, "turnsLeft", new Integer(1));
		endTurn(hero);
		untilPhase(8);
		assertEquals(7, banner());
		assertEquals(0, NpcManager.cursor.getTurnsLeft());
		untilPhase(0);
		endTurn(hero);
		stepUntil("the defeat screen", new GameDriver.Check() {
			public boolean ok() {
				return banner() == 5;
			}
		});
		assertEquals(6, Game.state);
		assertEquals(-1, NpcManager.cursor.getTurnsLeft());
	}

	private static void untilBanner(final int state) {
		stepUntil("banner " + state, new GameDriver.Check() {
			public boolean ok() {
				return banner() == state;
			}
		});
	}

	/**
	 * The count of a reward in the battle's bag: 2 weapons, 3 accessories, 4 money.
	 */
	private static int rewardCount(int type, int id) {
		if (type == 4) {
			return Wallet.gold;
		}
		int[] entry = type == 2 ? Game.scene.battle.bag.findWeapon(id) : Game.scene.battle.bag.findAccessory(id);
		return entry == null ? 0 : entry[1];
	}

	@Test
	public void f_everyMapIsWonByItsOwnRuleAndLeadsOnAsTheCodeSays() {
		// {battle, kind that must fall (-1 every enemy, -2 the days reach 0), reward type, reward
		// id, amount, scene loaded next, its parameter}
		int[][] maps = { { 0, 43, 4, 0, 2000, 5, 0 }, { 1, 45, 4, 0, 3000, 2, 30 }, { 2, 46, 3, 14, 1, 2, 31 },
				{ 3, 47, 3, 11, 1, 5, 103 }, { 4, 40, 3, 10, 1, 2, 33 }, { 5, 48, 3, 12, 1, 5, 105 },
				{ 6, 22, 3, 8, 1, 2, 36 }, { 11, 41, 4, 0, 1000, 5, 0 }, { 12, 42, 2, 7, 1, 5, 0 },
				{ 13, -1, 4, 0, 2000, 5, 0 }, { 14, -2, 2, 7, 2, 5, 0 }, { 15, 51, 4, 0, 3000, 5, 0 },
				{ 16, -1, 2, 7, 3, 5, 0 }, { 17, -2, 4, 0, 4000, 5, 0 }, { 18, -1, 2, 7, 4, 5, 0 },
				{ 19, 56, 4, 0, 5000, 5, 0 }, { 20, 56, 2, 7, 5, 5, 0 } };
		int[] chapterAfter = { 1, 2, 3, 4, 5, 6, 7 };
		// the side missions start from the camp, which has loaded the pictures of the weapons
		if (WareUi.weaponIcons == null) {
			WareUi.weaponIcons = new Image[11];
			WareUi.weaponNameImages = new Image[11];
			for (int i = 0; i < 11; i++) {
				WareUi.weaponIcons[i] = ImageLoader.load("/ware/wuqi_" + i + ".png");
				WareUi.weaponNameImages[i] = ImageLoader.load("/ware/wq_name_" + i + ".png");
			}
		}
		for (int m = 0; m < maps.length; m++) {
			int[] map = maps[m];
			String name = "battle " + map[0];
			GameState.chapter = Math.min(map[0], 10);
			GameState.partyFlags = new int[] { 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			GameState.missionCleared = new boolean[10];
			load(map[0]);
			int before = rewardCount(map[2], map[3]);
			assertEquals(name, 0, Game.state);
			BattleUnit[] units = Game.scene.battle.field.npcs;
			if (map[1] == -2) {
				set(BattleMap.class, NpcManager.cursor, "turnsLeft", new Integer(0));
			}
			for (int i = 0; i < units.length; i++) {
				if (units[i].roleId == map[1] || (map[1] == -1 && units[i].getCamp() == 1)) {
					kill(units[i]);
				}
			}
			untilBanner(4);
			if (map[0] == 0) {
				// the magistrate's line, started by the blow, shows over the result screen and
				// takes the keys first
				assertNotNull(DialogBox.shown);
				closeDialogues();
				assertEquals(4, banner());
				assertEquals(6, Game.state);
			}
			closeDialogues();
			assertEquals(name, map[4], rewardCount(map[2], map[3]) - before);
			int gold = Wallet.gold;
			key(-5);
			for (int i = 0; GameCore.screen != -1; i++) {
				assertTrue(name + " leads on", i < 500);
				step(1);
				closeDialogues();
			}
			assertLoads(map[5], map[6]);
			if (map[0] <= 6) {
				assertEquals(name, chapterAfter[map[0]], GameState.chapter);
			} else {
				assertTrue(name, GameState.missionCleared[map[0] - 11]);
			}
			// where the battle's script leads on, the result screen and its reward do not come back
			if (map[0] == 0 || map[0] == 3 || map[0] == 5) {
				assertEquals(name, -1, banner());
			}
			assertEquals(name, gold, Wallet.gold);
			assertEquals(name, Money.amount, gold);
		}
	}

	@Test
	public void g_aMapIsLostWhenItsHeroOrItsCartFalls() {
		// {battle, kind whose fall loses it}
		int[][] maps = { { 0, 0 }, { 2, 15 }, { 5, 1 }, { 13, 57 } };
		for (int m = 0; m < maps.length; m++) {
			String name = "battle " + maps[m][0];
			GameState.chapter = maps[m][0];
			GameState.partyFlags = new int[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0 };
			load(maps[m][0]);
			kill(kind(maps[m][1]));
			stepUntil("the message", new GameDriver.Check() {
				public boolean ok() {
					return Game.state == 6;
				}
			});
			assertEquals(name, 3, GameHud.getMessageState());
			untilBanner(5);
			// any key but the soft keys leaves the defeat screen as it is
			key(-5);
			assertEquals(name, 3, GameCore.screen);
			assertEquals(name, 5, banner());
			key(m % 2 == 0 ? -6 : -7);
			if (m % 2 == 0) {
				assertLoads(2, maps[m][0]);
			} else {
				assertLoads(1, -1);
			}
		}
	}

	private static int skillChoice() {
		return ((Skill) get(NpcManager.cursor, "skill")).getChoice();
	}

	private static String message() {
		String[] lines = (String[]) getStatic(GameHud.class, "messageLines");
		return GameHud.getMessageState() == 0 || lines == null ? null : lines[0];
	}

	@Test
	public void h_aSkillNeedsItsLevelAndMpAndActsOnEveryUnitOfItsArea() {
		load(0);
		BattleUnit hero = unit(70);
		BattleUnit fan = unit(71);
		BattleUnit archer = unit(72);
		BattleUnit healer = unit(73);
		BattleUnit foeA = unit(3);
		BattleUnit foeB = unit(4);
		place(foeA, 3, 9);
		place(foeB, 3, 8);
		select(hero);
		command(2);
		// Liu Bang's list: 0, 9 and 30 learned at level 1, 17 and 35 not yet
		assertEquals(0, skillChoice());
		key(-2);
		key(-2);
		key(-2);
		assertEquals(17, skillChoice());
		key(-5);
		assertEquals("an unlearned skill", 0, num(NpcManager.cursor, "skillStep"));
		key(-1);
		key(-1);
		key(-1);
		hero.stats.mp = 5;
		key(-5);
		assertEquals("气力不够", message());
		assertEquals(0, num(NpcManager.cursor, "skillStep"));
		assertEquals(5, hero.stats.getMp());
		hero.stats.mp = 120;
		key(-5);
		assertEquals(1, num(NpcManager.cursor, "skillStep"));
		// outside the cast range nothing happens; on the foe above, its cross hits both foes
		NpcManager.cursor.setPosition(90, 210);
		key(-5);
		assertEquals(120, hero.stats.getMp());
		aim(foeA);
		assertEquals(110, hero.stats.getMp());
		assertTrue(((Boolean) get(NpcManager.cursor, "showInfo")).booleanValue());
		settle();
		assertEquals(360 - 125, foeA.stats.getHp());
		assertEquals(360 - 125, foeB.stats.getHp());
		assertEquals("the caster in its own area", 520, hero.stats.getHp());
		assertEquals(560, fan.stats.getHp());
		assertTrue(hero.isReady());
		// a heal two tiles away
		fan.stats.hp = 300;
		select(healer);
		command(2);
		assertEquals(9, skillChoice());
		key(-5);
		aim(fan);
		settle();
		assertEquals(300 + 112, fan.stats.getHp());
		assertEquals(170, healer.stats.getMp());
		// poison on the foes of the cross three tiles away, once the archer has its level
		archer.stats.level = 9;
		select(archer);
		command(2);
		key(-2);
		key(-2);
		assertEquals(27, skillChoice());
		key(-5);
		aim(foeA);
		settle();
		assertEquals(235 - 120, foeA.stats.getHp());
		assertEquals(235 - 120, foeB.stats.getHp());
		assertEquals(0, foeA.stats.ailmentType);
		assertEquals(3, foeA.stats.ailmentTurns);
		assertEquals(3, foeB.stats.ailmentTurns);
		assertEquals(0, hero.stats.ailmentTurns);
		assertEquals(520, hero.stats.getHp());
		// Han Xin's double strike hits twice for the MP of one
		GameState.chapter = 2;
		GameState.partyFlags = new int[] { 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		load(2);
		BattleUnit hanXin = unit(71);
		BattleUnit foe = unit(2);
		place(foe, 4, 9);
		hanXin.stats.level = 8;
		select(hanXin);
		command(2);
		key(-2);
		key(-2);
		assertEquals(26, skillChoice());
		key(-5);
		aim(foe);
		settle();
		assertEquals(hanXin.stats.getMaxMp() - 20, hanXin.stats.getMp());
		assertEquals(foe.stats.getMaxHp() - 2 * (110 + 40), foe.stats.getHp());
	}

	private static void use(BattleUnit user, BattleUnit target, int item) {
		user.setOpponent(target);
		user.useItem(item);
		step(1);
	}

	@Test
	public void i_itemsHealRestoreCureAndTeachAndAreUsedUp() {
		Game.scene.bag = new Bag();
		for (int i = 0; i < 8; i++) {
			Game.scene.bag.addItem(0, i, 1);
		}
		load(0);
		BattleUnit hero = unit(70);
		BattleUnit fan = unit(71);
		BattleUnit archer = unit(72);
		final BattleUnit foe = unit(3);
		place(foe, 3, 9);
		fan.stats.hp = 100;
		select(hero);
		command(3);
		assertEquals(0, ((BagPanel) get(NpcManager.cursor, "itemList")).getSelectedId());
		key(-5);
		// the zone is the user's tile and the four next to it; a foe takes no item
		aim(foe);
		assertEquals(1, num(NpcManager.cursor, "itemStep"));
		assertEquals(8, Game.scene.battle.bag.wares.size());
		NpcManager.cursor.setPosition(120, 270);
		key(-5);
		assertEquals(8, Game.scene.battle.bag.wares.size());
		aim(fan);
		stepUntil("the number", new GameDriver.Check() {
			public boolean ok() {
				return shown(900);
			}
		});
		settle();
		assertEquals(560, fan.stats.getHp());
		assertNull("item 0 used up", Game.scene.battle.bag.findWare(0));
		assertEquals(7, Game.scene.battle.bag.wares.size());
		assertEquals("the camp keeps its own", 8, Game.scene.bag.wares.size());
		assertTrue(hero.isReady());
		// the others, each once
		fan.stats.hp = 100;
		fan.stats.mp = 0;
		use(archer, fan, 1);
		assertEquals(560, fan.stats.getHp());
		use(archer, fan, 2);
		assertEquals(80, fan.stats.getMp());
		use(archer, fan, 3);
		assertEquals(80, fan.stats.getMaxMp());
		assertEquals(80, fan.stats.getMp());
		fan.applySkillEffect(14);
		use(archer, fan, 4);
		assertEquals(0, fan.stats.ailmentTurns);
		use(archer, fan, 4);
		assertTrue("nothing to cure", effect(0));
		fan.startSpark(0);
		assertEquals(1, fan.stats.ailmentType);
		use(archer, fan, 5);
		assertEquals(0, fan.stats.ailmentTurns);
		assertFalse("the spark goes with the ailment", ((Boolean) get(fan, "sparking")).booleanValue());
		// the stun cure leaves the no-counter status as it is
		fan.applySkillEffect(28);
		fan.applySkillEffect(16);
		assertEquals(2, fan.stats.ailmentType);
		use(archer, fan, 6);
		assertEquals(0, fan.stats.ailmentTurns);
		assertEquals(2, fan.stats.noCounterTurns);
		// 300 exp, the dice adding nothing: level 1 to 3
		dice(new int[] { 100 });
		use(archer, fan, 7);
		assertEquals(3, fan.stats.level);
		assertEquals(3, fan.getLevel());
		assertEquals(0, fan.stats.exp);
		assertTrue(effect(3));
		settle();
	}

	@Test
	public void j_statusesLastTheirTurnsAndPoisonBitesAtTheEndOfAnAction() {
		Game.scene.bag = new Bag();
		Game.scene.bag.addItem(0, 0, 2);
		load(0);
		BattleUnit hero = unit(70);
		BattleUnit fan = unit(71);
		final BattleUnit archer = unit(72);
		BattleUnit healer = unit(73);
		// one skill of each effect on Liu Bang: 520 HP, 120 MP, attack 95, evade and counter 10
		hero.stats.mp = 0;
		hero.applySkillEffect(8);
		assertEquals(364, hero.stats.getHp());
		assertEquals(72, hero.stats.getMp());
		hero.applySkillEffect(9);
		assertEquals(468, hero.stats.getHp());
		hero.applySkillEffect(18);
		hero.applySkillEffect(19);
		hero.applySkillEffect(17);
		hero.applySkillEffect(35);
		assertEquals(18, hero.stats.getEvadeRate());
		assertEquals(18, hero.stats.getCounterRate());
		assertEquals(142, hero.stats.getAttack());
		assertEquals(3, hero.stats.specialTurns);
		hero.applySkillEffect(14);
		assertEquals(3, hero.stats.ailmentTurns);
		hero.applySkillEffect(12);
		assertEquals(0, hero.stats.ailmentTurns);
		// a turn takes one from each
		hero.updateTimers();
		assertEquals(2, hero.stats.attackUpTurns);
		assertEquals(2, hero.stats.evadeUpTurns);
		assertEquals(2, hero.stats.counterUpTurns);
		assertEquals(2, hero.stats.specialTurns);
		fan.startSpark(0);
		fan.updateTimers();
		fan.updateTimers();
		assertTrue(((Boolean) get(fan, "sparking")).booleanValue());
		fan.updateTimers();
		assertFalse("the spark ends with its ailment", ((Boolean) get(fan, "sparking")).booleanValue());
		// immobile: no Move; stunned: only Wait
		fan.applySkillEffect(15);
		select(fan);
		assertFalse(fan.stats.canMove);
		assertTrue(fan.stats.canAttack);
		key(-5);
		assertEquals("Move refused", -1, num(NpcManager.cursor, "subState"));
		key(-4);
		assertEquals(1, num(NpcManager.cursor, "menuIndex"));
		archer.applySkillEffect(16);
		select(archer);
		assertTrue(archer.isReady());
		key(-7);
		// poison at the end of an action: 15 percent of max HP, once in the turn
		healer.applySkillEffect(14);
		select(healer);
		command(4);
		stepUntil("the action's end", new GameDriver.Check() {
			public boolean ok() {
				return BattleMap.state == 0;
			}
		});
		assertEquals(400 - 60, healer.stats.getHp());
		assertTrue(healer.statusApplied);
		// a unit with the potion accessory drinks one after the blow, and at full HP no second
		Game.scene.battle.bag.addItem(0, 0, 1);
		hero.stats.equipment[2] = 8;
		hero.applySkillEffect(14);
		select(hero);
		command(4);
		for (int i = 0; BattleMap.state != 0; i++) {
			assertTrue(i < 200);
			assertTrue("no potion pause at full HP", BattleMap.state != 5);
			step(1);
		}
		assertEquals(520, hero.stats.getHp());
		assertEquals(2, Game.scene.battle.bag.findWare(0)[1]);
		// the tick never takes the last point, and below half HP the pause gives one more
		archer.stats.equipment[2] = 8;
		archer.stats.hp = 50;
		archer.applySkillEffect(14);
		select(archer);
		command(4);
		stepUntil("the potion pause", new GameDriver.Check() {
			public boolean ok() {
				return BattleMap.state == 5;
			}
		});
		assertEquals(1 + 144, archer.stats.getHp());
		stepUntil("the message", new GameDriver.Check() {
			public boolean ok() {
				return message() != null;
			}
		});
		assertEquals(1 + 144 + 144, archer.stats.getHp());
		assertNull(Game.scene.battle.bag.findWare(0));
		assertEquals("曹参自动服用了药品", message());
	}

	private static void endPlayerTurn() {
		BattleUnit[] units = Game.scene.battle.field.npcs;
		for (int i = 0; i < units.length; i++) {
			if (units[i].getCamp() == -1 && !units[i].isIdle()) {
				endTurn(units[i]);
				return;
			}
		}
	}

	@Test
	public void k_theEnemyHitsTheStrongestInReachCastsFacingItsTargetAndHeadsForTheCart() {
		load(0);
		BattleUnit hero = unit(70);
		BattleUnit fan = unit(71);
		BattleUnit magistrate = unit(1);
		BattleUnit adviser = unit(2);
		BattleUnit foe = unit(3);
		BattleUnit stunned = unit(4);
		// the foe reaches Liu Bang and Fan Kuai and hits Fan Kuai, who has more HP
		place(hero, 5, 9);
		place(foe, 4, 9);
		stunned.applySkillEffect(16);
		endPlayerTurn();
		untilPhase(3);
		assertEquals(560 - 75, fan.stats.getHp());
		assertEquals(520, hero.stats.getHp());
		// the two that see three and four tiles stay, as does the stunned one
		assertEquals(150, magistrate.posX);
		assertEquals(30, magistrate.posY);
		assertEquals(60, adviser.posY);
		assertEquals(210, stunned.posX);
		assertEquals(150, stunned.posY);

		// battle 2: the crossbow casts its fire arrow three tiles left, out of its reach of two
		GameState.chapter = 2;
		GameState.partyFlags = new int[] { 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		load(2);
		final BattleUnit crossbow = unit(4);
		BattleUnit target = unit(70);
		unit(1).defeat();
		unit(2).defeat();
		unit(3).defeat();
		place(crossbow, 6, 5);
		place(target, 3, 5);
		dice(new int[] { 0, 0 });
		endPlayerTurn();
		stepUntil("the cast", new GameDriver.Check() {
			public boolean ok() {
				return crossbow.isCasting();
			}
		});
		assertEquals("facing left", 2, crossbow.direction);
		untilPhase(3);
		assertEquals(520 - 102 - 45, target.stats.getHp());

		// battle 13: the raiders head for the cart, or for the party when it is hidden
		GameState.chapter = 10;
		load(13);
		BattleUnit cart = kind(57);
		final BattleUnit raider = unit(2);
		int before = Math.abs(raider.getTileRow() - cart.getTileRow()) + Math.abs(raider.getTileCol() - cart.getTileCol());
		endPlayerTurn();
		untilPhase(3);
		assertTrue(Math.abs(raider.getTileRow() - cart.getTileRow()) + Math.abs(raider.getTileCol() - cart.getTileCol()) < before);
		untilPhase(0);
		cart.visible = false;
		final int row = raider.getTileRow();
		final int col = raider.getTileCol();
		endPlayerTurn();
		stepUntil("the walk", new GameDriver.Check() {
			public boolean ok() {
				return raider.isPathing();
			}
		});
		byte[][] path = (byte[][]) get(raider, "path");
		assertEquals(row, path[0][0]);
		assertEquals(col, path[0][1]);
		untilPhase(0);
	}

	private static String dialogue() {
		return DialogBox.shown == null ? null : (String) get(get(DialogBox.shown, "box"), "text");
	}

	private static void untilDialogue(String text) {
		stepUntil("the dialogue", new GameDriver.Check() {
			public boolean ok() {
				return DialogBox.shown != null;
			}
		});
		assertEquals(text, dialogue());
		closeDialogues();
	}

	@Test
	public void l_scriptsStartWhereThePartyReachesItsLineOrAUnitIsHitOrFalls() {
		// {battle, column, row a unit of the party reaches}
		int[][] lines = { { 1, 3, 8 }, { 4, 4, 14 }, { 5, 4, 7 }, { 6, 14, 1 }, { 6, 2, 13 } };
		String[] texts = { "$a刘邦$c：前方就是丰邑，全军压上！", "$a刘邦$c：智囊就在左上角，莫让他走脱！",
				"$a韩信$c：明修栈道，暗度陈仓，章邯就在前面！", "$a刘邦$c：绕到右侧，截住楚军！", "$a刘邦$c：项庄就在下方，全力进攻！" };
		for (int i = 0; i < lines.length; i++) {
			GameState.chapter = lines[i][0];
			GameState.partyFlags = new int[] { 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			if (i != 4) {
				load(lines[i][0]);
			}
			BattleUnit unit = unit(71);
			step(10);
			assertNull(dialogue());
			place(unit, lines[i][1], lines[i][2]);
			untilDialogue(texts[i]);
			// once only
			place(unit, lines[i][1], lines[i][2] + (i == 0 ? -1 : 1));
			step(10);
			assertNull(dialogue());
		}
		// a first hit on the magistrate, not a second
		GameState.chapter = 0;
		load(0);
		BattleUnit magistrate = unit(1);
		magistrate.applyStatusEffect();
		untilDialogue("$a沛县县令$c：反贼休走！");
		magistrate.applyStatusEffect();
		step(10);
		assertNull(dialogue());
		// the grain officer falls
		GameState.chapter = 1;
		load(1);
		kill(kind(54));
		untilDialogue("粮官已被击杀，敌军粮草断绝！");
		// Zhang Han hit, Sima Xin falls
		GameState.chapter = 5;
		load(5);
		kind(48).applyStatusEffect();
		untilDialogue("$a章邯$c：汉军怎会从陈仓而来？");
		kill(kind(49));
		untilDialogue("司马欣已被击败！");
		// Ji Bu and Zhou Yin: once both have fallen, and again in a battle played anew
		GameState.chapter = 6;
		for (int i = 0; i < 2; i++) {
			load(6);
			kill(kind(31));
			step(80);
			assertNull(dialogue());
			kill(kind(21));
			untilDialogue("季布、周殷已被击败，项庄孤立无援！");
		}
	}

	@Test
	public void m_theStoryBattlesPlayTheirScenesAndLoadWhatComesNext() {
		// {battle, chapter, scene loaded next, its parameter}
		int[][] battles = { { 30, 2, 2, 29 }, { 31, 3, 5, 102 }, { 32, 4, 5, 0 }, { 33, 5, 5, 104 }, { 40, 2, 2, 2 },
				{ 36, 7, 5, 106 }, { 7, 7, 5, 107 }, { 8, 8, 1, -1 } };
		for (int b = 0; b < battles.length; b++) {
			GameState.chapter = battles[b][1];
			GameState.partyFlags = new int[18];
			GameState.partyFlags[0] = 1;
			load(battles[b][0]);
			assertEquals("Liu Bang alone in battles 40, 7 and 8", battles[b][0] < 30 || battles[b][0] == 40 ? 1 : 0,
					GameState.spawnData.length);
			for (int i = 0; GameCore.screen != -1; i++) {
				assertTrue("battle " + battles[b][0] + " leads on", i < 1000);
				step(1);
				if (i % 10 == 9 && (DialogBox.shown != null || Game.scene.story.isActive())) {
					Game.scene.battle.keyPressed(DialogBox.shown != null ? 53 : -7);
				}
			}
			assertLoads(battles[b][2], battles[b][3]);
			assertEquals("battle 7 opens the final chapter", battles[b][0] == 7 ? 8 : battles[b][1], GameState.chapter);
			if (battles[b][2] == 2 && battles[b][3] != 29) {
				// the battle after it gets a full party
				assertEquals(5, GameState.assignedTroops());
			}
		}
	}

	@Test
	public void n_aBattleLoadedDuringALevelUpHoldIsNotHeld() {
		load(0);
		use(unit(71), unit(70), 7);
		assertTrue(ScreenEffects.landStop);
		load(1);
		assertEquals(0, phase());
	}

	@Test
	public void o_theQuickMenuOpensOnTheFreeCursorAndItsLastTabLoadsTheMainMenu() {
		load(0);
		select(unit(70));
		// with the bar open -7 closes the bar
		key(-7);
		assertEquals(0, BattleMap.state);
		assertFalse(((Boolean) get(Game.scene.battle, "menuOpen")).booleanValue());
		key(-7);
		assertTrue(((Boolean) get(Game.scene.battle, "menuOpen")).booleanValue());
		BattleMenu menu = (BattleMenu) get(Game.scene.battle, "menu");
		while (num(menu, "tabIndex") != 3) {
			key(-4);
		}
		// "no" closes the question, "yes" loads the main menu
		key(-5);
		key(-4);
		key(-5);
		assertEquals(-1, num(menu, "state"));
		assertEquals(3, GameCore.screen);
		key(-5);
		key(-4);
		key(-5);
		assertLoads(1, -1);
	}

	@Test
	public void p_aUnitLineOfIdMinusOneLeavesNoEmptySlotAndTheTurnsGoOn() {
		load(0);
		Game.scene.battle.field.loadNpcs("-1\r\n3|33|1|60|150|1|1|0");
		assertEquals(1 + GameState.spawnData.length, Game.scene.battle.field.npcs.length);
		endPlayerTurn();
		untilPhase(1);
		untilPhase(0);
	}
}
