import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet Shell in MicroEmulator without a window, in the test JVM, and presses its keys
 * through the emulator's display as the device's keypad does.
 */
final class Device
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Starts the MIDlet with the application properties of the given JAD; RMS lives in files under rmsHome. */
	static GameCanvas2 start(String jad, String rmsHome) throws Exception
	{
		System.setProperty("user.home", rmsHome);
		Shell.instance = null;
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
				"--propertiesjad", jad, "Shell" });
		long end = System.currentTimeMillis() + 10000;
		while (Shell.instance == null || display().getCurrent() != Shell.instance.canvas)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			Thread.sleep(20);
		}
		return Shell.instance.canvas;
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, holding it for a few frames. */
	static void press(int key) throws InterruptedException
	{
		display().keyPressed(key);
		Thread.sleep(200);
		display().keyReleased(key);
		Thread.sleep(100);
	}

	/** Waits until the game shows the given screen. */
	static void await(int screen, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (Shell.instance.canvas.engineState != screen)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("expected screen " + screen + ", still on " + Shell.instance.canvas.engineState);
			Thread.sleep(10);
		}
	}
}
