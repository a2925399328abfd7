package unnamed;

import javax.microedition.lcdui.Graphics;

import main.MyMid;

/**
 * The battle scene (GameCore.screen 2): the field with its units and cursor, the battle's bag and
 * purse, its script /data/script_<id>.txt, the dialogue, the quick menu and the result screens.
 * <p>
 * Script events (handleEvent type value extra): 6 n dialogue line n; 28 n story scene n; 35 n
 * message line n; 46 n the story chapter becomes n; 47 the party is filled up for the next battle;
 * 50 id a unit id plays action a (100..103 walk); 51 k a every unit of kind k plays action a; 52
 * id e emotion bubble e over unit id (-1 hides it); 53 id s unit id shown (1) or hidden (0); 54 id
 * unit id holds its aura; 55 t id the keys go to the cursor (t 0) or to unit id (t 1); 56 x y the
 * unit taking the keys stands at x,y; 57 it lets go of the held directions; 58 a it plays action
 * a; 60 s p load scene s with p (LoadingScreen.startLoad); 61 r the battle ends, won (r 1) or lost
 * (r 0), with its result screen.
 */
public final class BattleScene implements Screen {

	public NpcManager field;

	/**
	 * The lesson hints.
	 */
	public MessageBox messageBox;

	/**
	 * The attacks and skills on the field, and the potion taken at the end of an action.
	 */
	public CombatEffects combat;

	public GameSettings script;

	/**
	 * The inventory carried in the battle, a copy of the camp's.
	 */
	public Bag bag = new Bag();

	private MapScriptHandler mapScript;
	private DialogBox dialog;
	private BattleMenu menu;
	private boolean menuOpen = false;

	/**
	 * Key 0 held, for how many ticks: held 20 ticks it shows or hides the HP and MP of all units.
	 */
	private boolean zeroHeld = false;
	private int zeroTicks = 0;

	/**
	 * Loads battle id: its campaign numbers, the camp's bag and money, the field, its map and
	 * units, the map scripts and the battle script, whose block 0 starts at once.
	 */
	public void load(int id) {
		GameState.targetLevel = id;
		if (id >= 11 && id <= 20) {
			GameState.sideMission = id - 11;
		}
		bag.copyFrom(MyMid.instance.game.bag);
		Wallet.gold = Money.amount;
		Game.state = 0;
		// the victory screen shows money before the camp was ever opened
		if (WareUi.moneyIcon == null) {
			WareUi.moneyIcon = ImageLoader.load("/restmenu/jinqian.png");
			WareUi.moneyLabel = ImageLoader.load("/restmenu/jqname.png");
		}
		messageBox = new MessageBox();
		field = new NpcManager();
		field.initialize();
		combat = field.combat;
		field.setCollisionMap(field.mapView.load(id));
		Camera.width = field.mapView.getWidth();
		Camera.height = field.mapView.getHeight();
		field.loadNpcs(ResourceReader.instance.readText("/npc/npc_" + id + ".txt"));
		mapScript = new MapScriptHandler();
		MapScriptHandler.scriptPaused = false;
		ScreenEffects.onLoad();
		// a level-up or cast hold of the battle left before it ended must not hold this one
		ScreenEffects.landStop = false;
		ScreenEffects.setTrans(-2);
		BattleUnit first = field.findNpcByKind(-1);
		if (first != null) {
			NpcManager.cursor.setPosition(first.posX, first.posY);
		}
		Camera.follow(NpcManager.getTargetX(), NpcManager.getTargetY());
		menu = new BattleMenu();
		dialog = new DialogBox();
		script = new GameSettings();
		script.attach(this);
		String text = ResourceReader.instance.readText("/data/script_" + id + ".txt");
		if (text != null && !text.equals("")) {
			String[] parts = ResourceReader.split(text.trim(), "#");
			script.load(parts[1].trim());
			dialog.loadScript(parts[2].trim());
		}
		script.trigger(0);
		Lesson.start(id);
	}

	public void release() {
		script.reset();
		dialog.reset();
		if (menuOpen) {
			closeMenu();
		}
		NpcManager.releaseImages();
	}

	/**
	 * @return true while a script or a dialogue runs; the enemy waits for it
	 */
	public boolean isWaiting() {
		return GameSettings.isActive() || DialogBox.shown != null || MyMid.instance.game.story.isActive();
	}

	public void update() {
		if (zeroHeld && ++zeroTicks == 20) {
			Fonts.showStats = !Fonts.showStats;
		}
		ScreenEffects.update();
		// the quick menu holds the battle
		if (menuOpen) {
			return;
		}
		script.tick(0, 0);
		if (DialogBox.shown != null) {
			DialogBox.shown.update();
		}
		if (MyMid.instance.game.story.isActive()) {
			MyMid.instance.game.story.update();
		}
		field.update();
		mapScript.checkScriptTriggers();
		Camera.follow(NpcManager.getTargetX(), NpcManager.getTargetY());
		Camera.x += ScreenEffects.shakeOffsetX;
		Camera.y += ScreenEffects.shakeOffsetY;
		if (Game.state == 7 && messageBox.getState() != 5) {
			messageBox.update(Fonts.frameCount);
		}
		Lesson.update();
	}

