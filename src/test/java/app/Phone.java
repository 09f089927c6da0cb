package app;

import com.privedor.game.Kernel;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Boots the real MIDlet in MicroEmulator's headless phone once for each test class, and opens
 * the main menu before each test, as the game's own GAME_OVER does.
 */
public abstract class Phone
{
	// key codes of MicroEmulator's default phone
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Set by each boot; the tests read and change the running game through it.
	 */
	static Game game;

	@BeforeClass
	public static void bootOnce()
	{
		boot("memory");
	}

	@Before
	public void toMainMenu()
	{
		onEventThread(() -> {
			// Each test starts with the cursor on entry 0, PLAY.
			App.mainMenu.op = 0;
			Kernel.instance.setGameSection(App.mainMenu);
		});
	}

	/** Starts the suite with the given record store and waits for the intro's logo, which a key ends. */
	static void boot(String rms)
	{
		Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "app.App"});
		waitFor("the MIDlet", () -> App.mainMenu != null);
		Kernel.instance.frameTicks = 10;
		// State -2 is the logo and state 1 the main menu. FIRE stays down until the menu shows.
		waitFor("the intro's logo", () -> menuState() == -2);
		hold(FIRE, true);
		waitFor("the main menu", () -> menuState() == 1);
		hold(FIRE, false);
		game = App.game;
	}

	static int menuState()
	{
		// -9 means there is no MIDlet yet; no wait looks for that value.
		return App.mainMenu == null ? -9 : ((Number) get(App.mainMenu, "state")).intValue();
	}

	static void press(int... codes)
	{
		for (int code : codes)
		{
			hold(code, true);
			hold(code, false);
		}
	}

	/** Sends a key as the phone does, on the host's event thread, and waits until it is handled. */
	static void hold(int code, boolean down)
	{
		DisplayAccess d = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		if (down)
			d.keyPressed(code);
		else
			d.keyReleased(code);
		// The empty task returns only after the event thread has handled what came before it, the
		// key included.
		onEventThread(() -> {});
	}

	static void onEventThread(Runnable r)
	{
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			r.run();
			done.countDown();
		});
		try
		{
			// Fails after 10 seconds instead of hanging when the event thread is stopped or stuck.
			assertTrue("the event thread answers", done.await(10, TimeUnit.SECONDS));
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier cond)
	{
		// Polls every 2 ms for up to 20 seconds; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	static Object get(Object o, String name)
	{
		try
		{
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** From the main menu: PLAY, the mode, and a colour pick for each player. */
	static void newGame(int mode, int players)
	{
		press(FIRE);
		if (mode == 1)
			press(DOWN);
		press(FIRE);
		// colours in order: player i plays colour i
		onEventThread(() -> game.op = 0);
		for (int i = 0; i < players; i++)
			press(FIRE);
		// In mode 0 only the fourth pick starts the game, so fewer players start it with
		// SOFT_LEFT.
		if (mode == 0 && players < 4)
			press(SOFT_LEFT);
		waitFor("the first turn", () -> game.estado == Game.INICIO_TURNO);
	}

	/** The dice shows these faces, in order. */
	static void dice(int... faces)
	{
		game.aleatorio = new Random() {
			int next;
			public int nextInt()
			{
				// Face f gives (f - 1) * 10923 + 1: face 1 gives 1 and face 6 gives 54616. Rolling
				// more times than there are faces throws ArrayIndexOutOfBoundsException.
				return (faces[next++] - 1) * 10923 + 1;
			}
		};
	}

	/** From the turn's banner: the dice, a key that lands it, and the key that goes on. */
	static void roll()
	{
		press(FIRE, FIRE);
		// The first FIRE leaves the banner and the second throws. xVirtual past 25 means the dice
		// has landed.
		waitFor("the dice to land", () -> game.xVirtual > 25);
		press(FIRE);
	}

	/** Selects the chosen piece and waits until it has made its steps. */
	static void move()
	{
		press(FIRE);
		// resDado reaches 0 once every step is made. A change of state ends the wait when the move
		// stops early, as on a capture.
		waitFor("the move", () -> game.resDado == 0 || game.estado != Game.MOVIMIENTO_FICHA);
	}

	/** Takes every piece off the board, home. */
	static void clearBoard()
	{
		for (int c = 0; c < game.casillas.length; c++)
			game.casillas[c][3] = -1;
		for (int p = 0; p < game.nPlayers; p++)
		{
			Arrays.fill(game.fichas[p], (byte) 0);
			Arrays.fill(game.escaleras[p], (byte) 0);
		}
	}

	/** Puts a piece on a track cell (1 to 68), a ladder step (-1 to -7) or in the goal (70). */
	static void place(int player, int piece, int cell)
	{
		game.fichas[player][piece] = (byte) cell;
		if (cell < 0)
			game.escaleras[player][-cell]++;
		else if (cell < 69)
		{
			byte[] c = game.casillas[cell];
			// A second piece adds player + 1, so two pieces of player 1 read 10 + 2 = 12.
			c[3] = (byte) (c[3] == -1 ? player * 10 : c[3] + player + 1);
		}
	}
}
