package com.privedor.game;

import javax.microedition.lcdui.Graphics;

public abstract class GameSection
{
	/**
	 * Checked by Kernel.setGameSection: when true there, the section's resources are neither
	 * loaded on entry nor freed on exit.
	 */
	public boolean resourcesLoaded;

	public GameSection()
	{
		resourcesLoaded = false;
	}

	/**
	*@return TRUE if initialized poperly
	*/
	public abstract boolean initSection();

	public void endSection()
	{}

	/**
	 * Overrides should call super so the flag stays in step with what is actually held.
	 */
	public void loadResources()
	{
		resourcesLoaded = true;
	}

	public void freeResources()
	{
		resourcesLoaded = false;
	}

	public void show(boolean b)
	{}

	public void keyPressed(int keyCode)
	{}

	public void keyReleased(int keyCode)
	{}

	//Called 'N' times per second (depending of desired performance)
	public abstract void doFrame();

	public abstract void paint(Graphics g);
}
