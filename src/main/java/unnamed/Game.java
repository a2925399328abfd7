package unnamed;

/**
 * The scene loader. LoadingScreen releases the scene being left and loads the next one through
 * these methods; the scenes not listed here come in with their own parts of the game.
 */
public final class Game {

	public static Game instance;

	/**
	 * The title and main menu (scenes 0 and 1).
	 */
	public HelpMenu townMap;

	/**
	 * The camp's inventory.
	 */
	public Bag bag = new Bag();

	public Game() {
		instance = this;
	}

	/**
	 * A fresh menu for each visit, on its title.
	 */
	public void loadTitle() {
		townMap = new HelpMenu();
		townMap.loadResources();
	}

	public void releaseTitle() {
		townMap.release();
	}

	/**
	 * The menu at its icon row; LoadingScreen then enters the area it was asked for.
	 */
	public void loadTown() {
		loadTitle();
		townMap.setState(-1);
	}

	public void releaseTown() {
		townMap.release();
	}

	public void loadBattle(int id) {
	}

	public void releaseBattle() {
	}

	public void loadStory(int id) {
	}

	public void releaseStory() {
	}

	public void loadSpecial(int id) {
	}

	public void loadSpecialDefault() {
	}
}
