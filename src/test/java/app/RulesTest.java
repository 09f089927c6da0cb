/*
 * Checks single game rules in a two-player game whose board is emptied before each test. Each test
 * places pieces directly on the event thread and fixes the dice faces, so a rule is reached in a
 * few keys. Player 1 plays colour 0, since newGame gives player i colour i, and the turn banner
 * counts players from 1.
 */
package app;

import com.privedor.game.Kernel;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest extends Phone
{
	@Before
	public void twoPlayersAllHome()
	{
		newGame(0, 2);
		onEventThread(Phone::clearBoard);
	}

	@Test
	public void aFiveBringsAPieceOut()
	{
		onEventThread(() -> place(0, 0, 20));
		dice(5);
		roll();
		// With one piece out on 20 and the rest at home, a 5 selects piece 1, the first piece at
		// home.
		assertEquals("a piece at home must come out", 1, game.indice);
		move();
		assertEquals(5, game.fichas[0][1]);
		// Cell 5 is where colour 0's piece comes out, and 0 there means player 1's piece sits
		// alone.
		assertEquals(0, game.casillas[5][3]);
	}

	@Test
	public void aCaptureCountsTwenty()
	{
		onEventThread(() -> {
			place(0, 0, 10);
			place(1, 0, 13);
		});
		// 10 + 3 lands on the other player's piece on 13.
		dice(3);
		roll();
		move();
		assertEquals(Game.FICHA_CAPTURADA, game.estado);
		assertEquals("sent home", 0, game.fichas[1][0]);
		press(FIRE);
		assertEquals(Game.ELEGIR_FICHA, game.estado);
		assertEquals(20, game.resDado);
		// The capture gives 20 steps to the piece now on 13, so its destination is 13 + 20 = 33.
		assertEquals(33, game.casillaDest);
	}

	@Test
	public void reachingTheGoalCountsTen()
	{
		onEventThread(() -> {
			place(0, 0, -5);
			place(0, 1, 20);
		});
		// Step -5 of the ladder plus 3 reaches the goal, 70.
		dice(3);
		roll();
		move();
		assertEquals(Game.LLEGADA_META, game.estado);
		assertEquals(70, game.fichas[0][0]);
		press(FIRE);
		assertEquals(10, game.resDado);
		// The goal gives 10 steps, which take the piece on 20 to 30.
		assertEquals(30, game.casillaDest);
	}

	@Test
	public void aPieceThatJumpsPastItsEntryJoinsTheOneOnItsLadder()
	{
		// the entry cell 68 is full, so the piece on 67 jumps it onto the ladder's first step
		onEventThread(() -> {
			place(0, 0, 67);
			place(0, 1, -1);
			place(1, 0, 68);
			place(0, 2, 68);
		});
		dice(2);
		roll();
		// The destination -1 is the ladder's first step.
		assertEquals(-1, game.casillaDest);
		move();
		assertEquals(-1, game.fichas[0][0]);
		assertEquals("two pieces on the first step", 2, game.escaleras[0][1]);
	}

	@Test
	public void aSixRollsAgainAndTheThirdSendsTheLastPieceMovedHome()
	{
		onEventThread(() -> place(0, 0, 20));
		dice(6, 6, 6);
		for (int i = 1; i <= 2; i++)
		{
			roll();
			move();
			// The first six takes the piece to 26 and the second to 32, and player 1 keeps the
			// turn each time.
			assertEquals(20 + 6 * i, game.fichas[0][0]);
			press(FIRE);
			assertEquals("Turn of player 1", game.cads[0]);
		}
		roll();
		assertEquals(Game.TERCER_SEIS, game.estado);
		assertEquals(0, game.fichas[0][0]);
		// The third six sends the piece on 32 home and leaves cell 32 empty.
		assertEquals(-1, game.casillas[32][3]);
		press(FIRE);
		assertEquals("Turn of player 2", game.cads[0]);
	}

	@Test
	public void aBarrierBlocksAndABlockedTurnPassesWithItsSix()
	{
		onEventThread(() -> {
			place(0, 0, 20);
			place(1, 0, 22);
			place(1, 1, 22);
		});
		// Player 1's sixes would pass the pair on 22; player 2's fives come between them, and the
		// pair is still standing at the third six.
		dice(6, 5, 6, 5, 6);
		for (int i = 0; i < 2; i++)
		{
			roll();
			assertEquals(Game.FICHAS_BLOQUEADAS, game.estado);
			press(FIRE);
			assertEquals("Turn of player 2", game.cads[0]);
			roll();
			move();
			press(FIRE);
		}
		roll();
		// This is player 1's third six, but other turns came between them, so the piece on 20 just
		// stays blocked.
		assertEquals("sixes of separate turns are not in a row", Game.FICHAS_BLOQUEADAS, game.estado);
		assertEquals(20, game.fichas[0][0]);
	}

	@Test
	public void fourPiecesInTheGoalMakeTheChampionAndEndTheGame()
	{
		onEventThread(() -> {
			// Three pieces sit in the goal and the fourth on the ladder's last step, so a 1
			// finishes the game.
			place(0, 0, 70);
			place(0, 1, 70);
			place(0, 2, 70);
			place(0, 3, -7);
		});
		dice(1);
		roll();
		move();
		assertEquals(Game.CAMPEON, game.estado);
		press(FIRE);
		assertSame(App.mainMenu, Kernel.instance.gameSection);
		assertFalse(game.bExitTemp);
		press(DOWN);
		// With no game held, CONTINUE is passed over and DOWN reaches SOUND.
		assertEquals("no game to continue", MainMenu.SOUND, App.mainMenu.op);
	}
}
