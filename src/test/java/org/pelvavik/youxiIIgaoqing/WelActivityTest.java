/*
 * Drives WelActivity under Robolectric through welcome, play, linking tiles, winning and losing,
 * the paid tools, the pay panel, gift packs, lifecycle and the Ydmm billing calls. setUp builds a
 * resumed activity and takes GameView's private map by reflection, so tests can lay out tiles and
 * then tap them. Time is moved with the main looper and read back from the timer bar. Purchase's
 * static paid flag decides whether orders succeed.
 */
package org.pelvavik.youxiIIgaoqing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mm.purchasesdk.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import whu.iss.sric.view.GameView;

@RunWith(RobolectricTestRunner.class)
public class WelActivityTest {
	private ActivityController<WelActivity> controller;
	private WelActivity activity;
	private GameView game;
	private int[][] map;

	@Before
	public void setUp() {
		// 音乐足够长：循环播放的短音乐会让 Robolectric 空转不停
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000000, 0));
		// paid is static, so a value set by an earlier test would leak into this one.
		Purchase.paid = false;
		controller = Robolectric.buildActivity(WelActivity.class).setup();
		activity = controller.get();
		game = activity.findViewById(R.id.game_view);
		// This is the live array GameView reads, so writes here change the board the next tap
		// sees.
		map = ReflectionHelpers.getField(game, "map");
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String coins() {
		return text(activity.getWindow().getDecorView(), R.id.count);
	}

	private View resultDialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private State music() {
		return shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(activity, "player")).getState();
	}

	// 等 n 秒，返回计时条走了几秒
	private int secondsRun(int n) {
		ProgressBar timer = activity.findViewById(R.id.timer);
		// The bar is expected to drop by one per tick: from 100, one second gives 99 and a return
		// of 1, and a stopped clock gives 0.
		int before = timer.getProgress();
		ShadowLooper.idleMainLooper(n, TimeUnit.SECONDS);
		return before - timer.getProgress();
	}

	private String lastLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ydmm");
		return logs.get(logs.size() - 1).msg;
	}

	private int[] tiles(int[][] board) {
		return Arrays.stream(board).flatMapToInt(Arrays::stream).filter(t -> t != 0).sorted().toArray();
	}

	private void tap(int r, int c) {
		// Taps the cell centre. With width 800 and 8 columns, column 2 gives x 250, which GameView
		// maps back to 250 * 8 / 800 = 2.5, so column 2.
		float x = (c + .5f) * game.getWidth() / map[0].length, y = (r + .5f) * game.getHeight() / map.length;
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	// 棋盘上只有一对图片 1 和给出的空格，点这一对，返回它们是否消掉了
	private boolean link(int r1, int c1, int r2, int c2, int... empty) {
		// Fills the 48 inner cells with 2 and leaves the ring empty, as startPlay made it. With
		// only one pair of 1, the second tap clears it only if canLink accepts a path.
		for (int i = 0; i < 48; i++) {
			map[i / 6 + 1][i % 6 + 1] = 2;
		}
		map[r1][c1] = map[r2][c2] = 1;
		for (int i = 0; i < empty.length; i += 2) {
			map[empty[i]][empty[i + 1]] = 0;
		}
		tap(r1, c1);
		tap(r2, c2);
		return map[r1][c1] == 0 && map[r2][c2] == 0;
	}

	private void assertNextStartsNewBoard() {
		// Next runs GameView.startPlay through MyDialog, so a full board, a full bar and a running
		// clock are expected.
		resultDialog().findViewById(R.id.next_btn).performClick();
		assertEquals(48, tiles(map).length);
		assertEquals(game.getTotalTime(), ((ProgressBar) activity.findViewById(R.id.timer)).getProgress());
		assertEquals(1, secondsRun(1));
	}

	@Test
	public void startShowsWelcomeAndGivesHundredCoinsOnlyOnce() {
		assertEquals(View.VISIBLE, visibility(R.id.title_img));
		assertEquals(View.VISIBLE, visibility(R.id.play_btn));
		assertEquals(View.GONE, visibility(R.id.game_view));
		assertEquals(State.STARTED, music());
		assertEquals("100金币", coins());
		activity.setCount(40);
		// count_gb is static, so the new activity sees 40; the expected text shows that the 100
		// coins are not given again.
		activity = Robolectric.setupActivity(WelActivity.class);
		assertEquals(40, WelActivity.count_gb);
		assertEquals("40金币", coins());
	}

	@Test
	public void playShowsBoardToolsAndRunningClock() {
		click(R.id.play_btn);
		for (int id : new int[] { R.id.game_view, R.id.refresh_btn, R.id.tip_btn, R.id.tip_pay, R.id.timer, R.id.count }) {
			assertEquals(View.VISIBLE, visibility(id));
		}
		assertEquals(State.PAUSED, music());
		assertTrue(game.player.isPlaying());
		assertEquals(48, tiles(map).length);
		assertEquals(1, secondsRun(1));
	}

	@Test
	public void touchedPairOfOnePictureVanishesOthersStay() {
		click(R.id.play_btn);
		// The first two taps link the adjacent 1s. Tapping (2,1) and then (2,2) only moves the
		// selection, since 2 differs from 1, so 48 minus 2 leaves 46.
		map[1][1] = map[1][2] = map[2][1] = 1;
		map[2][2] = 2;
		tap(1, 1);
		tap(1, 2);
		tap(2, 1);
		tap(2, 2);
		assertEquals(0, map[1][1] + map[1][2]);
		assertEquals(46, tiles(map).length);
	}

	@Test
	public void linkingRule() {
		click(R.id.play_btn);
		assertTrue("straight", link(3, 2, 3, 4, 3, 3));
		assertTrue("one turn", link(3, 2, 4, 3, 3, 3));
		assertTrue("two turns", link(3, 2, 5, 3, 4, 2, 4, 3));
		assertTrue("outer ring", link(1, 1, 1, 6));
		// (3,2) to (5,4) through (3,3), (4,3) and (4,4) needs three turns, and every two-turn
		// route meets a 2.
		assertFalse("three turns", link(3, 2, 5, 4, 3, 3, 4, 3, 4, 4));
		assertFalse("blocked", link(3, 2, 3, 4));
	}

	@Test
	public void clearedBoardWinsAndNextLevelStartsNewBoard() {
		// Count is static; starting from 0, the win message is expected to name one level.
		WelActivity.Count = 0;
		click(R.id.play_btn);
		// Clearing every cell and leaving one adjacent pair makes the second tap empty the board.
		// The clock has not ticked, so 0 seconds are expected.
		for (int[] row : map) {
			Arrays.fill(row, 0);
		}
		map[1][1] = map[1][2] = 1;
		tap(1, 1);
		tap(1, 2);
		ShadowLooper.idleMainLooper();
		assertEquals("您已经顺利闯过：1关\n\n胜利！", text(resultDialog(), R.id.text_message));
		assertEquals("用时：0秒", text(resultDialog(), R.id.text_time));
		assertEquals("下一关", text(resultDialog(), R.id.next_btn));
		assertNextStartsNewBoard();
	}

	@Test
	public void timeRunningOutLosesAndReplayStartsNewBoard() {
		click(R.id.play_btn);
		secondsRun(game.getTotalTime() + 5);
		assertTrue(text(resultDialog(), R.id.text_message).endsWith("失败！"));
		assertEquals("重玩", text(resultDialog(), R.id.next_btn));
		assertNextStartsNewBoard();
	}

	@Test
	public void quitInResultDialogFinishes() {
		click(R.id.play_btn);
		secondsRun(game.getTotalTime() + 5);
		resultDialog().findViewById(R.id.exit_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refreshReshufflesSameTilesForTenCoins() {
		click(R.id.play_btn);
		// Rows are copied because refresh shuffles map in place. The same sorted tiles and 100 -
		// 10 = 90 coins are expected.
		int[][] before = Arrays.stream(map).map(int[]::clone).toArray(int[][]::new);
		click(R.id.refresh_btn);
		assertFalse(Arrays.deepEquals(before, map));
		assertArrayEquals(tiles(before), tiles(map));
		assertEquals("90金币", coins());
	}

	@Test
	public void tipClearsOnePairForTenCoins() {
		click(R.id.play_btn);
		// An adjacent pair guarantees that tip finds something to clear, though the first pair
		// found may be a different one.
		map[1][1] = map[1][2] = 1;
		click(R.id.tip_btn);
		assertEquals(46, tiles(map).length);
		assertEquals("90金币", coins());
	}

	@Test
	public void toolsDoNothingWithTooFewCoins() {
		click(R.id.play_btn);
		// 5 is below the cost of 10, so both tools refuse, each with its own toast.
		WelActivity.count_gb = 5;
		int[][] before = Arrays.stream(map).map(int[]::clone).toArray(int[][]::new);
		click(R.id.refresh_btn);
		click(R.id.tip_btn);
		assertTrue(Arrays.deepEquals(before, map));
		assertEquals(5, WelActivity.count_gb);
		assertEquals("金币不足", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void payPanelPausesClockAndOrdersEachCode() {
		click(R.id.play_btn);
		click(R.id.tip_pay);
		assertEquals(View.VISIBLE, visibility(R.id.pay_view));
		assertEquals(0, secondsRun(3));
		click(R.id.oo1);
		assertEquals("购买失败", ShadowToast.getTextOfLatestToast());
		assertEquals("100金币", coins());
		click(R.id.Close);
		assertEquals(View.GONE, visibility(R.id.pay_view));
		assertEquals(1, secondsRun(1));
		Purchase.paid = true;
		int[] buttons = { R.id.ooo1, R.id.oo1, R.id.oo2, R.id.oo3, R.id.oo4, R.id.oo5, R.id.o16, R.id.o18, R.id.o20 };
		// With paid set, coins rise by each amount: 100 plus the nine sums gives 14160. A second
		// 0.1 yuan order is refused, so the total stays there.
		int[] added = { 10, 230, 470, 680, 980, 1250, 2280, 3080, 5080 };
		for (int i = 0; i < buttons.length; i++) {
			int before = activity.getCount();
			click(buttons[i]);
			assertEquals(before + added[i], activity.getCount());
		}
		click(R.id.ooo1);
		assertEquals("0.1元不可重复购买", ShadowToast.getTextOfLatestToast());
		assertEquals("14160金币", coins());
	}

	@Test
	public void giftPacksShowOnPlayAndOrderTheirCode() {
		// With 2 saved, only button1 of the first two is expected to show.
		activity.saveLibao(2);
		click(R.id.play_btn);
		assertEquals(View.VISIBLE, visibility(R.id.button1));
		assertEquals(View.GONE, visibility(R.id.button2));
		click(R.id.button1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getTitle().toString().startsWith("礼包1"));
		assertTrue(shadowOf(dialog).getMessage().toString().contains("重置x1"));
		assertEquals(0, secondsRun(2));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, secondsRun(1));
		click(R.id.button3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The pay code is the app id followed by 10; with paid false, Purchase answers unpaid.
		assertTrue(lastLog().startsWith("order_n payCode :" + activity.getString(R.string.mmappId) + "10"));
		assertEquals("购买失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pauseStopsMusicAndClockResumeRestartsClockBackFinishesDestroyReleases() {
		click(R.id.play_btn);
		// Pause is expected to stop both players and hold the clock; destroy is expected to
		// release both, leaving them in State.END.
		controller.pause();
		assertEquals(State.STOPPED, music());
		assertEquals(State.STOPPED, shadowOf(game.player).getState());
		assertEquals(0, secondsRun(3));
		controller.resume();
		assertEquals(1, secondsRun(1));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(State.END, music());
		assertEquals(State.END, shadowOf(game.player).getState());
	}

	@Test
	public void ydmmCallsAnswerThroughTheListener() {
		Ydmm mm = new Ydmm();
		mm.init(activity);
		assertEquals("完成", lastLog());
		String code = activity.getString(R.string.mmappId) + "05";
		// From 100 coins, the paid order is expected to add 980. query answers paid only while the
		// code is in Purchase's bought set, and unsubscribe removes it from that set.
		Purchase.paid = true;
		mm.order(code, "", 1, false, "month");
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1080, activity.getCount());
		mm.query(code, "", "trade");
		assertEquals("已付费", lastLog());
		mm.unsubscribe(code, "");
		assertEquals("完成", lastLog());
		mm.query(code, "", null);
		assertEquals("未付费", lastLog());
	}
}
