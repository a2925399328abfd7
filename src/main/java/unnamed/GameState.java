package unnamed;

/**
 * The campaign: where the story stands, the roster and who goes to the next battle, and the stat
 * table of every unit type.
 */
public final class GameState {

	/**
	 * Story progress; the camp's main battle is this chapter's.
	 */
	public static int chapter = 0;

	/**
	 * The battle id handed to LoadingScreen.startLoad(2, ...): 0..10 chapters, 11..20 side
	 * missions, 21..26 lessons, 30 and up follow-on battles.
	 */
	public static int targetLevel = 0;

	/**
	 * The side mission 0..9 last chosen in the camp (battle 11 + sideMission).
	 */
	public static int sideMission = 0;

	/**
	 * Roster position to role id.
	 */
	public static int[] roster = new int[18];

	/**
	 * One row per roster position: {roleId, level, hp, weapon, armour, accessory, exp}; -1 is an
	 * empty equipment slot.
	 */
	public static int[][] rolesData = new int[18][];

	/**
	 * 1 for each roster position chosen for the next battle.
	 */
	public static int[] partyFlags = new int[18];

	/**
	 * The battle party taken by applyParty, one row per member: {roleId, level, exp, weapon,
	 * armour, accessory}.
	 */
	public static int[][] spawnData = new int[0][];

	/**
	 * HP [1] and MP [2] of each role at the end of its last won battle.
	 */
	public static int[][] roleStats = new int[18][3];

	/**
	 * [chapter][roster position]: 1 once the role has joined.
	 */
	public static int[][] availableRoles = new int[11][18];

	/**
	 * Side missions won.
	 */
	public static boolean[] missionCleared = new boolean[10];

	/**
	 * Most roles in a battle party.
	 */
	private static final int PARTY_SIZE = 5;

	/**
	 * Base stats of the 59 unit types: {maxHp, maxMp, attack, attack range, defence, move,
	 * evade %, counter %, exp worth}.
	 */
	private static final int[][] TYPE_STATS = {
			{ 520, 120, 95, 1, 40, 4, 10, 10, 60 },
			{ 480, 140, 110, 1, 35, 5, 15, 15, 60 },
			{ 450, 100, 100, 1, 35, 5, 12, 12, 50 },
			{ 560, 80, 115, 1, 45, 4, 8, 20, 50 },
			{ 500, 90, 100, 1, 45, 4, 8, 15, 50 },
			{ 460, 90, 95, 1, 40, 4, 10, 10, 45 },
			{ 440, 100, 90, 1, 35, 6, 15, 10, 45 },
			{ 450, 90, 95, 1, 40, 5, 10, 12, 45 },
			{ 470, 90, 100, 1, 38, 6, 12, 12, 45 },
			{ 420, 110, 85, 1, 35, 4, 10, 8, 40 },
			{ 430, 90, 85, 1, 35, 4, 10, 8, 40 },
			{ 480, 110, 100, 1, 42, 4, 10, 12, 50 },
			{ 380, 200, 80, 2, 30, 4, 15, 5, 55 },
			{ 380, 180, 80, 2, 30, 4, 15, 5, 50 },
			{ 400, 180, 75, 2, 32, 4, 12, 5, 50 },
			{ 370, 170, 75, 2, 30, 4, 12, 5, 45 },
			{ 370, 170, 75, 2, 30, 4, 12, 5, 45 },
			{ 420, 120, 85, 1, 35, 4, 10, 8, 40 },
			{ 900, 150, 150, 1, 60, 5, 20, 25, 150 },
			{ 610, 120, 112, 1, 45, 4, 12, 15, 80 },
			{ 620, 120, 114, 1, 45, 4, 12, 15, 80 },
			{ 630, 120, 116, 1, 45, 4, 12, 15, 80 },
			{ 640, 120, 118, 1, 45, 4, 12, 15, 80 },
			{ 650, 120, 120, 1, 45, 4, 12, 15, 80 },
			{ 660, 120, 122, 1, 45, 4, 12, 15, 80 },
			{ 670, 120, 124, 1, 45, 4, 12, 15, 80 },
			{ 680, 120, 126, 1, 45, 4, 12, 15, 80 },
			{ 690, 120, 128, 1, 45, 4, 12, 15, 80 },
			{ 700, 120, 130, 1, 45, 4, 12, 15, 80 },
			{ 450, 220, 85, 2, 35, 4, 15, 5, 80 },
			{ 720, 120, 134, 1, 45, 4, 12, 15, 80 },
			{ 730, 120, 136, 1, 45, 4, 12, 15, 80 },
			{ 740, 120, 138, 1, 45, 4, 12, 15, 80 },
			{ 360, 40, 75, 1, 35, 4, 8, 10, 30 },
			{ 380, 40, 85, 1, 30, 6, 10, 8, 32 },
			{ 300, 40, 80, 3, 25, 4, 10, 0, 30 },
			{ 380, 40, 80, 1, 38, 4, 8, 12, 30 },
			{ 300, 40, 85, 2, 28, 4, 10, 0, 30 },
			{ 330, 40, 80, 2, 28, 6, 12, 5, 32 },
			{ 280, 150, 70, 2, 25, 4, 12, 0, 32 },
			{ 300, 160, 72, 2, 26, 4, 12, 0, 34 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 500, 0, 0, 0, 50, 0, 0, 0, 20 },
			{ 200, 0, 0, 0, 20, 3, 0, 0, 5 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 420, 60, 85, 1, 35, 4, 10, 10, 40 },
			{ 500, 0, 0, 0, 50, 0, 0, 0, 20 },
			{ 1200, 200, 170, 1, 70, 5, 25, 30, 200 }
	};

