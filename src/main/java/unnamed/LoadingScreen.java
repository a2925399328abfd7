/*
 * Runs the loading screen shown between scenes. startLoad records the target scene and its ID,
 * sets GameCore.screen to -1 and restarts a 100-tick timer. Each updateLoading call counts that
 * timer down, and drawLoading animates the label glyphs and the sprite. At tick 30 the current
 * scene's resources are released (only when the scene changes) and the target's are loaded. When
 * the timer reaches 0 the target becomes the active screen. loadFrames must run before
 * drawLoading, and startLoad must run before it too so the sprite exists.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCore;
import main.MyMid;

/**
 * 加载界面
 */
public final class LoadingScreen {
	private static int targetScene;
	private static int targetParam;

	/**
	 * Counts down from 100 by one per updateLoading call and stops at -1, so 70 calls trigger the
	 * load and 30 more switch the screen.
	 */
	private static int fadeTimer = 0;
	private static int currentScene;

	/**
	 * 加载标识
	 */
	private static byte pendingFlag = 0;

	/**
	 * Per instance, unlike the static state, so the gauge-style rotation restarts with a new
	 * LoadingScreen.
	 */
	private int loadCount = 0;

	/**
	 * One image is loaded per label, and the label count sets how many glyphs drawLoading places.
	 */
	private static String[] loadingLabels = new String[] { "载", "入", "中", ".", ".",
			"." };
	private static Image[] loadingFrames;

	private static int frameIndex = 0;

	/** 过场动画Npc */
	public static Sprite loadingSprite;

	public LoadingScreen() {
		pendingFlag = 0;
	}

	/**
	 * Frames load once, but each call still resets the scene to 0 and rearms the timer. Indices
	 * above 3 reuse image 3, so index 5 loads "/nowload/im_3.png" and all three dots share one
	 * picture.
	 */
	public static void loadFrames() {
		currentScene = 0;
		fadeTimer = 100;
		if (loadingFrames == null) {
			loadingFrames = new Image[loadingLabels.length];
			for (int b = 0; b < loadingFrames.length; b++) {
				if (b > 3) {
					loadingFrames[b] = ImageLoader.load(new StringBuffer(
							"/nowload/im_").append(3).append(".png").toString());
				} else {
					loadingFrames[b] = ImageLoader.load(new StringBuffer(
							"/nowload/im_").append(b).append(".png").toString());
				}
			}
		}
	}

	/**
	 * 开始加载画面和任务
	 * 
	 * @param target
	 *            加载的目标sence 用于加载资源(sprite,image,music...)
	 * @param n
	 *            加载的目标n 用于加载资源(sprite,image,music...)的具体ID
	 */
	public static void startLoad(int target, int n) {
		GaugeData.instance.stop();
		targetScene = target;
		targetParam = n;
		GameCore.screen = -1;
		fadeTimer = 100;
		frameIndex = 0;
		if (loadingSprite == null) {
			loadingSprite = new Sprite("/npc/n_" + 20
					+ ".sprite", "/npc/n_" + 20 + ".png");
		}
		loadingSprite.setAction(1);
	}

	// 文字的横向偏移
	private int labelOffset;

	public final void drawLoading(Graphics g) {

		// The highlight moves every third frame and wraps after index 5 back to 0.
		if (Fonts.frameCount % 3 == 0) {
			if (++frameIndex > loadingLabels.length - 1)
				frameIndex = 0;
		}

		labelOffset = 0;
		g.setColor(-1);
		// Offsets add 18 for the first four glyphs and 8 for the rest, giving x = 125, 143, 161,
		// 179, 187, 195. The highlighted glyph is drawn 3 pixels higher (y 315 instead of 318).
		// Anchor 36 is BOTTOM|LEFT.
		for (int i = 0; i < loadingLabels.length; i++) {
			if (i < 4)
				labelOffset += 18;
			else
				labelOffset += 8;
			if (i == frameIndex) {
				g.drawImage(loadingFrames[i], 132 + labelOffset - 25, 315, 36);
			} else {
				g.drawImage(loadingFrames[i], 132 + labelOffset - 25, 318, 36);
			}
		}

		loadingSprite.draw(g, 220, 308);
		loadingSprite.nextFrame();
	}

	/**
	 * 根据任务标识号加入相应资源
	 */
	public final void updateLoading() {
		if (fadeTimer >= 0) {
			fadeTimer--;
		}

		// The load runs on the single tick where the timer equals 30. Every later call with the
		// timer at 0 or -1 takes the default branch and sets the screen again.
		switch (fadeTimer) {
		case 30:
			if (currentScene != targetScene) {
				switch (currentScene) {
				// 释放当前资源
				case 0:
					MyMid.instance.game.releaseTitle();
					break;

				case 1:// 释放当前资源
					MyMid.instance.game.releaseMainMenu();
					break;

				case 2: // 释放当前资源
					MyMid.instance.game.releaseBattle();
					break;

				case 3:// 释放当前资源
					break;

				case 4:
					MyMid.instance.game.releaseStory();
					break;

				default:
					break;
				}

			}
			
		
			// 加载新资源
			switch (targetScene) {
			// Scene 3 has no load case. A repeat load of the same scene reloads without releasing
			// first.
			case 0:
				MyMid.instance.game.loadTitle();
				break;

			case 1:
				MyMid.instance.game.loadMainMenu();
				// A parameter of -1 leaves the title menu state untouched.
				if (targetParam != -1) {
					MyMid.instance.game.titleMenu.setState(targetParam);
				}
				break;

			case 2:
				MyMid.instance.game.loadBattle(targetParam);

				break;
			case 4:
				MyMid.instance.game.loadStory(targetParam);
				break;
			case 5:
				if (targetParam > 0) {
					MyMid.instance.game.loadSpecial(targetParam);
				} else {
					MyMid.instance.game.loadSpecialDefault();
				}

				break;
			default:
				break;
			}

			if (currentScene != targetScene) {
				currentScene = targetScene;
			}
			System.out.println("载入完毕");
			loadDone();
			break;

		default:
			if (fadeTimer <= 0) {
				GameCore.screen = targetScene;
				GaugeData.instance.play();
			}
			break;
		}
	}

	private void loadDone() {
		switch (targetScene) {
		case 1:// 普通地图
			GaugeData.instance.setStyle(4);
			break;
		case 2:
		case 3: // 轮流选择加载页面
			loadCount++;

			// Scenes 2 and 3 rotate the gauge style: the first load gives 1%3 = style 1, then
			// style 2, then 3%3 = style 0.
			switch (loadCount % 3) {
			case 0:
				GaugeData.instance.setStyle(0);
				pendingFlag = 0;
				break;
			case 1:
				GaugeData.instance.setStyle(1);
				pendingFlag = 0;
				break;
			case 2:
				GaugeData.instance.setStyle(2);
				pendingFlag = 0;
				break;
			default:
				pendingFlag = 0;
				break;
			}
			break;
		case 4:
		case 5:
			GaugeData.instance.setStyle(3);
			break;
		default:
			break;
		}
		pendingFlag = 0;
	}

}
