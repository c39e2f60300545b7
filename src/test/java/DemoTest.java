/*
 * Checks the demo and up-sell modes by starting the game from JADs written with the matching
 * properties, then walking it to the main menu and choosing its first item. Each test writes its
 * JAD under target with jad and reaches the menu with toMenu. It then checks screens, counters,
 * the RMS record or the wrapped text, and awaitQuit waits for the emulator to leave the MIDlet.
 * The @After method ends whatever launch is left, so the next test starts a fresh one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileWriter;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 14 and 15: the demo modes and the up-sell. */
public class DemoTest
{
	/**
	 * This runs after every test, failing ones too, so no game thread or MIDlet from one test is
	 * still running when the next one starts.
	 */
	@After
	public void stop() throws Exception
	{
		Device.stop();
	}

	/** A copy of the JAD with other values, as the demo and up-sell modes are run. */
	static String jad(String name, String properties) throws Exception
	{
		// Each name gets its own file under target, which Device.start hands to the emulator as
		// the JAD whose properties the MIDlet reads.
		String path = "target/" + name + ".jad";
		FileWriter out = new FileWriter(path);
		// The four MIDlet attributes come first and the given properties are appended as they
		// stand, so each property must end with a newline, as every caller's string does.
		out.write("MIDlet-1: Ring Climber, , Shell\nMIDlet-Name: Ring Climber\nMIDlet-Vendor: Ring Climber Team\n"
				+ "MIDlet-Version: 1.0.0\n" + properties);
		out.close();
		return path;
	}

	/**
	 * For firstScreen 34, the plays-left screen, this goes on to the sound prompt 17. Unlike
	 * Device.toMenu it presses fire without an up press first, so the prompt's starting item is
	 * chosen. It then waits for the title 12 and presses fire until the main menu 2 shows. Any
	 * other first screen is only awaited.
	 */
	static GameCanvas2 toMenu(String jad, boolean newSave, int firstScreen) throws Exception
	{
		GameCanvas2 game = Device.start(jad, newSave);
		Device.await(firstScreen, 2000);
		if (firstScreen == 34)
		{
			Device.press(Device.LEFT_SOFT);
			Device.await(17, 2000);
			Device.press(Device.FIRE);
			Device.await(12, 40000);
			Device.await(2, 3000, Device.FIRE);
		}
		return game;
	}

