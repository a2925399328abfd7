package unnamed;

/**
 * 一个的关于UI的小组件
 *
 */
public abstract class Component {
	
	/**
	 * Widget state is kept in public fields that subclasses and callers read and write directly.
	 */
	public int posX;
	public int posY;
	public int speed;
	public int direction = 1;
	public int unitId;
	public int roleId;
	public int target = -1;
	public int frameIndex;
	public int targetIndex=-1;
	public boolean visible = true;
	public boolean selected = false;
	public int[] frames = new int[]{-1, -1};
	public boolean pressed = false;
	public int width = 20;
	public int height = 12;
	
	/**
	 * 设置组件的位置
	 * @param x
	 * @param y
	 */
	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}
	
	/**
	 * 按键事件
	 * @param key
	 */
	public abstract void onKey(int key);
	
	/**
	 * 选择事件
	 * @param key
	 */
	public abstract void onSelect(int key);
	
	/**
	 * 一个可以重写的选择后的行为
	 * @param action
	 */
	public void onAction(byte action) {}
	
	/**
	 * 设置组件的目标
	 * @param id
	 */
	public void setTargetIndex(int id) {
		// Stores the id as given, without any checking.
		targetIndex = id;
	}
	
}
