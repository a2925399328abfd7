/*
 * Draws on-screen overlays from static state: lazily loaded image sets, a centred message box and
 * a one-line popup that grow and shrink over several frames, floating damage numbers and sprite
 * effects held in fixed slot tables, an opened-box image, a paged text dialog, scroll bars,
 * save-slot rows and bobbing arrows. loadUiImages and loadNumberImages must run before the draw
 * and add methods that index their arrays. The show, add and close calls only set state. Each draw
 * call, made once per frame, advances the timers, offsets and phases. The message box and the
 * popup share one state scheme: 0 hidden, 3 growing, 1 fully shown, 2 shrinking.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud {

	/**
	 * key
	 */
	public static Image keyImage = null;

	/**
	 * Two glyphs drawn over keyImage: index 0 by drawKeyLeft and index 1 by drawKeyRight, each
	 * centred 28 px in from its edge and 12 px above the bottom.
	 */
	public static Image[] keyImages = null;

	/**
	 * 消息提示对话框
	 */

	private static String[] messageLines;

	/**
	 * Moves 3 → 1 → 2 → 0 inside drawMessage; showMessage sets 3 and resetMessage forces 0.
	 */
	private static int messageState = 0;
	/**
	 * Frames of text display left in state 1; drawMessage counts it down and starts shrinking once
	 * it drops below zero.
	 */
	private static int messageTimer = 0;
	/**
	 * Anchor of the first text line (top, horizontally centred); stays at -100 until showMessage
	 * computes it.
	 */
	private static int messageTextX = -100;
	private static int messageTextY = -100;
	/**
	 * Top-left corner of the box, which stays symmetric about (120,160): width is 2*(120-x) and
	 * height 2*(160-y), so (120,160) means a zero-size box.
	 */
	private static int messageBoxX = -100;
	private static int messageBoxY = -100;

	/**
	 * 数字生成图片
	 */
	public static Image digits[]; // 蓝色积分数字图片
	public static Image numHighImages[];// 高伤害积分数字图片
	public static Image numLowImages[];// 低伤害积分数字图片
	/**
	 * Loaded by loadNumberImages, not loadUiImages; drawFloatNumbers passes numLaImages[11] and
	 * numLaHfImages[10] as the sign image.
	 */
	private static Image numLaImages[];// 造成伤害数字图片
	private static Image numLaHfImages[];// 接受伤害数字图片
	public static Image numSImages[];// 无或者弱时飘动数字

	/**
	 * Shared sheet for missSprite and wuxiaoSprite, so it is loaded before either sprite is built;
	 * lvupSprite loads its own image.
	 */
	private static Image textImage;
	private static Sprite missSprite;
	private static Sprite wuxiaoSprite;
	private static Sprite lvupSprite;

	/**
	 * Cache filled on first use by drawSaveSlot and indexed by t[4], so that value must lie in
	 * 0..10.
	 */
	private static Image itemIcons[] = new Image[11];//使用箱子内数据

	static {
		// 未使用的数据
		int[] unusedOffsets = { -3, -2, -1, 0, 1, 2, 3, 2, 1, 0, -1, -2 };
		int[] unusedColors = { 15046990, 14192714, 13404230, 12616002, 11827518, 10973242, 10118965, 9330481,
				8607790, 7885098, 7096614, 6308130, 6308130, 6308130, 7096614, 7885098, 8607790, 9330481, 10118965,
				10973242, 11827518, 12616002, 13404230, 14192714, 15046990, 15046990 };
	}

	/**
	 * Each group is loaded only while its field is null, so repeat calls reuse the loaded images.
	 * The frame, arrow, key, save and digit arrays read by the draw methods are indexed without
	 * null checks, so this must run first.
	 */
	public static void loadUiImages() {
		if (arrowImages == null) {
			arrowImages = new Image[4];
			for (int i = 0; i < arrowImages.length; ++i) {
				arrowImages[i] = ImageLoader.load("/ui/jt_" + i + ".png");
			}
		}

		if (frameImages == null) {
			frameImages = new Image[9];
			for (int i = 0; i < 9; ++i) {
				frameImages[i] = ImageLoader.load("/restmenu/rk_" + i + ".png");
			}
		}

		if (moneyImage == null) {
			moneyImage = ImageLoader.load("/restmenu/money.png");
		}

		if (saveImages == null) {
			saveImages = new Image[3];
			for (int i = 0; i < saveImages.length; ++i) {
				saveImages[i] = ImageLoader.load("/restmenu/save_n" + i + ".png");
			}
		}

		if (textImage == null) {
			textImage = ImageLoader.load("/ui/wenzi.png");
		}
		if (missSprite == null) {
			missSprite = new Sprite("/ui/miss.sprite", GameHud.textImage);
		}
		if (wuxiaoSprite == null) {
			wuxiaoSprite = new Sprite("/ui/wuxiao.sprite", GameHud.textImage);
		}
		if (lvupSprite == null) {
			lvupSprite = new Sprite("/ui/lvup.sprite", "/ui/lvup.png");
		}

		GameHud.loadKeyImages();
		GameHud.loadScoreImages();
	}

	/**
	 * 加载箱子操作便捷键
	 */
	private static void loadKeyImages() {
		if (keyImage == null) {
			keyImage = ImageLoader.load("/ui/key_k.png");
		}
		if (keyImages == null) {
			keyImages = new Image[2];
			for (int i = 0; i < keyImages.length; ++i) {
				keyImages[i] = ImageLoader.load("/ui/key_" + i + ".png");
			}
		}

	}

	/**
	 * 数字图片加载方法
	 */
	public static void loadNumberImages() {
		// Slot table of 15 rows: [0] is -1 when free and 1 when active, [1] type, [2] value, [3]
		// frames left, [4] x, [5] y offset.
		if (floatNumbers == null) {
			floatNumbers = new int[15][6];
			for (int i = 0; i < floatNumbers.length; ++i) {
				for (int j = 0; j < floatNumbers[i].length; ++j) {
					floatNumbers[i][j] = -1;
				}
			}
		}
		// Slot table of 10 rows: [0] active flag (-1 free), [1] type, [2] hold counter, [3] x, [4]
		// y, [5] phase, [6] sprite frame.
		if (animEffects == null) {
			animEffects = new int[10][7];
			for (int i = 0; i < animEffects.length; ++i) {
				for (int j = 0; j < animEffects[i].length; ++j) {
					animEffects[i][j] = -1;
				}
			}
		}
		if (numLaImages == null) {
			numLaImages = new Image[12];
			for (int i = 0; i < 12; ++i) {
				numLaImages[i] = ImageLoader.load("/num/num_La_" + i + ".png");
			}
			ImageLoader.load("/num/miss.png");
			ImageLoader.load("/num/wuxiao.png");
		}

		if (numLaHfImages == null) {
			numLaHfImages = new Image[11];
			for (int i = 0; i < 11; ++i) {
				numLaHfImages[i] = ImageLoader.load("/num/num_La_hf_" + i
						+ ".png");
			}
		}
	}

	public static void loadScoreImages() {

		// Each 15-image set uses suffixes 0..14; drawSaveSlot uses digits[13] as its separator
		// glyph.
		if (digits == null) {
			digits = new Image[15];
			for (int i = 0; i < digits.length; ++i) {
				digits[i] = ImageLoader.load("/num/num_b_" + i + ".png");
			}
		}
		if (numHighImages == null) {
			numHighImages = new Image[15];
			for (int i = 0; i < numHighImages.length; ++i) {
				numHighImages[i] = ImageLoader.load("/num/num_h_" + i + ".png");
			}
		}
		if (numLowImages == null) {
			numLowImages = new Image[15];
			for (int i = 0; i < numLowImages.length; ++i) {
				numLowImages[i] = ImageLoader.load("/num/num_l_" + i + ".png");
			}
		}

		if (numSImages == null) {
			numSImages = new Image[11];
			for (int i = 0; i < numSImages.length; ++i) {
				numSImages[i] = ImageLoader.load("/num/num_S_" + i + ".png");
			}
		}

	}

	/**
	 * 消息提示对话框
	 * 
	 * @param msgString
	 *            待显示的消息内容('&'会导致消息内容换行)
	 * @parame shortTime 消息显示的时间较短
	 */
	public static void showMessage(final String msgString,
			final boolean shortTime) {
		GameHud.messageState = 3; // 正在展开
		if (shortTime) {
			GameHud.messageTimer = 30;
		} else {
			// Integer math multiplies before dividing, so this is 3 frames per character: a
			// 22-character message gets 22*33/11+10 = 76 frames. drawMessage leaves state 1 only
			// when the counter is already below zero, so the text stays for timer+2 frames, e.g.
			// 32 for the short setting.
			GameHud.messageTimer = msgString.length() * 33 / 11 + 10;
		}

		// Because messageState was just set to 3, only the case 3 branch runs.
		switch (GameHud.messageState) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			// Lines break at each '&' and wrap to 204 px, leaving an 18 px margin on each side of
			// the 240 px width.
			GameHud.messageLines = Geometry.splitText(Fonts.font, msgString, '&',
					240 - 2 * 18);
			GameHud.messageTextX = 120;
			// Centres the text block vertically: 3 lines with a line height of 14 give (320 -
			// 3*16)/2 = 136.
			GameHud.messageTextY = (320 - GameHud.messageLines.length
					* (Fonts.lineHeight + 2)) / 2;
			// The box starts at zero size at the centre; drawMessage in state 3 grows it from
			// there.
			GameHud.messageBoxX = 120;
			GameHud.messageBoxY = 160;
			break;
		default:
			break;
		}
	}

	/**
	 * 重设对话框状态
	 */
	public static void resetMessage() {
		// Hides at once with no shrink animation and returns the box to zero size; the lines and
		// the timer are left as they were.
		GameHud.messageState = 0;
		GameHud.messageBoxX = 120;
		GameHud.messageBoxY = 160;
	}

	/**
	 * 消息提示对话框
	 * 
	 */
	public static void drawMessage(final Graphics g) {
		// Must be called once per frame, because each call moves the box or spends one frame of
		// the timer.
		switch (GameHud.messageState) {
		case 0:
			break;
		case 1:
			// State 1 draws the framed box at full size and then the text lines at 2 px extra
			// spacing.
			g.setClip(GameHud.messageBoxX, GameHud.messageBoxY, 2
					* (120 - GameHud.messageBoxX), 2 * (160 - GameHud.messageBoxY));
			GameHud.drawBackgroundFrame(g, GameHud.messageBoxX,
					GameHud.messageBoxY, 2 * (120 - GameHud.messageBoxX),
					2 * (160 - GameHud.messageBoxY));

			g.setColor(0xffffff);
			g.setFont(Fonts.font);
			for (int i = 0; i < GameHud.messageLines.length; ++i) {
				g.drawString(GameHud.messageLines[i], GameHud.messageTextX,
						GameHud.messageTextY + i * (Fonts.lineHeight + 2), Graphics.TOP
								| Graphics.HCENTER);
			}
			g.setClip(0, 0, 240, 320);
			// 显示超时处理
			if (GameHud.messageTimer-- < 0) {
				GameHud.messageState = 2;
				return;
			}
			break;
		// State 2 fills the current box, then closes it by 30 px per side horizontally and 10 px
		// vertically. From (0,118) x needs 4 frames and y 5, so the state returns to 0 on the
		// fifth call.
		case 2:
			g.setColor(0xfde8bd);
			g.fillRect(GameHud.messageBoxX, GameHud.messageBoxY, 2
					* (120 - GameHud.messageBoxX), 2 * (160 - GameHud.messageBoxY));
			GameHud.messageBoxX += 30;
			if (GameHud.messageBoxX >= 120) {
				GameHud.messageBoxX = 120;
			}
			GameHud.messageBoxY += 10;
			if (GameHud.messageBoxY >= 160) {
				GameHud.messageBoxY = 160;
			}
			if (GameHud.messageBoxX == 120 && GameHud.messageBoxY == 160) {
				GameHud.messageState = 0;
			}
			break;
		// State 3 widens by 30 px per side per frame up to the full 240 px. y goes straight to
		// max(10, textY-18), so the box is the text block plus 18 px above and below. Since y
		// already meets the test, the switch to state 1 comes on the fourth call, when x reaches
		// 0.
		case 3:
			g.setColor(0xfde8bd);
			g.fillRect(GameHud.messageBoxX, GameHud.messageBoxY, 2
					* (120 - GameHud.messageBoxX), 2 * (160 - GameHud.messageBoxY));
			GameHud.messageBoxX -= 30;
			if (GameHud.messageBoxX <= 0) {
				GameHud.messageBoxX = 0;
			}
			GameHud.messageBoxY = 10;
			if (10 <= GameHud.messageTextY - 18) {
				GameHud.messageBoxY = GameHud.messageTextY - 18;
			}
			if (GameHud.messageBoxX == 0
					&& (GameHud.messageBoxY == GameHud.messageTextY - 18 || GameHud.messageBoxY == 10)) {
				GameHud.messageState = 1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取消息提示状态
	 * 
	 * @return
	 */
	public static int getMessageState() {
		// Callers can poll this for 0 to know the box has finished closing.
		return GameHud.messageState;
	}

	/**
	 * The popup stays centred on (popupCenterX, popupCenterY). The offsets are zero or negative
	 * half-extents, so the box spans from centre+offset to centre-offset.
	 */
	private static int popupCenterX = 0;
	private static int popupCenterY = 0;
	private static int popupWidth;
	private static int popupHeight;
	private static int popupOffsetX;
	private static int popupOffsetY;
	private static int popupState = 0;
	private static String popupText;

	/**
	 * The size comes from the text: its pixel width plus 60, and one line height plus 20. The
	 * offsets start at zero so that state 3 grows the popup from a point.
	 */
	public static void showPopup(final String text) {
		GameHud.popupText = text;
		GameHud.popupCenterX = 120;
		GameHud.popupCenterY = 160;
		GameHud.popupWidth = Fonts.font.stringWidth(GameHud.popupText) + 60;
		GameHud.popupHeight = Fonts.lineHeight + 20;
		GameHud.popupOffsetX = 0;
		GameHud.popupOffsetY = 0;
		GameHud.popupState = 3;
	}

	/**
	 * 关闭对话框
	 */
	public static void closePopup() {
		// Jumps to full size before shrinking, so closing works even while the popup is still
		// growing.
		GameHud.popupOffsetX = -GameHud.popupWidth / 2;
		GameHud.popupOffsetY = -GameHud.popupHeight / 2;
		GameHud.popupState = 2;
	}

	public static void drawPopup(final Graphics g) {
		switch (GameHud.popupState) {
		case 0:
			break;
		// State 1 draws the fill and the frame at full size, then the text 10 px below the top
		// edge.
		case 1:
			g.setClip(GameHud.popupCenterX + GameHud.popupOffsetX,
					GameHud.popupCenterY + GameHud.popupOffsetY,
					GameHud.popupWidth, GameHud.popupHeight);
			g.setColor(0xfde8bd);
			g.fillRect(GameHud.popupCenterX + GameHud.popupOffsetX,
					GameHud.popupCenterY + GameHud.popupOffsetY,
					GameHud.popupWidth, GameHud.popupHeight);
			GameHud.drawBackgroundFrame(g, GameHud.popupCenterX
					+ GameHud.popupOffsetX, GameHud.popupCenterY
					+ GameHud.popupOffsetY, GameHud.popupWidth,
					GameHud.popupHeight);
			g.setClip(0, 0, 240, 320);
			g.setColor(0xffffff);

			g.setFont(Fonts.font);
			g.drawString(GameHud.popupText, GameHud.popupCenterX,
					GameHud.popupCenterY + GameHud.popupOffsetY + 10,
					Graphics.TOP | Graphics.HCENTER);
			break;
		// Shrinks 10 px per side per frame. Width 160 and height 36 give offsets -80 and -18: y
		// reaches 0 after 2 frames and x after 8, so the popup hides on the eighth call.
		case 2:
			g.setColor(0xfde8bd);
			g.fillRect(GameHud.popupCenterX + GameHud.popupOffsetX,
					GameHud.popupCenterY + GameHud.popupOffsetY,
					-2 * GameHud.popupOffsetX, -2 * GameHud.popupOffsetY);
			GameHud.popupOffsetX += 10;
			if (GameHud.popupOffsetX >= 0) {
				GameHud.popupOffsetX = 0;
			}
			GameHud.popupOffsetY += 10;
			if (GameHud.popupOffsetY >= 0) {
				GameHud.popupOffsetY = 0;
			}
			if (GameHud.popupOffsetX == 0 && GameHud.popupOffsetY == 0) {
				GameHud.popupState = 0;
			}
			break;
		// Grows 10 px per side per frame, clamped at half size. Java division truncates toward
		// zero, so a width of 161 clamps at -80, and state 1 then draws the full 161 px from
		// centre-80.
		case 3:
			g.setColor(0xfde8bd);
			g.fillRect(GameHud.popupCenterX + GameHud.popupOffsetX,
					GameHud.popupCenterY + GameHud.popupOffsetY,
					-2 * GameHud.popupOffsetX, -2 * GameHud.popupOffsetY);
			GameHud.popupOffsetX -= 10;
			if (GameHud.popupOffsetX <= -GameHud.popupWidth / 2) {
				GameHud.popupOffsetX = -GameHud.popupWidth / 2;
			}
			GameHud.popupOffsetY -= 10;
			if (GameHud.popupOffsetY <= -GameHud.popupHeight / 2) {
				GameHud.popupOffsetY = -GameHud.popupHeight / 2;
			}
			if (GameHud.popupOffsetX == -GameHud.popupWidth / 2
					&& GameHud.popupOffsetY == -GameHud.popupHeight / 2) {
				GameHud.popupState = 1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 绘制key
	 */
	public static void drawKeyLeft(final Graphics g, int baseX) {
		// keyImage sits on the bottom-left corner at baseX; shifting baseX moves the background
		// and the glyph together.
		g.drawImage(keyImage, baseX, 320, Graphics.BOTTOM
				| Graphics.LEFT);
		g.drawImage(keyImages[0], baseX + 28, 320 - 12, Graphics.VCENTER
				| Graphics.HCENTER);
	}

	/**
	 * Mirror of drawKeyLeft, anchored at the right edge of a 240 px span starting at baseX.
	 */
	public static void drawKeyRight(final Graphics g, int baseX) {
		g.drawImage(keyImage, baseX + 240, 320,
				Graphics.BOTTOM | Graphics.RIGHT);
		g.drawImage(keyImages[1], baseX + 240 - 28, 320 - 12,
				Graphics.VCENTER | Graphics.HCENTER);
	}

	private static Image boxImage;
	private static int boxX, boxY;
	private static int boxTimer = 0;
	
	/**
	 * 打开宝箱图片和数字显示，boxX 和boxY是宝箱中间的数字坐标位置
	 *
	 * @param image
	 */
	public static void showBoxImage(Image image, int boxX, int boxY) {
		// A null image is only logged; it is still stored, so drawBoxImage then draws nothing.
		if (image == null) {
			System.out.println("打开宝箱图片IC ==null");
		}
		// The parameters shadow the fields of the same name, which is why the assignments qualify
		// them with GameHud.
		GameHud.boxImage = image;
		GameHud.boxX = boxX;
		GameHud.boxY = boxY;
		// 20 frames of display, each lifting the image 2 px, so it rises 40 px in all.
		GameHud.boxTimer = 20;

	}

	private static int[][] floatNumbers;// 绘制伤害飘动数字的数组!!拿的出就要还的进
	private static int[][] animEffects;// 绘制动画的数组

	/**
	 * Takes the first free slot; when all 15 are busy the number is dropped. floatNumbers must
	 * first be allocated by loadNumberImages. With a lifetime of 18, drawFloatNumbers frees the
	 * slot on the 20th frame, after a 40 px rise.
	 */
	public static void addFloatNumber(int type, int num, int x, int y) {

		for (int i = 0; i < floatNumbers.length; ++i) {

			if (floatNumbers[i][0] == -1) {

				floatNumbers[i][0] = 1;
				floatNumbers[i][1] = type;
				floatNumbers[i][2] = num;
				floatNumbers[i][3] = 18;
				floatNumbers[i][4] = x;
				floatNumbers[i][5] = y;
				break;
			}
		}
	}

	/**
	 * Takes the first free slot of 10 or drops the effect. Phase 0 plays every frame of sprite
	 * action 0 once. Phase 1 then holds action 1 and rises 1 px per frame; the counter of 40 frees
	 * the slot after 42 of those frames.
	 */
	public static void addAnimEffect(int type, int x, int y) {

		for (int i = 0; i < animEffects.length; ++i) {

			if (animEffects[i][0] == -1) {

				animEffects[i][0] = 1;
				animEffects[i][1] = type;
				animEffects[i][2] = 40;
				animEffects[i][3] = x;
				animEffects[i][4] = y;
				animEffects[i][5] = 0;
				animEffects[i][6] = 0;
				break;
			}
		}
	}

	// 清除所有动画
	public static void clearAnimEffects() {
		// Frees every effect slot at once; floatNumbers is not touched.
		for (int i = 0; i < animEffects.length; ++i) {
			for (int j = 0; j < animEffects[i].length; ++j) {
				animEffects[i][j] = -1;
			}
		}
	}

	// 判断动画播放是否完成
	public static boolean isEffectsIdle() {
		// Returns false as soon as any slot in either table is active, so true means every float
		// number and effect has run out.
		if (floatNumbers == null && animEffects == null) {
			return true;
		}
		for (int i = 0; i < floatNumbers.length; ++i) {
			if (floatNumbers[i][0] != -1) {
				return false;
			}
		}
		for (int i = 0; i < animEffects.length; ++i) {
			if (animEffects[i][0] != -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 飘动数字
	 *
	 * @param g
	 */
	public static void drawFloatNumbers(Graphics g, int x, int y) {

		// x and y shift every stored position, so a caller can apply a scroll offset.
		if (floatNumbers == null) {
			return;
		}

		for (int i = 0; i < floatNumbers.length; ++i) {
			if (floatNumbers[i][0] != -1) {
				// A value of 0 is drawn with numLaImages and no sign image, whatever its type.
				if (floatNumbers[i][2] == 0) { // 绘制免伤画面
					Geometry.drawSignedNumber(g, GameHud.numLaImages, null,
							floatNumbers[i][2],
							x + floatNumbers[i][4], y
									+ floatNumbers[i][5]);
				} else {
					// Positive values use numLaHfImages with sign image 10. Negative values use
					// numLaImages with sign image 11 and are drawn as their absolute value. Types
					// 0 and 1 draw the same way; any other type draws nothing but still ages and
					// rises.
					switch (floatNumbers[i][1]) {
					case 0:
						if (floatNumbers[i][2] > 0) {
							Geometry.drawSignedNumber(g, GameHud.numLaHfImages,
									GameHud.numLaHfImages[10],
									floatNumbers[i][2],
									x + floatNumbers[i][4], y
											+ floatNumbers[i][5]);// 造成伤害
						} else if (floatNumbers[i][2] < 0) {
							Geometry.drawSignedNumber(g, GameHud.numLaImages,
									GameHud.numLaImages[11],
									-floatNumbers[i][2],
									x + floatNumbers[i][4], y
											+ floatNumbers[i][5]);// 造成伤害
						}
						break;
					case 1:
						if (floatNumbers[i][2] > 0) {
							Geometry.drawSignedNumber(g, GameHud.numLaHfImages,
									GameHud.numLaHfImages[10],
									floatNumbers[i][2],
									x + floatNumbers[i][4], y
											+ floatNumbers[i][5]);// 接受伤害
						} else if (floatNumbers[i][2] < 0) {
							Geometry.drawSignedNumber(g, GameHud.numLaImages,
									GameHud.numLaImages[11],
									-floatNumbers[i][2],
									x + floatNumbers[i][4], y
											+ floatNumbers[i][5]);// 接受伤害
						}
						break;
					}
				}
				// Each frame lifts the number 2 px and spends one frame of its lifetime.
				floatNumbers[i][5] -= 2;

				if (floatNumbers[i][3]-- < 0) {
					floatNumbers[i][0] = -1;
				}
			}
		}

	}

	/**
	 * The three sprites are shared by all slots, so each slot sets the action, and in phase 0 the
	 * frame, before drawing. Two effects of the same type can then show different frames. Types
	 * other than 0, 1 and 3 are not drawn.
	 */
	public static void drawAnimEffects(Graphics g, int x, int y) {

		if (animEffects == null) {
			return;
		}
		for (int i = 0; i < animEffects.length; ++i) {
			if (animEffects[i][0] != -1) {
				switch (animEffects[i][1]) {
				case 0:
					switch (animEffects[i][5]) {
					case 0:
						if (wuxiaoSprite.getAction() != 0) {
							wuxiaoSprite.setAction(0);
						}
						wuxiaoSprite.setFrame(animEffects[i][6]);
						wuxiaoSprite.draw(g, x + animEffects[i][3], y
								+ animEffects[i][4]);
						// Phase 0 advances one sprite frame per call; after the last frame it
						// switches to phase 1 with action 1.
						animEffects[i][6]++;
						if (animEffects[i][6] > wuxiaoSprite.getFrameCount() - 1) {
							animEffects[i][6] = 0;
							animEffects[i][5] = 1;
							wuxiaoSprite.setAction(1);
						}

						break;
					case 1:
						if (wuxiaoSprite.getAction() != 1) {
							wuxiaoSprite.setAction(1);
						}
						wuxiaoSprite.draw(g, x + animEffects[i][3], y
								+ animEffects[i][4]);
						// Phase 1 lifts the effect 1 px per frame until the hold counter drops
						// below zero.
						animEffects[i][4]--;
						if (animEffects[i][2]-- < 0) {
							animEffects[i][0] = -1;
						}

						break;
					}
					break;
				case 1:
					switch (animEffects[i][5]) {
					case 0:
						if (missSprite.getAction() != 0) {
							missSprite.setAction(0);
						}
						missSprite.setFrame(animEffects[i][6]);
						missSprite.draw(g, x + animEffects[i][3], y
								+ animEffects[i][4]);
						animEffects[i][6]++;
						if (animEffects[i][6] > missSprite.getFrameCount() - 1) {
							animEffects[i][6] = 0;
							animEffects[i][5] = 1;
							missSprite.setAction(1);
						}
						break;
					case 1:
						if (missSprite.getAction() != 1) {
							missSprite.setAction(1);
						}
						missSprite.draw(g, x + animEffects[i][3], y
								+ animEffects[i][4]);
						animEffects[i][4]--;
						if (animEffects[i][2]-- < 0) {
							animEffects[i][0] = -1;
						}
						break;
					}
					break;
				case 3:
					switch (animEffects[i][5]) {
					case 0:
						if (lvupSprite.getAction() != 0) {
							lvupSprite.setAction(0);
						}
						lvupSprite.setFrame(animEffects[i][6]);
						lvupSprite.draw(g, x + animEffects[i][3], y
								+ animEffects[i][4]);
						animEffects[i][6]++;
						if (animEffects[i][6] > lvupSprite.getFrameCount() - 1) {
							animEffects[i][6] = 0;
							animEffects[i][5] = 1;
							lvupSprite.setAction(1);
						}

						break;
					case 1:
						if (lvupSprite.getAction() != 1) {
							lvupSprite.setAction(1);
						}
						lvupSprite.draw(g, x + animEffects[i][3], y
								+ animEffects[i][4]);
						animEffects[i][4]--;
						if (animEffects[i][2]-- < 0) {
							animEffects[i][0] = -1;
						}

						break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Draws only while boxTimer is positive; the image stays referenced after that but is no
	 * longer shown. The 15 px x shift is added to the stored centre.
	 */
	public static void drawBoxImage(Graphics g, int x, int y) {
		if (boxImage == null) {
			return;
		}
		if (boxTimer > 0) {
			boxTimer--;
			g
					.drawImage(boxImage, x + boxX + 15, y + boxY,
							Graphics.VCENTER | Graphics.HCENTER);
			boxY -= 2;
		}
	}

	/**
	 * Set by showTextDialog and cleared by onKeyPressed on the last page; it gates both drawing
	 * and key handling.
	 */
	public static boolean dialogOpen = false;

	private static int alpha = 0xff;
	private static int tipX, tipY;

	/**
	 * 宝箱内容提示对话框
	 *
	 * @param text
	 */
	public static void showTextDialog(String text) {
		GameHud.dialogOpen = true;

		// The page rectangle (18, 98, 204 x 124) must match the one drawTextDialog uses for the
		// frame and the page.
		StoryPanel.instance.paginate(Fonts.font, text, 18, 98, 204, 124);

		int x = 140;
		int y = 220;
		int w = 160;
		int h = 120;
		GameHud.tipX = 220;
		GameHud.tipY = 140;
	}

	/**
	 * Draws the open text dialog: its frame and the current page.
	 */
	public static void drawTextDialog(Graphics g) {
		if (GameHud.dialogOpen) {
			GameHud.drawBackgroundFrame(g, 18, 98, 204, 124);
			g.setColor(0xffffff);
			StoryPanel.instance.paintPage(g, 18, 98);
		}
	}

	public static void onKeyPressed(int keyCode) {
		// Keys are ignored unless a text dialog is open.
		if (!GameHud.dialogOpen) {
			return;
		}
		// KEY_NUM0 is the only key handled: it turns the page, or closes the dialog once the last
		// page is showing.
		switch (keyCode) {
		case Canvas.KEY_NUM0: // 关闭对话框或继续滚动
			if (StoryPanel.instance.index == StoryPanel.instance.lastPage) {
				GameHud.dialogOpen = false;
			} else {
				StoryPanel.instance.advancePage();
			}
			break;
		}
	}

	/**
	 * 绘制垂直滚动条
	 *
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param pos
	 */
	public static void drawVerticalBar(Graphics g, int x, int y, int w,
			int h, int pos) {
		// The track has a fixed size of 4 x 148 px. h is the number of positions and pos the
		// current one. For h=10 the thumb is 14 px tall and pos 3 sits at y+44. The thumb shrinks
		// no smaller than 4 px, which applies once h exceeds 37. h=0 draws the track alone.
		g.setColor(0x9a8537);
		g.fillRect(x, y, 4, 148);
		g.setColor(0x6d4220);
		g.drawRect(x, y, 3, 147);
		if (h != 0) {
			if (148 / h < 4) {
				g.setColor(0xffffff);
				g.fillRect(x, y + pos * 148 / h, 4, 4);
				g.setColor(0x6d4220);
				g.drawRect(x, y + pos * 148 / h, 3, 4);
			} else {
				g.setColor(0xffffff);
				g.fillRect(x, y + pos * 148 / h, 4, 148 / h);
				g.setColor(0x6d4220);
				g.drawRect(x, y + pos * 148 / h, 3, 148 / h);
			}
		}
	}

	/**
	 * 绘制水平滚动条
	 *
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param pos
	 *            从0到18
	 */
	public static void drawHorizontalBar(Graphics g, int x, int y, int w,
			int h, int pos) {
		// The track is w wide and split into 18 steps. For w=180 the thumb is 10 px and pos 9 sits
		// at x+90. Below w=72 the thumb stays 4 px.
		g.setColor(0x9a8537);
		g.fillRect(x, y, w, 4);
		g.setColor(0x6d4220);
		g.drawRect(x, y, w - 1, 3);
		if (w / 18 < 4) {
			g.setColor(0xffffff);
			g.fillRect(x + w * pos / 18, y, 4, 4);
			g.setColor(0x6d4220);
			g.drawRect(x + w * pos / 18, y, 4, 3);
		} else {
			g.setColor(0xffffff);
			g.fillRect(x + w * pos / 18, y, w / 18, 4);
			g.setColor(0x6d4220);
			g.drawRect(x + w * pos / 18, y, w / 18, 3);
		}
	}

	public static Image saveImages[];
	public static Image moneyImage;

	/**
	 * A null t draws the empty-slot image centred at 120, whatever x is. Otherwise the row reads
	 * t[1] to t[5]; t[0] is not read.
	 */
	public static void drawSaveSlot(Graphics g, int x, int y, int[] t) {
		if (t == null) {
			g.drawImage(GameHud.saveImages[2], 120, y + 10,
					Graphics.TOP | Graphics.HCENTER);
		} else {
			if (moneyImage == null) {
				moneyImage = ImageLoader.load("/restmenu/money.png");
			}
			Geometry.drawNumber(g, GameHud.digits, t[1], x, y, true);
			// Layout is measured in digit widths of digits[0]: t[1] first, a separator at
			// 4, t[2] zero-padded to 2 digits at 6, a separator at 7, and t[3] at 9.
			g.drawImage(GameHud.digits[13], x + (GameHud.digits[0]
					.getWidth() << 2), y,
					Graphics.TOP | Graphics.LEFT);
			// With 8 px digits the separators fall at x+32 and x+56, and the padded values at x+48
			// and x+72.
			Geometry.drawPaddedNumber(g, GameHud.digits, t[2], 2, x + GameHud.digits[0].getWidth() * 6, y);
			g.drawImage(GameHud.digits[13], x + GameHud.digits[0].getWidth() * 7, y,
					Graphics.TOP | Graphics.LEFT);
			Geometry.drawPaddedNumber(g, GameHud.digits, t[3], 2, x + GameHud.digits[0].getWidth() * 9, y);
			
			// Each icon is loaded once and cached in itemIcons, so later slots with the same t[4]
			// reuse it.
			if(itemIcons[t[4]] == null)
				itemIcons[t[4]] = ImageLoader.load("/img/m2_" + t[4] + ".png"); // 装备

			// The icon is drawn 12 px below the number row, then the money image 26 px below it
			// with t[5] 16 px to its right.
			g.drawImage(itemIcons[t[4]], x, y + 10 + 2,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(moneyImage, x, y + 10 + 16,
					Graphics.TOP | Graphics.LEFT);
			Geometry.drawNumber(g, GameHud.digits, t[5], x + 16,
					y + 10 + 16, true);
		}
	}

	private static Image[] frameImages;

	/**
	 * Background tiles are 20 px and edge tiles 10 px. The count w/20+1 always overshoots, so the
	 * clip cuts the last tile: w=204 gives 11 tiles (220 px) cut back to 204. The corners are
	 * drawn after the clip is reset, so they may reach outside the rectangle, and any clip the
	 * caller had set is left at the full 240x320.
	 */
	public static void drawBackgroundFrame(final Graphics g, final int x,
			final int y, final int w, final int h) {
		g.setClip(x, y, w, h);
		// 绘制背景色
		for (int i = 0; i < h / 20 + 1; ++i) {
			for (int j = 0; j < w / 20 + 1; ++j) {
				g.drawImage(GameHud.frameImages[8], x + j * 20, y + i * 20, Graphics.TOP
						| Graphics.LEFT);
			}
		}
		// 绘制水平边框
		for (int i = 0; i < w / 10 + 1; ++i) {
			g.drawImage(GameHud.frameImages[4], x + i * 10, y, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(GameHud.frameImages[5], x + i * 10, y + h, Graphics.BOTTOM
					| Graphics.LEFT);
		}
		// 绘制垂直边框
		for (int i = 0; i < h / 10 + 1; ++i) {
			g.drawImage(GameHud.frameImages[6], x, y + i * 10, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(GameHud.frameImages[7], x + w, y + i * 10, Graphics.TOP
					| Graphics.RIGHT);
		}
		g.setClip(0, 0, 240, 320);
		// 绘制4个角
		g.drawImage(GameHud.frameImages[0], x, y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(GameHud.frameImages[1], x + w, y, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(GameHud.frameImages[2], x, y + h, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(GameHud.frameImages[3], x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private static Image arrowImages[];
	/**
	 * The offsets swing from -3 to 0 and back, so each arrow moves by at most 3 px.
	 */
	private static int bobOffsets[] = { -3, -2, -1, 0, -1, -2 };

	public static void drawVerticalArrows(final Graphics g, final int x, final int y, final int height) {
		// bobOffsets cycles every 6 ticks, and the paired arrows move in opposite directions.
		g.drawImage(GameHud.arrowImages[2], x, y - height / 2 + GameHud.bobOffsets[Fonts.frameCount % GameHud.bobOffsets.length], Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(GameHud.arrowImages[3], x, y + height / 2 - GameHud.bobOffsets[Fonts.frameCount % GameHud.bobOffsets.length], Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Same bobbing as drawVerticalArrows, with arrow 0 on the left and arrow 1 on the right moving
	 * in opposite directions.
	 */
	public static void drawHorizontalArrows(final Graphics g, final int x, final int y, final int width) {
		g.drawImage(GameHud.arrowImages[0], x - width / 2 + GameHud.bobOffsets[Fonts.frameCount % GameHud.bobOffsets.length], y, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(GameHud.arrowImages[1], x + width / 2 - GameHud.bobOffsets[Fonts.frameCount % GameHud.bobOffsets.length], y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
