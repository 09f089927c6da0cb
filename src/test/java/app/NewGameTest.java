/*
 * Starts new games from the main menu with key presses: FIRE on PLAY opens the mode menu, FIRE on
 * a mode opens the colour pick, and each further FIRE gives the colour under the cursor to the
 * next player. The tests check the mode menu's back entry, the pick order, an early start with the
 * left soft key, and the right soft key's return to the menu.
 */
package app;

import com.privedor.game.Kernel;

import org.junit.Test;

import static org.junit.Assert.*;

public class NewGameTest extends Phone
{
	@Test
	public void modeMenuGoesBackFromItsLastEntry()
	{
		press(FIRE);
		assertEquals(MainMenu.MENU_MODALIDAD, App.mainMenu.menu);
		press(DOWN, DOWN);
		// The mode labels sit in options from index 8, so 8 + op names the entry under the cursor.
		assertEquals("Back", App.mainMenu.options[8 + App.mainMenu.op]);
		press(FIRE);
		assertEquals(MainMenu.MENU_PRINCIPAL, App.mainMenu.menu);
		assertSame(App.mainMenu, Kernel.instance.gameSection);
	}

	@Test
	public void eachPlayerPicksAColourAndTheFourthStartsTheGame()
	{
		press(FIRE, FIRE);
		assertSame(game, Kernel.instance.gameSection);
		assertEquals(Game.SELECCION_FICHAS, game.estado);
		int first = game.op;
		press(RIGHT, FIRE);
		// RIGHT moved the cursor one colour on and FIRE gave that colour to player 0; if first is
		// 3, player 0 plays colour 0.
		assertEquals((first + 1) % 4, game.players[0]);
		// With first + 1 taken, the cursor jumps to the next free colour, so first = 3 leaves it
		// on 1.
		assertEquals("the next free colour", (first + 2) % 4, game.op);
		press(LEFT);
		assertEquals("a taken colour is passed over", first, game.op);
		press(FIRE, FIRE);
		assertTrue(game.cads[game.cads.length - 1].endsWith("4"));
		press(FIRE);
		assertEquals(Game.INICIO_TURNO, game.estado);
		assertEquals(4, game.nPlayers);
		// 0 + 1 + 2 + 3 = 6, so the four players hold four distinct colours.
		assertEquals(6, game.players[0] + game.players[1] + game.players[2] + game.players[3]);
		assertEquals(0, game.turno);
		assertEquals("Turn of player 1", game.cads[0]);
		// mare[colour * 3] is the colour's start cell, and p * 10 in casillas[cell][3] marks
		// player p alone there, so player 2 shows 20.
		for (int p = 0; p < 4; p++)
			assertEquals("each starts with a piece out", p * 10, game.casillas[game.mare[game.players[p] * 3]][3]);
	}

	@Test
	public void theLeftSoftKeyStartsWithThePlayersPickedSoFar()
	{
		// PLAY, the first mode, then three colour picks.
		press(FIRE, FIRE, FIRE, FIRE, FIRE);
		assertEquals(Game.SELECCION_FICHAS, game.estado);
		press(SOFT_LEFT);
		assertEquals(Game.INICIO_TURNO, game.estado);
		assertEquals(3, game.nPlayers);
	}

	@Test
	public void theRightSoftKeyGoesBackToTheMenu()
	{
		press(FIRE, FIRE, FIRE, SOFT_RIGHT);
		assertSame(App.mainMenu, Kernel.instance.gameSection);
	}
}
