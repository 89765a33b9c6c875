/*
 * Receives the coin count left after a refresh or tip purchase.
 */
package whu.iss.sric.view;

public interface OnToolsChangeListener {
	void onRefreshChanged(int count);

	void onTipChanged(int count);
}
