// Stand-in for the carrier billing SDK's listener, which can't be had here: only the callbacks that Ydmm implements.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
	void onBillingFinish(String code, HashMap info);

	void onInitFinish(String code);

	void onQueryFinish(String code, HashMap info);

	void onUnsubscribeFinish(String code);

	void onAfterApply();

	void onAfterDownload();

	void onBeforeApply();

	void onBeforeDownload();
}
