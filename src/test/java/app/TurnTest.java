/*
 * Plays whole turns through keys: the roll, the choice of a piece, its move step by step, and the
 * next player's banner. Further tests cover board scrolling, the phone's own choice of piece in
 * mode 1, and leaving to the menu and continuing. Dice faces are fixed with dice and pieces are
 * placed on the event thread; roll and move from Phone wait until the dice lands and the piece
 * stops.
 */
package app;

import com.privedor.game.Kernel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class TurnTest extends Phone
{
	@Test
	public void aTurnRollsChoosesAndMovesAPieceStepByStep()
	{
		newGame(0, 2);
		// The start cell of player 1's colour, where its first piece begins.
		int start = game.mare[game.players[0] * 3];
		// A second piece on 30 gives the choice two movable pieces.
		onEventThread(() -> place(0, 1, 30));
		dice(3);
		press(FIRE);
		assertEquals(Game.TIRAR_DADO, game.estado);
		press(FIRE);
		// A key press during the roll puts x at 100 at once, and the dice has landed once xVirtual
		// passes 25.
		assertEquals("a key lands the dice", 100, game.x);
		waitFor("the dice to land", () -> game.xVirtual > 25);
		press(FIRE);
		assertEquals(Game.ELEGIR_FICHA, game.estado);
		assertEquals(3, game.resDado);
		assertEquals(0, game.indice);
		// The first movable piece is chosen first: piece 0 on the start cell goes to start + 3.
		assertEquals(start + 3, game.casillaDest);
		// The right soft key selects the next movable piece, piece 1 on 30, which goes to 30 + 3 =
		// 33.
		press(SOFT_RIGHT);
		assertEquals("the next piece that can move", 1, game.indice);
		assertEquals(33, game.casillaDest);
		List<Integer> seen = new ArrayList<>();
		press(FIRE);
		// Each new cell of piece 1 is recorded until resDado reaches 0, which shows the piece
		// walks 30, 31, 32, 33 one cell at a time.
		waitFor("the move", () -> {
			if (!seen.contains((int) game.fichas[0][1]))
				seen.add((int) game.fichas[0][1]);
			return game.resDado == 0;
		});
		assertEquals(Arrays.asList(30, 31, 32, 33), seen);
		assertEquals(0, game.casillas[33][3]);
		assertEquals(-1, game.casillas[30][3]);
		press(FIRE);
		assertEquals(Game.INICIO_TURNO, game.estado);
		assertEquals("Turn of player 2", game.cads[0]);
	}

	@Test
	public void theBoardScrollsToItsEdges()
	{
		newGame(0, 2);
		dice(3);
		roll();
		scroll(RIGHT, () -> game.x == game.topeX);
		scroll(DOWN, () -> game.y == game.topeY);
		scroll(LEFT, () -> game.x == 0);
		scroll(UP, () -> game.y == 0);
	}

	/**
	 * Holds the key until the edge condition is met, keeps holding it 100 ms longer, and checks
	 * the board stayed where it stopped.
	 */
	void scroll(int key, java.util.function.BooleanSupplier edge)
	{
		hold(key, true);
		waitFor("the edge", edge);
		int x = game.x, y = game.y;
		try { Thread.sleep(100); } catch (InterruptedException e) { }
		hold(key, false);
		assertEquals("stops at the edge", x, game.x);
		assertEquals("stops at the edge", y, game.y);
	}

	@Test
	public void thePhoneChoosesItsPieceAndTheHumanConfirms()
	{
		newGame(1, 2);
		// The second mode sets contraMovil to 1, with the phone as player 2.
		assertEquals(1, game.contraMovil);
		onEventThread(() -> {
			clearBoard();
			place(0, 0, 20);
			place(1, 0, 40);
			place(1, 1, 44);
		});
		// The human rolls 2 and the phone 3, so the phone's pieces on 40 and 44 can go to 43 or
		// 47.
		dice(2, 3);
		roll();
		move();
		press(FIRE);
		assertEquals("The phone's turn", game.cads[0]);
		roll();
		assertEquals("the phone has chosen", Game.MOVIMIENTO_FICHA, game.estado);
		waitFor("the phone's move", () -> game.resDado == 0);
		int moved = game.indice;
		// Either piece may be chosen, and the array holds each one's destination by index.
		assertEquals(new int[] {43, 47}[moved], game.fichas[1][moved]);
		press(FIRE);
		assertEquals("Turn of player 1", game.cads[0]);
	}

	@Test
	public void thePhoneMovesItsOnlyMovablePieceEvenWhenItsScoreIsBelowZero()
	{
		newGame(1, 2);
		onEventThread(() -> {
			clearBoard();
			place(0, 0, 41);
			place(0, 1, 42);
			for (int i = 0; i < 3; i++)
				place(1, i, 70);
			place(1, 3, 40);
		});
		// The 2 takes the human's piece from 41 to 43, next to the one on 42.
		dice(2, 4);
		roll();
		move();
		press(FIRE);
		roll();
		// passing the two human pieces on 42 and 43 scores 50 - 2 * 40
		waitFor("the phone's move", () -> game.resDado == 0);
		// Piece 3 is the phone's only piece not in the goal, so it moves although its score is
		// below zero: 40 + 4 = 44.
		assertEquals(3, game.indice);
		assertEquals(44, game.fichas[1][3]);
		press(FIRE);
		assertEquals("Turn of player 1", game.cads[0]);
	}

	@Test
	public void leavingToTheMenuAndContinueResumesTheGame()
	{
		// A third player keeps the left soft key free during the game: here it leaves for the
		// menu.
		newGame(0, 3);
		dice(4);
		roll();
		press(SOFT_RIGHT);
		// The piece chosen with the right soft key must still be chosen after the menu.
		byte indice = game.indice;
		press(SOFT_LEFT);
		assertSame(App.mainMenu, Kernel.instance.gameSection);
		assertEquals(MainMenu.CONTINUE, App.mainMenu.op);
		press(FIRE);
		assertSame(game, Kernel.instance.gameSection);
		assertEquals(Game.ELEGIR_FICHA, game.estado);
		assertEquals(indice, game.indice);
		move();
		// The chosen piece left player 1's start cell and moved 4.
		assertEquals(game.mare[game.players[0] * 3] + 4, game.fichas[0][game.indice]);
	}
}
