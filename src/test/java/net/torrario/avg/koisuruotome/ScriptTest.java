/*
 * Tests script playback. It covers starting scripts from the title, messages shown character by
 * character with name plate, face, font, frame and mode, auto and skip, voice, BACK hiding the
 * window, and the log. It also calls the message window directly and checks rules of ScriptStatus,
 * TString and TScreenStatus in isolation.
 */
package net.torrario.avg.koisuruotome;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ScriptTest extends AvgTestBase {
	static final String FIRST = "【ゆい】おはよう。今日もいい天気だね。";

	/** Reads on until the script ends; returns how many messages it showed. */
	private int playToEnd() {
		// This counts taps until phase 10. The increment sits in the condition, so it happens only
		// while the phase is not yet 10. It returns 4 when four taps are needed, and 21 if the cap
		// of 20 is reached first.
		int n = 0;
		while (avg.phase != 10 && n++ < 20) {
			tap(300, 100);
			run(1000);
		}
		return n;
	}

	@Test
	public void startAndStart1RunTheInitialScriptAndTheTitleComesBack() {
		start();
		tap(40, 260);
		assertEquals("initial", avg.localdata.script.getStatus().getName());
		assertEquals(FIRST, lastMessage());
		run(1000);
		assertEquals(4, playToEnd());
		assertEquals(10, avg.phase);
		assertEquals(1, avg.globaldata.flags.getGlobalFlag(41));	// @gflag
		tap(40, 310);	// Start1
		assertEquals(FIRST, lastMessage());
	}

	@Test
	public void start2To4RunTheStartupScripts() {
		start();
		tap(170, 310);
		assertEquals("【ゆい】第一話、はじまるよ。", lastMessage());
		playToEnd();
		tap(40, 410);	// Extra
		tap(170, 310);	// Start3
		assertEquals("【あかり】第二話の始まり。", lastMessage());
		playToEnd();	// Start3 keeps page 1
		tap(40, 360);	// Start4
		assertEquals("第三話、ノベル表示。", lastMessage());
	}

	@Test
	public void messagesShowByCharacterWithNameFaceFontModeAndFrame() {
		start();
		tap(40, 260);
		assertEquals(58, avg.phase);
		// Right after the start, the phase is 58 and no text has been drawn yet. After a second
		// the phase is 59 and the text shows.
		assertFalse(text(250, 366, 380, 392));
		run(1000);
		assertEquals(59, avg.phase);
		assertTrue(text(250, 366, 380, 392));
		assertEquals(0xfac8a0, pixel(30, 200));	// @face
		assertTrue((pixel(100, 325) & 0xff) > 0x30);	// name plate
		// The key-wait mark animates, so across 40 frames its pixel takes more than one colour.
		Set<Integer> keywait = new HashSet<>();
		for (int i = 0; i < 40; i++) {
			run(33);
			keywait.add(pixel(608, 453));
		}
		assertTrue(keywait.size() > 1);

		tap(300, 100);	// @face clear, @font 20, a tap shows the rest at once
		assertEquals(20, avg.localdata.script.getFontSize());
		tap(300, 100);
		assertEquals(59, avg.phase);
		assertEquals(0, pixel(30, 200));
		assertEquals(0, pixel(100, 325));
		assertTrue(text(30, 394, 130, 420));	// \n
		tap(300, 100);	// @font 0, @frame 1
		run(1000);
		assertEquals(24, avg.localdata.script.getFontSize());
		// Shifting by 16 keeps the red channel of the frame.
		assertTrue((pixel(320, 470) >> 16) > 0x30);
		tap(300, 100);	// @mode 1
		run(1000);
		// This keeps the green channel.
		assertTrue((pixel(320, 100) >> 8 & 0xff) > 0x30);
	}

	@Test
	public void gameMenuTurnsAutoAndSkipOnAndOff() {
		start();
		assertFalse(menu("Auto"));
		tap(40, 260);
		assertTrue(menu("Auto"));
		assertTrue(avg.isAuto());
		run(500);
		// In auto mode, the message stays while its voice still plays.
		assertEquals(FIRST, lastMessage());	// the voice still plays
		run(2500);
		assertNotEquals(FIRST, lastMessage());
		menu("Auto");
		assertFalse(avg.isAuto());
		String shown = lastMessage();
		run(5000);
		assertEquals(shown, lastMessage());
		menu("Skip");
		run(500);
		assertEquals(10, avg.phase);
	}

	@Test
	public void voicePlaysWithItsMessageAndVoiceCutStopsIt() {
		start();
		tap(40, 260);
		assertTrue(plays(2, "vo/v001.wav"));
		tap(300, 100);
		tap(300, 100);
		assertNull(avg.tmediaplayer.players[2]);

		avg.globaldata.environment.setVoiceCut(false);
		// Ending the script returns to the title, so the script can be started again with voice
		// cut off.
		avg.endScript();
		run(300);
		tap(40, 260);
		tap(300, 100);
		tap(300, 100);
		assertTrue(plays(2, "vo/v001.wav"));
	}

	@Test
	public void backHidesTheWindowAndTheNextTapShowsIt() {
		start();
		tap(40, 260);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(60, avg.phase);
		assertEquals(0, pixel(320, 470));
		run(1000);
		tap(300, 100);
		// After the window is shown again, the rest appears character by character, so the phase
		// is back to 58.
		assertEquals(58, avg.phase);	// the rest comes character by character
		assertTrue(avg.tmessage.meswin.getVisible());
		run(1000);
		key(KeyEvent.KEYCODE_BACK);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(59, avg.phase);
		assertEquals(FIRST, lastMessage());
	}

	@Test
	public void theLogHoldsShownMessagesAndTheTitleClearsIt() {
		start();
		tap(40, 260);
		tap(300, 100);
		tap(300, 100);
		assertEquals(FIRST, avg.tlog.messages.get(0));
		assertEquals(2, avg.tlog.messages.size());
		playToEnd();
		assertTrue(avg.tlog.messages.isEmpty());
	}

	@Test
	public void messageWindowCalls() {
		start();
		tap(40, 260);
		run(1000);
		TMessage.Message meswin = avg.tmessage.meswin;
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		avg.tmessage.renderMessageView(new Canvas(b));
		assertEquals(0xfac8a0, b.getPixel(30, 200) & 0xffffff);

		b.eraseColor(0);
		meswin.centeringChars(new Canvas(b), "ABC", 320, 0, 0xffffffff);
		int left = 640, right = 0;
		for (int x = 0; x < 640; x++)
			for (int y = 0; y < 40; y++)
				if (b.getPixel(x, y) != 0) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
		// The drawn text spans x 320, and its left and right edges are within 8 pixels of
		// symmetric about it.
		assertTrue(left < 320 && right > 320 && Math.abs(left + right - 640) < 8);

		meswin.setString("あいうえお");
		meswin.setCR();
		meswin.putChar();
		meswin.putChar();
		// Two puts and the reput leave four characters on the line after the carriage return.
		meswin.reputChar();	// as many again as were put
		run(33);
		assertFalse(text(30, 366, 90, 392));
		assertTrue(text(106, 394, 124, 420));	// four characters on the second line
		assertFalse(text(130, 394, 150, 420));
		meswin.setCenter();
		meswin.setKeyWait2();
		meswin.setVisible(false);
		meswin.fadeVisible(true);
		assertTrue(meswin.getVisible());
		Set<Integer> keywait = new HashSet<>();
		for (int i = 0; i < 40; i++) {
			run(33);
			keywait.add(pixel(608, 453));
		}
		assertTrue(keywait.size() > 1);
	}

	@Test
	public void rules() {
		ScriptStatus s = new ScriptStatus();
		s.setName("sc/a01.txt");
		// A leading sc/ and a .txt ending are dropped, but "v.1/a01" is kept whole.
		assertEquals("a01", s.getName());
		s.setName("a01");
		assertEquals("a01", s.getName());
		s.setName("v.1/a01");
		assertEquals("v.1/a01", s.getName());

		Paint paint = new Paint();
		paint.setTextSize(20);
		TString t = new TString("【ゆい】○a", 20, 2, paint);
		assertEquals("ゆい", t.getName());
		assertEquals(200, t.getNameWidth(true));
		TCharacter c = t.getCharacter(paint);
		assertEquals('○', c.character);
		assertEquals("exch000", c.excharacter);
		// An image character advances fontSize + pitchAd, that is 20 + 2.
		assertEquals(22, c.pitch);
		assertFalse(c.isName);
		c = t.getCharacter(paint);
		assertSame("", c.excharacter);
		assertEquals((int) paint.measureText("a") + 2, c.pitch);
		assertNull(t.getCharacter(paint));
		t.setDefaultStringIndex();
		// After the rewind, the first character read is part of the name.
		assertTrue(t.getCharacter(paint).isName);
		t = new TString("【ゆい", 20, 0, paint);
		assertEquals(0, t.getNameWidth(false));
		assertEquals('【', t.getCharacter(paint).character);

		TScreenStatus screen = new TScreenStatus();
		screen.setViewSize(800, 480);
		// An 800 by 480 view centres the 640-wide surface, so left is (800 - 640) / 2 = 80.
		assertEquals(80, screen.left);
		assertEquals(640, screen.surfaceWidth);
		screen.setViewSize(640, 600);
		// A 640 by 600 view gives top (600 - 480) / 2 = 60.
		assertEquals(60, screen.top);
		assertEquals(480, screen.surfaceHeight);
	}
}
