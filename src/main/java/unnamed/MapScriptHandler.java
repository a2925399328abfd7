/*
 * Handles map-level scripting for the current chapter. checkScriptTriggers scans the battle field
 * for units of camp -1 and fires a numbered battle script the first time a unit crosses a
 * chapter-specific coordinate. A one-shot flag on this instance guards each trigger.
 * drawPlaceBanner slides a place-name banner in or out at the top right of the screen, once per
 * call. handleKeyCode starts a LoadingScreen load whose scene depends on a code value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapScriptHandler {
	private boolean triggeredStart = false;
	private boolean triggeredNpc4 = false;
	private boolean triggeredNpc5 = false;

	public static boolean scriptPaused = false;

	private boolean triggeredNpc6Near = false;
	private boolean triggeredNpc6Far = false;
	public static byte zoneIdA = 35;
	/**
	 * Each zone pairs an ID byte with a list of two-byte cells.
	 */
	public static byte[][] zoneCellsA = { new byte[]{12, 6},
			new byte[]{13, 6}, new byte[]{14, 5}, new byte[]{15, 4},
			new byte[]{16, 6} };
	public static byte zoneIdB = 35;
	public static byte[][] zoneCellsB = { new byte[]{12, 12},
			new byte[]{13, 9}, new byte[]{14, 10}, new byte[]{14, 11},
			new byte[]{15, 14}, new byte[]{15, 15}, new byte[]{16, 12} };
	public static byte zoneIdC = 35;
	public static byte[][] zoneCellsC = { new byte[]{17, 8},
			new byte[]{18, 7}, new byte[]{19, 8}, new byte[]{20, 7},
			new byte[]{21, 7} };

	public static byte zoneIdD = 35;
	public static byte[][] zoneCellsD = { new byte[]{17, 11},
			new byte[]{18, 13}, new byte[]{19, 11}, new byte[]{20, 12},
			new byte[]{21, 12} };
	public static byte zoneIdE = -1;

	public static byte[][] zoneCellsE = { new byte[]{18, 9} };
	public static byte zoneIdF = -1;
	public static byte[][] zoneCellsF = { new byte[]{5, 14} };
	public static byte zoneIdG = -1;
	public static byte[][] zoneCellsG = { new byte[]{9, 17} };
	public static byte zoneIdH = -1;
	public static byte[][] zoneCellsH = { new byte[]{19, 20} };
	public static byte zoneIdI = 27;
	public static byte[][] zoneCellsI = { new byte[]{19, 20} };
	public static byte zoneIdJ = -1;
	public static byte[][] zoneCellsJ = { new byte[]{19, 11} };
	public static byte zoneIdK = -1;
	public static byte[][] zoneCellsK = { new byte[]{19, 2} };
	public static byte zoneIdL = -1;
	public static byte[][] zoneCellsL = { new byte[]{8, 4} };
	public static byte zoneIdM = -1;
	public static byte[][] zoneCellsM = { new byte[]{15, 10} };
	public static byte zoneIdN = -1;
	public static byte[][] zoneCellsN = { new byte[]{8, 18} };
	public static byte zoneIdO = -1;
	public static byte[][] zoneCellsO = { new byte[]{4, 20},
			new byte[]{4, 21}, new byte[]{4, 22} };
	public static byte zoneIdP = -1;
	public static byte[][] zoneCellsP = { new byte[]{12, 17} };
	public static byte zoneIdQ = -1;
	public static byte[][] zoneCellsQ = { new byte[]{17, 12} };
	public static byte zoneIdR = -1;
	public static byte[][] zoneCellsR = { new byte[]{23, 7} };
	public static byte zoneIdS = -1;
	public static byte[][] zoneCellsS = {
			new byte[]{17, 2},
			new byte[]{22, 9} };
	public static byte zoneIdT = -1;
	public static byte[][] zoneCellsT = { new byte[]{12, 3} };
	public static byte zoneIdU = -1;
	public static byte[][] zoneCellsU = { new byte[]{13, 22} };
	public static byte zoneIdV = -1;
	public static byte[][] zoneCellsV = { new byte[]{21, 12} };
	public static byte zoneIdW = -1;
	public static byte[][] zoneCellsW = { new byte[]{6, 8} };
	/**
	 * Looked up by index when drawing the banner; several indices share the same name.
	 */
	private static String[] placeNames = new String[]{"临安城-郊外", "宣德殿",
			"临安城-郊外", "宣德殿", "临安城-北门", "临安城-东门", "临安城-南门", "临安城-西门",
			"临安城-北门", "龙湛台-练功房", "临安城-集市", "临安城-东门", "临安城-西门",
			"临安城-南门", "临安城-北门", "临安城-皇城", "临安城-居民区", "沧山溶洞-天狼",
			"沧山溶洞-百冠", "沧山溶洞-中枢", "沧山溶洞-千鹤", "湛台-练功房",
			"龙湛台-议事堂", "龙湛台-天枢居", "宣德殿", "临安城-聚宝阁", "宋军营寨-环庆帅帐前",
			"环庆帅帐内", "无", "无", "五丈原-诸葛武侯墓", "五丈原-古墓小径",
			"五丈原北面-葫芦沟", "五丈原南面-燕子窝", "五丈原西面-棋盘山", "五丈原东面-斜谷",
			"诸葛武侯墓-生门", "诸葛武侯墓-休门", "诸葛武侯墓-伤门", "诸葛武侯墓-杜门",
			"诸葛武侯墓-开门", "诸葛武侯墓-死门", "诸葛武侯墓-惊门", "诸葛武侯墓-景门",
			"金军营寨-仓库", "金军营寨-正营", "宋军大营", "无", "无", "无", "天回镇",
			"五丈原西面-棋盘山", "天回镇", "宋军大营-入口", "宋军大营-点将营", "宋军大营-营中",
			"金军大营", "金军大营-完颜帐", "宣德殿", "临安城-北门", "临安城-东门",
			"临安城-西门", "临安城-南门", "临安城-北门", "南雁山", "清风洞-百鸟",
			"清风洞-雁形", "清风洞-玄襄", "清风洞-伏地", "清风洞-车悬", "玄山-离域",
			"玄山-乾域", "玄山-坤域", "玄山-坎域", "玄山-兑域", "玄山-巽域",
			"玄山-艮域", "玄山-震域", "云塔小径", "云塔-风", "云塔-雾",
			"云塔-雨", "云塔-冰", "无", "无", "云塔-天门", "炼狱小径",
			"五行炼狱-金炼狱", "五行炼狱-木炼狱", "五行炼狱-水炼狱", "五行炼狱-火炼狱",
			"五行炼狱-土炼狱", "无", "无", "无", "无", "无", "无", "无", "无",
			"无", "无" };
	private int[][] routeTable;
	private int scrollOffset = 0;

	private int activeMode = -1;

	/**
	 * Not drawn at all while GameSettings reports an active script, so the offset freezes until it
	 * ends.
	 */
	public final void drawPlaceBanner(Graphics graphics) {
		// no banner while a script runs
		if (GameSettings.isActive())
			return;
		switch (activeMode) {
		case -1:
			// With mode -1 the banner retracts 10 pixels per call down to 0, for example 25, 15,
			// 5, 0.
			if ((scrollOffset -= 10) < 0)
				scrollOffset = 0;
			break;

		// 其他地图
		default:
			// 若果总的序列号不在区域类型总数中则返回
			if (activeMode < 0
					|| activeMode >= ((Object[]) null).length) {
				break;
			}
			// 区域序号不在地名表范围内则返回
			if (((int[]) null)[11] < 0 || ((int[]) null)[11] >= placeNames.length)
				break;
			// 设置绘图偏移量
			scrollOffset += 10;
			if (scrollOffset > Fonts.font.stringWidth(placeNames[((int[]) null)[11]]))
				scrollOffset = Fonts.font
						.stringWidth(placeNames[((int[]) null)[11]]);
			// 将当前绘图颜色设为黑
			graphics.setColor(0);
			// 绘制区域信息背景
			graphics.fillRect(240 - scrollOffset, 0, Fonts.font
					.stringWidth(placeNames[((int[]) null)[11]]),
					Fonts.lineHeight + 2);

			// 将当前绘图颜色设为白
			graphics.setColor(-1);
			graphics.setFont(Fonts.font);
			// Anchor 17 is TOP|HCENTER, so the text is centred on the box: x = 240 + 30 - 60 = 210
			// in the example above.
			graphics.drawString(placeNames[((int[]) null)[11]], 240
					+ Fonts.font.stringWidth(placeNames[((int[]) null)[11]]) / 2
					- scrollOffset, 0, 17);
		}
	}

	public final void checkScriptTriggers() {
		// Only chapters 1, 4, 5 and 6 have triggers. Each trigger returns right after firing, so
		// at most one script starts per call.
		switch (GameState.chapter)
		{
		case 1: {
			// 遍历当前玩家和敌人
			for (int index = 0; index < Game.scene.battle.field.npcs.length; index++) {
				BattleUnit unit;
				// 如果玩家或敌人存活
				if ((unit = Game.scene.battle.field.npcs[index]) == null
						|| unit.selected)
					continue;
				// 只处理阵营为-1的单位
				if (unit.getCamp() != -1)
					continue;

				// Chapter 1 fires script 1 when a unit is at or above y 240.
				if (unit.posY <= 240 && !triggeredStart) {
					triggeredStart = true;

					Game.scene.battle.script.trigger(1);
					System.out.println("启动脚本");
					return;

				}
			}
			break;
		}

		case 4: {
			// 遍历当前玩家和敌人
			for (int index = 0; index < Game.scene.battle.field.npcs.length; index++) {
				BattleUnit unit;
				// 如果玩家或敌人存活
				if ((unit = Game.scene.battle.field.npcs[index]) == null
						|| unit.selected)
					continue;
				// 只处理阵营为-1的单位
				if (unit.getCamp() != -1)
					continue;
				System.out.println(new StringBuffer(
						"npc4.y===").append(unit.posY)
						.toString());
				
				
				// Chapter 4 fires script 1 once a unit reaches y 420 or lower.
				if (unit.posY >= 420) {
					System.out.println("脚本进入");
					if (!triggeredNpc4) {
						triggeredNpc4 = true;

						Game.scene.battle.script.trigger(1);
						System.out.println("启动脚本");
						return;

					}
				}
			}
			break;
		}

		case 5: {
			for (int index = 0; index < Game.scene.battle.field.npcs.length; index++) {
				BattleUnit unit;
				// 如果玩家或敌人存活
				if ((unit = Game.scene.battle.field.npcs[index]) == null
						|| unit.selected)
					continue;
				// 只处理阵营为-1的单位
				if (unit.getCamp() != -1)
					continue;
				System.out.println(new StringBuffer(
						"npc5.y===").append(unit.posY)
						.toString());
				// Chapter 5 fires script 2 at y 210 or lower.
				if (unit.posY >= 210&&!triggeredNpc5) {
					triggeredNpc5 = true;
					Game.scene.battle.script.trigger(2);
					return;
				}
			}
			break;
		}
		case 6: {
			// 遍历当前玩家和敌人
			for (int index = 0; index < Game.scene.battle.field.npcs.length; index++) {
				BattleUnit unit;
				// 如果玩家或敌人存活
				if ((unit = Game.scene.battle.field.npcs[index]) == null
						|| unit.selected)
					continue;
				// 只处理阵营为-1的单位
				if (unit.getCamp() != -1)
					continue;

				// The x test wins. A unit at (400, 400) only ever reaches the first trigger, and
				// its y test never runs even after that trigger is spent.
				if (unit.posX > 390) {
					if (!triggeredNpc6Near) {
						triggeredNpc6Near = true;

						Game.scene.battle.script.trigger(1);
						return;

					}
				} else if (unit.posY > 360) {
					if (!triggeredNpc6Far) {
						triggeredNpc6Far = true;

						Game.scene.battle.script.trigger(2);
						return;

					}
				}
			}
			break;
		}
		}
	}

	/**
	 * 处理点击事件
	 * 
	 * @param b
	 *            未使用
	 */
	public final void handleKeyCode(int b) {
		switch (b = ((int[]) null)[11]) {

		// -1000 returns to scene 1 without changing the menu state. The listed negative codes load
		// scene 4 with that code as its ID. Any other value falls through to a scene 2 load.
		case -1000:
			LoadingScreen.startLoad(1, -1);
			return;
		case -1:
		case -2:
		case -3:
		case -4:
		case -10:
		case -11:
			LoadingScreen.startLoad(4, b);
			return;
		}
		LoadingScreen.startLoad(2, b);
	}

	/**
	 * 路线名称为空时清除路线表
	 * 
	 * @param routeName
	 *            路线名称
	 */
	public final void resetRouteName(String routeName) {
		// A non-null name leaves the route table unchanged.
		if (routeName == null) {
			routeTable = null;
			return;
		}
	}
}
