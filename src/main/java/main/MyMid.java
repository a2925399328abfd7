/*
 * Builds the whole game on the first `startApp` and starts the canvas thread last, once text,
 * tables, HUD images, save slots, purchase state and the title are loaded. Later calls only show
 * the canvas again. `setState` switches the display between the canvas and the paid shop, and
 * `exit` stops the loop and the gauge before leaving.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.BagTables;
import unnamed.Game;
import unnamed.GameHud;
import unnamed.GaugeData;
import unnamed.MessageTextLoader;
import unnamed.PurchaseCanvas;
import unnamed.SaveSlots;

/**
 * The MIDlet: builds the game on its first start and shows the game canvas.
 */
public final class MyMid extends MIDlet {

	public static MyMid instance;

	public GameCore canvas;

	public Game game;

	/**
	 * The paid shop and activation screen.
	 */
	public PurchaseCanvas menu;

	protected void startApp() {
		// A null canvas marks the first start; a resumed MIDlet skips the setup.
		if (canvas == null) {
			instance = this;
			game = new Game();
			canvas = new GameCore();
			new MessageTextLoader();
			new BagTables();
			GameHud.loadUiImages();
			GameHud.loadNumberImages();
			SaveSlots.open();
			menu = new PurchaseCanvas();
			PurchaseCanvas.loadPurchased();
			game.loadTitle();
			GameCore.screen = 0;
			GaugeData.instance.setStyle(4);
			GaugeData.instance.play();
			// Started after every load above, so the first frame paints a loaded title.
			canvas.start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// Ends the loop after its current pass.
		canvas.running = false;
		GaugeData.instance.stop();
	}

	/**
	 * 0 shows the game canvas, 1 the paid shop.
	 */
	public void setState(byte state) {
		Display.getDisplay(this).setCurrent(state == 1 ? (Displayable) menu : canvas);
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
