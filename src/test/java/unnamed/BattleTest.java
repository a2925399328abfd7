package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleRulesTest.actionPlayed;
import static unnamed.BattleRulesTest.banner;
import static unnamed.BattleRulesTest.dice;
import static unnamed.BattleRulesTest.effect;
import static unnamed.BattleRulesTest.num;
import static unnamed.BattleRulesTest.phase;
import static unnamed.BattleRulesTest.place;
import static unnamed.BattleRulesTest.unit;
import static unnamed.GameDriver.boot;
import static unnamed.GameDriver.frames;
import static unnamed.GameDriver.get;
import static unnamed.GameDriver.getStatic;
import static unnamed.GameDriver.menu;
import static unnamed.GameDriver.open;
import static unnamed.GameDriver.press;
import static unnamed.GameDriver.release;
import static unnamed.GameDriver.rgb;
import static unnamed.GameDriver.tap;
import static unnamed.GameDriver.waitScreen;
import static unnamed.GameDriver.waitUntil;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.GameCore;

/**
 * The battles played through the running MIDlet with its keys: battle 0 from a new game, a chapter
 * battle as the camp starts one, their turns, commands, menus and ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	@BeforeClass
	public static void start() {
		boot();
	}

	private static void playerTurn() {
		waitUntil("the player's turn", new GameDriver.Check() {
			public boolean ok() {
				return phase() == 0 && BattleMap.state == 0 && NpcManager.cursor.isInputEnabled();
			}
		});
	}

	/**
	 * Moves the cursor one tile per tap of the arrow keys.
	 */
	private static void cursorTo(int x, int y) {
		final BattleMap cursor = NpcManager.cursor;
		while (cursor.posX != x || cursor.posY != y) {
			tap(cursor.posX < x ? -4 : cursor.posX > x ? -3 : cursor.posY < y ? -2 : -1);
			waitUntil("the cursor on a tile", new GameDriver.Check() {
				public boolean ok() {
					return cursor.posX % 30 == 0 && cursor.posY % 30 == 0;
				}
			});
		}
	}

	/**
	 * Closes the bar that is open and opens the one of a unit.
	 */
	private static void select(BattleUnit unit) {
		if (BattleMap.state == 1) {
			tap(-7);
		}
		cursorTo(unit.posX, unit.posY);
		tap(-5);
		assertEquals(1, BattleMap.state);
		assertEquals(unit, NpcManager.cursor.selectedUnit);
	}

	private static void command(int i) {
		while (num(NpcManager.cursor, "menuIndex") != i) {
			tap(-4);
		}
		tap(-5);
	}

	private static void aim(BattleUnit target) {
		cursorTo(target.posX, target.posY);
		tap(-5);
	}

	/**
	 * A unit's command aimed at a unit.
	 */
	private static void order(BattleUnit unit, int command, BattleUnit target) {
		select(unit);
		command(command);
		aim(target);
	}

	/**
	 * Waits until the action played out and the cursor or the bar takes keys again.
	 */
	private static void settle() {
		waitUntil("the action played", new GameDriver.Check() {
			public boolean ok() {
				return actionPlayed();
			}
		});
	}

	private static void closeDialogues() {
		while (DialogBox.shown != null) {
			tap(53);
			frames(8);
		}
	}

	/**
	 * A chapter battle as the camp starts one: the chosen party, then the load.
	 */
	private static void chapterBattle(int id) {
		GameState.chapter = id;
		GameState.partyFlags = new int[] { 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		GameState.applyParty();
		GameState.targetLevel = id;
		LoadingScreen.startLoad(2, id);
		waitScreen(-1);
		waitScreen(2);
		playerTurn();
	}

	@Test
	public void a_aNewGameLoadsBattleZeroWithItsMapUnitsPartyBannerAndDays() {
		open(0);
		if (((Boolean) get(Game.scene.titleMenu, "confirm")).booleanValue()) {
			tap(-7);
		}
		waitScreen(4);
		// the opening's scenes end with -7 and its dialogue with 5
		while (GameCore.screen != 2) {
			if (Game.scene.story.isActive()) {
				tap(-7);
			} else if (DialogBox.shown != null) {
				tap(53);
			}
			frames(8);
		}
		assertEquals(0, GameState.targetLevel);
		assertEquals(4, phase());
		assertEquals(300, Camera.width);
		assertEquals(360, Camera.height);
		assertEquals(1, Game.scene.battle.field.collisionMap[1][3]);
		assertEquals(18, NpcManager.cursor.getTurnsLeft());
		int[][] units = { { 1, 43, 1, 150, 30 }, { 2, 44, 1, 90, 60 }, { 3, 33, 1, 60, 150 }, { 4, 33, 1, 210, 150 },
				{ 70, 0, -1, 90, 300 }, { 71, 3, -1, 120, 300 }, { 72, 11, -1, 150, 300 }, { 73, 14, -1, 180, 300 } };
		assertEquals(units.length, Game.scene.battle.field.npcs.length);
		for (int i = 0; i < units.length; i++) {
			BattleUnit unit = Game.scene.battle.field.npcs[i];
			assertEquals(units[i][0], unit.unitId);
			assertEquals(units[i][1], unit.roleId);
			assertEquals(units[i][2], unit.getCamp());
			assertEquals(units[i][3], unit.posX);
			assertEquals(units[i][4], unit.posY);
		}
		// the white band of the start banner
		waitUntil("the start banner", new GameDriver.Check() {
			public boolean ok() {
				return rgb(150, 148) == 0xffffff;
			}
		});
		playerTurn();
		assertEquals(90, NpcManager.cursor.posX);
		assertEquals(300, NpcManager.cursor.posY);
	}

	private static boolean minimapShows(int colour) {
		for (int y = 2; y < 54; y++) {
			for (int x = 187; x < 239; x++) {
				if (rgb(x, y) == colour) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void b_theCursorGlidesTileByTileWithTheInfoPanelAndTheMinimap() {
		final BattleMap cursor = NpcManager.cursor;
		// Liu Bang's panel in the blue of the party, the party and the foes on the minimap
		waitUntil("the panel", new GameDriver.Check() {
			public boolean ok() {
				return rgb(5, 58) == 0x056cbb;
			}
		});
		assertTrue(minimapShows(0x00dfff));
		assertTrue(minimapShows(0xff6f28));
		// held right, the cursor runs and the view follows; let go, it stops on a tile
		press(-4);
		frames(14);
		release(-4);
		waitUntil("the cursor on a tile", new GameDriver.Check() {
			public boolean ok() {
				return cursor.posX % 30 == 0;
			}
		});
		assertTrue(cursor.posX >= 150);
		assertEquals(300, cursor.posY);
		assertEquals(Math.min(60, cursor.posX + 15 - 120), Camera.x);
		// on open ground no panel; on a foe the foe's red one
		cursorTo(210, 270);
		frames(2);
		assertFalse(rgb(5, 58) == 0x056cbb);
		place(unit(4), 7, 8);
		cursorTo(210, 240);
		waitUntil("the foe's panel", new GameDriver.Check() {
			public boolean ok() {
				return rgb(5, 58) == 0xaa1400;
			}
		});
		place(unit(4), 7, 5);
	}

	@Test
	public void c_moveShowsTheRangeAndTheUnitWalksItsPath() {
		final BattleUnit hero = unit(70);
		select(hero);
		command(0);
		MoveSelector moves = (MoveSelector) get(NpcManager.cursor, "moveSelector");
		assertTrue(moves.active);
		assertTrue(moves.contains(90, 180));
		assertFalse(moves.contains(60, 210));
		cursorTo(90, 240);
		tap(-5);
		assertTrue(NpcManager.cursor.moving);
		byte[][] path = ((PathPlanner) get(NpcManager.cursor, "pathPlanner")).getPath();
		assertEquals(3, path.length);
		assertEquals(8, path[2][0]);
		waitUntil("the walk", new GameDriver.Check() {
			public boolean ok() {
				return !NpcManager.cursor.moving;
			}
		});
		assertEquals(90, hero.posX);
		assertEquals(240, hero.posY);
		// the bar comes back on the new tile with Attack chosen, Move spent
		assertEquals(1, BattleMap.state);
		assertEquals(1, num(NpcManager.cursor, "menuIndex"));
		assertFalse(hero.stats.canMove);
	}

	@Test
	public void d_attackHitsWithNumbersEvadeAndCounterAndAKillGivesExp() {
		BattleUnit hero = unit(70);
		BattleUnit fan = unit(71);
		BattleUnit archer = unit(72);
		final BattleUnit foe = unit(3);
		// a hit and a counter
		place(foe, 3, 7);
		dice(new int[] { 99, 0, 99 });
		command(1);
		assertTrue(((RangeSelector) get(NpcManager.cursor, "rangeSelector")).contains(90, 210));
		aim(foe);
		settle();
		assertEquals(360 - 95, foe.stats.getHp());
		assertEquals(520 - 75, hero.stats.getHp());
		// evaded
		place(foe, 4, 9);
		dice(new int[] { 0, 99 });
		order(fan, 1, foe);
		waitUntil("the miss", new GameDriver.Check() {
			public boolean ok() {
				return effect(1);
			}
		});
		settle();
		assertEquals(265, foe.stats.getHp());
		// a kill: the foe fades out and the archer goes up a level
		place(foe, 5, 9);
		foe.stats.hp = 10;
		archer.stats.exp = 95;
		order(archer, 1, foe);
		waitUntil("the level up", new GameDriver.Check() {
			public boolean ok() {
				return effect(3);
			}
		});
		waitUntil("the fade out", new GameDriver.Check() {
			public boolean ok() {
				return !foe.visible;
			}
		});
		settle();
		assertEquals(2, archer.stats.level);
		assertEquals(25, archer.stats.exp);
	}

	@Test
	public void e_waitEndsAUnitAndEndTurnAsksFirst() {
		BattleUnit hero = unit(70);
		BattleUnit healer = unit(73);
		select(hero);
		command(4);
		waitUntil("the wait", new GameDriver.Check() {
			public boolean ok() {
				return BattleMap.state == 0;
			}
		});
		assertTrue(hero.isIdle());
		select(healer);
		tap(-1);
		tap(-5);
		assertTrue(((Boolean) get(NpcManager.cursor, "confirmPending")).booleanValue());
		// the question shows; -7 takes it back, the second confirm ends the turn
		frames(2);
		assertFalse(rgb(120, 250) == rgb(120, 200));
		tap(-7);
		assertFalse(((Boolean) get(NpcManager.cursor, "confirmPending")).booleanValue());
		assertEquals(1, BattleMap.state);
		tap(-5);
		tap(-5);
		assertTrue(healer.isIdle());
		assertTrue(unit(71).isIdle());
	}

	@Test
	public void f_theEnemyTurnShowsItsBannerMovesAndHandsBack() {
		final BattleUnit chaser = unit(4);
		int before = Math.abs(chaser.posX - 90) + Math.abs(chaser.posY - 240);
		waitUntil("the enemy's banner", new GameDriver.Check() {
			public boolean ok() {
				return phase() == 2 && rgb(5, 137) == 0xff1e00;
			}
		});
		// no quick menu in the enemy's turn
		waitUntil("the enemy's moves", new GameDriver.Check() {
			public boolean ok() {
				return phase() == 1;
			}
		});
		tap(-7);
		assertFalse(((Boolean) get(Game.scene.battle, "menuOpen")).booleanValue());
		waitUntil("the player's banner", new GameDriver.Check() {
			public boolean ok() {
				return phase() == 3;
			}
		});
		assertTrue(Math.abs(chaser.posX - 90) + Math.abs(chaser.posY - 240) < before);
		assertEquals(17, NpcManager.cursor.getTurnsLeft());
		playerTurn();
		assertFalse(unit(70).isIdle());
		assertTrue(unit(70).stats.canMove);
	}

	@Test
	public void g_aSkillIsRefusedWithoutMpAndHealsHitsAndSetsAStatus() {
		BattleUnit hero = unit(70);
		BattleUnit fan = unit(71);
		BattleUnit healer = unit(73);
		BattleUnit foe = unit(4);
		Skill list = (Skill) get(NpcManager.cursor, "skill");
		// not enough MP: the message, and the list stays
		fan.stats.hp = 300;
		healer.stats.mp = 0;
		select(healer);
		command(2);
		assertEquals(9, list.getChoice());
		tap(-5);
		assertEquals("气力不够", ((String[]) getStatic(GameHud.class, "messageLines"))[0]);
		assertEquals(0, num(NpcManager.cursor, "skillStep"));
		// a heal on Fan Kuai two tiles away
		healer.stats.mp = 180;
		tap(-5);
		aim(fan);
		settle();
		assertEquals(300 + 112, fan.stats.getHp());
		assertEquals(170, healer.stats.getMp());
		// a blow of the sweep on a foe next to Fan Kuai
		place(foe, 4, 9);
		int foeHp = foe.stats.getHp();
		select(fan);
		command(2);
		assertEquals(0, list.getChoice());
		tap(-5);
		aim(foe);
		settle();
		assertEquals(foeHp - 145, foe.stats.getHp());
		// Liu Bang's own attack raised for three turns
		select(hero);
		command(2);
		tap(-2);
		tap(-2);
		assertEquals(30, list.getChoice());
		tap(-5);
		tap(-5);
		settle();
		assertEquals(3, hero.stats.attackUpTurns);
		assertEquals(142, hero.stats.getAttack());
	}

	@Test
	public void h_holdingZeroShowsOrHidesEveryUnitsHpAndMp() {
		boolean shown = Fonts.showStats;
		press(48);
		frames(25);
		release(48);
		assertEquals(!shown, Fonts.showStats);
		tap(48);
		assertEquals(!shown, Fonts.showStats);
		press(48);
		frames(25);
		release(48);
		assertEquals(shown, Fonts.showStats);
	}

	@Test
	public void i_theMagistrateFallsTheVictoryPaysKeepsTheLevelsAndTheStoryGoesOnToTheCamp() {
		BattleUnit magistrate = unit(1);
		BattleUnit archer = unit(72);
		place(magistrate, 5, 9);
		magistrate.stats.hp = 1;
		order(archer, 1, magistrate);
		// his line at the first blow, then the result screen with 2000 in money
		waitUntil("his line", new GameDriver.Check() {
			public boolean ok() {
				return DialogBox.shown != null;
			}
		});
		closeDialogues();
		waitUntil("the victory", new GameDriver.Check() {
			public boolean ok() {
				return banner() == 4;
			}
		});
		assertEquals(2000, Wallet.gold);
		frames(2);
		assertEquals(0, rgb(5, 300));
		tap(-5);
		// the archer's level and exp, won in battle, stay in the roster
		assertEquals(archer.stats.level, GameState.rolesData[archer.roleId][1]);
		assertEquals(archer.stats.exp, GameState.rolesData[archer.roleId][6]);
		waitUntil("Liu Bang's line", new GameDriver.Check() {
			public boolean ok() {
				return DialogBox.shown != null;
			}
		});
		closeDialogues();
		waitScreen(5);
		assertEquals(1, GameState.chapter);
		assertEquals(2000, Money.amount);
	}

	/**
	 * Liu Bang, left with 1 HP, strikes a foe whose counter fells him: the message, then the
	 * defeat screen.
	 */
	private static void loseTheHero() {
		BattleUnit hero = unit(70);
		BattleUnit foe = Game.scene.battle.field.npcs[1];
		hero.stats.hp = 1;
		place(foe, 3, 9);
		dice(new int[] { 99, 0, 99 });
		order(hero, 1, foe);
		waitUntil("the message", new GameDriver.Check() {
			public boolean ok() {
				return Game.state == 6 && GameHud.getMessageState() != 0;
			}
		});
		assertEquals("英雄阵亡", ((String[]) getStatic(GameHud.class, "messageLines"))[0]);
		waitUntil("the defeat screen", new GameDriver.Check() {
			public boolean ok() {
				return banner() == 5;
			}
		});
	}

	@Test
	public void j_aChapterBattleStartsThePartyAtItsLevelsUsesTheCampsPotionsStartsItsScriptAndIsRetried() {
		Game.scene.bag.addItem(0, 0, 1);
		chapterBattle(1);
		BattleUnit fan = unit(71);
		BattleUnit giver = unit(73);
		BattleUnit walker = unit(72);
		// battle 0's archer (role 11) starts at the level and exp he won there
		BattleUnit archer = unit(74);
		assertEquals(11, archer.roleId);
		assertEquals(2, archer.stats.level);
		assertEquals(65, archer.stats.exp);
		// a potion of the camp's, given to Fan Kuai and used up
		assertEquals(1, Game.scene.battle.bag.findWare(0)[1]);
		place(giver, 4, 9);
		fan.stats.hp = 300;
		select(giver);
		command(3);
		tap(-5);
		aim(fan);
		settle();
		assertEquals(560, fan.stats.getHp());
		assertEquals(0, Game.scene.battle.bag.wares.size());
		// a unit that marches to row 8 starts the battle's first script
		select(walker);
		command(0);
		cursorTo(150, 240);
		tap(-5);
		waitUntil("the script's line", new GameDriver.Check() {
			public boolean ok() {
				return DialogBox.shown != null;
			}
		});
		assertEquals("$a刘邦$c：前方就是丰邑，全军压上！", get(get(DialogBox.shown, "box"), "text"));
		closeDialogues();
		settle();
		// lost, then retried: the same battle afresh, the potion back in the bag
		loseTheHero();
		tap(-5);
		assertEquals(5, banner());
		tap(-6);
		waitScreen(-1);
		waitScreen(2);
		playerTurn();
		assertEquals(1, GameState.targetLevel);
		assertEquals(520, unit(70).stats.getHp());
		assertEquals(1, Game.scene.battle.bag.findWare(0)[1]);
	}

	@Test
	public void k_theQuickMenuShowsTheMissionVolumeAndHelpAndADefeatLeadsBackToTheMenu() {
		tap(-7);
		assertTrue(((Boolean) get(Game.scene.battle, "menuOpen")).booleanValue());
		BattleMenu menu = (BattleMenu) get(Game.scene.battle, "menu");
		assertEquals("1．击杀粮官。2．击败雍齿。", get(menu, "descTitle"));
		frames(2);
		// the volume, held up or down
		tap(-4);
		tap(-5);
		assertEquals(1, num(menu, "state"));
		int volume = GaugeData.volume;
		int key = volume == 100 ? -3 : -4;
		press(key);
		frames(10);
		release(key);
		int changed = GaugeData.volume;
		assertTrue(changed != volume);
		frames(5);
		assertEquals(changed, GaugeData.volume);
		tap(-7);
		// the help: a topic opens its text, -7 goes back
		tap(-4);
		tap(-5);
		tap(-5);
		assertEquals(-2, num(menu, "state"));
		assertNotNull(get(menu, "helpLines"));
		tap(-7);
		tap(-7);
		assertEquals(-1, num(menu, "state"));
		// the arrows turn the tabs, not the cursor; -7 closes the menu
		int x = NpcManager.cursor.posX;
		tap(-4);
		assertEquals(x, NpcManager.cursor.posX);
		tap(-7);
		assertFalse(((Boolean) get(Game.scene.battle, "menuOpen")).booleanValue());
		// lost again: from the defeat screen -7 goes back to the main menu
		loseTheHero();
		tap(-7);
		waitScreen(-1);
		waitScreen(1);
		assertEquals(-1, menu("state"));
		assertNull(Game.scene.battle);
	}
}
