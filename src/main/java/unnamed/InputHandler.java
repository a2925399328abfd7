package unnamed;

/**
 * Receives the answer of the payment screen.
 */
public interface InputHandler {

	void onPurchaseResult(boolean success);
}
