/*
 * Runs an in-game shop on a full-screen MIDP canvas with two screens: screen 0 shows one
 * activation image, and screen 1 shows a three-entry list that can open a detail view of the
 * highlighted entry. Choosing to buy sets the price, name and description for one of four purchase
 * types, then builds a PurchaseDialog with this object as its handler and puts it on the display.
 * onPurchaseResult applies an outcome to the type chosen last and returns MyMid to state 0. The
 * static purchased flag is kept as one boolean in record 1 of the "ch_sms" record store: the
 * constructor creates that record when the store is missing, loadPurchased reads it, and a
 * successful activation overwrites it. A thread started by the constructor repaints about every 30
 * ms, so paint also acts on state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.MyMid;

public final class PurchaseCanvas extends Canvas implements InputHandler, Runnable{
	/**
	 * Static and -1 until setScreen runs, so keyPressed and paint ignore everything before the
	 * first setScreen call.
	 */
	private static int currentScreen = -1;
	private static int selectedItem = 0;
	/**
	 * 0 shows the list and 1 shows the detail of selectedItem; only screen 1 reads it.
	 */
	private static int detailMode = 0;
	private Image jihuoImage;
	private Image bgImage;
	private Image shopMenuImage;
	private Image[] listImages;
	private Image iconImage;
	private Image strImage;
	private PurchaseDialog infoPanel;
	/**
	 * These pay code parts and the service number go unchanged into every PurchaseDialog, while
	 * price, itemName and itemDesc are replaced by showItemInfo before each dialog is built.
	 */
	private String payCodeA = "117";
	private String payCodeB = "002";
	private String payCodeC = "00";
	private String payCodeD = "000";
	private int price = 4;
	private String itemName = "【道具名称或产品名称】";
	private String itemDesc = "*******************(这里由cp来填写道具或者激活说明)。";
	private String serviceNumber = "000-00000000";//cp电话联系方式
	/**
	 * Set by showItemInfo so that onPurchaseResult knows which goods to grant: 0 is activation,
	 * and 1 to 3 come from list entries 0 to 2.
	 */
	private int purchaseType = 0;
	public static boolean purchased = false;
	
	/**
	 * Each branch for types 0 to 3 returns MyMid to state 0, and any other type does nothing. Only
	 * type 0 also saves the flag and starts a LoadingScreen load, with arguments 2, 29 on success
	 * and 1, -1 on failure.
	 */
	public final void onPurchaseResult(boolean success) {
		switch (purchaseType) {
			case 0:
				if(success){
					purchased=true;
					RecordStore store = null;
					try {
						// Opened without create, so this depends on the store the constructor
						// made. If opening fails, the exception is only logged and purchased stays
						// true in memory without being saved.
						store = RecordStore.openRecordStore("ch_sms", false);
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						DataOutputStream d = new DataOutputStream(b);
						d.writeBoolean(purchased);//b标记 
						byte[] data = b.toByteArray();
						// Overwrites record id 1, which is the first record that the constructor's
						// addRecord put into a new store, because RMS record ids start at 1.
						store.setRecord(1, data, 0, data.length) ;
						b.close();
						d.close();
					} catch (Exception e) {
						System.out.println("存储中出错");
					} finally {
						try {
							// If openRecordStore threw, store is still null and this call throws,
							// which the catch below absorbs.
							store.closeRecordStore();
						} catch (Exception e) {
							System.out.println("存储中关闭RecordStore出错");
						}
					}
					MyMid.instance.setState((byte) 0);
					LoadingScreen.startLoad(2, 29);
					System.out.println("购买成功");
				}else{
					MyMid.instance.setState((byte) 0);
					LoadingScreen.startLoad(1, -1);
					System.out.println("购买失败");
				}
				break;
			case 1:
				if(success){
					// Matches the 10000 named in the type 1 description set by showItemInfo.
					Money.add(10000);
					MyMid.instance.setState((byte) 0);
					System.out.println("购买成功");
				}else{
					MyMid.instance.setState((byte) 0);
					System.out.println("购买失败");
				}
				break;
			case 2:
				if(success){
					MyMid.instance.game.bag.addItem(1,10,1);
					MyMid.instance.game.bag.addItem(2,5,1);
					MyMid.instance.game.bag.addItem(3,15,1);
					MyMid.instance.setState((byte) 0);
					System.out.println("购买成功");
				}else{
					MyMid.instance.setState((byte) 0);
					System.out.println("购买失败");
				}
				break;
			case 3:
				if(success){
					MyMid.instance.game.bag.addItem(0,7,8);
					MyMid.instance.game.bag.addItem(0,1,18);
					MyMid.instance.game.bag.addItem(0,3,18);
					MyMid.instance.setState((byte) 0);
					System.out.println("购买成功");
				}else{
					MyMid.instance.setState((byte) 0);
					System.out.println("购买失败");
				}
				break;
		}
	}
	/**
	 * Type 0 costs 4 and types 1 to 3 cost 2. A different type keeps the previous price, name and
	 * text but still records purchaseType and opens a dialog. A new dialog is created on every
	 * call and made current on MyMid's display, so it replaces whatever was being shown.
	 */
	private void showItemInfo(int type) {
		purchaseType = type;
		switch (type) {
			case 0:
				price = 4;
				itemName = "激活正版";
				itemDesc = "激活后可以继续进行游戏，体验完整楚汉战争，成就宏图霸业。";
				break;
			case 1:
				price = 2;
				itemName = "始皇宝藏";
				itemDesc = "立即获得10000金元宝，成为您建功立业的基础保障！";
				break;
			case 2:
				price = 2;
				itemName = "上古神装";
				itemDesc = "立即获得轩辕神剑，追日靴以及女娲石三件上古神器。为您的雄图霸业保驾护航。";
				break;
			case 3:
				price = 2;
				itemName = "大礼包";
				itemDesc = "立即获得8个印绶，18个行军药，18个青梅酒。可以在征战途中确保您的生命安全。";
				break;
		}
		infoPanel = new PurchaseDialog(MyMid.instance, MyMid.instance.canvas, 
				payCodeA, payCodeB, payCodeC, payCodeD, 
				price, itemName, itemDesc, serviceNumber);
		infoPanel.setHandler(this);
		Display.getDisplay(MyMid.instance).setCurrent(infoPanel);
	}
	
	/**
	 * Tries to open "ch_sms" without creating it. If that throws, the store is created with one
	 * record that holds the current purchased value. If the store already exists, it is just
	 * closed again.
	 */
	public PurchaseCanvas() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("ch_sms", false);
		} catch (Exception e) {
			try {
				store = RecordStore.openRecordStore("ch_sms", true);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(b);
				d.writeBoolean(purchased);
				byte[] data = b.toByteArray();
				store.addRecord(data, 0 , data.length);
				b.close();
				d.close();
				System.out.println("没有物品一览记录 创建新纪录完毕");
			} catch (Exception e1) {
				System.out.println("创建新存档物品一览出错");
			}
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				System.out.println("关闭创建新RecordStore存档物品一览出错");
			}
		}
		
		
		this.setFullScreenMode(true);
		// The repaint thread is started once for each constructed canvas and never exits.
		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * 设置显示哪一个展示界面
	 * 负责界面初始化工作
	 * @param state 当前展示界面
	 * @param mode 状态 0-列表界面 1-详情界面
	 * @param id 未使用
	 */
	public final void setScreen(int state, int mode, int id) {
		// Images are loaded only when their field is null and are kept until keyPressed clears
		// them on exit. Screen 1 always resets selectedItem to 0, so opening it directly in mode 1
		// shows entry 0.
		currentScreen = state;
		switch (state) {
			case 0:
				if (jihuoImage == null) {
					try {
						jihuoImage = Image.createImage("/sms/jihuo.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			case 1:
				detailMode = mode;
				selectedItem = 0;
				if (bgImage == null) {
					try {
						bgImage = Image.createImage("/sms/bg.png");
						shopMenuImage = Image.createImage("/sms/shop_menu.png");
						// Three entries match the wrap range 0 to 2 in keyPressed and the
						// three-row loop in paint.
						final int listSize = 3;
						listImages = new Image[listSize];
						for (int i = 0; i < listSize; i++) {
							listImages[i] = Image.createImage("/sms/list_" + i + ".png");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (detailMode == 1) {
					iconImage = ImageLoader.load("/sms/icon_" + selectedItem + ".png");
					strImage = ImageLoader.load("/sms/str_" + selectedItem + ".png");
				}
				break;
		}
	}
	
	// 按键码：-6/-7 软键，-5 确认，-1/-2 上下，50/53/56 数字键 2/5/8
	public final void keyPressed(int key) {
		// On screen 0, -7 leaves the shop and, if not yet purchased, starts the same
		// LoadingScreen.startLoad(1, -1) used after a failed activation. jihuoImage is dropped so
		// that the next setScreen(0) loads it again.
		switch (currentScreen) {
			case 0:
				switch (key) {
					case -7:
						MyMid.instance.setState((byte) 0);
						if(!purchased){
							LoadingScreen.startLoad(1, -1);
						}
						jihuoImage = null;
						break;
					case -6:
						//处理购买事件
						showItemInfo(0);
						break;
				}
				break;
			case 1:
				switch (detailMode) {
					case 0:
						switch (key) {
							case -7:
								System.out.println("退出到游戏");
								MyMid.instance.setState((byte) 0);
								bgImage = null;
								shopMenuImage = null;
								listImages = null;
								break;
							case -6:
							case -5:
							case 53:
								iconImage = ImageLoader.load("/sms/icon_" + selectedItem + ".png");
								strImage = ImageLoader.load("/sms/str_" + selectedItem + ".png");
								detailMode = 1;
								break;
							case -1:
							case 50:
								// Moving up wraps around: from entry 0 it goes to 2, and moving
								// down from 2 goes back to 0.
								selectedItem--;
								if (selectedItem < 0) {
									selectedItem = 2;
								}
								break;
							case -2:
							case 56:
								selectedItem++;
								if (selectedItem > 2) {
									selectedItem = 0;
								}
								break;
						}
						break;
					case 1:
						switch (key) {
							case -7:
								detailMode = 0;
								iconImage = null;
								strImage = null;
								break;
							case -6:
							case -5:
							case 53:
								//购买事件
								showItemInfo(selectedItem + 1);
								break;
						}
						break;
				}
				break;
		}
	}
	
	/**
	 * Because the repaint thread calls this again and again, screen 0 closes itself on the first
	 * repaint after purchased becomes true, without drawing anything.
	 */
	public final void paint(Graphics g) {
		switch (currentScreen) {
			case 0:
				if (purchased) {
					MyMid.instance.setState((byte) 0);
					return;
				}
				if (jihuoImage == null) {
					return;
				}
				g.drawImage(jihuoImage, 0, 0, 0);
				break;
			case 1:
				if (bgImage == null) {
					return;
				}
				g.drawImage(bgImage, 0, 0, 0);
				switch (detailMode) {
					case 0:
						// Anchor 17 is Graphics.HCENTER|TOP, so images are centered on x 120. Rows
						// sit 35 px apart from y 160, so the third row is at y 230.
						g.drawImage(shopMenuImage, 120, 46, 17);
						for (int i = 0; i < 3; i++) {
							if (i == selectedItem) {
								g.setColor(0x9C4545);
								// The highlight rectangle is the size of the row image and
								// centered the same way, so it sits exactly behind the selected
								// row.
								g.fillRect(120 - listImages[i].getWidth() / 2, 160 + i * 35, listImages[i].getWidth(), listImages[i].getHeight());
							}
							g.drawImage(listImages[i], 120, 160 + i * 35, 17);
						}
						GameHud.drawVerticalArrows(g, 120, 210, 115);
						break;
					case 1:
						if (iconImage == null) {
							return;
						}
						// Anchor 3 is HCENTER|VCENTER, which centers the icon on (120, 110).
						g.drawImage(iconImage, 120, 110, 3);
						g.drawImage(strImage, 120, 170 + selectedItem, 17);
						break;
				}
				break;
		}
	}
	
	/**
	 * Reads the first boolean of record 1. On any failure purchased keeps its current value and
	 * the error is only printed.
	 */
	public static void loadPurchased() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("ch_sms", false);
			byte[] b = store.getRecord(1);
			System.out.println("b.length:    "+b.length);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b);
			DataInputStream inputStream = new DataInputStream(byteArrayInputStream);
			purchased = inputStream.readBoolean();//读取标记，是否购买
			byteArrayInputStream.close();
			inputStream.close();
		} catch (Exception e) {
			System.out.println("读取出错ReadSC");
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				System.out.println("读取中关闭RecordStore出错");
			}
		}
	}
	/**
	 * Loops forever, requesting a repaint and then sleeping 30 ms. An interrupt is printed and the
	 * loop goes on.
	 */
	public final void run() {
		while (true) {
			repaint();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
