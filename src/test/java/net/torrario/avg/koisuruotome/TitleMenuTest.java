/*
 * Tests the title screen: its drawn layers and sounds, button focus on press and selection on
 * release, switching between page 0 and page 1, ending the game, and the restart after the
 * activity comes back. Checks read screen pixels and the media player channels, with channel 0 for
 * BGM and channel 1 for SE.
 */
package net.torrario.avg.koisuruotome;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;

public class TitleMenuTest extends AvgTestBase {
	/**
	 * These are touch coordinates of the title buttons on the 640 by 480 screen.
	 */
	static final int START = 40, EXTRA_X = 40, END_X = 170, ROW0 = 260, ROW3 = 410;

	@Test
	public void startShowsTheTitleWithTrialLogoButtonsBgmAndSe() {
		start();
		assertEquals(10, avg.phase);
		assertEquals(0x1e285a, pixel(300, 50));	// title
		assertEquals(0xc80000, pixel(515, 445));	// tryal
		assertEquals(0x141e6e, pixel(25, 255));	// Start button, not focused
		assertTrue(plays(0, "bgm/title.wav"));
		assertTrue(plays(1, "se/tse0.snd"));

		// composed title: layers by flags 23 and 20, BGM and SE by their flags
		avg.globaldata.flags.setGlobalFlag(12, 1);
		avg.globaldata.flags.setGlobalFlag(23, 1);
		avg.globaldata.flags.setGlobalFlag(30, 2);
		avg.globaldata.flags.setGlobalFlag(31, 1);
		// The restart recomposes the title from the flags just set.
		avg.ttitlemenu.restart();
		run(300);
		assertEquals(0xdc5050, pixel(300, 200));	// title_ch1
		assertEquals(0x6e6e6e, pixel(600, 400));	// title_ch2a
		assertEquals(0xfafafa, pixel(5, 20));	// title_logo
		assertTrue(plays(0, "bgm/title3.wav"));
		assertTrue(plays(1, "se/tse1.snd"));
	}

	@Test
	public void buttonsFocusOnPressDropFocusOffItAndSelectOnRelease() {
		start();
		touch(MotionEvent.ACTION_DOWN, START, ROW0);
		// A press focuses the button, and moving off it drops the focus back to the unfocused
		// colour.
		assertEquals(0xffaa00, pixel(25, 255));
		touch(MotionEvent.ACTION_MOVE, 300, 100);
		assertEquals(0x141e6e, pixel(25, 255));
		touch(MotionEvent.ACTION_UP, 300, 100);
		// A release away from the button selects nothing, so the title stays.
		assertEquals(10, avg.phase);

		tap(EXTRA_X, ROW3);	// page 1: CG where Start was
		tap(START, ROW0);
		assertEquals("CGモード", shadowTitle());
		dialog().cancel();
		run(100);
		// BACK on page 1 returns to page 0 instead of finishing.
		key(KeyEvent.KEYCODE_BACK);	// page 1 -> page 0
		assertFalse(avg.isFinishing());
		tap(EXTRA_X, ROW3);
		tap(END_X, 360);	// Return -> page 0, where BACK ends
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(avg.isFinishing());
	}

	@Test
	public void endAndBackFinishWithTheGlobalDataSaved() {
		start();
		avg.globaldata.flags.setGlobalFlag(50, 7);
		tap(END_X, ROW3);
		assertTrue(avg.isFinishing());
		// A fresh start reads back the global flag that was saved on the way out.
		assertEquals(7, start().globaldata.flags.getGlobalFlag(50));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(avg.isFinishing());
	}

	@Test
	public void comingBackRestartsTheTitleAndItsBgm() {
		start();
		MediaPlayer bgm = avg.tmediaplayer.players[0];
		// Stopping and resuming builds a new player for the title BGM.
		controller.pause().stop();
		controller.restart().resume();
		run(300);
		assertNotSame(bgm, avg.tmediaplayer.players[0]);
		assertTrue(plays(0, "bgm/title.wav"));
	}

	private String shadowTitle() {
		return org.robolectric.Shadows.shadowOf(dialog()).getTitle().toString();
	}
}
