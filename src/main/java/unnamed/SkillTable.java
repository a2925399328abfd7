package unnamed;

/**
 * The skill table: one row per skill id, the skill names, and the skills each unit type knows.
 */
public final class SkillTable {

	/**
	 * [skill][column]: 0 id, 1 cast-range shape id and 2 area id (EffectPlayer tables), 3 MP cost,
	 * 4 power (added to the caster's attack on each unit hit), 5 level needed to learn it, 6 kind
	 * (0 aimed at the other side, 1 at the caster's own side and never used by the AI), 7 category
	 * of the cell effect (0 damage, 1 heal, 2 cure, 3 buff, 4 ailment, 5 special), 8 hits per
	 * cast, 9 duration in turns of the status it sets.
	 */
	public static final int[][] data = {
			{ 0, 1, 1, 10, 30, 1, 0, 0, 1, 0 },
			{ 1, 1, 0, 8, 40, 1, 0, 0, 1, 0 },
			{ 2, 1, 0, 15, 60, 5, 0, 0, 1, 0 },
			{ 3, 2, 1, 20, 50, 8, 0, 0, 1, 0 },
			{ 4, 1, 2, 25, 60, 10, 0, 0, 1, 0 },
			{ 5, 0, 2, 30, 70, 12, 0, 0, 1, 0 },
			{ 6, 3, 0, 12, 45, 3, 0, 0, 1, 0 },
			{ 7, 3, 1, 28, 55, 10, 0, 0, 1, 0 },
			{ 8, 0, 0, 0, 0, 6, 1, 5, 1, 0 },
			{ 9, 2, 0, 10, 0, 1, 1, 1, 1, 0 },
			{ 10, 2, 1, 20, 0, 6, 1, 1, 1, 0 },
			{ 11, 2, 0, 30, 0, 12, 1, 1, 1, 0 },
			{ 12, 2, 0, 10, 0, 3, 1, 2, 1, 0 },
			{ 13, 2, 1, 20, 0, 9, 1, 2, 1, 0 },
			{ 14, 2, 0, 15, 20, 2, 0, 4, 1, 3 },
			{ 15, 2, 0, 15, 20, 4, 0, 4, 1, 2 },
			{ 16, 1, 0, 18, 30, 6, 0, 4, 1, 1 },
			{ 17, 2, 0, 15, 0, 3, 1, 3, 1, 3 },
			{ 18, 2, 0, 12, 0, 4, 1, 3, 1, 3 },
			{ 19, 2, 0, 12, 0, 5, 1, 3, 1, 3 },
			{ 20, 2, 0, 8, 0, 2, 1, 3, 1, 2 },
			{ 21, 2, 0, 18, 20, 7, 0, 4, 1, 3 },
			{ 22, 2, 1, 25, 20, 10, 0, 4, 1, 1 },
			{ 23, 2, 0, 10, 10, 3, 0, 4, 1, 2 },
			{ 24, 3, 1, 30, 40, 12, 0, 4, 1, 1 },
			{ 25, 2, 1, 15, 0, 4, 1, 1, 1, 0 },
			{ 26, 1, 0, 20, 40, 8, 0, 0, 2, 0 },
			{ 27, 3, 1, 25, 20, 9, 0, 4, 1, 3 },
			{ 28, 2, 0, 15, 20, 6, 0, 4, 1, 2 },
			{ 29, 3, 0, 20, 60, 7, 0, 0, 1, 0 },
			{ 30, 0, 0, 10, 0, 1, 1, 3, 1, 3 },
			{ 31, 2, 2, 40, 0, 15, 1, 1, 1, 0 },
			{ 32, 2, 1, 20, 0, 8, 1, 3, 1, 3 },
			{ 33, 3, 2, 40, 90, 15, 0, 0, 1, 0 },
			{ 34, 3, 0, 30, 40, 13, 0, 4, 1, 1 },
			{ 35, 0, 0, 25, 0, 14, 1, 5, 1, 3 }
	};

	public static final String[] names = {
			"横扫", "突刺", "连斩", "破军", "裂地", "旋风斩", "火箭", "乱箭", "舍身", "疗伤",
			"回春", "妙手", "清心", "净化", "毒计", "定身", "震慑", "鼓舞", "身轻", "反制",
			"轻身", "瓦解", "惑乱", "疲兵", "落石", "安抚", "连击", "瘴气", "破胆", "奇谋",
			"激励", "回天", "战意", "天雷", "雷震", "背水"
	};

	/**
	 * Skill ids of each of the 59 unit types, as BattleUnit.characterNames numbers them.
	 */
	private static final byte[][] TYPE_SKILLS = {
			{ 0, 9, 30, 17, 35 }, { 1, 2, 26, 19, 3 }, { 0, 3, 18 }, { 0, 4, 32 }, { 1, 16, 5 },
			{ 0, 20, 3 }, { 1, 18, 24 }, { 1, 4, 21 }, { 2, 5, 16 }, { 0, 23, 10 },
			{ 0, 8, 28 }, { 6, 7, 27 }, { 14, 15, 29, 12, 33 }, { 14, 21, 22, 13 }, { 9, 12, 25, 11, 31 },
			{ 15, 23, 10 }, { 14, 22, 25 }, { 0, 9, 20 }, { 0, 3, 26, 5, 32 }, { 1, 4, 16 },
			{ 0, 23 }, { 1, 2, 19 }, { 2, 5 }, { 0, 3 }, { 1, 4, 21 },
			{ 0, 26, 5 }, { 0, 16 }, { 1, 3 }, { 0, 2 }, { 14, 15, 22, 24, 13 },
			{ 14, 23 }, { 0, 4 }, { 9, 15 }, { 0 }, { 1 },
			{ 6 }, { 1 }, { 6 }, { 6 }, { 14, 15 },
			{ 14, 22, 9 }, { 0, 3 }, { 0, 4 }, { 0 }, { 14, 23 },
			{ 0, 3, 16 }, { 0 }, { 1, 2 }, { 0, 3, 26, 5 }, { 1, 4, 21 },
			{ 9, 25, 12 }, {}, {}, { 0 }, {},
			{ 1, 2 }, { 0, 3, 5 }, {}, { 0, 3, 26, 5, 33, 32 }
	};

	/**
	 * @return the cell effect category of a skill (column 7)
	 */
	public static int getCategory(int skill) {
		return data[skill][7];
	}

	/**
	 * @return the skill ids a unit type knows, learned or not
	 */
	public static byte[] getSkills(int type) {
		return TYPE_SKILLS[type];
	}
}
