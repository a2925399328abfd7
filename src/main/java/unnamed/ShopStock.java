package unnamed;

/**
 * What the camp shop sells: item ids per category. The best weapon (10), armour (5) and
 * accessory (15) and the seal (ware 7) are not sold.
 */
public final class ShopStock {

	public static int[] wares = { 0, 1, 2, 3, 4, 5, 6 };
	public static int[] weapons = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	public static int[] armors = { 0, 1, 2, 3, 4 };
	public static int[] accessories = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
}