	/**
	 * The map, the units row by row from the back, the cell effects, the cursor with its menus and
	 * banners, the unit panel and the minimap, the floating numbers, the dialogue, the end-turn
	 * prompt, a story scene, the quick menu and the curtain.
	 */
	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		field.drawAt(g, 0, 0);
		for (int row = 0; row < field.collisionMap.length; row++) {
			field.drawNpcsAt(g, row, 0, 0);
		}
		combat.paint(g, -Camera.x, -Camera.y);
		NpcManager.drawHero(g, 0, 0);
		if (Game.state != 6) {
			NpcManager.cursor.paintSkillName(g, 0, 0);
			field.drawNpcInfo(g, 35, 56);
			field.drawMinimap(g, 186, 1);
			mapScript.drawPlaceBanner(g);
		}
		GameHud.drawFloatNumbers(g, -Camera.x, -Camera.y);
		GameHud.drawAnimEffects(g, -Camera.x, -Camera.y);
		GameHud.drawBoxImage(g, -Camera.x, -Camera.y);
		if (DialogBox.shown != null) {
			DialogBox.shown.paint(g);
		}
		if (Game.state == 7 && messageBox.getState() != 5) {
			messageBox.paint(g);
		}
		NpcManager.cursor.paintEndTurnDialog(g, 0, 0);
		if (MyMid.instance.game.story.isActive()) {
			// a story scene shows on black, as in the camp
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			MyMid.instance.game.story.paint(g, 0, 0);
		}
		if (menuOpen) {
			menu.paint(g, 120, 20);
		}
		ScreenEffects.paint(g);
	}

	/**
	 * A press goes to a story scene or dialogue that shows, else to the result screen once the
	 * battle is over, to the open quick menu, or to the field; the right soft key on the free
	 * cursor of the player's turn opens the quick menu.
	 */
	public void keyPressed(int key) {
		if (key == 48) {
			zeroHeld = true;
			zeroTicks = 0;
		}
		if (MyMid.instance.game.story.isActive()) {
			MyMid.instance.game.story.handleKey(key);
		} else if (DialogBox.shown != null) {
			DialogBox.shown.onKey(key);
		} else if (Game.state == 7 && messageBox.getState() != 5) {
			// a lesson's hint takes the keys until it is read
			messageBox.handleKey(key);
		} else if (Game.state == 6) {
			NpcManager.cursor.transition.onKeyPressed(key);
		} else if (menuOpen) {
			menu.handleKey(key);
		} else if (key == -7 && BattleMap.isIdle() && NpcManager.cursor.isInputEnabled() && !isWaiting()
				&& !field.partyTurnDone()) {
			// partyTurnDone is true once the whole party has acted: the enemy's turn has no menu
			openMenu();
		} else {
			field.onKeyPressed(key);
		}
	}

	public void keyReleased(int key) {
		if (key == 48) {
			zeroHeld = false;
		}
		if (menuOpen) {
			menu.resetFlags();
		} else {
			NpcManager.dispatchKey(key);
		}
	}

	private void openMenu() {
		NpcManager.clearTarget();
		menu.loadImages();
		menu.loadInfo(field.countParty(), field.countFoes(), field.sumPartyHp(), field.sumFoeHp(),
				field.countPartyAll(), field.countFoesAll());
		menuOpen = true;
	}

	/**
	 * Closes the quick menu and goes back to the battle.
	 */
	public void closeMenu() {
		menuOpen = false;
		menu.releaseImages();
	}

	public void handleEvent(int type, int value, int extra) {
		switch (type) {
		case 6:
			dialog.handleEvent(value);
			break;
		case 28:
			MyMid.instance.game.story.startScene(value);
			break;
		case 35:
			MessageTextLoader.showLine(value);
			break;
		case 46:
			GameState.chapter = value;
			break;
		case 47:
			GameState.fillParty();
			break;
		case 50:
			field.sendAction(value, (byte) extra);
			break;
		case 51:
			field.applyActionByType((byte) value, (byte) extra);
			break;
		case 52:
			field.setNpcParam((byte) 1, value, extra);
			break;
		case 53:
			field.setNpcFlag((byte) 1, (byte) value, extra == 1);
			break;
		case 54:
			field.notifyDeath(value);
			break;
		case 55:
			field.selectTarget(value, extra);
			break;
		case 56:
			NpcManager.dispatchTouch(value, extra);
			break;
		case 57:
			NpcManager.clearTarget();
			break;
		case 58:
			NpcManager.sendTargetAction((byte) value);
			break;
		case 60:
			LoadingScreen.startLoad(value, extra);
			break;
		case 61:
			field.endBattle(value == 1);
			break;
		}
	}
}
