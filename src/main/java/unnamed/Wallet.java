package unnamed;

/**
 * The money carried in a battle: a copy of the camp's money when the battle starts, handed back
 * on victory.
 */
public final class Wallet {

	public static int gold = 0;

	public static void addGold(int n) {
		gold += n;
	}
}
