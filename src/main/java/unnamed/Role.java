package unnamed;

/**
 * A roster role as the camp shows it: its level and HP, its equipment, and its stats with the
 * equipment worn and with the equipment being tried on (previewEquipment).
 */
public final class Role {

	public int level = 1;
	public int hp;
	public int maxHp;

	/**
	 * Weapon, armour and accessory ids worn, -1 for none.
	 */
	public byte[] equipment = { -1, -1, -1 };
	public byte[] previewEquipment = { -1, -1, -1 };

	private int[] base = GameState.statsForRole(0);

	/**
	 * Takes the base stat row of the role's type.
	 */
	public void applyStats(int[] base) {
		this.base = base;
		recalculate();
	}

	/**
	 * Updates maxHp after the level or the equipment changed.
	 */
	public void recalculate() {
		maxHp = stats(equipment)[0];
	}

	private int[] stats(byte[] worn) {
		return GameState.effectiveStats(base, level, worn[0], worn[1], worn[2]);
	}

	public int power() {
		return stats(equipment)[2];
	}

	public int guard() {
		return stats(equipment)[4];
	}

	public int move() {
		return stats(equipment)[5];
	}

	/**
	 * @return the evade chance in percent
	 */
	public int evadeRate() {
		return stats(equipment)[6];
	}

	/**
	 * @return the counter-attack chance in percent
	 */
	public int counterRate() {
		return stats(equipment)[7];
	}

	public int previewPower() {
		return stats(previewEquipment)[2];
	}

	public int previewGuard() {
		return stats(previewEquipment)[4];
	}

	public int previewMove() {
		return stats(previewEquipment)[5];
	}

	public int previewEvadeRate() {
		return stats(previewEquipment)[6];
	}

	public int previewCounterRate() {
		return stats(previewEquipment)[7];
	}
}
