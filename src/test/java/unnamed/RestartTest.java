package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Test;


/**
 * A save made in the camp of a later chapter comes back after the program is started anew: this
 * JVM saves with the camp's keys into record stores on disk, a second JVM (main below) starts the
 * game on the same stores and loads the slot from the main menu.
 */
public class RestartTest {

	@Test
	public void aSaveInAChapter5CampIsLoadedAfterARestart() throws Exception {
		String home = new File("target/restart-" + System.currentTimeMillis()).getAbsolutePath();
		System.setProperty("user.home", home);
		System.setProperty("rms", "file");
		boot();
		GameState.chapter = 5;
		GameState.rolesData[2] = new int[] { 2, 7, 500, 3, 1, 4, 90 };
		GameState.rolesData[9] = new int[] { 9, 4, 320, -1, 2, -1, 15 };
		GameState.missionCleared[4] = true;
		Money.amount = 4321;
		Game.scene.bag.addArmor(3, 2);
		Game.scene.bag.addItem(0, 1, 5);
		LoadingScreen.startLoad(5, 0);
		waitScreen(5);
		frames(10);
		while (((Integer) get(Game.scene.warPrep, "selectedIndex")).intValue() != 5) {
			tap(-2);
		}
		tap(-5);
		tap(-5);
		tap(-5);
		String saved = state();
		Process restart = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Duser.home=" + home, "-Drms=file",
				"-Djava.awt.headless=true", RestartTest.class.getName() }).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream(), "UTF-8"));
		String loaded = null;
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			if (line.startsWith("camp ")) {
				loaded = line.substring(5);
			}
		}
		assertEquals(0, restart.waitFor());
		assertEquals(saved, loaded);
	}

	/**
	 * The program started anew: Load on the main menu, the first slot, and the camp's state.
	 */
	public static void main(String[] args) {
		try {
			boot();
			open(2);
			tap(-5);
			waitScreen(5);
			System.out.println("camp " + state());
		} finally {
			System.exit(0);
		}
	}

	private static String state() {
		StringBuffer bag = new StringBuffer();
		for (int c = 0; c < 4; c++) {
			for (int i = 0; i < Game.scene.bag.countOf(c); i++) {
				bag.append(Arrays.toString(Game.scene.bag.at(c, i)));
			}
			bag.append('|');
		}
		return "chapter " + GameState.chapter + " money " + Money.amount + " roles "
				+ Arrays.deepToString(GameState.rolesData) + " cleared " + Arrays.toString(GameState.missionCleared)
				+ " bag " + bag;
	}
}
