package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The two save slots and the lesson marks, kept in the record store "save": record 1 holds the six
 * lesson marks, records 2 and 3 the slots. A slot record is its summary row followed by the saved
 * campaign: chapter, side mission, the roster rows, the side missions won, the money and the camp's
 * inventory.
 */
public final class SaveSlots {

	/**
	 * One row per slot: [0] -1 empty, [1] year, [2] month, [3] day, [4] chapter icon, [5] money.
	 */
	public static int[][] slots = { { -1, 0, 0, 0, 0, 0 }, { -1, 0, 0, 0, 0, 0 } };

	/**
	 * Lessons 21..26: -1 locked, 0 open, 1 done. Only the first is open at the start.
	 */
	public static int[] lessons = { 0, -1, -1, -1, -1, -1 };

	/**
	 * The slot under the cursor, 0 or 1.
	 */
	public static int current = 0;

	/**
	 * Slot records written by writeSlot and not yet stored by flush.
	 */
	private static byte[][] pending = new byte[2][];

	/**
	 * Reads the marks and the slot rows; a new store gets the start values.
	 */
	public static void open() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(new byte[0], 0, 0);
				store.addRecord(new byte[0], 0, 0);
				store.addRecord(new byte[0], 0, 0);
				pending[0] = slotRecord(0);
				pending[1] = slotRecord(1);
				write(store);
			}
			DataInputStream in = read(store, 1);
			for (int i = 0; i < lessons.length; i++) {
				lessons[i] = in.readInt();
			}
			for (int slot = 0; slot < slots.length; slot++) {
				in = read(store, 2 + slot);
				for (int i = 0; i < slots[slot].length; i++) {
					slots[slot][i] = in.readInt();
				}
			}
		} catch (Exception e) {
			System.out.println("读取存档出错");
		} finally {
			close(store);
		}
	}

	/**
	 * Restores the campaign saved in a slot.
	 */
	public static void load(int slot) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save", true);
			DataInputStream in = read(store, 2 + slot);
			for (int i = 0; i < slots[slot].length; i++) {
				in.readInt();
			}
			GameState.chapter = in.readInt();
			GameState.sideMission = in.readInt();
			for (int i = 0; i < GameState.rolesData.length; i++) {
				for (int j = 0; j < GameState.rolesData[i].length; j++) {
					GameState.rolesData[i][j] = in.readInt();
				}
			}
			for (int i = 0; i < GameState.missionCleared.length; i++) {
				GameState.missionCleared[i] = in.readBoolean();
			}
			Money.amount = in.readInt();
			Bag bag = Game.scene.bag;
			for (int c = 0; c < 4; c++) {
				Vector list = bag.category(c);
				list.removeAllElements();
				for (int n = in.readInt(); n > 0; n--) {
					list.addElement(new int[] { in.readInt(), in.readInt() });
				}
			}
		} catch (Exception e) {
			System.out.println("读取存档出错");
		} finally {
			close(store);
		}
	}

	/**
	 * Fills the summary row of a slot: today's date, the chapter and the money.
	 */
	public static void store(int slot) {
		Calendar now = Calendar.getInstance();
		slots[slot] = new int[] { 1, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), Math.min(GameState.chapter, 10), Money.amount };
	}

	/**
	 * Makes the record of a slot from its row and the campaign; flush stores it.
	 */
	public static void writeSlot(int slot) {
		pending[slot] = slotRecord(slot);
	}

	/**
	 * Stores the lesson marks and the slots written since the last flush.
	 */
	public static void flush() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save", true);
			write(store);
		} catch (Exception e) {
			System.out.println("存档出错");
		} finally {
			close(store);
		}
	}

	private static byte[] slotRecord(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < slots[slot].length; i++) {
				out.writeInt(slots[slot][i]);
			}
			out.writeInt(GameState.chapter);
			out.writeInt(GameState.sideMission);
			for (int i = 0; i < GameState.rolesData.length; i++) {
				for (int j = 0; j < GameState.rolesData[i].length; j++) {
					out.writeInt(GameState.rolesData[i][j]);
				}
			}
			for (int i = 0; i < GameState.missionCleared.length; i++) {
				out.writeBoolean(GameState.missionCleared[i]);
			}
			out.writeInt(Money.amount);
			Bag bag = Game.scene.bag;
			for (int c = 0; c < 4; c++) {
				out.writeInt(bag.countOf(c));
				for (int i = 0; i < bag.countOf(c); i++) {
					out.writeInt(bag.at(c, i)[0]);
					out.writeInt(bag.at(c, i)[1]);
				}
			}
			return bytes.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	private static void write(RecordStore store) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < lessons.length; i++) {
			out.writeInt(lessons[i]);
		}
		store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		for (int slot = 0; slot < pending.length; slot++) {
			if (pending[slot] != null) {
				store.setRecord(2 + slot, pending[slot], 0, pending[slot].length);
				pending[slot] = null;
			}
		}
	}

	private static DataInputStream read(RecordStore store, int id) throws Exception {
		return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
	}

	private static void close(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("关闭存档出错");
		}
	}
}
