package unnamed;

import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

import main.GameCore;
import main.MyMid;

/**
 * Boots the real MIDlet in the emulator without a window and drives it with key events.
 */
public final class GameDriver {

	private static final int[] frame = new int[240 * 320];

	/**
	 * Starts the game once per test JVM and waits for the title. Its record stores are kept in
	 * memory, or under user.home with the system property rms=file.
	 */
	public static void boot() {
		if (MyMid.instance == null) {
			Headless.main(new String[] { "--rms", System.getProperty("rms", "memory"), "--resizableDevice", "240", "320",
					"--appclassloader", "system", "main.MyMid" });
			// keeps each frame once the emulator has painted all of it
			EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
			context.getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
				public void repaintInvoked(MutableImage image) {
					synchronized (frame) {
						image.getRGB(frame, 0, 240, 0, 0, 240, 320);
					}
				}
			});
		}
		waitUntil("the title", new Check() {
			public boolean ok() {
				return MyMid.instance != null && GameCore.screen == 0 && Fonts.frameCount > 2;
			}
		});
	}

	public interface Check {
		boolean ok();
	}

	public static void waitUntil(String what, Check check) {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			frames(1);
		}
	}

	/**
	 * Waits until GameCore shows this screen (-1 the loading screen).
	 */
	public static void waitScreen(final int screen) {
		waitUntil("screen " + screen, new Check() {
			public boolean ok() {
				return GameCore.screen == screen;
			}
		});
	}

	/**
	 * Sleeps for about n frames of the game loop.
	 */
	public static void frames(int n) {
		int start = Fonts.frameCount;
		long end = System.currentTimeMillis() + 20000;
		while (Fonts.frameCount - start < n && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		frames(2);
	}

	public static void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		frames(2);
	}

	public static void tap(int key) {
		press(key);
		release(key);
	}

	/**
	 * A block of the last frame that the emulator painted whole.
	 */
	public static int[] pixels(int x, int y, int w, int h) {
		int[] p = new int[w * h];
		synchronized (frame) {
			for (int row = 0; row < h; row++) {
				System.arraycopy(frame, (y + row) * 240 + x, p, row * w, w);
			}
		}
		return p;
	}

	public static int rgb(int x, int y) {
		return pixels(x, y, 1, 1)[0] & 0xffffff;
	}

	public static Object get(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static Object getStatic(Class owner, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static int menu(String field) {
		return ((Integer) get(Game.scene.titleMenu, field)).intValue();
	}

	/**
	 * Leaves the title or a sub-screen for the main menu and waits until it takes keys.
	 */
	public static void toMenu() {
		if (menu("state") == -2) {
			tap(-5);
		}
		while (true) {
			waitUntil("keys taken", new Check() {
				public boolean ok() {
					return ((Boolean) get(Game.scene.titleMenu, "active")).booleanValue();
				}
			});
			if (menu("state") == -1) {
				return;
			}
			tap(-7);
		}
	}

	/**
	 * Turns the carousel to an icon and opens it, then waits until the screen takes keys.
	 */
	public static void open(int icon) {
		toMenu();
		while (menu("cur_sel") != icon) {
			tap(-4);
		}
		tap(-5);
		waitUntil("screen " + icon, new Check() {
			public boolean ok() {
				return ((Boolean) get(Game.scene.titleMenu, "active")).booleanValue();
			}
		});
	}
}
