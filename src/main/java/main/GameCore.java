/*
 * Runs the game loop on its own thread, which `start` launches after construction. Each pass
 * updates the logic of the current screen, repaints it and waits for painting to finish, then
 * advances `Fonts.frameCount`. Painting and key presses are routed by the static `screen` value to
 * the title menu, the battle or the camp of `MyMid.instance.game`. The HUD popup, message and text
 * dialog are drawn over every screen. Clearing `running` ends the loop.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Fonts;
import unnamed.GameHud;
import unnamed.LoadingScreen;

/**
 * The game canvas and its loop: once per frame the loading screen is updated, the current screen
 * painted (painting also moves the menus' animations) and the frame counter advanced.
 */
public final class GameCore extends Canvas implements Runnable {

	/**
	 * -1 loading, 0 title, 1 main menu, 2 battle, 4 story, 5 camp.
	 */
	public static int screen = 0;

	boolean running;

	private LoadingScreen loading;

	public GameCore() {
		setFullScreenMode(true);
		LoadingScreen.loadFrames();
		loading = new LoadingScreen();
	}

	void start() {
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long begin = System.currentTimeMillis();
			if (screen == -1) {
				loading.updateLoading();
			} else if (screen == 2) {
				MyMid.instance.game.battle.update();
			} else if (screen == 4 || screen == 5) {
				MyMid.instance.game.warPrep.update();
			}
			repaint();
			// Blocks until `paint` has run, so the frame counter only moves after the frame is
			// drawn.
			serviceRepaints();
			// When the increment overflows past the int maximum, the counter restarts at 0 so it
			// never goes negative.
			if (++Fonts.frameCount < 0) {
				Fonts.frameCount = 0;
			}
			try {
				// Aims at 30 ms per frame but always sleeps at least 5 ms. For example, a 12 ms
				// frame sleeps 18 ms, while a 40 ms frame still sleeps 5.
				Thread.sleep(Math.max(5, 30 - (System.currentTimeMillis() - begin)));
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		switch (screen) {
		case -1:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			loading.drawLoading(g);
			break;
		case 0:
		case 1:
			MyMid.instance.game.titleMenu.paint(g, 0, 0);
			break;
		case 2:
			MyMid.instance.game.battle.paint(g);
			break;
		case 4:
		case 5:
			MyMid.instance.game.warPrep.paint(g, 0, 0);
			break;
		}
		GameHud.drawPopup(g);
		GameHud.drawMessage(g);
		GameHud.drawTextDialog(g);
	}

	protected void keyPressed(int key) {
		// While the HUD dialog is open, it takes every press and the screen gets none.
		if (GameHud.dialogOpen) {
			GameHud.onKeyPressed(key);
			return;
		}
		switch (screen) {
		case 0:
		case 1:
			MyMid.instance.game.titleMenu.handleKey(key);
			break;
		case 2:
			MyMid.instance.game.battle.keyPressed(key);
			break;
		case 4:
		case 5:
			MyMid.instance.game.warPrep.onKey(key);
			break;
		}
	}

	protected void keyReleased(int key) {
		switch (screen) {
		case 0:
		case 1:
			MyMid.instance.game.titleMenu.releaseKeys();
			break;
		case 2:
			MyMid.instance.game.battle.keyReleased(key);
			break;
		case 4:
		case 5:
			MyMid.instance.game.warPrep.onKeyReleased(key);
			break;
		}
	}
}
