package app;

import com.privedor.game.Kernel;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static app.Phone.*;
import static org.junit.Assert.*;

/**
 * Not a Phone subclass, so it boots its own MIDlet with a file record store.
 */
public class RestartTest
{
	@Test
	public void exitSavesAndARestoredGamePlaysOnTurnAfterTurn() throws Exception
	{
		// a file record store, so that what EXIT saves is there at the next start
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		boot("file");
		// Turns the sound off so the restart can show the choice was read back.
		press(DOWN, FIRE);
		assertFalse(App.mainMenu.bSound);
		// Back to PLAY from SOUND.
		press(UP);
		newGame(0, 2);
		dice(3, 4);
		roll();
		move();
		press(FIRE);
		roll();
		press(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN);
		assertEquals(MainMenu.EXIT, App.mainMenu.op);
		Thread loop = Kernel.instance.thread;
		// EXIT ends the MIDlet, and its event thread with it, so no answer is awaited; the loop's
		// thread then starts the phone's launcher, which the next boot waits for
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(FIRE);
		loop.join(20000);
		assertNull(Kernel.instance);

		// Cleared so the next boot waits for the new MIDlet's menu and not the old one.
		App.mainMenu = null;
		boot("file");
		assertFalse("the sound choice is read back", App.mainMenu.bSound);
		// A saved game puts the cursor on CONTINUE.
		assertEquals(MainMenu.CONTINUE, App.mainMenu.op);
		assertEquals(8, game.fichas[0][0]);
		press(FIRE);
		assertSame(game, Kernel.instance.gameSection);
		assertEquals(Game.INICIO_TURNO, game.estado);
		assertEquals("Turn of player 2", game.cads[0]);
		// Player 2 rolls 2, then player 1 rolls 1, then player 2 rolls 6 and keeps the turn.
		dice(2, 1, 6);
		for (int player : new int[] {1, 2, 2})
		{
			roll();
			move();
			press(FIRE);
			assertEquals(Game.INICIO_TURNO, game.estado);
			assertEquals("Turn of player " + player, game.cads[0]);
		}
	}
}
