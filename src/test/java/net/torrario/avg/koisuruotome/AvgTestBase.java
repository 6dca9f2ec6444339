package net.torrario.avg.koisuruotome;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Launches Avg on a 640x480 screen and plays the host's part: touches, keys, the menu, dialogs, time. */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AvgTestBase {
	protected ActivityController<Avg> controller;
	protected Avg avg;

	/** Sounds play for a second. */
	@Before
	public void host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** The data files of stubs/download, as a finished download leaves them. */
	@Before
	public void data() throws IOException {
		copy(new File("stubs/download"), RuntimeEnvironment.getApplication().getFilesDir());
	}

	static void copy(File from, File to) throws IOException {
		for (File f : from.listFiles()) {
			File t = new File(to, f.getName());
			if (f.isDirectory()) {
				t.mkdirs();
				copy(f, t);
			} else {
				Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Creates and shows Avg; its first tick is still to come. */
	protected Avg launch() {
		controller = Robolectric.buildActivity(Avg.class).setup();
		return avg = controller.get();
	}

	protected Avg start() {
		launch();
		run(300);
		return avg;
	}

	/** The whole screen, message window included, with the dialogs that show centred on it. */
	protected Bitmap screen() {
		View root = avg.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		root.draw(c);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing()) continue;
			View v = d.getWindow().getDecorView();
			c.save();
			c.translate((root.getWidth() - v.getWidth()) / 2f, (root.getHeight() - v.getHeight()) / 2f);
			v.draw(c);
			c.restore();
		}
		return b;
	}

	/** Whether text (near-white pixels) shows in the rectangle. */
	protected boolean text(int x0, int y0, int x1, int y1) {
		Bitmap b = screen();
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((b.getPixel(x, y) & 0xc0c0c0) == 0xc0c0c0) return true;
		return false;
	}

	/** The screen's colour at x,y as 0xRRGGBB. */
	protected int pixel(int x, int y) {
		return screen().getPixel(x, y) & 0xffffff;
	}

	/**
	 * Runs the main looper for ms. A download in progress and the auto mode (its timer reads the
	 * wall clock) also get that much real time.
	 */
	protected void run(long ms) {
		for (long t = 0; t < ms; t += 33) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			if (avg != null && (avg.tDownloadFiles2.isBusy() || avg.isAuto())) {
				try {
					Thread.sleep(33);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/** A touch goes to the dialog that shows, else to the game screen. */
	protected void touch(int action, int x, int y) {
		Dialog top = ShadowDialog.getLatestDialog();
		View view = top != null && top.isShowing() ? top.getWindow().getDecorView() : avg.tcanvas;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		run(100);
	}

	protected void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	protected void key(int code) {
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		run(100);
	}

	/** Picks a game-menu item the way the options menu does: only while onPrepareOptionsMenu allows it. */
	protected boolean menu(String title) {
		RoboMenu menu = new RoboMenu(avg);
		avg.onCreateOptionsMenu(menu);
		if (!avg.onPrepareOptionsMenu(menu)) return false;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) avg.onOptionsItemSelected(item);
		}
		run(100);
		return true;
	}

	protected AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
		}
		return null;
	}

	protected String[] items() {
		CharSequence[] items = dialog().getListView() == null ? null : shadowOf(dialog()).getItems();
		String[] s = new String[items == null ? 0 : items.length];
		for (int i = 0; i < s.length; i++) s[i] = items[i].toString();
		return s;
	}

	protected void item(int n) {
		shadowOf(dialog()).clickOnItem(n);
		run(100);
	}

	protected void button(int which) {
		dialog().getButton(which).performClick();
		run(100);
	}

	protected String lastMessage() {
		List<String> log = avg.tlog.messages;
		return log.isEmpty() ? "" : log.get(log.size() - 1);
	}

	protected boolean plays(int channel, String name) {
		MediaPlayer p = avg.tmediaplayer.players[channel];
		return p != null && p.isPlaying()
				&& shadowOf(p).getDataSource().equals(DataSource.toDataSource(avg, avg.tstorage.getSoundUri(name)));
	}

	/** One line of state: the phase, the open dialog's title and items, the last message shown. */
	protected String state() {
		StringBuilder s = new StringBuilder("phase=" + avg.phase);
		AlertDialog d = dialog();
		if (d != null) {
			CharSequence title = shadowOf(d).getTitle();
			s.append(" dialog=").append(title != null && title.length() > 0 ? title : shadowOf(d).getMessage());
			s.append(" items=").append(String.join("|", items()));
		}
		return s.append(" message=").append(lastMessage().replace("\n", "\\n")).toString();
	}
}
