package unnamed;

import main.MyMid;

/**
 * The scene loader. LoadingScreen releases the scene being left and loads the next one through
 * these methods; the scenes not listed here come in with their own parts of the game.
 */
public final class Game {

	/**
	 * The running game; its battle is the scene of battles (GameCore.screen 2).
	 */
	public static Game scene;

	/**
	 * Battle state: 0 running, 6 over, 7 lesson.
	 */
	public static int state;

	/**
	 * The step of the running lesson.
	 */
	public static int step;

	/**
	 * The title and main menu (scenes 0 and 1).
	 */
	public HelpMenu titleMenu;

	/**
	 * The camp's inventory.
	 */
	public Bag bag = new Bag();

	/**
	 * The battle being played (scene 2), null between battles.
	 */
	public BattleScene battle;

	/**
	 * The camp (scene 5), which also plays the scripted scenes of the story (scene 4).
	 */
	public WarPrepScreen warPrep = new WarPrepScreen();

	/**
	 * The cut-scene player the scripts start story scenes on.
	 */
	public StoryScene story = new StoryScene();

	public Game() {
		scene = this;
	}

	/**
	 * A fresh menu for each visit, on its title.
	 */
	public void loadTitle() {
		titleMenu = new HelpMenu();
		titleMenu.loadResources();
	}

	public void releaseTitle() {
		titleMenu.release();
	}

	/**
	 * The menu at its icon row; LoadingScreen then enters the area it was asked for.
	 */
	public void loadMainMenu() {
		loadTitle();
		titleMenu.setState(-1);
	}

	public void releaseMainMenu() {
		titleMenu.release();
	}

	/**
	 * The trial ends before battle 29: until the game is activated the activation prompt opens
	 * instead, and the main menu loads behind it.
	 */
	public void loadBattle(int id) {
		if (id == 29 && !PurchaseCanvas.purchased) {
			MyMid.instance.menu.setScreen(0, 0, 0);
			MyMid.instance.setState((byte) 1);
			LoadingScreen.startLoad(1, -1);
			return;
		}
		battle = new BattleScene();
		battle.load(id);
	}

	public void releaseBattle() {
		battle.release();
		battle = null;
	}

	/**
	 * Plays story script id (/data/script_id.txt) as a scripted scene; -1 is the opening.
	 */
	public void loadStory(int id) {
		warPrep.enterScene(id);
	}

	/**
	 * Drops the cut-scene player with its pictures; the next story gets a fresh one.
	 */
	public void releaseStory() {
		story = new StoryScene();
	}

	/**
	 * A scripted scene of the camp, 100..109.
	 */
	public void loadSpecial(int id) {
		warPrep.enterScene(id);
	}

	/**
	 * The camp's list.
	 */
	public void loadSpecialDefault() {
		warPrep.enterMainMenu();
	}
}