	/**
	 * This polls every 20 ms for up to 3 s until the emulator's context is its launcher; a null
	 * context counts as not there yet.
	 */
	static void awaitQuit() throws Exception
	{
		long end = System.currentTimeMillis() + 3000;
		while (MIDletBridge.getMIDletContext() == null || !MIDletBridge.getMIDletContext().isLauncher())
		{
			assertTrue("the MIDlet quits", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// The ended MIDlet's instance is cleared so the @After stop skips destroyApp and only
		// waits for the game thread.
		Shell.instance = null;
	}

	/** The lines of the text that the game wrapped last, one after the other. */
	static String wrappedText() throws Exception
	{
		// lineIndex is the index of the last wrapped line, so the loop includes it and ignores
		// older entries. The lines are joined with no separator, so text split over two lines
		// reads as one run.
		String[] lines = (String[]) Device.get("lines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i <= Device.num("lineIndex"); i++)
			text.append(lines[i]);
		return text.toString();
	}

	@Test
	public void demoPlaysAreCountedSavedAtExitAndLimited() throws Exception
	{
		// The first launch uses a new save and the second keeps it, so demoPlays reads 0 and then
		// 1 before the first item is chosen.
		String jad = jad("demo1", "ms-demoMode: 1\nDemo-Starts: 2\n");
		for (int play = 1; play <= 2; play++)
		{
			toMenu(jad, play == 1, 34);
			assertEquals(1, Device.num("demoLimit"));
			assertEquals(play - 1, Device.num("demoPlays"));
			// The play is counted by the time screen 31 shows.
			Device.choose(2, 0);
			Device.await(31, 2000);
			assertEquals(play, Device.num("demoPlays"));
			// The demo info's back quits.
			Device.press(Device.RIGHT_SOFT);
			awaitQuit();
		}
		// The count kept at exit is the leading int of record 1 in the CCDSJ store, so after two
		// plays it reads 2.
		RecordStore store = RecordStore.openRecordStore("CCDSJ", false);
		assertEquals(2, new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readInt());
		store.closeRecordStore();

		// A third launch of the same save opens screen 36 instead of 34, and its right soft key
		// quits.
		Device.start(jad, false);
		Device.await(36, 2000);
		Device.press(Device.RIGHT_SOFT);
		awaitQuit();
	}

	@Test
	public void theBuyItemOpensTheDemoUrlAndQuits() throws Exception
	{
		// In mode 2 the first main-menu item opens the demo URL and quits; exitRequested reads 1
		// once the game has asked to quit.
		GameCanvas2 game = toMenu(jad("demo2", "ms-demoMode: 2\nms-demoUrl: http://shop.example.test/buy\n"), true, 34);
		Device.choose(2, 0);
		awaitQuit();
		assertEquals(1, game.exitRequested);
	}

	@Test
	public void thePromptShowsAfterSixtySecondsOfDemoPlay() throws Exception
	{
		GameCanvas2 game = toMenu(jad("demo1url", "ms-demoMode: 1\nms-demoUrl: http://shop.example.test/buy\n"), true, 34);
		Device.choose(2, 0);
		Device.await(31, 2000);
		Device.press(Device.FIRE);
		Device.await(9, 40000, Device.FIRE);
		Device.await(1, 3000, Device.FIRE);
		// The count of seconds played is set just short of 60.
		GameCanvas2.lastChoice = 59;
		// Fire closes any hint panel that opens while the test waits up to 10 s for the prompt
		// screen 32.
		long end = System.currentTimeMillis() + 10000;
		while (game.engineState != 32)
		{
			assertTrue("the prompt shows", System.currentTimeMillis() < end);
			if (Device.num("messageShown") != 0)
				Device.press(Device.FIRE);
			Thread.sleep(100);
		}
		// The seconds keep counting past 60 in lastChoice, and the prompt shows text 189, which
		// holds the URL in upper case.
		assertTrue(GameCanvas2.lastChoice > 60);
		assertEquals(189, Device.num("listIndex"));
		assertTrue(wrappedText(), wrappedText().indexOf("SHOP.EXAMPLE.TEST/BUY") >= 0);
	}

	@Test
	public void upSellShowsItsTextAndOpensTheLinkAfterItsConfirm() throws Exception
	{
		// Text 204 already holds the upper-cased URL when the menu first shows.
		GameCanvas2 game = toMenu(jad("upsell", "ms-upSell: 2\nms-upSellUrl: http://games.example.test\n"), true, 34);
		String[] messages = (String[]) Device.get("messages");
		assertTrue(messages[204], messages[204].indexOf("GAMES.EXAMPLE.TEST") >= 0);
		Device.choose(2, 0);
		// Screen 27 shows text 203. Fire followed by item 0 of screen 28 confirms the link and
		// quits, so exitRequested reads 1.
		Device.await(27, 2000);
		assertEquals(203, Device.num("listIndex"));
		Device.press(Device.FIRE);
		Device.choose(28, 0);
		awaitQuit();
		assertEquals(1, game.exitRequested);

		// Mode 1 shows text 204: the sentence up to its newline, then an address wider than a line
		// on lines of its own; its '&' has no glyph, and the screen draws on and takes the back key.
		toMenu(jad("upsell1", "ms-upSell: 1\nms-upSellUrl: http://games.example.test/more/climber&ref=menu\n"), true, 34);
		Device.choose(2, 0);
		Device.await(27, 2000);
		assertEquals("FIND MORE GAMES AT", ((String[]) Device.get("lines"))[0]);
		// With the lines joined, the sentence and the whole address appear back to back, '&'
		// included, so wrapping dropped nothing.
		assertEquals("FIND MORE GAMES ATGAMES.EXAMPLE.TEST/MORE/CLIMBER&REF=MENU", wrappedText());
		Device.press(Device.RIGHT_SOFT);
		Device.await(2, 2000);
	}
}
