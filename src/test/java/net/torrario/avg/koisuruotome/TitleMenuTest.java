package net.torrario.avg.koisuruotome;

import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest extends AvgTestBase {
	@Test
	public void startShowsTheTitleWithItsBgmAndSe() {
		start();
		assertEquals(10, avg.phase);
		assertTrue(plays(0, "bgm/title.wav"));
		assertTrue(plays(1, "se/tse0.snd"));
	}
}
