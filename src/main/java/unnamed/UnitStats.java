package unnamed;

/**
 * The numbers of one battle unit: HP and MP, level and exp, the stats of its type at its level
 * with its equipment (GameState.effectiveStats), the five commands it may still give this turn,
 * the AI settings of an enemy, and the timers of its buffs and of its one ailment.
 */
public final class UnitStats {

	/**
	 * The commands the unit may still give this turn.
	 */
	public boolean canMove = true;
	public boolean canAttack = true;
	public boolean canUseSkill = true;
	public boolean canUseItem = true;
	public boolean canWait = true;

	/**
	 * Skill ids of the unit's type.
	 */
	public byte[] skills;

	public int level = 1;
	public int exp = 0;

	/**
	 * Exp needed for the next level: 100 per level.
	 */
	public int maxExp = 100;

	/**
	 * What the unit is worth to the one who defeats it (column 8 of its type's stats).
	 */
	public int expValue;

	public int hp;
	public int mp;

	/**
	 * Weapon, armour and accessory ids, -1 for none.
	 */
	public byte[] equipment = { -1, -1, -1 };

	/**
	 * AI mode of an enemy (column 6 of the unit file): 0 chases what it sees, 1 chases all, 2 and
	 * 3 hold, 4 heads for a unit of targetKind.
	 */
	public int aiMode;

	/**
	 * Sight of an enemy in tiles (column 7 of the unit file).
	 */
	public int sightRange;

	/**
	 * What the AI aims at: 0 the first living unit of another camp, 4 the unit whose id is
	 * targetKind.
	 */
	public int targetMode = 0;

	/**
	 * The unit kind that AI mode 4 heads for: the supply cart.
	 */
	public int targetKind = 57;

	/**
	 * Set on one unit of a story battle for its script.
	 */
	public boolean storyFlag = false;

	/**
	 * Buffs in percent of the stat, each with the turns it still lasts.
	 */
	public int attackUpTurns;
	public int attackUpValue;
	public int evadeUpTurns;
	public int evadeUpValue;
	public int counterUpTurns;
	public int counterUpValue;
	public int noCounterTurns;
	public int noCounterValue;
	public int weakenTurns;
	public int weakenValue;
	public int specialTurns;

	/**
	 * The one ailment: 0 poison, 1 immobile, 2 stun, for ailmentTurns turns.
	 */
	public int ailmentType;
	public int ailmentTurns;

	/**
	 * Accessories with an ability of their own.
	 */
	private static final int HP_REGEN = 4;
	private static final int MP_REGEN = 7;
	private static final int RECOVERY = 8;
	private static final int EXP_BONUS = 9;
	private static final int EXTRA_ACTION = 10;

	private int[] base;

	/**
	 * {maxHp, maxMp, attack, attack range, defence, move, evade %, counter %, exp worth}
	 */
	private int[] stats;

	/**
	 * Takes the base stat row of the unit's type; level and equipment must be set before. The unit
	 * starts with full HP and MP.
	 */
	public void loadStats(int[] base) {
		this.base = base;
		maxExp = level * 100;
		refresh();
		hp = stats[0];
		mp = stats[1];
		expValue = stats[8];
	}

	private void refresh() {
		stats = GameState.effectiveStats(base, level, equipment[0], equipment[1], equipment[2]);
	}

	/**
	 * Called when the unit's turn starts, before its timers tick. HP, MP and the stats do not
	 * change with the turn.
	 */
	public void startTurn() {
	}

	public int getHp() {
		return hp;
	}

	public int getMaxHp() {
		return stats[0];
	}

	public int getMp() {
		return mp;
	}

	public int getMaxMp() {
		return stats[1];
	}

	/**
	 * Adds a signed amount, kept within 0 and max HP.
	 */
	public void addHp(int n) {
		hp = Math.max(0, Math.min(stats[0], hp + n));
	}

	public void addMp(int n) {
		mp = Math.max(0, Math.min(stats[1], mp + n));
	}

	public boolean isDead() {
		return hp <= 0;
	}

	/**
	 * Adds exp; each full maxExp raises the level, with HP and MP rising by what their max gains.
	 */
	public void addExp(int n) {
		exp += n;
		while (exp >= maxExp && level < 99) {
			exp -= maxExp;
			level++;
			maxExp = level * 100;
			int oldHp = stats[0];
			int oldMp = stats[1];
			refresh();
			addHp(stats[0] - oldHp);
			addMp(stats[1] - oldMp);
		}
	}

	/**
	 * Exp for defeating a unit worth victimExp at victimLevel: more for a stronger victim, less
	 * for a weaker one, at least 1.
	 */
	public int calcExp(int victimExp, int victimLevel) {
		return Math.max(1, victimExp * victimLevel / level);
	}

	public boolean hasExpBonus() {
		return equipment[2] == EXP_BONUS;
	}

	/**
	 * True when the unit heals itself with a potion of the battle bag once it is low.
	 */
	public boolean hasRecovery() {
		return equipment[2] == RECOVERY;
	}

	/**
	 * True when the unit may act once more in a turn instead of waiting.
	 */
	public boolean hasExtraAction() {
		return equipment[2] == EXTRA_ACTION;
	}

	/**
	 * @return the share of max HP regained on Wait, in percent
	 */
	public int hpPercent() {
		return equipment[2] == HP_REGEN ? 10 : 0;
	}

	/**
	 * @return the share of max MP regained on Wait, in percent
	 */
	public int mpPercent() {
		return equipment[2] == MP_REGEN ? 10 : 0;
	}

	/**
	 * Attack with its buff and its weakening.
	 */
	public int getAttack() {
		int attack = stats[2];
		if (attackUpTurns > 0) {
			attack += attack * attackUpValue / 100;
		}
		if (weakenTurns > 0) {
			attack -= attack * weakenValue / 100;
		}
		return attack;
	}

	/**
	 * What a skill adds to the attack of the caster on each unit it hits.
	 */
	public int getSkillPower(int skill) {
		return SkillTable.data[skill][4];
	}

	public int getAttackRange() {
		return stats[3];
	}

	public int getMoveRange() {
		return stats[5];
	}

	public int getEvadeRate() {
		int evade = stats[6];
		if (evadeUpTurns > 0) {
			evade += evade * evadeUpValue / 100;
		}
		return evade;
	}

	public int getCounterRate() {
		if (noCounterTurns > 0) {
			return 0;
		}
		int counter = stats[7];
		if (counterUpTurns > 0) {
			counter += counter * counterUpValue / 100;
		}
		return counter;
	}
}
