package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Item and list images shared by the camp, the item list and the victory screen. The camp loads
 * most of them (WarPrepScreen.loadWareImages), the item list its frame (BagPanel.loadImages).
 */
public final class WareUi {

	public static Image moneyIcon;
	public static Image moneyLabel;
	public static Image[] weaponIcons;
	public static Image[] weaponNameImages;
	public static Image[] armorIcons;
	public static Image[] armorNameImages;
	public static Image[] accessoryIcons;
	public static Image[] accessoryNameImages;
	public static Image[] wareIcons;
	public static Image[] wareNameImages;
	public static Sprite selector;
	public static Image emptySlot;
	public static Image[] barIcons;
	public static Image[] barIconsSel;
	public static Image kuangImage;
	public static Sprite kuangSprite;
	public static Image iconKuangImage;
}
