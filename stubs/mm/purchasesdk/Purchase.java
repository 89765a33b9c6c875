// Stand-in for the carrier billing SDK, which can't be had here: it answers at once and unpaid;
// only a test that sets paid gets its orders paid.
package mm.purchasesdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import android.content.Context;

public class Purchase {
	public static final String PAID = "1020000", UNPAID = "401", DONE = "100";
	public static boolean paid;

	private static final Purchase instance = new Purchase();
	private final Set<String> bought = new HashSet<String>();

	public static Purchase getInstance() {
		return instance;
	}

	public static String getReason(String code) {
		return PAID.equals(code) ? "已付费" : UNPAID.equals(code) ? "未付费" : "完成";
	}

	public void setAppInfo(String appId, String appKey) {
	}

	public void init(Context context, OnPurchaseListener listener) {
		listener.onInitFinish(DONE);
	}

	public void order(Context context, String payCode, OnPurchaseListener listener) {
		order(context, payCode, 1, "", false, listener);
	}

	public void order(Context context, String payCode, int count, OnPurchaseListener listener) {
		order(context, payCode, count, "", false, listener);
	}

	public void order(Context context, String payCode, int count, boolean nextCycle, OnPurchaseListener listener) {
		order(context, payCode, count, "", nextCycle, listener);
	}

	public void order(Context context, String payCode, int count, String data, boolean nextCycle,
			OnPurchaseListener listener) {
		if (paid) {
			bought.add(payCode);
		}
		listener.onBillingFinish(paid ? PAID : UNPAID, info(payCode));
	}

	public void query(Context context, String payCode, OnPurchaseListener listener) {
		listener.onQueryFinish(bought.contains(payCode) ? PAID : UNPAID, info(payCode));
	}

	public void query(Context context, String payCode, String tradeId, OnPurchaseListener listener) {
		query(context, payCode, listener);
	}

	public void unsubscribe(Context context, String payCode, OnPurchaseListener listener) {
		bought.remove(payCode);
		listener.onUnsubscribeFinish(DONE);
	}

	private static HashMap<String, String> info(String payCode) {
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("Paycode", payCode);
		return info;
	}
}
