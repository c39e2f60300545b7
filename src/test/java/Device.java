import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the MIDlet Shell in MicroEmulator without a window, in the test JVM, and presses its keys
 * through the emulator's display as the device's keypad does.
 */
final class Device
{
	/**
	 * Key codes as the emulator passes them: negative for the soft keys, fire and directions.
	 * Digit keys are pressed as their characters, such as '1'.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * Starts the MIDlet with the application properties of the given JAD. RMS lives in files under
	 * the emulator's folder in user.home; newSave deletes them first.
	 */
	static GameCanvas2 start(String jad, boolean newSave) throws Exception
	{
		if (newSave)
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		// Runs before Headless.main, so the new launch reads the values of the first start.
		freshStatics();
		// Cleared so that the wait below can only end on this launch's own Shell.
		Shell.instance = null;
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
				"--propertiesjad", jad, "Shell" });
		long end = System.currentTimeMillis() + 10000;
		// Returns only once the new Shell's canvas is the current displayable, so keys reach the
		// game.
		while (Shell.instance == null || display().getCurrent() != Shell.instance.canvas)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			Thread.sleep(20);
		}
		return Shell.instance.canvas;
	}

	/** Ends the running MIDlet as the emulator does, and lets its game thread finish. */
	static void stop() throws Exception
	{
		try
		{
			if (Shell.instance != null)
				MIDletBridge.getMIDletAccess().destroyApp(true);
		}
		catch (IndexOutOfBoundsException e)
		{
			// The emulator's list of players shrinks while it closes them, after the MIDlet's
			// own destroyApp has run.
		}
		Shell.instance = null;
		// The next start must not find this launch's game thread still in Shell.run. A thread
		// that waits in serviceRepaints for the emulator's stopped display is woken up, as a
		// phone ends the whole process instead.
		Thread stuck = null;
		// Interrupts every thread with Shell.run on its stack every 20 ms for up to 5 s, and
		// returns as soon as none is left.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			Thread game = null;
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().equals("Shell") && frame.getMethodName().equals("run"))
						game = thread.getKey();
			if (game == null)
				return;
			game.interrupt();
			stuck = game;
		}
		AssertionError error = new AssertionError("the game thread did not end");
		// The error carries the stack of the thread that hung, so the report shows where it waits.
		error.setStackTrace(stuck.getStackTrace());
		throw error;
	}

	/** Starts with the default JAD and a new save, choosing sound on, and goes on to the main menu. */
	static GameCanvas2 toMenu() throws Exception
	{
		GameCanvas2 game = start("src/main/jad/climber.jad", true);
		await(34, 2000);
		press(LEFT_SOFT);
		await(17, 2000);
		// On the sound prompt 17, up moves to sound on before fire chooses it.
		press(UP);
		press(FIRE);
		await(12, 40000);
		// Fire every half second steps past the title 12 to the main menu 2.
		await(2, 2000, FIRE);
		return game;
	}

	/**
	 * Only the static fields of these classes are reset between starts.
	 */
	private static final Class[] MIDLET_CLASSES = { Shell.class, GameCanvas2.class, SoundManager.class, ResourceLoader.class };
	private static Map<Field, Object> fresh;

	/**
	 * Each start is a new launch of the MIDlet, as on a phone: the static fields of its classes,
	 * shared in this JVM, get back the values they had at the first start.
	 */
	private static void freshStatics() throws Exception
	{
		// The first call records the values, and every later call restores them.
		boolean record = fresh == null;
		if (record)
			fresh = new HashMap<Field, Object>();
		for (Class c : MIDLET_CLASSES)
			for (Field f : c.getDeclaredFields())
			{
				if (!Modifier.isStatic(f.getModifiers()))
					continue;
				f.setAccessible(true);
				Object value = record ? f.get(null) : fresh.get(f);
				// Arrays are copied both when recorded and when restored, so the game's writes
				// never reach the recorded values. The copy is shallow: the elements of object
				// arrays are shared.
				if (value != null && value.getClass().isArray())
				{
					Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
					System.arraycopy(value, 0, copy, 0, Array.getLength(value));
					value = copy;
				}
				if (record)
					fresh.put(f, value);
				else if (Modifier.isFinal(f.getModifiers()))
				{
					// A final field cannot be set. An array held in one gets the recorded contents
					// copied into it, and other final fields keep their value.
					if (value != null && value.getClass().isArray())
						System.arraycopy(value, 0, f.get(null), 0, Array.getLength(value));
				}
				else
					f.set(null, value);
			}
	}

	private static void delete(File f)
	{
		// listFiles returns null for a plain file or a missing path, which ends the recursion
		// there. A failed delete is ignored.
		File[] children = f.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				delete(children[i]);
		f.delete();
	}

	private static int vibrations;
	private static Object vibrator;

	/** Counts the device's vibrations from the first call on, recording them on the emulator's device. */
	static int vibrations()
	{
		final org.microemu.device.Device real = DeviceFactory.getDevice();
		// A new start brings a new emulator device, which gets a proxy of its own. The count goes
		// on across proxies, so callers compare two results rather than read one.
		if (real != vibrator)
		{
			vibrator = Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { org.microemu.device.Device.class },
					new InvocationHandler()
					{
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
						{
							if (method.getName().equals("vibrate"))
								vibrations++;
							return method.invoke(real, args);
						}
					});
			DeviceFactory.setDevice((org.microemu.device.Device) vibrator);
		}
		return vibrations;
	}

	/** Moves the cursor of the menu on the given screen to the item and selects it. */
	static void choose(int screen, int item) throws Exception
	{
		await(screen, 3000);
		// The cursor's item is read from slotValues at the screen's index. It gives up after 12
		// presses of down.
		for (int i = 0; i < 12 && ((byte[]) get("slotValues"))[screen] != item; i++)
			press(DOWN);
		if (((byte[]) get("slotValues"))[screen] != item)
			throw new AssertionError("no item " + item + " on screen " + screen);
		press(FIRE);
	}

	/** Reads a field of the running game. */
	static Object get(String name) throws Exception
	{
		return field(name).get(Shell.instance.canvas);
	}

	static int num(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	/** Writes a field of the running game, to set up a scene. */
	static void set(String name, Object value) throws Exception
	{
		field(name).set(Shell.instance.canvas, value);
	}

	private static Field field(String name) throws Exception
	{
		Field f = GameCanvas2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Presses and releases a key once the screen takes keys, holding it for 200 ms and at least
	 * three frames of the game thread, however slowly the machine runs them.
	 */
	static void press(int key) throws Exception
	{
		// A nonzero keyDelay means the screen does not take keys yet. After 1 s (20 × 50 ms) the
		// key is pressed anyway.
		for (int i = 0; i < 20 && num("keyDelay") != 0; i++)
			Thread.sleep(50);
		Field frame = Shell.class.getDeclaredField("lastFrameTime"), running = Shell.class.getDeclaredField("running");
		frame.setAccessible(true);
		running.setAccessible(true);
		Shell shell = Shell.instance;
		display().keyPressed(key);
		long last = frame.getLong(shell), end = System.currentTimeMillis() + 200, limit = end + 5000;
		// Holds until 200 ms have passed and, while the game runs, three new frame times have been
		// seen, for at most 5 s longer.
		for (int frames = 0; (frames < 3 && running.getBoolean(null) || System.currentTimeMillis() < end)
				&& System.currentTimeMillis() < limit; Thread.sleep(10))
			if (frame.getLong(shell) != last)
			{
				last = frame.getLong(shell);
				frames++;
			}
		// The display can be gone once the key has made the MIDlet quit.
		if (display() != null)
			display().keyReleased(key);
		Thread.sleep(100);
	}

	/** Hands a command of the given type to the MIDlet's command listener, once the screen takes keys. */
	static void command(int type) throws Exception
	{
		for (int i = 0; i < 20 && num("keyDelay") != 0; i++)
			Thread.sleep(50);
		// Only the command's type matters to the listener. The label is empty.
		Shell.instance.commandAction(new Command("", type, 1), Shell.instance.canvas);
		Thread.sleep(100);
	}

	/** Waits until the game shows the given screen. */
	static void await(int screen, long millis) throws Exception
	{
		await(screen, millis, 0);
	}

	/**
	 * Waits until the game shows the given screen, pressing the key (if not 0) every half second.
	 * The game gets at least 20 s, as test JVMs run side by side and may slow its frames.
	 */
	static void await(int screen, long millis, int key) throws Exception
	{
		long end = System.currentTimeMillis() + Math.max(millis, 20000);
		// Both fields must show the screen, so a screen halfway through its change does not count
		// as reached.
		while (Shell.instance.canvas.engineState != screen || num("gameMode") != screen)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("expected screen " + screen + ", still on " + Shell.instance.canvas.engineState);
			if (key != 0)
				press(key);
			Thread.sleep(key != 0 ? 200 : 10);
		}
	}
}
