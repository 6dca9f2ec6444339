/*
 * Tests the modes reached from the title screen by taps at button coordinates: save and continue,
 * config, CG, BGM and memory. Phase 10 is what the tests see at the title.
 */
package net.torrario.avg.koisuruotome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;

public class ModesTest extends AvgTestBase {
	/**
	 * This second message of the initial script contains all four characters that are drawn as
	 * images.
	 */
	static final String SECOND = "朝の光が○～―…\nまぶしい。";

	/** Plays the initial script to its end: it unlocks CG 1 and memory scene 1. */
	private void playInitial() {
		// The first tap starts the initial script, and Skip runs it to its end.
		tap(40, 260);
		menu("Skip");
		run(500);
	}

	private void extra() {
		tap(40, 410);
	}

	@Test
	public void saveWritesTheSlotAndContinueLoadsIt() {
		start();
		tap(40, 260);
		tap(300, 100);
		tap(300, 100);
		menu("Save");
		// The save dialog lists six slots.
		assertEquals(6, items().length);
		item(2);
		menu("Skip");
		run(500);
		assertEquals(10, avg.phase);

		// A new activity is built, so the slot list comes from what the save wrote.
		start();	// the app started anew
		tap(170, 260);
		assertTrue(items()[2].startsWith("3: initial 20"));
		assertEquals("1: 空き", items()[0]);
		item(0);
		assertEquals(10, avg.phase);
		tap(170, 260);
		item(2);
		assertEquals(SECOND, lastMessage());
		// Phase 58 means the message is still appearing character by character.
		assertEquals(58, avg.phase);
		tap(300, 100);
		tap(300, 100);
		assertEquals("【ゆい】窓の色が変わった？", lastMessage());
	}

	@Test
	public void configSetsSpeedsAndVoiceCutAndTheyLast() {
		start();
		tap(40, 360);
		item(0);
		assertArrayEquals(new String[] {"遅い", "普通", "速い"}, items());
		item(2);
		tap(40, 360);
		item(1);
		item(0);
		tap(40, 360);
		item(2);
		item(1);
		tap(40, 260);
		// With the fastest message speed, the first message is already whole after one tap.
		assertEquals(59, avg.phase);	// shown whole at once

		Environment env = start().globaldata.environment;
		assertEquals(2, env.getMessageSpeed());
		assertEquals(0, env.getAutoSpeed());
		assertFalse(env.getVoiceCut());
	}

	@Test
	public void cgModeShowsAnUnlockedPictureUntilTapped() {
		start();
		playInitial();
		extra();
		tap(40, 260);
		assertArrayEquals(new String[] {"朝の教室"}, items());
		item(0);
		assertNull(dialog());
		// The unlocked CG fills the screen until the next tap brings the dialog back.
		assertEquals(0x78c8e6, pixel(20, 20));
		tap(300, 100);
		assertEquals("CGモード", shadowOf(dialog()).getTitle().toString());
		button(AlertDialog.BUTTON_NEGATIVE);
		tap(40, 260);	// still page 1
		assertNotNull(dialog());
	}

	@Test
	public void bgmModePlaysTheTrackAndClosingStopsIt() {
		start();
		extra();
		tap(170, 260);
		assertEquals(2, items().length);
		item(1);
		assertTrue(plays(0, "bgm/bgm01.wav"));
		button(AlertDialog.BUTTON_NEGATIVE);
		// Closing BGM mode goes back to the title's BGM.
		assertTrue(plays(0, "bgm/title.wav"));
	}

	@Test
	public void memoryModeRunsTheSceneFromItsLabelAndReturns() {
		start();
		playInitial();
		extra();
		tap(40, 310);
		assertArrayEquals(new String[] {"放課後"}, items());
		item(0);
		assertEquals("【ゆい】放課後の思い出。", lastMessage());
		tap(300, 100);
		tap(300, 100);
		run(300);
		assertEquals("メモリーモード", shadowOf(dialog()).getTitle().toString());
		dialog().cancel();
		run(300);
		assertEquals(10, avg.phase);
		assertNull(avg.memoryScriptFile);
		assertTrue(plays(0, "bgm/title.wav"));
	}
}
