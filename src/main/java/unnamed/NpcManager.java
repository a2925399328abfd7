/*
 * Holds the units of one battle map and runs them each frame. initialize loads shared images,
 * prepares the static cursor, sets GameState.partyFlags for some maps and keeps the map's spawn
 * tables. loadNpcs reads those tables, so it runs after initialize; it builds the unit array from
 * a text description plus the spawn rows, and setCollisionMap supplies the tile grid. Each update
 * moves units and the cursor, pushes the current target out of blocked tiles, tests per-map win
 * and loss rules and drives the end phase in Game.state 6. A static target component receives
 * keys, touches and actions, and the draw methods paint the map, units row by row, a minimap and
 * an info panel, all offset by Camera.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static fields (cursor, target and the image caches) are shared by every instance and outlive
 * any one of them; the unit array, collision grid and battle result belong to the instance.
 */
public final class NpcManager
{
	/**
	 * After loadNpcs this holds no null slots, or is null when the description was empty. Several
	 * methods read it without a null check, so they need loadNpcs to have produced an array first.
	 */
	public BattleUnit[] npcs = null;

	/**
	 * Created once by initialize and kept across maps. drawMinimap and drawNpcInfo divide its
	 * pixel position by 30 to find the tile under it.
	 */
	public static BattleMap cursor;

	public MapView mapView;

	/**
	 * Applies attacks and skills to the cells of the field.
	 */
	public CombatEffects combat = new CombatEffects();

	/**
	 * Indexed [row][column] over 30-pixel tiles. update treats 1 as blocked and 0 as free, and
	 * takes the column count from row 0, so every row must have the same length.
	 */
	public short[][] collisionMap = null;

	/**
	 * The component that receives keys, touches and actions, and whose position update corrects
	 * against collisionMap. It is static, so every instance shares one target.
	 */
	private static Component target = null;

	/**
	 * Slot tables that live across instances and maps; initialize creates each array once and
	 * empties every slot for each new map.
	 */
	public static Image[] icons;

	public static Sprite[] sprites;

	private static Image faceImage;

	public static Sprite faceSprite;

	public static Sprite uiSprite;

	/**
	 * Set by update's rules or by endBattle; only initialize puts it back to 0.
	 */
	private int outcome = 0;
	/**
	 * Scratch values for update's collision step. They persist between frames but are rewritten
	 * before each use.
	 */
	private int targetX = 0;
	private int targetY = 0;
	private int halfWidth = 0;
	private int halfHeight = 0;
	/**
	 * gridX is computed from a Y position and indexes the first (row) dimension of collisionMap;
	 * gridY comes from an X position and indexes the second.
	 */
	private int gridX = 0;
	private int gridY = 0;
	/**
	 * Rows are read by loadNpcs as id, level, exp and three equipment values.
	 */
	private int[][] spawnData;
	/**
	 * Rows are read by loadNpcs as x, y and direction, at the same row index as spawnData.
	 */
	private int[][] spawnPlaces;

