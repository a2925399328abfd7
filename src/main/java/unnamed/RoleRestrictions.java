package unnamed;

/**
 * Which roles a battle needs and where a battle's party stands.
 */
public final class RoleRestrictions {

	/**
	 * Roster positions that must go to a battle: rows 0..10 the chapters, 11..20 the side
	 * missions. Liu Bang (position 0) leads every one.
	 */
	public static int[][] requiredRoles = new int[21][];

	static {
		for (int i = 0; i < requiredRoles.length; i++) {
			requiredRoles[i] = new int[] { 0 };
		}
	}

	/**
	 * @return true when a roster position must go to the battle of a row
	 */
	public static boolean isRequired(int row, int pos) {
		for (int i = 0; i < requiredRoles[row].length; i++) {
			if (requiredRoles[row][i] == pos) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Where the party of each battle stands: [battle id][row of GameState.spawnData] = {x, y,
	 * facing} in pixels. Seven rows, the largest party (battle 1).
	 */
	public static int[][][] partyPlaces = new int[41][][];

	/**
	 * Role kinds each battle lists first in its party; null keeps the party's order.
	 */
	public static byte[][] partyLeads = new byte[41][];

	static {
		// most maps: the party at the bottom, facing up
		int[][] bottom = { { 90, 300, 0 }, { 120, 300, 0 }, { 150, 300, 0 }, { 180, 300, 0 }, { 90, 330, 0 },
				{ 120, 330, 0 }, { 150, 330, 0 } };
		for (int i = 0; i < partyPlaces.length; i++) {
			partyPlaces[i] = bottom;
		}
		partyPlaces[4] = new int[][] { { 180, 0, 1 }, { 210, 0, 1 }, { 240, 0, 1 }, { 270, 0, 1 }, { 180, 30, 1 },
				{ 210, 30, 1 }, { 240, 30, 1 } };
		partyPlaces[5] = new int[][] { { 90, 0, 1 }, { 120, 0, 1 }, { 150, 0, 1 }, { 180, 0, 1 }, { 90, 30, 1 },
				{ 120, 30, 1 }, { 150, 30, 1 } };
		partyPlaces[6] = new int[][] { { 30, 30, 3 }, { 60, 30, 3 }, { 30, 60, 3 }, { 60, 60, 3 }, { 30, 90, 3 },
				{ 60, 90, 3 }, { 90, 60, 3 } };
		// the lessons start on the tile the cursor starts on
		int[][] lessonStarts = { { 210, 210 }, { 210, 210 }, { 180, 180 }, { 120, 240 }, { 90, 210 }, { 150, 240 } };
		for (int i = 0; i < lessonStarts.length; i++) {
			partyPlaces[21 + i] = new int[][] { { lessonStarts[i][0], lessonStarts[i][1], 0 }, { 90, 300, 0 },
					{ 120, 300, 0 }, { 150, 300, 0 }, { 180, 300, 0 }, { 90, 330, 0 }, { 120, 330, 0 } };
		}
	}
}
