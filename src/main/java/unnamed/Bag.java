package unnamed;

import java.util.Vector;

/**
 * An inventory: four categories (0 wares, 1 weapons, 2 armours, 3 accessories), each a list of
 * stacks int[] {id, count}. The camp keeps one (Game.bag) and every battle one of its own.
 */
public final class Bag {

	public Vector wares = new Vector();
	public Vector weapons = new Vector();
	public Vector armors = new Vector();
	public Vector accessories = new Vector();

	Vector category(int category) {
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
		int[] stack = find(category, id);
		if (stack != null) {
			stack[1] += n;
		} else {
			category(category).addElement(new int[] { id, n });
		}
	}

	/**
	 * Takes n from the stack at list index idx; a stack that reaches 0 leaves the list.
	 */
	public void removeItem(int category, int idx, int n) {
		Vector list = category(category);
		int[] stack = (int[]) list.elementAt(idx);
		stack[1] -= n;
		if (stack[1] <= 0) {
			list.removeElementAt(idx);
		}
	}

	/**
	 * @return the number of stacks in a category
	 */
	public int countOf(int category) {
		return category(category).size();
	}

	/**
	 * @return the stack holding item id, or null when none is owned
	 */
	public int[] find(int category, int id) {
		Vector list = category(category);
		for (int i = 0; i < list.size(); i++) {
			int[] stack = (int[]) list.elementAt(i);
			if (stack[0] == id) {
				return stack;
			}
		}
		return null;
	}

	/**
	 * @return the stack at list index idx
	 */
	public int[] at(int category, int idx) {
		return (int[]) category(category).elementAt(idx);
	}

	public int[] wareAt(int idx) {
		return at(0, idx);
	}

	public int[] weaponAt(int idx) {
		return at(1, idx);
	}

	public int[] armorAt(int idx) {
		return at(2, idx);
	}

	public int[] accessoryAt(int idx) {
		return at(3, idx);
	}

	public void addWeapon(int id, int n) {
		addItem(1, id, n);
	}

	public void addArmor(int id, int n) {
		addItem(2, id, n);
	}

	public void addAccessory(int id, int n) {
		addItem(3, id, n);
	}

	public void removeWeaponAt(int idx, int n) {
		removeItem(1, idx, n);
	}

	public void removeArmorAt(int idx, int n) {
		removeItem(2, idx, n);
	}

	public void removeAccessoryAt(int idx, int n) {
		removeItem(3, idx, n);
	}

	public int[] findWare(int id) {
		return find(0, id);
	}

	public int[] findWeapon(int id) {
		return find(1, id);
	}

	public int[] findArmor(int id) {
		return find(2, id);
	}

	public int[] findAccessory(int id) {
		return find(3, id);
	}

	/**
	 * @return true while a recovery potion (ware 0) is held
	 */
	public boolean hasPotion() {
		return findWare(0) != null;
	}

	/**
	 * Uses up n of ware id, if held.
	 */
	public void consume(int id, int n) {
		for (int i = 0; i < wares.size(); i++) {
			if (((int[]) wares.elementAt(i))[0] == id) {
				removeItem(0, i, n);
				return;
			}
		}
	}

	/**
	 * Replaces this bag's contents with copies of another's stacks.
	 */
	public void copyFrom(Bag other) {
		for (int c = 0; c < 4; c++) {
			Vector from = other.category(c);
			Vector to = category(c);
			to.removeAllElements();
			for (int i = 0; i < from.size(); i++) {
				int[] stack = (int[]) from.elementAt(i);
				to.addElement(new int[] { stack[0], stack[1] });
			}
		}
	}
}