	static {
		reset();
	}

	/**
	 * @return the base stat row of a unit type
	 */
	public static int[] statsForRole(int type) {
		return TYPE_STATS[type];
	}

	/**
	 * The stats of a base stat row at a level with its equipment (-1 for an empty slot). HP, MP,
	 * attack and defence grow a tenth of their base each level above 1. A weapon adds attack,
	 * counter and evade; an armour defence, HP and evade; an accessory HP, attack, defence and
	 * move (the first stat columns of BagTables).
	 */
	public static int[] effectiveStats(int[] base, int level, int weapon, int armour, int accessory) {
		int[] s = new int[9];
		System.arraycopy(base, 0, s, 0, 9);
		for (int i = 0; i < 5; i++) {
			if (i != 3) {
				s[i] = s[i] * (9 + level) / 10;
			}
		}
		if (weapon >= 0) {
			s[2] += BagTables.weaponStats[weapon][0];
			s[7] += BagTables.weaponStats[weapon][1];
			s[6] += BagTables.weaponStats[weapon][2];
		}
		if (armour >= 0) {
			s[4] += BagTables.armorStats[armour][0];
			s[0] += BagTables.armorStats[armour][1];
			s[6] += BagTables.armorStats[armour][2];
		}
		if (accessory >= 0) {
			s[0] += BagTables.accessoryStats[accessory][0];
			s[2] += BagTables.accessoryStats[accessory][1];
			s[4] += BagTables.accessoryStats[accessory][2];
			s[5] += BagTables.accessoryStats[accessory][3];
		}
		return s;
	}

	/**
	 * Takes the chosen roster positions as the battle party; partyFlags may change afterwards.
	 */
	public static void applyParty() {
		int n = 0;
		for (int i = 0; i < partyFlags.length; i++) {
			n += partyFlags[i] == 1 ? 1 : 0;
		}
		spawnData = new int[n][];
		n = 0;
		for (int i = 0; i < partyFlags.length; i++) {
			if (partyFlags[i] == 1) {
				int[] r = rolesData[i];
				spawnData[n++] = new int[] { r[0], r[1], r[6], r[3], r[4], r[5] };
			}
		}
	}

	public static void clearParty() {
		partyFlags = new int[18];
	}

	/**
	 * @return true once the party holds PARTY_SIZE roles
	 */
	public static boolean partyFull() {
		return assignedTroops() >= troopCapacity();
	}

	/**
	 * Adds joined roles in roster order until the party is full.
	 */
	public static void fillParty() {
		for (int i = 0; i < partyFlags.length && !partyFull(); i++) {
			if (!isRoleLocked(chapter, i)) {
				partyFlags[i] = 1;
			}
		}
	}

	/**
	 * @return true while the role at a roster position has not joined by a chapter
	 */
	public static boolean isRoleLocked(int chapter, int pos) {
		return availableRoles[Math.min(chapter, availableRoles.length - 1)][pos] != 1;
	}

	/**
	 * @return the number of roles joined by now
	 */
	public static int totalTroops() {
		int n = 0;
		for (int i = 0; i < roster.length; i++) {
			n += isRoleLocked(chapter, i) ? 0 : 1;
		}
		return n;
	}

	/**
	 * @return the number of roles chosen for the next battle
	 */
	public static int assignedTroops() {
		int n = 0;
		for (int i = 0; i < partyFlags.length; i++) {
			n += partyFlags[i] == 1 ? 1 : 0;
		}
		return n;
	}

	public static int troopCapacity() {
		return PARTY_SIZE;
	}

	/**
	 * A new campaign from its start: every role at level 1 without equipment, Liu Bang and the
	 * first companions joined, two more roles joining with each chapter, no money and an empty
	 * camp inventory.
	 */
	public static void reset() {
		chapter = 0;
		targetLevel = 0;
		sideMission = 0;
		for (int i = 0; i < roster.length; i++) {
			roster[i] = i;
			rolesData[i] = new int[] { i, 1, TYPE_STATS[i][0], -1, -1, -1, 0 };
			roleStats[i] = new int[] { i, TYPE_STATS[i][0], TYPE_STATS[i][1] };
		}
		for (int c = 0; c < availableRoles.length; c++) {
			for (int i = 0; i < roster.length; i++) {
				availableRoles[c][i] = i < 6 + 2 * c ? 1 : 0;
			}
		}
		missionCleared = new boolean[10];
		clearParty();
		spawnData = new int[0][];
		Money.amount = 0;
		if (Game.scene != null) {
			Game.scene.bag = new Bag();
		}
	}
}
