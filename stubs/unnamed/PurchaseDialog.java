package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing service's SMS payment screen, which is not part of this project. It
 * shows the item, its price and the service number, and whichever command is chosen it reports
 * the payment as not made: it never charges and never answers paid.
 */
public final class PurchaseDialog extends Form implements CommandListener {

	private final Command pay = new Command("确定", Command.OK, 1);
	private final Command back = new Command("返回", Command.BACK, 1);
	private InputHandler handler;

	public PurchaseDialog(MIDlet midlet, Displayable back, String codeA, String codeB, String codeC,
			String codeD, int price, String name, String desc, String phone) {
		super(name);
		append(desc);
		append("\n" + price + "元");
		append("\n" + phone);
		addCommand(pay);
		addCommand(this.back);
		setCommandListener(this);
	}

	public void setHandler(InputHandler handler) {
		this.handler = handler;
	}

	public void commandAction(Command c, Displayable d) {
		handler.onPurchaseResult(false);
	}
}
