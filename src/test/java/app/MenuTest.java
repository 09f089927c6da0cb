/*
 * Drives the running MIDlet's main menu with key presses and checks four things: how the cursor
 * skips entries with nothing behind them, how the help and about screens wrap and scroll their
 * text, how text loading and accent widths behave, and how the sound entry toggles. Each test
 * starts on the main menu with the cursor on its first entry, from Phone's setup before each test.
 * State the menu reads, such as music or bExitTemp, is changed through onEventThread, which
 * returns only after the change has run.
 */
package app;

import com.privedor.game.Kernel;

import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest extends Phone
{
	@Test
	public void cursorWrapsAndPassesOverWhatIsNotThere()
	{
		MainMenu m = App.mainMenu;
		// One DOWN from PLAY lands on SOUND because CONTINUE is not offered while no game is held.
		press(DOWN);
		assertEquals("no game is held: CONTINUE is passed over", MainMenu.SOUND, m.op);
		press(RIGHT, DOWN, DOWN, DOWN);
		assertEquals("wraps to the first", MainMenu.PLAY, m.op);
		press(UP);
		assertEquals("wraps to the last", MainMenu.EXIT, m.op);
		onEventThread(() -> m.music = null);
		press(UP, UP, LEFT);
		assertEquals("no music: SOUND is passed over", MainMenu.PLAY, m.op);
		// A held game makes CONTINUE reachable again; it is cleared at the end so that later tests
		// in the class see no held game.
		onEventThread(() -> game.bExitTemp = true);
		press(DOWN);
		assertEquals(MainMenu.CONTINUE, m.op);
		press(DOWN);
		assertEquals(MainMenu.HELP, m.op);
		onEventThread(() -> game.bExitTemp = false);
	}

	@Test
	public void helpScrollsItsTextAndAKeyGoesBack()
	{
		textScreen(MainMenu.HELP, "/help.txt", SOFT_LEFT);
	}

	@Test
	public void aboutScrollsItsTextAndAKeyGoesBack()
	{
		textScreen(MainMenu.ABOUT, "/about.txt", FIRE);
	}

	/**
	 * Walks DOWN to the entry, opens it, and checks the shown lines: the first equals the file's
	 * first line, there are more of them than in the file, each fits the screen width less 14
	 * pixels, the text scrolls up on its own, and the given key returns to the menu.
	 */
	void textScreen(int entry, String file, int back)
	{
		while (App.mainMenu.op != entry)
			press(DOWN);
		press(FIRE);
		TextScreen t = App.textScreen;
		assertSame(t, Kernel.instance.gameSection);
		int width = Kernel.instance.getWidth() - 14;
		String[] lines = App.loadLines(file, null, 0, null);
		assertEquals(lines[0], t.cadenas[0]);
		assertTrue("wrapped", t.cadenas.length > lines.length);
		for (String line : t.cadenas)
		{
			int advance = 0;
			for (char c : line.toCharArray())
				advance += MainMenu.font.getAdvance(c);
			assertTrue(line, advance <= width);
		}
		int scroll = t.scroll;
		// The scroll value must fall more than 10 below where it was with no key pressed, which
		// shows the text moving up by itself.
		waitFor("the text to scroll up", () -> t.scroll < scroll - 10);
		press(back);
		assertSame(App.mainMenu, Kernel.instance.gameSection);
	}

	@Test
	public void aMissingTextFileGivesNoLines()
	{
		assertNull(App.loadLines("/missing.txt", null, 0, null));
	}

	@Test
	public void accentsAddNoWidthToCentredText()
	{
		// Each of the five accent characters must measure zero, so the string is as wide as five
		// plain a's.
		assertEquals(MainMenu.font.stringWidth("aaaaa"), MainMenu.font.stringWidth("\u00b4a`a^a~a\u00a8a"));
	}

	@Test
	public void soundTogglesTheMusic()
	{
		MainMenu m = App.mainMenu;
		press(DOWN);
		assertEquals("SOUND", m.options[m.op]);
		assertTrue(m.bSound);
		press(FIRE);
		assertFalse(m.bSound);
		assertEquals("OFF", m.options[MainMenu.OFF]);
		press(FIRE);
		assertTrue(m.bSound);
		assertEquals("ON", m.options[MainMenu.ON]);
	}
}
