package unnamed;

/**
 * The campaign: where the story stands and who goes to the next battle.
 */
public final class GameState {

	/**
	 * Story progress; the main battle of the camp is this chapter's.
	 */
	public static int chapter = 0;

	/**
	 * The battle id handed to LoadingScreen.startLoad(2, ...).
	 */
	public static int targetLevel = 0;

	/**
	 * 1 for each roster position chosen for the next battle.
	 */
	public static int[] partyFlags = new int[18];

	/**
	 * The battle party, a copy of partyFlags taken by applyParty.
	 */
	public static int[] party = new int[18];

	/**
	 * Takes the chosen roster positions as the battle party; partyFlags may change afterwards.
	 */
	public static void applyParty() {
		party = new int[partyFlags.length];
		System.arraycopy(partyFlags, 0, party, 0, party.length);
	}

	/**
	 * A new campaign from its start.
	 */
	public static void reset() {
		chapter = 0;
		targetLevel = 0;
		partyFlags = new int[18];
		party = new int[18];
	}
}
