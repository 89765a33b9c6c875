/*
 * Wraps the Purchase billing SDK for one activity. init stores the activity, registers the app id
 * and key, and opens the "pay" preferences; every other method uses that activity, so init must
 * come first. order, query and unsubscribe each post their SDK call to the UI thread with a fresh
 * IAPOnPurchaseListener. On a successful billing result the listener records a purchase of suffix
 * "01" and passes the returned pay code to WelActivity.saveCount, so the activity given to init
 * must be a WelActivity.
 */
package org.pelvavik.youxiIIgaoqing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class Ydmm {
	private static final String TAG_STRING = "ydmm";
	
	private Activity m_context = null;
	private String mmIdString;
	/**
	 * Code of the latest single order; every listener reads this one field, so a later order
	 * replaces it before earlier results arrive.
	 */
	private String m_payCode;
	private SharedPreferences sdp;

	public Ydmm() {

	}

	@SuppressLint("NewApi")
	public void init(Activity con) {
		// 保存上下文，并初始化计费SDK
		m_context = con;
		mmIdString = m_context.getString(R.string.mmappId);
		String mmKeyString = m_context.getString(R.string.mmappKey);
		Purchase p = Purchase.getInstance();
		try {
			p.setAppInfo(mmIdString, mmKeyString);
			// The init listener carries no callback name; its init result is only logged.
			p.init(m_context, new IAPOnPurchaseListener(null));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (sdp == null) {
			sdp = m_context.getSharedPreferences("pay", Context.MODE_PRIVATE);
		}
	}

	@SuppressLint("NewApi")
	public void order(final String payCode, final String callBack,
			final int count) {
		// Saved before the UI-thread post so the success handler can compare it against
		// prefix+"01".
		m_payCode = payCode;
		m_context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG_STRING, "order_n payCode :" + payCode + " ; count :" + String.valueOf(count) );	
				Purchase p = Purchase.getInstance();
				try {
					// Count 1 selects the SDK overload without a quantity argument.
					if(count == 1){
						p.order(m_context, payCode, new IAPOnPurchaseListener(callBack));
					} else {
						p.order(m_context, payCode, count, new IAPOnPurchaseListener(callBack));
					}
					
	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@SuppressLint("NewApi")
	public void order(final String Month_payCode, final String callBack,
			final int count, final boolean nextCycle, final String data) {
		m_context.runOnUiThread(new Runnable() {
			@Override
			public void run() {		
					Log.v(TAG_STRING, "order_time payCode :" + Month_payCode + " ; count :" + String.valueOf(count) );	
					Purchase p = Purchase.getInstance();
					try {
						// A null or empty data string selects the overload that sends no extra
						// data.
						if (data == null || data.isEmpty()) {							
							p.order(m_context, Month_payCode, count, nextCycle, new IAPOnPurchaseListener(callBack));
						}else {							
							p.order(m_context, Month_payCode, count, data, nextCycle, new IAPOnPurchaseListener(callBack));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		});
	}
	
	
	@SuppressLint("NewApi")
	public void query(final String payCode, final String callBack,
			final String tradeId) {
		m_context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 查询payCode的订单情况，tradeId表示某个订单
				Log.v(TAG_STRING, "query  payCode : " + payCode);	
				Purchase p = Purchase.getInstance();
				try {
					// Without a trade id the query covers the pay code as a whole; with one it
					// targets that order.
					if (tradeId == null || tradeId.isEmpty()) {
						p.query(m_context, payCode, new IAPOnPurchaseListener(callBack));
					}else {
						p.query(m_context, payCode, tradeId, new IAPOnPurchaseListener(callBack));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@SuppressLint("NewApi")
	public void unsubscribe(final String payCode, final String callBack) {
		m_context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG_STRING, "unsubscribe  payCode : " + payCode);	
				try {
					Purchase.getInstance().unsubscribe(m_context, payCode,
							new IAPOnPurchaseListener(callBack));	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private class IAPOnPurchaseListener implements OnPurchaseListener {
		private String m_objName = null;

		public IAPOnPurchaseListener(String objName) {
			m_objName = objName;
		}

		@Override
		public void onBillingFinish(String code, HashMap info) {
			String paycode = null;
			// These three result codes count as success; any other shows a failure toast and
			// grants nothing.
			if (code.compareTo("1030000") == 0
					|| code.compareTo("1020000") == 0 || code.compareTo("1090003")==0) {
				
				if (info != null) {
					String leftday = (String) info.get("LeftDay");
					String tradeID = (String) info.get("OrderId");
					 // Only the pay code is used later; if info is null it stays null and
					 // saveCount adds no coins.
					 paycode = (String) info.get("Paycode");
					String status = (String) info.get("TradeID");
				}
				// The key matches the one DoBilling checks to block buying "01" again.
				if ((mmIdString + "01").equals(m_payCode)) {
					// 记录计费代码01已购买，防止重复购买
					sdp.edit().putBoolean(mmIdString + "01", true).commit();

				}
				Toast.makeText(m_context, "购买成功", Toast.LENGTH_LONG).show();
				((WelActivity)m_context).saveCount(paycode);
				
			} else {
				Toast.makeText(m_context, "购买失败", Toast.LENGTH_LONG).show();
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void onInitFinish(String code) {
			// The init, query and unsubscribe results are only logged, using the SDK's reason text
			// for the code.
			String resultString = Purchase.getReason(code);
			Log.v(TAG_STRING, resultString);
		}
		
		@Override
		public void onQueryFinish(String code, HashMap info) {
			String resultString = Purchase.getReason(code);
			Log.v(TAG_STRING, resultString);
		}
		
		@Override
		public void onUnsubscribeFinish(String code) {
			String resultString = Purchase.getReason(code);
			Log.v(TAG_STRING, resultString);
		}

		@Override
		public void onAfterApply() {
		}

		@Override
		public void onAfterDownload() {
		}

		@Override
		public void onBeforeApply() {
		}

		@Override
		public void onBeforeDownload() {
		}
	}

}
