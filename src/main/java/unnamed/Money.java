package unnamed;

/**
 * The camp's money.
 */
public final class Money {

	public static int amount = 0;

	/**
	 * Adds delta, which is negative for a payment.
	 */
	public static void add(int delta) {
		amount += delta;
	}
}
