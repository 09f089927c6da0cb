/*
 * Boots the MIDlet without Phone's setup and follows its intro through the operator's image in
 * state -1, the splash in state 0 and the logo in state -2. A FIRE press then leads to the main
 * menu in state 1.
 */
package app;

import com.privedor.game.Kernel;

import org.junit.Test;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

public class StartTest
{
	@Test
	public void introEndsInTheMainMenu()
	{
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "app.App"});
		// Each wait also needs the image to be loaded, not just the state.
		Phone.waitFor("the operator's image", () -> Phone.menuState() == -1 && App.mainMenu.background != null);
		Phone.waitFor("the splash", () -> Phone.menuState() == 0 && App.mainMenu.background != null);
		Phone.waitFor("the logo", () -> Phone.menuState() == -2 && App.mainMenu.LOGO_image != null);
		Phone.hold(Phone.FIRE, true);
		Phone.waitFor("the main menu", () -> Phone.menuState() == 1 && App.mainMenu.background != null);
		Phone.hold(Phone.FIRE, false);
		assertSame(App.mainMenu, Kernel.instance.gameSection);
		assertEquals("PLAY", App.mainMenu.options[MainMenu.PLAY]);
	}
}
