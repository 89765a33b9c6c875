/*
 * Runs a pair-matching board of coloured tiles. startPlay fills and shuffles the board, resets the
 * countdown and restarts the music. The tick then reports each second to the timer listener and
 * sends mode 2 when it reaches zero. A first touch selects a tile, and a second one removes the
 * pair if canLink accepts it; clearing the last tile stops the clock and sends mode 1. Refresh and
 * tip act only after taking TOOL_COST coins from the static WelActivity.count_gb. The listeners
 * must be set before play, and initSound must run before any pair is removed.
 */
package whu.iss.sric.view;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.pelvavik.youxiIIgaoqing.R;
import org.pelvavik.youxiIIgaoqing.WelActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class GameView extends View {
	private static final int ROWS = 8, COLS = 6, TOOL_COST = 10;
	// 每种图片一种颜色
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN,
			Color.MAGENTA, Color.GRAY, 0xffff8800 };
	private static SoundPool soundPool;
	private static int soundClear;

	public MediaPlayer player;
	// 棋盘外面一圈空格也可以连线
	private final int[][] map = new int[ROWS + 2][COLS + 2];
	private int selRow = -1, selCol;
	private int totalTime = 100, leftTime;
	private boolean playing;
	private Paint paint = new Paint();
	private OnTimerListener timerListener;
	private OnStateListener stateListener;
	private OnToolsChangeListener toolsListener;

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			// leftTime drops before it is reported, so the first tick reports 99 of 100.
			timerListener.onTimer(--leftTime);
			if (leftTime > 0) {
				postDelayed(this, 1000);
			} else {
				playing = false;
				setMode(2);
			}
		}
	};

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		player = MediaPlayer.create(context, R.raw.music);
		player.setLooping(true);
	}

	public static void initSound(Context context) {
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundClear = soundPool.load(context, R.raw.clear, 1);
	}

	public int getTotalTime() {
		return totalTime;
	}

	public void setOnTimerListener(OnTimerListener listener) {
		timerListener = listener;
	}

	public void setOnStateListener(OnStateListener listener) {
		stateListener = listener;
	}

	public void setOnToolsChangedListener(OnToolsChangeListener listener) {
		toolsListener = listener;
	}

	public void setMode(int mode) {
		stateListener.OnStateChanged(mode);
	}

	public void startPlay() {
		for (int i = 0; i < ROWS * COLS; i++) {
			// Cells 0 and 1 get 1, cells 14 and 15 get 8, and cells 16 and 17 get 1 again, so each
			// colour gets 6 tiles.
			map[i / COLS + 1][i % COLS + 1] = i / 2 % COLORS.length + 1;
		}
		shuffle();
		selRow = -1;
		leftTime = totalTime;
		timerListener.onTimer(leftTime);
		playing = true;
		startTimer();
		// 停过的音乐要重新准备才能再放
		try {
			player.stop();
			player.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
		player.start();
	}

	public void startTimer() {
		// Removing a pending tick first keeps two clocks from running at once; while not playing,
		// nothing is posted.
		stopTimer();
		if (playing) {
			postDelayed(tick, 1000);
		}
	}

	public void stopTimer() {
		removeCallbacks(tick);
	}

	public void refreshChange() {
		if (spend()) {
			shuffle();
			toolsListener.onRefreshChanged(WelActivity.count_gb);
		}
	}

	public void autoClear() {
		for (int i = 0; i < ROWS * COLS; i++) {
			// The first linkable pair in row-major order ends the scan, even when coins are short;
			// with no linkable pair, nothing is charged.
			for (int j = i + 1; j < ROWS * COLS; j++) {
				int r1 = i / COLS + 1, c1 = i % COLS + 1, r2 = j / COLS + 1, c2 = j % COLS + 1;
				if (canLink(r1, c1, r2, c2)) {
					if (spend()) {
						toolsListener.onTipChanged(WelActivity.count_gb);
						remove(r1, c1, r2, c2);
					}
					return;
				}
			}
		}
	}

	private boolean spend() {
		if (WelActivity.count_gb < TOOL_COST) {
			Toast.makeText(getContext(), "金币不足", Toast.LENGTH_SHORT).show();
			return false;
		}
		WelActivity.count_gb -= TOOL_COST;
		return true;
	}

	// 剩下的图片在原来的格子里重新排列
	private void shuffle() {
		List<Integer> tiles = new ArrayList<Integer>();
		for (int[] row : map) {
			for (int tile : row) {
				if (tile != 0) {
					tiles.add(tile);
				}
			}
		}
		// Values go back into the same non-empty cells, so empty cells stay empty and each value
		// keeps its count.
		Collections.shuffle(tiles);
		for (int[] row : map) {
			for (int c = 0; c < row.length; c++) {
				if (row[c] != 0) {
					row[c] = tiles.remove(0);
				}
			}
		}
		invalidate();
	}

	// 两个相同的图片能用不超过两个拐角的线连起来
	private boolean canLink(int r1, int c1, int r2, int c2) {
		int tile = map[r1][c1];
		if (tile == 0 || tile != map[r2][c2] || (r1 == r2 && c1 == c2)) {
			return false;
		}
		// Emptying both ends lets path segments start or end on them; they are restored before
		// returning.
		map[r1][c1] = map[r2][c2] = 0;
		boolean linked = false;
		// Row r gives a down-across-down path, and r equal to r1 or r2 covers straight and
		// one-turn links. Example: (3,2) to (4,3) with (3,3) empty passes at r = 3.
		for (int r = 0; r < map.length; r++) {
			linked |= empty(r1, c1, r, c1) && empty(r, c1, r, c2) && empty(r, c2, r2, c2);
		}
		for (int c = 0; c < map[0].length; c++) {
			linked |= empty(r1, c1, r1, c) && empty(r1, c, r2, c) && empty(r2, c, r2, c2);
		}
		map[r1][c1] = map[r2][c2] = tile;
		return linked;
	}

	private boolean empty(int r1, int c1, int r2, int c2) {
		for (int r = Math.min(r1, r2); r <= Math.max(r1, r2); r++) {
			for (int c = Math.min(c1, c2); c <= Math.max(c1, c2); c++) {
				if (map[r][c] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	private void remove(int r1, int c1, int r2, int c2) {
		map[r1][c1] = map[r2][c2] = 0;
		soundPool.play(soundClear, 1, 1, 0, 0, 1);
		invalidate();
		// The board counts as empty only when no cell, ring included, holds a tile.
		for (int[] row : map) {
			for (int tile : row) {
				if (tile != 0) {
					return;
				}
			}
		}
		stopTimer();
		playing = false;
		setMode(1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// With a height of 1000 and 10 rows, y 150 gives row 1.
			int r = (int) (event.getY() * map.length / getHeight());
			int c = (int) (event.getX() * map[0].length / getWidth());
			if (r < map.length && c < map[0].length && map[r][c] != 0) {
				// A second tap that cannot link just moves the selection to the tapped cell.
				if (selRow >= 0 && canLink(selRow, selCol, r, c)) {
					remove(selRow, selCol, r, c);
					selRow = -1;
				} else {
					selRow = r;
					selCol = c;
				}
				invalidate();
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() / (float) map[0].length, h = getHeight() / (float) map.length;
		for (int r = 0; r < map.length; r++) {
			for (int c = 0; c < map[r].length; c++) {
				if (map[r][c] != 0) {
					// 选中的图片画小一些
					float inset = r == selRow && c == selCol ? Math.min(w, h) / 4 : 1;
					paint.setColor(COLORS[map[r][c] - 1]);
					canvas.drawRect(c * w + inset, r * h + inset, (c + 1) * w - inset, (r + 1) * h - inset, paint);
				}
			}
		}
	}
}
