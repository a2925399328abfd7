package unnamed;

import java.util.Vector;

/**
 * An inventory: four categories (0 wares, 1 weapons, 2 armours, 3 accessories), each a list of
 * stacks int[] {id, count}.
 */
public final class Bag {

	public Vector wares = new Vector();
	public Vector weapons = new Vector();
	public Vector armors = new Vector();
	public Vector accessories = new Vector();

	private Vector category(int category) {
		switch (category) {
		case 0:
			return wares;
		case 1:
			return weapons;
		case 2:
			return armors;
		default:
			return accessories;
		}
	}

	/**
	 * Adds n of item id to its category, onto the stack of that id where there is one.
	 */
	public void addItem(int category, int id, int n) {
		Vector list = category(category);
		for (int i = 0; i < list.size(); i++) {
			int[] stack = (int[]) list.elementAt(i);
			if (stack[0] == id) {
				stack[1] += n;
				return;
			}
		}
		list.addElement(new int[] { id, n });
	}
}
