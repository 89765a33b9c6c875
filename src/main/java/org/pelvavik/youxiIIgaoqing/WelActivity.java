/*
 * Runs the game screen: a title and play button first, then the GameView with its timer bar,
 * refresh and tip buttons, and a coin counter. The coin balance is stored under "count" in the
 * "gamedata" preferences and shown in text_count. GameView tool callbacks and purchase results
 * both write it through setCount. Purchases go DoBilling → order_n → Ydmm.order, and Ydmm's
 * listener calls back saveCount with the returned pay code. GameView state changes arrive in
 * OnStateChanged: wins and losses are posted through handler to show a MyDialog, and pause and
 * release codes stop or free the music and timer.
 */
package org.pelvavik.youxiIIgaoqing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import whu.iss.sric.view.GameView;
import whu.iss.sric.view.OnStateListener;
import whu.iss.sric.view.OnTimerListener;
import whu.iss.sric.view.OnToolsChangeListener;

public class WelActivity extends Activity implements OnClickListener,OnTimerListener  ,OnStateListener,OnToolsChangeListener {
	private Button oo1,oo2,oo3,oo4, oo5, oo6, oo8,
			o10,o12, o14,o15, o16, o18, o20,close,ooo1,libao1,libao2,libao3,libao4;
	
	private ImageButton btnPlay,btnRefresh,btnTip,btnPay;
	private ProgressBar progress;
	private LinearLayout pay_view;
	private TextView text_tip_pay,text_count,textRefreshNum,textTipNum;
	
	private ImageView countbg;
	
	private String payCodes;

	private MediaPlayer player;

	private GameView gameView;
	
