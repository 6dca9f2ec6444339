/*
 * Plays a session from the file named by the system property play: one command per line, with the
 * state printed after each. Commands map onto the AvgTestBase helpers, and shot writes the current
 * screen to a file as a PNG.
 */
package net.torrario.avg.koisuruotome;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The start: launches the game and plays the input lines of the file named by -Dplay (README).
 * It uses the data files the game downloads itself, so the stand-in server must be running.
 */
public class Play extends AvgTestBase {
	/**
	 * Left empty, so the data files come from the game's own download.
	 */
	@Override
	public void data() {
	}

	@Test
	public void play() throws Exception {
		start();
		System.out.println("start: " + state());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("play")), StandardCharsets.UTF_8)) {
			String[] a = line.trim().split("\\s+");
			try {
				// Blank lines split to a single "" and, like unknown commands, are skipped without
				// output.
				if (!step(a)) continue;
			} catch (RuntimeException e) {
				System.out.println(line + ": " + e);
				continue;
			}
			System.out.println(line + ": " + state() + (avg.isFinishing() ? " finished" : ""));
		}
	}

	private boolean step(String[] a) throws Exception {
		switch (a[0]) {
			case "tap": tap(i(a[1]), i(a[2])); break;
			case "down": touch(MotionEvent.ACTION_DOWN, i(a[1]), i(a[2])); break;
			case "move": touch(MotionEvent.ACTION_MOVE, i(a[1]), i(a[2])); break;
			case "up": touch(MotionEvent.ACTION_UP, i(a[1]), i(a[2])); break;
			// Any key name other than BACK is sent as DPAD_CENTER.
			case "key": key(a[1].equals("BACK") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_DPAD_CENTER); break;
			case "menu": menu(a[1]); break;
			case "wait": run(i(a[1])); break;
			case "item": item(i(a[1])); break;
			// Any word other than positive or negative means the neutral button.
			case "button": button(a[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
					: a[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL); break;
			case "shot": shot(a[1]); break;
			default: return false;
		}
		return true;
	}

	private static int i(String s) {
		return Integer.parseInt(s);
	}

	private void shot(String file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
