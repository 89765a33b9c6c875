/*
 * Shows the result of a round with its message and the seconds used. The first button reads 下一关
 * after a win and 重玩 after a loss. Either button closes the dialog; then the first one restarts
 * the board through GameView.startPlay and the other calls the activity's quit.
 */
package org.pelvavik.youxiIIgaoqing;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import whu.iss.sric.view.GameView;

public class MyDialog extends Dialog implements OnClickListener {
	// 每胜利一次算过一关
	public static boolean isAdd = true;

	private WelActivity context;
	private GameView gameView;

	public MyDialog(WelActivity context, GameView gameView, String message, int time, boolean success) {
		super(context);
		this.context = context;
		this.gameView = gameView;
		setContentView(R.layout.dialog);
		((TextView) findViewById(R.id.text_message)).setText(message);
		((TextView) findViewById(R.id.text_time)).setText("用时：" + time + "秒");
		Button next = (Button) findViewById(R.id.next_btn);
		next.setText(success ? "下一关" : "重玩");
		next.setOnClickListener(this);
		findViewById(R.id.exit_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v.getId() == R.id.next_btn) {
			gameView.startPlay();
		} else {
			context.quit();
		}
	}
}