	/**
	 * Images and sprites stay in static fields across calls and are loaded only when null. The
	 * per-map slots are cleared on every call. cursor and mapView are created once and reused.
	 */
	public final void initialize() {
		// A new map starts with no battle result, which lets update's win and loss checks run
		// again.
		this.outcome = 0;
		if (faceImage == null)
			faceImage = ImageLoader.load("/face/bq.png");
		if (faceSprite == null) {
			faceSprite = new Sprite("/face/bq.sprite", faceImage);
		}
		if (uiSprite == null) {
			uiSprite = new Sprite("/ui/sz.sprite", "/ui/sz.png");
		}
		// These four icons are instance fields, so each NpcManager loads them on its first
		// initialize and keeps them.
		if (this.hpIcon == null) {
			this.hpIcon = ImageLoader.load("/restmenu/r_sys_2.png");
			this.mpIcon = ImageLoader.load("/restmenu/r_sys_3.png");
			this.levelIcon = ImageLoader.load("/restmenu/r_sys_4.png");
			this.expIcon = ImageLoader.load("/restmenu/r_sys_1.png");
		}
		if (icons == null)
			icons = new Image[50]; // 如果已经加载过图标，直接复用
		if (sprites == null)
			sprites = new Sprite[60];
		// 清空图片
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		// Together with the loop above, this empties every slot on each call, so nothing from the
		// previous map stays in the reused arrays.
		for (int i = 0; i < icons.length; i++) {
			icons[i] = null;
		}

		if (cursor == null)
			cursor = new BattleMap();
		// enter runs on every call, so a reused cursor is entered again for each new map.
		cursor.enter();

		// Each map starts with cursor as the target that receives input and collision.
		target = cursor;

		// mapView is created and initialized once per NpcManager; later maps reuse it without
		// another initialize.
		if (this.mapView == null) {
			this.mapView = new MapView();
			this.mapView.initialize();
		}

		// Maps not listed here keep whatever partyFlags already held.
		switch (GameState.targetLevel) {
			// Each assigned flag array has 18 entries. Maps 27 to 39 get every flag cleared, and
			// map 40 sets only the first.
			case 0:
				GameState.partyFlags =
						new int[] { 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0,
							1, 0, 0, 0 };
				break;
			case 1:
				GameState.partyFlags =
						new int[] { 1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 1, 1, 0,
							1, 0, 0, 0 };
				break;
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				GameState.partyFlags =
						new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0 };
				break;
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
				GameState.partyFlags =
						new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0 };
				break;
			case 40:
				GameState.partyFlags =
						new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0 };
				break;
			default:
		}
		// spawnData is read only after applyParty has run.
		GameState.applyParty();
		int[][] spawns = GameState.spawnData;
		// partyPlaces needs an entry for every map id in use. Its rows are read by index alongside
		// spawnData in loadNpcs.
		int[][] places = RoleRestrictions.partyPlaces[GameState.targetLevel];
		// The references are kept as they stand after applyParty, and loadNpcs reads both tables
		// later by the same row index.
		this.spawnData = spawns;
		this.spawnPlaces = places;

		System.out.println("当前场景人物 设定: MyData.MAP_ID==" + GameState.targetLevel);
	}

	/**
	 * faceSprite, cursor and the menu icons are not cleared here, so initialize keeps the existing
	 * faceSprite.
	 */
	public static void releaseImages() {
		faceImage = null;
		target = null;
		uiSprite = null;
		icons = null;
		sprites = null;
	}

	/**
	 * cursor must already exist, so initialize has to run first.
	 */
	public final void setCollisionMap(short[][] collisionMap) {
		// update indexes this grid directly, so it has to be set before any update that runs the
		// collision step.
		this.collisionMap = collisionMap;
		// cursor gets the same array, so the cursor and the collision step work on one grid.
		this.cursor.setMapData(collisionMap);
	}

	/**
	 * Any component can take over input this way; update's collision step acts on it only when its
	 * own target field is 0.
	 */
	public static void setTarget(Component target) {
		NpcManager.target = target;
	}

	/**
	 * Type 0 selects cursor and type 1 selects the unit with the matching id. If no id matches, the
	 * target stays unchanged.
	 */
	public final void selectTarget(int type, int id) {
		// Any type other than 0 and 1 leaves the target unchanged. Type 1 reads npcs, so units
		// must be loaded.
		switch (type) {
			case 0:
				target = cursor;
				break;
			case 1:
				// The scan runs from the last slot down, so when two units share an id the later
				// slot is chosen.
				for (int i = this.npcs.length; --i >= 0;)
					if ((this.npcs[i] != null) && (this.npcs[i].unitId == id)) {
						target = this.npcs[i];
						break;
					}
				break;
		}
	}

	/**
	 * Only the matched unit gets startGuard. The backward scan stops at the first hit, and an
	 * unknown id changes nothing.
	 */
	public final void notifyDeath(int id) {
		for (int i = this.npcs.length; --i >= 0;)
			if ((this.npcs[i] != null) && (this.npcs[i].unitId == id)) {
				this.npcs[i].startGuard();
				System.out.println("死亡焦点NPCnumID=" + id);
				return;
			}
	}

	/**
	 * Same backward search as notifyDeath; the action goes to one unit and is logged, and an
	 * unknown id is ignored.
	 */
	public final void sendAction(int numID, byte action) {
		for (int i = this.npcs.length; --i >= 0;)
			if ((this.npcs[i] != null) && (this.npcs[i].unitId == numID)) {
				this.npcs[i].onAction(action);
				System.out.println("objNumID==" + numID + " action== " + action);
				return;
			}
	}

	/**
	 * Reaches only the current target; when releaseImages has cleared it, the action is dropped.
	 */
	public static void sendTargetAction(byte action) {
		if (target != null)
			target.onAction(action);
	}

	/**
	 * Matches roleId rather than unitId and does not stop at a hit, so every unit of that role
	 * gets the action. An objID of -1 reaches none.
	 */
	public final void applyActionByType(byte objID, byte action) {
		switch (objID)
		{
			case -1:
				break;
			default:
				for (int i = 0; i < this.npcs.length; i++)
					if ((this.npcs[i] != null) && (this.npcs[i].roleId == objID)) {
						this.npcs[i].onAction(action);
					}
		}
	}

	/**
	 * c is not read. The scan runs forward, so with duplicate ids the first slot gets the index.
	 */
	public final void setNpcParam(byte c, int id, int param) {
		for (int i = 0; i < this.npcs.length; i++)
			if ((this.npcs[i] != null) && (this.npcs[i].unitId == id)) {
				this.npcs[i].setTargetIndex(param);
				return;
			}
	}

	/**
	 * Only c == 1 changes anything. A unit with visible false is left out of drawNpcsAt,
	 * drawMinimap, getNpcPositions, updateNpcs, findNpcByKind and partyTurnDone's check.
	 */
	public final void setNpcFlag(byte c, byte id, boolean enable) {
		switch (c)
		{
			case 0:
				break;
			case 1:
				for (int i = 0; i < this.npcs.length; i++)
					if ((this.npcs[i] != null) && (this.npcs[i].unitId == id)) {
						this.npcs[i].visible = enable;
						return;
					}
			// When case 1 finds no match, control runs on into default, which only breaks.
			default:
				break;
		}
	}

	/**
	 * row and col are tile indices compared with getTileRow and getTileCol. Returns true only when
	 * a unit was handed to cursor.
	 */
	public final boolean engageNpc(int row, int col) {
		if (this.npcs == null) {
			return false;
		}

		for (int i = 0; i < this.npcs.length; i++) {
			// Units that are already selected are skipped. The first unit on that tile is handed
			// to cursor.
			if (!this.npcs[i].selected) {
				if ((this.npcs[i].getTileRow() == row)
						&& (this.npcs[i].getTileCol() == col)) {
					NpcManager.cursor.setSelectedUnit(this.npcs[i]);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same tile search as engageNpc, but it returns the unit instead of handing it to cursor.
	 * Visibility is not checked, and null means no unselected unit stands there.
	 */
	public final BattleUnit findNpc(int row, int col) {
		if (this.npcs == null) {
			return null;
		}
		for (int i = 0; i < this.npcs.length; i++) {
			if (!this.npcs[i].selected) {
				if ((this.npcs[i].getTileRow() == row)
						&& (this.npcs[i].getTileCol() == col)) {
					return this.npcs[i];
				}
			}
		}
		return null;
	}

	public final BattleUnit findNpcById(int id) {
		if (this.npcs == null) {
			return null;
		}

		// Backward scan, so with duplicate ids the later slot is returned.
		for (int i = this.npcs.length; --i >= 0;)
			if ((this.npcs[i] != null) && (this.npcs[i].unitId == id)) {
				return this.npcs[i];
			}
		return null;
	}

	/**
	 * Row i describes npcs[i], so indices stay aligned with the unit array. Hidden or selected
	 * units get -1 for both values. npcs must be non-null here.
	 */
	public final int[][] getNpcPositions() {
		int[][] positions = new int[this.npcs.length][2];

		for (int i = 0; i < positions.length; i++)
			if (this.npcs[i].visible && !this.npcs[i].selected) {
				positions[i][0] = this.npcs[i].getTileRow();
				positions[i][1] = this.npcs[i].getTileCol();
			} else {
				positions[i][0] = -1;
				positions[i][1] = -1;
			}
		return positions;
	}

	/**
	 * Returns the slot index rather than the unit. When no id matches, -1 is returned and the miss
	 * is logged.
	 */
	public final int indexOfNpc(int id) {
		for (int i = this.npcs.length; --i >= 0;)
			if ((this.npcs[i] != null) && (this.npcs[i].unitId == id)) {
				return i;
			}
		System.out.println("没有找到对应numId=" + id + "的npc");
		return -1;
	}

	/**
	 * Returns the first unit in slot order whose camp equals kind and that is visible, unselected
	 * and not idle, or null when none qualifies.
	 */
	public final BattleUnit findNpcByKind(int kind) {
		BattleUnit npc = null;
		for (int i = 0; i < this.npcs.length; i++) {
			if ((this.npcs[i] != null) && (this.npcs[i].getCamp() == kind)
					&& (this.npcs[i].visible) && (!this.npcs[i].selected)
					&& (!this.npcs[i].isIdle())) {
				npc = this.npcs[i];
				break;
			}
		}
		return npc;
	}

	/**
	 * Only visible, unselected units get their timers advanced; movement is done separately by
	 * update.
	 */
	public final void updateNpcs() {
		if (this.npcs == null) {
			return;
		}
		for (int i = 0; i < this.npcs.length; i++)
			if ((this.npcs[i].visible) && (!this.npcs[i].selected))
				this.npcs[i].updateTimers();
	}

	/**
	 * Touch coordinates go to setPosition of the current target without any Camera offset applied
	 * here.
	 */
	public static void dispatchTouch(int x, int y) {
		if (target != null)
			target.setPosition(x, y);
	}

	/**
	 * True once no camp -1 unit is both visible and not defeated. An empty array also gives true,
	 * a null one false. Selection is not tested here.
	 */
	public final boolean partyTurnDone() {
		if (this.npcs == null) {
			return false;
		}
		for (int i = 0; i < this.npcs.length; i++)
			if ((this.npcs[i].getCamp() == -1) && (this.npcs[i].visible)
					&& (!this.npcs[i].isDefeated())) {
				return false;
			}
		return true;
	}

	/**
	 * Camp 1 counterpart of partyTurnDone, but it skips selected units where that one skips hidden
	 * ones.
	 */
	public final boolean foeTurnDone() {
		if (this.npcs == null) {
			return false;
		}
		for (int i = 0; i < this.npcs.length; i++) {
			if ((this.npcs[i].getCamp() == 1) && (!this.npcs[i].selected)
					&& (!this.npcs[i].isDefeated())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts camp -1 units not marked selected; countPartyAll below counts every camp -1 unit.
	 */
	public final int countParty() {
		int c = 0;
		if (this.npcs == null) {
			return 0;
		}

		for (int i = 0; i < this.npcs.length; i++)
			if ((!this.npcs[i].selected) && (this.npcs[i].getCamp() == -1)) {
				c++;
			}
		return c;
	}

	/**
	 * Counts camp 1 units not marked selected; countFoesAll counts them all.
	 */
	public final int countFoes() {
		int c = 0;
		if (this.npcs == null) {
			return 0;
		}

		for (int i = 0; i < this.npcs.length; i++)
			if ((!this.npcs[i].selected) && (this.npcs[i].getCamp() == 1)) {
				c++;
			}
		return c;
	}

	public final int countPartyAll() {
		int c = 0;
		if (this.npcs == null) {
			return 0;
		}

		for (int i = 0; i < this.npcs.length; i++)
			if (this.npcs[i].getCamp() == -1) {
				c++;
			}
		return c;
	}

	public final int countFoesAll() {
		int c = 0;
		if (this.npcs == null) {
			return 0;
		}

		for (int i = 0; i < this.npcs.length; i++)
			if (this.npcs[i].getCamp() == 1) {
				c++;
			}
		return c;
	}

	/**
	 * Sums getHp over unselected camp 1 units; for example two such units at 40 and 25 HP give 65.
	 */
	public final int sumFoeHp() {
		int total = 0;
		if (this.npcs == null) {
			return 0;
		}

		for (int i = 0; i < this.npcs.length; i++)
			if ((!this.npcs[i].selected) && (this.npcs[i].getCamp() == 1)) {
				total += this.npcs[i].stats.getHp();
			}
		return total;
	}

	/**
	 * Same sum as sumFoeHp, over unselected camp -1 units.
	 */
	public final int sumPartyHp() {
		int total = 0;
		if (this.npcs == null) {
			return 0;
		}

		for (int i = 0; i < this.npcs.length; i++)
			if ((!this.npcs[i].selected) && (this.npcs[i].getCamp() == -1)) {
				total += this.npcs[i].stats.getHp();
			}
		return total;
	}

	/**
	 * The key reaches the current target before key code 48 (Canvas.KEY_NUM0) switches the target
	 * back to cursor.
	 */
	public final void onKeyPressed(int keyState) {
		if (target != null)
			target.onSelect(keyState);
		// Any key other than KEY_NUM0 leaves the target as it is.
		switch (keyState)
		{
			case Canvas.KEY_NUM0:
				target = cursor;
		}
	}

	/**
	 * Unlike onKeyPressed, this calls onKey and never switches the target.
	 */
	public static void dispatchKey(int keyState) {
		if (target != null)
			target.onKey(keyState);
	}

	/**
	 * frames must hold at least two entries; both of the first two are set to -1.
	 */
	public static void clearTarget() {
		if (target != null) {
			target.frames[0] = -1;
			target.frames[1] = -1;
		}
	}

	/**
	 * World position minus the Camera offset gives the screen position. Nothing is drawn before
	 * initialize has created mapView.
	 */
	public final void drawAt(Graphics g, int x, int y) {
		if (this.mapView == null) {
			return;
		}
		this.mapView.paint(g, x - Camera.x, y - Camera.y);
	}

	/**
	 * Draws only visible units whose posY falls in the given 30-pixel row, so callers can
	 * interleave units with map rows. Example: posY 95 gives 95 / 30 = 3, so that unit is drawn
	 * with row 3.
	 */
	public final void drawNpcsAt(Graphics g, int row, int x, int y) {
		if (this.npcs == null) {
			return;
		}

		for (int i = 0; i < this.npcs.length; i++)
			if ((this.npcs[i] != null) && (this.npcs[i].visible)
					&& (this.npcs[i].posY / 30 == row))
				this.npcs[i].render(g, x - Camera.x, y - Camera.y);
	}

	/**
	 * Nothing is drawn until initialize has created cursor; the Camera offset is applied as in
	 * drawAt.
	 */
	public static void drawHero(Graphics g, int x, int y) {
		if (cursor == null) {
			return;
		}
		cursor.paint(g, x - Camera.x, y - Camera.y);
	}

	/**
	 * The minimap is a 53x53 box drawn at 4 pixels per tile and centred on the cursor at offset
	 * (25,26). Clipping is reset to the full 240x320 screen afterwards.
	 */
	public final void drawMinimap(Graphics g, int x, int y) {
		if (this.npcs == null) {
			return;
		}

		// A black border, then a clip to the box, so unit squares beyond its edge are cut off.
		g.setColor(0);
		g.drawRect(x, y, 53, 53);
		g.setClip(x, y, 53, 53);
		// x and y move to the point where the cursor's own tile lands, and originX and originY
		// then step back to the map's top-left corner.
		x += 25;
		y += 26;
		// Gives the cursor's offset in minimap pixels as tile*4 plus a sub-tile part from 0 to 3.
		// Example: pixelX 75 gives 2*4 + (300/30)%4 = 8 + 2 = 10.
		int originX = x - ((NpcManager.cursor.getPixelX() / 30 << 2) + (NpcManager.cursor.getPixelX() << 2) / 30 % 4);
		int originY = y - ((NpcManager.cursor.getPixelY() / 30 << 2) + (NpcManager.cursor.getPixelY() << 2) / 30 % 4);
		// Each visible, unselected unit is a 3x3 square on the 4-pixel grid, leaving a one-pixel
		// gap. Example: tile column 5, row 2 is plotted at originX + 20, originY + 8.
		for (int i = 0; i < this.npcs.length; i++)
			if ((!this.npcs[i].selected) && (this.npcs[i].visible)) {
				// Camp -1 and camp 1 each use one color for idle units and another for the rest;
				// any other camp gets a single color.
				if (this.npcs[i].getCamp() == -1) {
					if (this.npcs[i].isIdle())
						g.setColor(3365248);
					else
						g.setColor(57343);
				} else if (this.npcs[i].getCamp() == 1) {
					if (this.npcs[i].isIdle())
						g.setColor(11023387);
					else
						g.setColor(16740136);
				} else {
					g.setColor(65280);
				}
				// getTileCol is used as the column and getTileRow as the row, matching how drawNpcInfo
				// compares them with the cursor's pixel X and Y.
				g.fillRect(originX + (this.npcs[i].getTileCol() << 2),
						originY + (this.npcs[i].getTileRow() << 2), 3, 3);
			}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Menu icons for drawNpcInfo, loaded by initialize the first time hpIcon is null.
	 */
	private Image hpIcon;
	private Image mpIcon;
	private Image levelIcon;
	private Image expIcon;
	/**
	 * Frames left before the end transition starts. The loss rules set it to 60 and update counts
	 * it down in Game.state 6.
	 */
	private int cooldown = 0;

	/**
	 * The panel is shown only in BattleMap states 0 and 1, while input is enabled and the cursor is
	 * still, and only for the unit on the cursor's tile. Camp -1 shows HP, MP, level and exp, camp 1
	 * shows HP and level, and camp 0 shows HP only.
	 */
	public final void drawNpcInfo(Graphics g, int x, int y) {
		if (this.npcs == null) {
			return;
		}

		if ((BattleMap.state != 0) && (BattleMap.state != 1))
			return;
		if (!NpcManager.cursor.isInputEnabled()) {
			return;
		}

		if (NpcManager.cursor.moving) {
			return;
		}
		// When the cursor is near the left edge, the panel moves 170 pixels right.
		if (NpcManager.cursor.posX < 70) {
			x += 170;
		}

		// The cursor's tile is its pixel position divided by 30; pixel (95, 40) is column 3, row
		// 1. The loop does not stop at a match, so each unselected unit on that tile draws its
		// panel at the same place in turn.
		for (int i = 0; i < this.npcs.length; i++)
			if ((this.npcs[i] != null) && (!this.npcs[i].selected)) {
				if ((this.npcs[i].getTileRow() == NpcManager.cursor.getPixelY() / 30)
						&& (this.npcs[i].getTileCol() == NpcManager.cursor.getPixelX() / 30)) {
					switch (this.npcs[i].getCamp()) {
						case -1:
							g.setColor(355515);
							// The header strip, sized to the font's line height plus 4, holds the
							// name that is drawn after the switch.
							g.fillRect(x - 35, y, 70, Fonts.lineHeight + 4);
							g.setColor(1586250);
							g.drawRect(x - 35 + 1, y + 1, 67, Fonts.lineHeight + 4
									- 3);

							g.setColor(355515);
							g.fillRect(x - 35, y + (Fonts.lineHeight + 5), 70, 30);
							g.setColor(1586250);
							g.drawRect(x - 35 + 1, y + 1 + (Fonts.lineHeight + 5),
									67, 27);

							// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the icon's top-left
							// corner sits 2 pixels inside the box.
							g.drawImage(this.hpIcon, x - 35 + 2, y
									+ (Fonts.lineHeight + 5) + 2, 20);
							Geometry.drawFraction(g,
									GameHud.numSImages,
									GameHud.numSImages[10],
									this.npcs[i].stats.getHp(),
									this.npcs[i].stats.getMaxHp(), x, y
											+ (Fonts.lineHeight + 5) + 14 + 2);
							g.setColor(1793079);
							g.fillRect(x - 30, y + (Fonts.lineHeight + 5) + 16 + 8,
									60, 2);
							g.setColor(2031360);
							// The bar width is hp * 60 / maxHp in whole pixels: 45 of 90 HP gives
							// 30 pixels. getMaxHp must be above 0 for the division.
							g.fillRect(x - 30, y + (Fonts.lineHeight + 5) + 16 + 8,
									this.npcs[i].stats.getHp() * 60
											/ this.npcs[i].stats.getMaxHp(), 2);

							g.setColor(355515);
							g.fillRect(x - 35, y + (Fonts.lineHeight + 5) + 31, 70,
									30);
							g.setColor(1586250);
							g.drawRect(x - 35 + 1, y + 1 + (Fonts.lineHeight + 5)
									+ 31, 67, 27);

							g.drawImage(this.mpIcon, x - 35 + 2, y
									+ (Fonts.lineHeight + 5) + 31 + 2, 20);
							Geometry.drawFraction(g,
									GameHud.numSImages,
									GameHud.numSImages[10],
									this.npcs[i].stats.getMp(),
									this.npcs[i].stats.getMaxMp(), x, y
											+ (Fonts.lineHeight + 5) + 30 + 15 + 2);
							g.setColor(1519440);
							g.fillRect(x - 30, y + (Fonts.lineHeight + 5) + 16 + 8
									+ 31, 60, 2);
							g.setColor(47871);
							// Same 60-pixel rule for MP: 10 of 40 MP gives 15 pixels. getMaxMp
							// must be above 0.
							g.fillRect(x - 30, y + (Fonts.lineHeight + 5) + 16 + 8
									+ 31, this.npcs[i].stats.getMp() * 60
									/ this.npcs[i].stats.getMaxMp(), 2);

							// The third box is 44 pixels tall so it holds the level row and the
							// exp row 14 pixels below it.
							g.setColor(355515);
							g.fillRect(x - 35, y + (Fonts.lineHeight + 5) + 62, 70,
									44);
							g.setColor(1586250);
							g.drawRect(x - 35 + 1, y + 1 + (Fonts.lineHeight + 5)
									+ 62, 67, 41);

							g.drawImage(this.levelIcon, x - 35 + 2, y
									+ (Fonts.lineHeight + 5) + 62 + 2, 20);
							Geometry.drawNumber(g,
									GameHud.digits,
									this.npcs[i].stats.level, x - 35 + 2 + 25, y
											+ (Fonts.lineHeight + 5) + 62 + 2 + 2,
									true);

							g.drawImage(this.expIcon, x - 35 + 2, y
									+ (Fonts.lineHeight + 5) + 62 + 2 + 14, 20);

							Geometry.drawFraction(g,
									GameHud.numSImages,
									GameHud.numSImages[10],
									this.npcs[i].stats.exp,
									this.npcs[i].stats.maxExp, x, y
											+ (Fonts.lineHeight + 5) + 30 + 15 + 2
											+ 16 + 14 + 14);
							g.setColor(1519440);
							g.fillRect(x - 30, y + (Fonts.lineHeight + 5) + 16 + 8
									+ 62 + 14, 60, 2);
							g.setColor(47871);
							// The exp bar follows the same rule, so maxExp must be above 0.
							g.fillRect(x - 30, y + (Fonts.lineHeight + 5) + 16 + 8
									+ 62 + 14, this.npcs[i].stats.exp * 60
									/ this.npcs[i].stats.maxExp, 2);

							break;
						case 0:
							g.setColor(3711042);
							g.fillRect(x - 35, y, 70, Fonts.lineHeight + 4);
							g.setColor(5116952);
							g.drawRect(x - 35 + 1, y + 1, 67, Fonts.lineHeight + 4
									- 3);

							g.setColor(3711042);
							g.fillRect(x - 35, y + (Fonts.lineHeight + 5), 70, 30);
							g.setColor(5116952);
							g.drawRect(x - 35 + 1, y + 1 + (Fonts.lineHeight + 5),
									67, 27);

							g.drawImage(this.hpIcon, x - 35 + 2, y
									+ (Fonts.lineHeight + 5) + 2, 20);
							Geometry.drawFraction(g,
									GameHud.numSImages,
									GameHud.numSImages[10],
									this.npcs[i].stats.getHp(),
									this.npcs[i].stats.getMaxHp(), x, y
											+ (Fonts.lineHeight + 5) + 14 + 2);
							g.setColor(1793079);
							g.fillRect(x - 30, y + (Fonts.lineHeight + 5) + 16 + 8,
									60, 2);
							g.setColor(2031360);
							g.fillRect(x - 30, y + (Fonts.lineHeight + 5) + 16 + 8,
									this.npcs[i].stats.getHp() * 60
											/ this.npcs[i].stats.getMaxHp(), 2);
							break;
						// Camp 1 shows the HP box plus a shorter 18-pixel level box, without MP or
						// exp.
						case 1:
							g.setColor(11146240);
							g.fillRect(x - 35, y, 70, Fonts.lineHeight + 4);
							g.setColor(5116952);
							g.drawRect(x - 35 + 1, y + 1, 67, Fonts.lineHeight + 4
									- 3);

							g.setColor(11146240);
							g.fillRect(x - 35, y + (Fonts.lineHeight + 5), 70, 30);
							g.setColor(5116952);
							g.drawRect(x - 35 + 1, y + 1 + (Fonts.lineHeight + 5),
									67, 27);

							g.drawImage(this.hpIcon, x - 35 + 2, y
									+ (Fonts.lineHeight + 5) + 2, 20);
							Geometry.drawFraction(g,
									GameHud.numSImages,
									GameHud.numSImages[10],
									this.npcs[i].stats.getHp(),
									this.npcs[i].stats.getMaxHp(), x, y
											+ (Fonts.lineHeight + 5) + 14 + 2);
							g.setColor(1793079);
							g.fillRect(x - 30, y + (Fonts.lineHeight + 5) + 16 + 8,
									60, 2);
							g.setColor(2031360);
							g.fillRect(x - 30, y + (Fonts.lineHeight + 5) + 16 + 8,
									this.npcs[i].stats.getHp() * 60
											/ this.npcs[i].stats.getMaxHp(), 2);

							g.setColor(11146240);
							g.fillRect(x - 35, y + (Fonts.lineHeight + 5) + 31, 70,
									18);
							g.setColor(5116952);
							g.drawRect(x - 35 + 1, y + 1 + (Fonts.lineHeight + 5)
									+ 31, 67, 15);

							g.drawImage(this.levelIcon, x - 35 + 2, y
									+ (Fonts.lineHeight + 5) + 31 + 2, 20);
							Geometry.drawNumber(g,
									GameHud.digits,
									this.npcs[i].stats.level, x - 35 + 2 + 25, y
											+ (Fonts.lineHeight + 5) + 31 + 2 + 2,
									true);
							break;
						// Other camps get no boxes; only the color changes before the name is
						// drawn.
						default:
							g.setColor(255);
					}

					g.setColor(-1);
					g.setFont(Fonts.font);
					// The name is drawn for every matched unit whatever its camp. characterNames
					// is indexed by roleId, so each roleId in use needs an entry; anchor 17 is
					// Graphics.TOP | Graphics.HCENTER, which centres the name on x.
					g.drawString(BattleUnit.characterNames[this.npcs[i].roleId],
							x, y + 3, 17);
				}
			}
	}

	/**
	 * When no target is set, -1000 is returned instead of a position; getTargetY does the same.
	 */
	public static int getTargetX()
	{
		return target != null ? target.posX : -1000;
	}

	public static int getTargetY() {
		return target != null ? target.posY : -1000;
	}

	/**
	 * Runs one frame in a fixed order: unit movement, cursor update, collision correction of the
	 * target, win and loss rules, then the end phase. The early return in the end phase comes
	 * after all the other steps.
	 */
	public final void update() {
		if (this.npcs != null) {
			// Only unselected units move; visible is not tested, so hidden units still move.
			for (int i = 0; i < this.npcs.length; i++)
				if ((this.npcs[i] != null) && (!this.npcs[i].selected)) {
					this.npcs[i].updateMovement();
				}
		}

		if (NpcManager.cursor != null) {
			NpcManager.cursor.update();
		}
		// 碰撞处理：把目标推出阻挡格子，在拐角处侧滑绕过
		if ((NpcManager.target.frames[0] != -1)
				&& (NpcManager.target.target == 0)) {
			// Runs only while target.frames[0] is not -1 (clearTarget sets -1 to switch it off)
			// and target.target is 0. Units built by loadNpcs get target 1, so they never enter
			// this block. target must be non-null here because it is read without a check;
			// initialize points it at cursor.
			this.targetX = NpcManager.target.posX;
			this.targetY = NpcManager.target.posY;
			// posX and posY are centres, and the half sizes give the edges: posX 100 with width 20
			// puts the left edge at 90 and the right edge at 110.
			this.halfWidth = (NpcManager.target.width / 2);
			this.halfHeight = (NpcManager.target.height / 2);
			// direction picks the edge to test: 0 the top, 1 the bottom, 2 the left, 3 the right.
			// Each case tests the tile under the middle of that edge first, then each of its two
			// corners, and acts on at most one of these.
			switch (NpcManager.target.direction)
			{
				case 0:
					// Example: posY 70 with halfHeight 12 puts the top edge at 58, in row 1. If
					// that tile is blocked, posY becomes 2 * 30 + 12 = 72 and the top edge rests
					// on the row boundary at 60.
					this.gridX = ((this.targetY - this.halfHeight) / 30);
					this.gridY = (this.targetX / 30);

					if (this.collisionMap[this.gridX][this.gridY] == 1) {
						NpcManager.target.posY = (this.gridX + 1) * 30
								+ this.halfHeight;
						// If the centre is in the left half of its tile (x % 30 below 15) and the
						// tiles to the left in the current row and the row above are both free,
						// the target moves 2 pixels left to slide past the block; otherwise the
						// right side is tried the same way.
						if (this.targetX % 30 < 15) {
							if ((this.gridY - 1 >= 0)
									&& (this.collisionMap[(this.targetY / 30)][(this.gridY - 1)] == 0)
									&& (this.collisionMap[(this.targetY / 30 - 1)][(this.gridY - 1)] == 0))
								NpcManager.target.posX -= 2;
						} else if ((this.gridY + 1 < this.collisionMap[0].length)
								&& (this.collisionMap[(this.targetY / 30)][(this.gridY + 1)] == 0)
								&& (this.collisionMap[(this.targetY / 30 - 1)][(this.gridY + 1)] == 0)) {
							NpcManager.target.posX += 2;
						}
					}
					else if (this.collisionMap[((this.targetY - this.halfHeight) / 30)][((this.targetX - this.halfWidth) / 30)] == 1) {
						// Only the top-left corner touches a blocked tile: the target is pushed
						// down and moved 2 pixels right, away from it; the top-right case below
						// mirrors this.
						NpcManager.target.posY = (this.gridX + 1) * 30
								+ this.halfHeight;
						NpcManager.target.posX += 2;
					} else
					if (this.collisionMap[((this.targetY - this.halfHeight) / 30)][((this.targetX + this.halfWidth) / 30)] == 1) {
						NpcManager.target.posY = (this.gridX + 1) * 30
								+ this.halfHeight;
						NpcManager.target.posX -= 2;
					}
					break;
				case 1:
					this.gridX = ((this.targetY + this.halfHeight) / 30);
					this.gridY = (this.targetX / 30);
					// A bottom edge past the last row counts as blocked. With 10 rows, posY 290
					// and halfHeight 12 give row 302 / 30 = 10, so posY becomes 300 - 12 - 1 = 287
					// and the bottom edge stops at 299, the last pixel of row 9.
					if (this.gridX >= this.collisionMap.length)
						NpcManager.target.posY = (this.gridX * 30
								- this.halfHeight - 1);
					else if (this.collisionMap[this.gridX][this.gridY] == 1) {
						NpcManager.target.posY = (this.gridX * 30
								- this.halfHeight - 1);
						// Slides as in case 0, but the second tile checked is in the row below
						// instead of the row above.
						if (this.targetX % 30 < 15) {
							if ((this.gridY - 1 >= 0)
									&& (this.collisionMap[(this.targetY / 30)][(this.gridY - 1)] == 0)
									&& (this.collisionMap[(this.targetY / 30 + 1)][(this.gridY - 1)] == 0))
								NpcManager.target.posX -= 2;
						} else if ((this.gridY + 1 < this.collisionMap[0].length)
								&& (this.collisionMap[(this.targetY / 30)][(this.gridY + 1)] == 0)
								&& (this.collisionMap[(this.targetY / 30 + 1)][(this.gridY + 1)] == 0)) {
							NpcManager.target.posX += 2;
						}
					}
					else if (this.collisionMap[((this.targetY + this.halfHeight) / 30)][((this.targetX - this.halfWidth) / 30)] == 1) {
						NpcManager.target.posY = (this.gridX * 30
								- this.halfHeight - 1);
						NpcManager.target.posX += 2;
					} else
					if (this.collisionMap[((this.targetY + this.halfHeight) / 30)][((this.targetX + this.halfWidth) / 30)] == 1) {
						NpcManager.target.posY = (this.gridX * 30
								- this.halfHeight - 1);
						NpcManager.target.posX -= 2;
					}
					break;
				case 2:
					this.gridX = (this.targetY / 30);

					this.gridY = ((this.targetX - this.halfWidth) / 30);
					// Example: posX 40 with halfWidth 12 puts the left edge at 28, in column 0. If
					// that tile is blocked, posX becomes 30 + 12 = 42.
					if (this.collisionMap[this.gridX][this.gridY] == 1) {
						NpcManager.target.posX = (this.gridY + 1) * 30
								+ this.halfWidth;
						// Vertical slide: the y position inside the tile picks up or down, as the
						// x position does in cases 0 and 1.
						if (this.targetY % 30 < 15) {
							if ((this.gridX - 1 >= 0)
									&& (this.collisionMap[(this.gridX - 1)][(this.targetX / 30)] == 0)
									&& (this.collisionMap[(this.gridX - 1)][(this.targetX / 30 - 1)] == 0))
								NpcManager.target.posY -= 2;
						} else if ((this.gridX + 1 < this.collisionMap.length)
								&& (this.collisionMap[(this.gridX + 1)][(this.targetX / 30)] == 0)
								&& (this.collisionMap[(this.gridX + 1)][(this.targetX / 30 - 1)] == 0)) {
							NpcManager.target.posY += 2;
						}
					}
					else if (this.collisionMap[((this.targetY - this.halfHeight) / 30)][((this.targetX - this.halfWidth) / 30)] == 1) {
						NpcManager.target.posX = (this.gridY + 1) * 30
								+ this.halfWidth;
						NpcManager.target.posY += 2;
					} else
					if (this.collisionMap[((this.targetY + this.halfHeight) / 30)][((this.targetX - this.halfWidth) / 30)] == 1) {
						NpcManager.target.posX = (this.gridY + 1) * 30
								+ this.halfWidth;
						NpcManager.target.posY -= 2;
					}
					break;
				case 3:
					this.gridX = (this.targetY / 30);
					this.gridY = ((this.targetX + this.halfWidth) / 30);
					// A right edge past the last column counts as blocked, as the bottom edge does
					// in case 1.
					if (this.gridY >= this.collisionMap[0].length)
						NpcManager.target.posX = (this.gridY * 30
								- this.halfWidth - 1);
					else if (this.collisionMap[this.gridX][this.gridY] == 1) {
						NpcManager.target.posX = (this.gridY * 30
								- this.halfWidth - 1);
						if (this.targetY % 30 < 15) {
							if ((this.gridX - 1 >= 0)
									&& (this.collisionMap[(this.gridX - 1)][(this.targetX / 30)] == 0)
									&& (this.collisionMap[(this.gridX - 1)][(this.targetX / 30 + 1)] == 0))
								NpcManager.target.posY -= 2;
						} else if ((this.gridX + 1 < this.collisionMap.length)
								&& (this.collisionMap[(this.gridX + 1)][(this.targetX / 30)] == 0)
								&& (this.collisionMap[(this.gridX + 1)][(this.targetX / 30 + 1)] == 0)) {
							NpcManager.target.posY += 2;
						}
					}
					else if (this.collisionMap[((this.targetY - this.halfHeight) / 30)][((this.targetX + this.halfWidth) / 30)] == 1) {
						NpcManager.target.posX = (this.gridY * 30
								- this.halfWidth - 1);
						NpcManager.target.posY += 2;
					} else
					if (this.collisionMap[((this.targetY + this.halfHeight) / 30)][((this.targetX + this.halfWidth) / 30)] == 1) {
						NpcManager.target.posX = (this.gridY * 30
								- this.halfWidth - 1);
						NpcManager.target.posY -= 2;
					}
					break;
			}

		}
		// outcome is 0 while the battle runs, 1 after a win and -1 after a loss. Once it leaves 0,
		// these checks stop until initialize resets it.
		if ((this.outcome == 0) && (Game.state == 0)) {
			// 胜利条件
			boolean show = false;
			if (Game.state == 0) {
				// Most maps win once a unit of one roleId is marked selected, for example roleId
				// 43 on map 0. Maps 13, 14, 17 and 18 also win when getTurnsLeft reaches 0, and
				// maps 13, 14, 16, 17 and 18 once no unselected camp 1 unit remains. Other maps
				// cannot win through these rules; endBattle can still end them.
				switch (GameState.targetLevel) {
					// The break inside the loop leaves only the loop; the case's own break follows
					// it. A win starts transition 2 at once and leaves cooldown untouched.
					case 0:
						if (this.npcs != null)
							for (int i = 0; i < this.npcs.length; i++)
								if ((this.npcs[i] != null)
										&& (this.npcs[i].selected)
										&& (this.npcs[i].roleId == 43)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
						break;
					case 1:
						if (this.npcs != null)
							for (int i = 0; i < this.npcs.length; i++)
								if ((this.npcs[i] != null)
										&& (this.npcs[i].selected)
										&& (this.npcs[i].roleId == 45)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
						break;
					case 2:
						if (this.npcs != null)
							for (int i = 0; i < this.npcs.length; i++)
								if ((this.npcs[i] != null)
										&& (this.npcs[i].selected)
										&& (this.npcs[i].roleId == 46)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
						break;
					case 3:
						if (this.npcs != null)
							for (int i = 0; i < this.npcs.length; i++)
								if ((this.npcs[i] != null)
										&& (this.npcs[i].selected)
										&& (this.npcs[i].roleId == 47)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
						break;
					case 4:
						if (this.npcs != null)
							for (int i = 0; i < this.npcs.length; i++)
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 40)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
						break;
					case 5:
						if (this.npcs != null)
							for (int i = 0; i < this.npcs.length; i++)
								if ((this.npcs[i] != null)
										&& (this.npcs[i].selected)
										&& (this.npcs[i].roleId == 48)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
						break;
					case 6:
						if (this.npcs != null)
							for (int i = 0; i < this.npcs.length; i++)
								if ((this.npcs[i] != null)
										&& (this.npcs[i].selected)
										&& (this.npcs[i].roleId == 22)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
						break;
					case 11:
						if (this.npcs != null)
							for (int i = 0; i < this.npcs.length; i++)
								if ((this.npcs[i] != null)
										&& (this.npcs[i].selected)
										&& (this.npcs[i].roleId == 41)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
						break;
					case 12:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 42)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
							}
						}
						break;
					case 13:
						if (this.npcs != null) {
							// This break leaves the switch, so the camp 1 scan is skipped once the
							// turns have run out.
							if (NpcManager.cursor.getTurnsLeft() == 0) {
								ScreenEffects.setTrans(2);
								show = true;
								break;
							}
							// allyAlive becomes true for any unselected camp 1 unit; when none is
							// left, the map is won.
							boolean allyAlive = false;
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].getCamp() == 1) && (!this.npcs[i].selected)) {
									allyAlive = true;
									break;
								}
							}
							if (!allyAlive) {
								ScreenEffects.setTrans(2);
								show = true;
							}
						}
						break;
					case 14:
						if (this.npcs != null) {
							if (NpcManager.cursor.getTurnsLeft() == 0) {
								ScreenEffects.setTrans(2);
								show = true;
								break;
							}
							boolean allyAlive = false;
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].getCamp() == 1) && (!this.npcs[i].selected)) {
									allyAlive = true;
									break;
								}
							}
							if (!allyAlive) {
								ScreenEffects.setTrans(2);
								show = true;
							}
						}
						break;
					case 15:
						if (this.npcs != null)
							for (int i = 0; i < this.npcs.length; i++)
								if ((this.npcs[i] != null)
										&& (this.npcs[i].selected)
										&& (this.npcs[i].roleId == 51)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
						break;
					case 16:
						if (this.npcs != null) {
							boolean allyAlive = false;
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].getCamp() == 1) && (!this.npcs[i].selected)) {
									allyAlive = true;
									break;
								}
							}
							if (!allyAlive) {
								ScreenEffects.setTrans(2);
								show = true;
							}
						}
						break;
					case 17:
						if (this.npcs != null) {
							if (NpcManager.cursor.getTurnsLeft() == 0) {
								ScreenEffects.setTrans(2);
								show = true;
								break;
							}
							boolean allyAlive = false;
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].getCamp() == 1) && (!this.npcs[i].selected)) {
									allyAlive = true;
									break;
								}
							}
							if (!allyAlive) {
								ScreenEffects.setTrans(2);
								show = true;
							}
						}
						break;
					case 18:
						if (this.npcs != null) {
							if (NpcManager.cursor.getTurnsLeft() == 0) {
								ScreenEffects.setTrans(2);
								show = true;
								break;
							}
							boolean allyAlive = false;
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].getCamp() == 1) && (!this.npcs[i].selected)) {
									allyAlive = true;
									break;
								}
							}
							if (!allyAlive) {
								ScreenEffects.setTrans(2);
								show = true;
							}
						}
						break;
					case 19:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 56)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
							}
						}
						break;
					case 20:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 56)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
							}
						}
						break;
					case 26:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 41)) {
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
							}
						}
						break;
				}
			}
			if (show) {
				// The win or loss result is recorded once. Setting Game.state 6 makes this branch
				// stop running and starts the end phase.
				this.outcome = 1;
				Game.state = 6;
			}
			else {
				// 失败条件
				show = false;
				// Most maps lose when roleId 0 is marked selected; map 5 uses roleId 1, map 2
				// roleId 0 or 15, and maps 13 and 17 roleId 0 or 57. Maps 0 to 6, 9 to 12, 15, 16,
				// 19, 20 and 26 also lose when getTurnsLeft drops below 0. A loss shows a message
				// and sets cooldown to 60, so the end phase waits 60 frames before starting
				// transition 2.
				switch (GameState.targetLevel) {
					case 0:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
							if (!show && NpcManager.cursor.getTurnsLeft() < 0) {
								// The day rule is tested only when no roleId rule fired, so a
								// single message is shown per loss.
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
						}
						break;
					case 1:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
							if (!show && NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
						}
						break;
					case 2:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && ((this.npcs[i].roleId == 0) || (this.npcs[i].roleId == 15))) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
							if (!show && NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
						}
						break;
					case 3:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
							if (!show && NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
						}
						break;
					case 4:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
							if (!show && NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
						}
						break;
					case 5:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 1)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
							if (!show && NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
						}
						break;
					case 6:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
							if (!show && NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
						}
						break;
					case 9:
						for (int i = 0; i < this.npcs.length; i++) {
							if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
								GameHud.showMessage("英雄阵亡", false);
								cooldown = 60;
								show = true;
								break;
							}
						}
						if (!show && NpcManager.cursor.getTurnsLeft() < 0) {
							GameHud.showMessage("剩余天数为0", false);
							cooldown = 60;
							show = true;
							break;
						}
						break;
					case 10:
						for (int i = 0; i < this.npcs.length; i++) {
							if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
								GameHud.showMessage("英雄阵亡", false);
								cooldown = 60;
								show = true;
								break;
							}
						}
						if (!show && NpcManager.cursor.getTurnsLeft() < 0) {
							GameHud.showMessage("剩余天数为0", false);
							cooldown = 60;
							show = true;
							break;
						}
						break;
					case 11:
						if (this.npcs != null) {
							// Maps 11, 12, 15, 16, 19, 20 and 26 test the day rule before the
							// roleId rule, so when both hold, the day message is the one shown.
							if (NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
						}
						break;
					case 12:
						if (this.npcs != null) {
							if (NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
						}
						break;
					case 13:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && ((this.npcs[i].roleId == 57) || (this.npcs[i].roleId == 0))) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
						}
						break;
					case 14:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
						}
						break;
					case 15:
						if (this.npcs != null) {
							if (NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
						}
						break;
					case 16:
						if (this.npcs != null) {
							if (NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
						}
						break;
					case 17:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && ((this.npcs[i].roleId == 57) || (this.npcs[i].roleId == 0))) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
						}
						break;
					case 18:
						if (this.npcs != null) {
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
						}
						break;
					case 19:
						if (this.npcs != null) {
							if (NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
						}
						break;
					case 20:
						if (this.npcs != null) {
							if (NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									GameHud.showMessage("英雄阵亡", false);
									cooldown = 60;
									show = true;
									break;
								}
							}
						}
						break;
					case 26:
						if (this.npcs != null) {
							if (NpcManager.cursor.getTurnsLeft() < 0) {
								GameHud.showMessage("剩余天数为0", false);
								cooldown = 60;
								show = true;
								break;
							}
							for (int i = 0; i < this.npcs.length; i++) {
								if ((this.npcs[i] != null) && (this.npcs[i].selected) && (this.npcs[i].roleId == 0)) {
									// On map 26 a lost roleId 0 shows no message and starts
									// transition 2 at once instead of setting cooldown.
									ScreenEffects.setTrans(2);
									show = true;
									break;
								}
							}
						}
						break;
				}
				if (show) {
					this.outcome = -1;
					Game.state = 6;
				}
			}
		}

		// Game.state 6 is the end phase. While cooldown is above zero, each frame only counts down,
		// and reaching 0 starts the transition. After the transition ends, the message box gets
		// action 5 for a loss or 4 for a win, and transition 0 is set.
		if (Game.state == 6) {
			if (this.cooldown > 0) {
				this.cooldown -= 1;
				if (this.cooldown == 0) {
					ScreenEffects.setTrans(2);
				}
				// Returning here keeps the transition check below from running on the frame the
				// countdown ends.
				return;
			}
			// Waits until the transition started by the rules, endBattle or the countdown has
			// finished.
			if (!ScreenEffects.isTransing()) {
				if (this.outcome == -1)
					NpcManager.cursor.transition.setState((byte) 5);
				else if (this.outcome == 1) {
					// Only a win clears GameHud's animation effects before its state change.
					GameHud.clearAnimEffects();
					NpcManager.cursor.transition.setState((byte) 4);
				}
				ScreenEffects.setTrans(0);
			}
		}
	}

	/**
	 * Ends the battle as the win and loss rules do, for a map whose script decides it: the curtain
	 * closes and the victory or the defeat screen follows.
	 */
	public final void endBattle(boolean won) {
		// Changing outcome and Game.state stops update's win and loss rules from running again.
		// cooldown is not set, so the end phase waits only for this transition.
		this.outcome = won ? 1 : -1;
		Game.state = 6;
		ScreenEffects.setTrans(2);
	}

	/**
	 * Each non-empty CRLF-separated line is "id|kind|level|x|y|direction|aiMode|sightRange". The id
	 * goes to unitId and the kind to roleId. The array has one slot per line plus one per spawnData
	 * row, and spawned units always follow the file units.
	 */
	public final void loadNpcs(String str) {
		// A null, empty or literal "null" description leaves the map with no units, and spawnData
		// is ignored as well.
		if (str == null) {
			this.npcs = null;
			return;
		}
		if ((str.equals("null")) || (str.equals(""))) {
			this.npcs = null;
			return;
		}

		// The whole text is trimmed before splitting on CRLF, so surrounding whitespace does not
		// create extra lines at either end.
		String[] vars = ResourceReader.split(str.trim(), "\r\n");

		int spawnCount = 0;
		if (this.spawnData != null) {
			spawnCount = this.spawnData.length;
		}

		// Example: 4 description lines and 3 spawnData rows give 7 slots, with spawned units in
		// slots 4 to 6 before compaction.
		this.npcs = new BattleUnit[vars.length + spawnCount];

		for (int i = 0; i < vars.length; i++) {
			String[] params = ResourceReader.split(vars[i].trim(), "|");
			// Only the first field is read for an id of -1; every other line needs all eight
			// fields. Integer.parseInt throws NumberFormatException on a field that is not an
			// integer, and that exception is not caught here.
			int referenceId = Integer.parseInt(params[0].trim());

			// An id of -1 keeps its slot null until the slots left null are dropped below.
			if (referenceId == -1) {
				this.npcs[i] = null;
			} else {
				this.npcs[i] = new BattleUnit();
				this.npcs[i].unitId = Integer.parseInt(params[0].trim());
				this.npcs[i].roleId = Integer.parseInt(params[1].trim());
				this.npcs[i].target = 1;

				this.npcs[i].stats.level = Integer.parseInt(params[2].trim());

				this.npcs[i].posX = Integer.parseInt(params[3].trim());
				this.npcs[i].posY = Integer.parseInt(params[4].trim());
				this.npcs[i].direction = Integer.parseInt(params[5].trim());

				// Roles 51 and 57 join camp 0 and every other unit from the description joins camp
				// 1; spawned units below join camp -1.
				if ((this.npcs[i].roleId == 51) || (this.npcs[i].roleId == 57))
					this.npcs[i].setCamp(0);
				else {
					this.npcs[i].setCamp(1);
				}

				this.npcs[i].stats.aiMode = Integer.parseInt(params[6].trim());
				this.npcs[i].stats.sightRange = Integer.parseInt(params[7].trim());

				// initialize runs once every parsed value is in place.
				this.npcs[i].initialize();
			}
		}

		if (spawnCount != 0) {
			// 先放入本地图固定出场的角色，再用其余角色补齐空位
			int[] points = new int[spawnCount];
			// Example: spawnData ids {5,8,9} with partyLeads entry {8}. points starts as
			// {8,-1,-1}, 8 is struck from npcIds leaving {5,-1,9}, and the gaps fill in order to
			// give {8,5,9}.
			int[] npcIds = new int[spawnCount];
			for (int i = 0; i < spawnCount; i++) {
				npcIds[i] = this.spawnData[i][0];
			}
			for (int i = 0; i < spawnCount; i++) {
				points[i] = -1;
			}
			// partyLeads holds the role ids that take the first spawn slots, in order. A null
			// entry leaves every slot to the fill step.
			byte[] groupData = RoleRestrictions.partyLeads[GameState.targetLevel];
			if (groupData != null) {
				// partyLeads for this map must have no more entries than spawnData has rows,
				// because points has exactly that length.
				for (int i = 0; i < groupData.length; i++) {
					points[i] = groupData[i];
				}
			}
			if (groupData != null) {
				// Each lead strikes at most one matching id, so a role listed twice in spawnData
				// keeps its second copy for the fill step.
				for (int i = 0; i < groupData.length; i++) {
					for (int j = 0; j < npcIds.length; j++) {
						if (groupData[i] == npcIds[j]) {
							npcIds[j] = -1;
							break;
						}
					}

				}

			}

			// Gaps take the remaining ids in spawnData order. A lead id that spawnData lacks
			// strikes nothing, so its slot matches no row and one spawnData id is never placed:
			// spawnData {5,8} with lead {7} gives points {7,5}, and 8 is not spawned.
			for (int i = 0; i < points.length; i++)
				if (points[i] == -1) {
					for (int j = 0; j < npcIds.length; j++) {
						if (npcIds[j] != -1) {
							points[i] = npcIds[j];
							npcIds[j] = -1;
							break;
						}
					}
				}
			// Spawned units go after every description line, -1 lines included, so slot i of
			// points maps to npcs[vars.length + i].
			int baseIndex = vars.length;

			// Each slot takes the first spawnData row whose id matches. If no row matches, the
			// slot stays null until it is dropped below. Position and direction come from the
			// same row index in spawnPlaces, so the two tables must stay row-aligned.
			for (int i = 0; i < spawnCount; i++)
				for (int j = 0; j < this.spawnData.length; j++)
					if (this.spawnData[j][0] == points[i]) {
						this.npcs[(i + baseIndex)] = new BattleUnit();
						// Spawned units get unitIds 70, 71 and so on by slot; a description id in
						// that range would share an id with one of them in the unitId lookups.
						this.npcs[(i + baseIndex)].unitId = (70 + i);
						// roleId takes the spawnData id, so the roleId-based rules in update see
						// the spawned role. When spawnData holds the same id twice, both slots
						// take the first such row's stats and place.
						this.npcs[(i + baseIndex)].roleId = this.spawnData[j][0];
						this.npcs[(i + baseIndex)].target = 1;

						this.npcs[(i + baseIndex)].stats.level = this.spawnData[j][1];
						this.npcs[(i + baseIndex)].stats.exp = this.spawnData[j][2];

						// Equipment values are narrowed to byte, so values outside -128 to 127
						// wrap.
						this.npcs[(i + baseIndex)].stats.equipment[0] = (byte) this.spawnData[j][3];
						this.npcs[(i + baseIndex)].stats.equipment[1] = (byte) this.spawnData[j][4];
						this.npcs[(i + baseIndex)].stats.equipment[2] = (byte) this.spawnData[j][5];

						this.npcs[(i + baseIndex)].posX = this.spawnPlaces[j][0];
						this.npcs[(i + baseIndex)].posY = this.spawnPlaces[j][1];
						this.npcs[(i + baseIndex)].direction = this.spawnPlaces[j][2];

						this.npcs[(i + baseIndex)].setCamp(-1);
						// A failing initialize is logged and the unit stays in the array with the
						// fields set above.
						try {
							this.npcs[(i + baseIndex)].initialize();
						}
						catch (Exception e) {
							System.out.println("初始化NPC ID=" + this.npcs[(i + baseIndex)].roleId + "出错");
						}
						break;
					}
		}

		// The slots left null are dropped, so the loops that read getCamp, selected or visible
		// directly find a unit in every slot.
		int count = 0;
		// Compaction keeps order: [A, null, B] gives count 2 and a new array [A, B].
		for (int i = 0; i < this.npcs.length; i++)
			if (this.npcs[i] != null)
				this.npcs[count++] = this.npcs[i];
		BattleUnit[] loaded = new BattleUnit[count];
		System.arraycopy(this.npcs, 0, loaded, 0, count);
		this.npcs = loaded;

		System.out.println("当前NPC载入完毕,数量=" + this.npcs.length);
	}
}
