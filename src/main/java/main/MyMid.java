package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.GameHud;
import unnamed.GaugeData;
import unnamed.MessageTextLoader;
import unnamed.SaveSlots;

/**
 * The MIDlet: builds the game on its first start and shows the game canvas.
 */
public final class MyMid extends MIDlet {

	public static MyMid instance;

	public GameCore canvas;

	public Game game;

	protected void startApp() {
		if (canvas == null) {
			instance = this;
			game = new Game();
			canvas = new GameCore();
			new MessageTextLoader();
			GameHud.loadUiImages();
			GameHud.loadNumberImages();
			SaveSlots.open();
			game.loadTitle();
			GameCore.screen = 0;
			GaugeData.instance.setStyle(4);
			GaugeData.instance.play();
			canvas.start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.running = false;
		GaugeData.instance.stop();
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