	/**
	 * Levels passed, shown in both result dialogs; it rises only when MyDialog.isAdd is true at
	 * the moment a win message is handled.
	 */
	public static int Count=0;
	/**
	 * Copy of the coin balance that initCount and saveCount keep equal to the stored "count"; the
	 * tool callbacks write the stored value only.
	 */
	public static int count_gb;
	/**
	 * Set to 3 by onBackPressed and onPause and read by onResume; the parameter of OnStateChanged
	 * with the same name hides it.
	 */
	private static int StateMode;
	
	
	/**
	 * Created with no Looper argument while the activity is built, so its messages are handled on
	 * that thread's queue, where the result dialogs are shown.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				
				if(MyDialog.isAdd){
					Count++;
				}
				
				dialog = new MyDialog(
						WelActivity.this,
						gameView,
						"您已经顺利闯过：" + Count + "关\n\n" + "胜利！",
						gameView.getTotalTime() - progress.getProgress(),
						true);
				dialog.show();
				break;
			case 1:
				// A loss dialog only appears once play has started, since the play button is
				// hidden only by the play_btn click.
				if(btnPlay.getVisibility()!=View.VISIBLE){
					dialog = new MyDialog(
							WelActivity.this,
							gameView,
							"您已经顺利闯过：" + Count + "关\n\n" + "失败！",
							gameView.getTotalTime() - progress.getProgress(),
							false);				
					dialog.show();
				
				}	
				break;
			}
		}
	};
	private SharedPreferences sdp;
	private Ydmm mm=null;
	private ImageView imgTitle;
	private ImageView clock;
	private MyDialog dialog;
	/**
	 * Debounce flags for the refresh and tip buttons: a click clears one, and handler2 sets it
	 * back after 1000 ms (message 1 for refresh, 2 for tip).
	 */
	private boolean isRest = true;
	private boolean isClean = true;
	private Handler handler2=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				isRest = true;
			}else if(msg.what == 2){
				isClean = true;
			}
		};
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		// Prefix of every billing code; each code is this prefix plus a two-digit suffix such as
		// "01".
		payCodes = getString(R.string.mmappId);
		mm=new Ydmm();
		mm.init(this);
		sdp = getSharedPreferences("pay", Context.MODE_PRIVATE);
		
		text_count=(TextView)findViewById(R.id.count);
		countbg=(ImageView)findViewById(R.id.countbg);
		btnPay = (ImageButton) findViewById(R.id.tip_pay);
		text_tip_pay = (TextView) findViewById(R.id.text_tip_pay);
		btnPlay = (ImageButton) findViewById(R.id.play_btn);
		btnRefresh = (ImageButton) findViewById(R.id.refresh_btn);
		btnTip = (ImageButton) findViewById(R.id.tip_btn);
		imgTitle = (ImageView) findViewById(R.id.title_img);
		gameView = (GameView) findViewById(R.id.game_view);
		clock = (ImageView)findViewById(R.id.clock);
		progress = (ProgressBar) findViewById(R.id.timer);
		
		textRefreshNum = (TextView) findViewById(R.id.text_refresh_num);
		textTipNum = (TextView) findViewById(R.id.text_tip_num);
		
		pay_view = (LinearLayout) findViewById(R.id.pay_view);
		
		ooo1 = (Button) findViewById(R.id.ooo1);		
		oo1 = (Button) findViewById(R.id.oo1);
		oo2 = (Button) findViewById(R.id.oo2);
		oo3 = (Button) findViewById(R.id.oo3);
		oo4 = (Button) findViewById(R.id.oo4);
		oo5 = (Button) findViewById(R.id.oo5);
		oo6 = (Button) findViewById(R.id.oo6);
		oo8 = (Button) findViewById(R.id.oo8);
		o10 = (Button) findViewById(R.id.o10);
		o15 = (Button) findViewById(R.id.o15);
		o12 = (Button) findViewById(R.id.o12);
		o14 = (Button) findViewById(R.id.o14);
		o16 = (Button) findViewById(R.id.o16);
		o18 = (Button) findViewById(R.id.o18);
		o20 = (Button) findViewById(R.id.o20);
		close = (Button) findViewById(R.id.Close);
		
		libao1 = (Button) findViewById(R.id.button1);
		libao2 = (Button) findViewById(R.id.button2);
		libao3 = (Button) findViewById(R.id.button3);
		libao4 = (Button) findViewById(R.id.button4);
		
		// The bar's maximum must equal the game's total time so the left-time values from onTimer
		// fill it proportionally.
		progress.setMax(gameView.getTotalTime());
		
		ooo1.setOnClickListener(this);
		oo1.setOnClickListener(this);
		oo2.setOnClickListener(this);
		oo3.setOnClickListener(this);
		oo4.setOnClickListener(this);
		oo5.setOnClickListener(this);
		oo6.setOnClickListener(this);
		oo8.setOnClickListener(this);
		o10.setOnClickListener(this);
		o15.setOnClickListener(this);
		o12.setOnClickListener(this);
		o14.setOnClickListener(this);
		o16.setOnClickListener(this);
		o18.setOnClickListener(this);
		o20.setOnClickListener(this);
		close.setOnClickListener(this);
		
		libao1.setOnClickListener(this);
		libao2.setOnClickListener(this);
		libao3.setOnClickListener(this);
		libao4.setOnClickListener(this);
		
		
		btnPay.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		btnTip.setOnClickListener(this);

		gameView.setOnTimerListener(this);
		gameView.setOnStateListener(this);
		gameView.setOnToolsChangedListener(this);
		GameView.initSound(this);

		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.scale_anim);
		imgTitle.startAnimation(anim);
		btnPlay.startAnimation(anim);


		player = MediaPlayer.create(this, R.raw.bg);
		player.setLooping(true);
		player.start();
		
		// Must follow the findViewById calls because setCount writes to text_count.
		initCount();
	}
	
	
	/**
	 * On first run the "isIntall" flag is missing, so it is written true and 100 coins are stored;
	 * later runs load the stored balance, defaulting to 0.
	 */
	public void initCount() {
		SharedPreferences sdp=getSharedPreferences("gamedata", Context.MODE_PRIVATE);
		boolean flag=sdp.getBoolean("isIntall", false);
		if(!flag){
			// 首次安装赠送100金币
			sdp.edit().putBoolean("isIntall", true).commit();
			sdp.edit().putInt("count",100).commit();
			count_gb=100;
			setCount(100);
		}else{
			count_gb=sdp.getInt("count", 0);
			setCount(count_gb);
		}
	}
	/**
	 * Reads the persisted balance rather than count_gb, so saveCount always adds to what is on
	 * disk.
	 */
	public int getCount() {
		SharedPreferences sdp=getSharedPreferences("gamedata", Context.MODE_PRIVATE);
		return sdp.getInt("count", 0);
	}
	/**
	 * Commits synchronously before updating the label, so the balance is saved even if the
	 * activity ends right after.
	 */
	public void setCount(int count) {
		SharedPreferences sdp=getSharedPreferences("gamedata", Context.MODE_PRIVATE);
		sdp.edit().putInt("count",count).commit();
		text_count.setText(count+"金币");
	}

	
	/**
	 * Quantity 1 makes Ydmm use the single-item order call.
	 */
	public void order_n(final String payCode,final String callBack,final int count) {
		mm.order(payCode,callBack,count);
	}
	
	// 根据计费代码的后缀增加对应的金币
	public void saveCount(final String billingIndex) {
		// Restarts the timer stopped when the pay panel or a libao dialog opened, then adds coins
		// by suffix, e.g. prefix+"03" on a balance of 100 stores 570. A code matching no suffix,
		// including null, changes nothing.
		gameView.startTimer();
		int count = getCount();
		if ((payCodes + "01").equals(billingIndex)) {
			count_gb=count + 10;
			setCount(count + 10);
		} else if ((payCodes + "02").equals(billingIndex)) {
			count_gb=count + 230;
			setCount(count + 230);
		} else if ((payCodes + "03").equals(billingIndex)) {
			count_gb=count + 470;
			setCount(count + 470);	
		} else if ((payCodes + "04").equals(billingIndex)) {
			count_gb=count + 680;
			setCount(count + 680);			
		} else if ((payCodes + "05").equals(billingIndex)) {
			count_gb=count + 980;
			setCount(count + 980);
		} else if ((payCodes + "06").equals(billingIndex)) {
			count_gb=count + 1250;
			setCount(count + 1250);
		} else if ((payCodes + "07").equals(billingIndex)) {
			count_gb=count + 2280;
			setCount(count + 2280);
		} else if ((payCodes + "08").equals(billingIndex)) {
			count_gb=count + 3080;
			setCount(count + 3080);
		} else if ((payCodes + "09").equals(billingIndex)) {
			count_gb=count+5080;
			setCount(count + 5080);
		}
		
	}
	
	/**
	 * Marks libao id as bought under key "button"+id in the "pay" preferences, e.g. id 3 →
	 * "button3", then rehides bought buttons.
	 */
	public void saveLibao(int id) {

		sdp.edit().putBoolean("button"+id, true).commit();
		 
		initLibaoView();	

	}
	
	// 计费代码01只能购买一次
	public void DoBilling(final String billingIndex) {
		// Suffix "01" can be bought once: Ydmm's listener stores a flag under prefix+"01" after a
		// successful purchase, and while it is set only a toast is shown.
		if ((payCodes + "01").equals(billingIndex)) {
			boolean su=sdp.getBoolean(payCodes + "01", false);
			if(su){
				Toast.makeText(WelActivity.this, "0.1元不可重复购买", Toast.LENGTH_LONG).show();
			}else{
				order_n(billingIndex,"",1);
			}
		
		} else {
			order_n(billingIndex,"",1);
		}	
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Records state 3 so a later onResume would restart the timer.
		StateMode = 3;
	}

	@Override
	protected void onPause() {		
		super.onPause();	
		System.out.println("--------------------------onPause");
		// Pauses the game and records state 3 so onResume knows the timer needs restarting.
		gameView.setMode(3);
		StateMode = 3;
		
	}
	

	
	@Override
	protected void onDestroy() {		
		super.onDestroy();			
		System.out.println("--------------------------onDestroy");
		gameView.setMode(5);
	}

	@Override
	public void onClick(View v) {

		// Buttons ooo1, oo1–oo5, o16, o18 and o20 map in that order to suffixes 01 through 09.
		switch (v.getId()) {
		case R.id.ooo1:
			DoBilling(payCodes + "01");
			break;
		case R.id.oo1:
			DoBilling(payCodes + "02");
			break;
		case R.id.oo2:
			DoBilling(payCodes + "03");
			break;
		case R.id.oo3:
			DoBilling(payCodes + "04");
			break;
		case R.id.oo4:
			DoBilling(payCodes + "05");
			break;
		case R.id.oo5:
			DoBilling(payCodes + "06");
			break;
			
		case R.id.o16:
			DoBilling(payCodes + "07");
			break;
		case R.id.o18:
			DoBilling(payCodes + "08");
			break;
		case R.id.o20:
			DoBilling(payCodes + "09");
			break;	
		
		case R.id.Close:
			pay_view.setVisibility(View.GONE);
			// Resumes the timer that tip_pay stopped when it opened the panel.
			gameView.startTimer();
			break;
		case R.id.play_btn:
			Animation anim_out = AnimationUtils.loadAnimation(WelActivity.this,
					R.anim.scale_anim_out);
			Animation anim_in = AnimationUtils.loadAnimation(WelActivity.this,
					R.anim.trans_in);

			btnPlay.startAnimation(anim_out);
			// Swaps the title screen for the play views, pauses the background music and starts
			// the game, then hides libao buttons already bought.
			btnPlay.setVisibility(View.GONE);
			imgTitle.setVisibility(View.GONE);

			gameView.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.VISIBLE);
			btnTip.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			clock.setVisibility(View.VISIBLE);
			textRefreshNum.setVisibility(View.VISIBLE);
			textTipNum.setVisibility(View.VISIBLE);
			text_tip_pay.setVisibility(View.VISIBLE);
			
			text_count.setVisibility(View.VISIBLE);
			countbg.setVisibility(View.VISIBLE);
			btnPay.setVisibility(View.VISIBLE);
			
			btnRefresh.startAnimation(anim_in);
			btnTip.startAnimation(anim_in);
			gameView.startAnimation(anim_in);

			player.pause();
			gameView.startPlay();
			 
			initLibaoView();
		
			break;
		case R.id.button1:
			createDialog(1);
			break;
		case R.id.button2:
			createDialog(2);
			break;
		case R.id.button3:
			createDialog(3);
			break;
		case R.id.button4:
			createDialog(4);
			break;
		case R.id.refresh_btn:
			// 防止连续点击，1秒后才能再次重置
			if(isRest){
				isRest=false;
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				btnRefresh.startAnimation(anim);
				gameView.refreshChange();
				handler2.sendEmptyMessageDelayed(1, 1000);
			}

			break;
		case R.id.tip_btn:
			if(isClean){
				isClean = false;
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				btnTip.startAnimation(anim);
				gameView.autoClear();
				handler2.sendEmptyMessageDelayed(2, 1000);
			}

			break;
		case R.id.tip_pay:
			Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.shake);
			btnPay.startAnimation(anim2);
			pay_view.setVisibility(View.VISIBLE);
			// Opens the pay panel; the music is stopped, not paused, and the timer is halted until
			// Close.
			player.stop();
			gameView.stopTimer();
			break;
		}
	}

	// 已购买的礼包不再显示
	private void initLibaoView() {
		Button[] libaos = {libao1, libao2, libao3, libao4};
		for (int i = 0; i < libaos.length; i++) {
			libaos[i].setVisibility(sdp.getBoolean("button" + (i + 1), false) ? View.GONE : View.VISIBLE);
		}
	}


	@Override
	public void onTimer(int leftTime) {
		Log.i("onTimer", leftTime+"");
		// The bar shows time left, so it shrinks as the game runs.
		progress.setProgress(leftTime);
	}


	@Override
	public void OnStateChanged(int StateMode) {
		
		switch(StateMode){
	
		case 1:
			handler.sendEmptyMessage(0);
			break;
		case 2:
			handler.sendEmptyMessage(1);
			break;
			
		case 3: 
			player.stop();
			gameView.player.stop();
			gameView.stopTimer();
			break;
			
		case 5:
			player.release();
			gameView.player.release();
			gameView.stopTimer();
			break;
		
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("--------------------------onResume");
		// Restarts the timer only when the pay panel is hidden and the last recorded state is 3.
		if(pay_view.getVisibility()==View.GONE && StateMode==3){
			gameView.startTimer();
			
		}

	}


	@Override
	public void onRefreshChanged(int count) {	
		// GameView reports the new balance after a tool is used; it is saved and shown, while
		// count_gb is left as it was.
		setCount(count);		
	}


	@Override
	public void onTipChanged(int count) {		
		setCount(count);	
	}

	
	public void quit() {
		finish();
	}
	
	@SuppressLint("NewApi")
	public void createDialog(final int id) {	
		// Does nothing while the pay panel is open. Otherwise it stops music and timer; cancel
		// restarts the timer, and buy maps ids 1–4 to suffixes 01, 02, 10 and 11.
		if(pay_view.getVisibility() != View.VISIBLE){		
		player.stop();
		gameView.stopTimer();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String cont = "";
		String Title = "";
		builder.setIcon(R.drawable.libao);
		
		switch (id) {
		case 1:
			Title ="礼包1            0.01元";
			cont= "      购买  ： 金币x1  +   重置x1";
			break;
		case 2:
			Title ="礼包2            0.01元";
			cont= "      购买  ：金币x1  +   消除x1";
			break;
		case 3:
			Title ="礼包3            0.02元";
			cont= "      元购买  ：金币x3  +   重置x1";
			break;
		case 4:
			Title ="礼包4            0.02元";
			cont= "      元购买  ：金币x3  +   消除x1";
			break;
		}
				
		builder.setTitle(Title);
		builder.setMessage(cont);
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gameView.startTimer();
					}
				})
				.setPositiveButton("购买", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						
						switch (id) {
						case 1:	
							
							DoBilling(payCodes + "01");
							break;
						case 2:
							DoBilling(payCodes + "02");
							break;
						case 3:
							DoBilling(payCodes + "10");
							break;
						case 4:
							DoBilling(payCodes + "11");
							break;
						}
					}
				}).create().show();	
		}
	}
	
}
