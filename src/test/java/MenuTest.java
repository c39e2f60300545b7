/*
 * Checks the main and in-game menus, options, pause, the help and about texts, swapped soft keys
 * with commands, and the cheat codes. Each test presses keys through Device and reads the game's
 * fields. Screens are reached with Device.choose by screen and item, and results are read from
 * engineState, saveData bytes, packed scores through LevelTest and other fields. Two tests restart
 * without a new save to see what comes back from RMS.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2, 3, 9, 10, 12, 16 and 17: menus, options, pause, texts, soft keys and cheats. */
public class MenuTest
{
	/**
	 * Tests that quit the MIDlet clear Shell.instance themselves, so this stop then skips
	 * destroyApp and only waits for the game thread to end.
	 */
	@After
	public void stop() throws Exception
	{
		Device.stop();
	}

	@Test
	public void mainMenuItemsOpenTheirScreensAndExitQuitsAfterItsConfirm() throws Exception
	{
		GameCanvas2 game = Device.toMenu();
		// Main-menu items 0 to 4 lead to these screens in order, and each is left with the right
		// soft key; items 3 and 4 both open the text screen 16.
		int[] targets = { 5, 4, 15, 16, 16 };
		for (int item = 0; item < targets.length; item++)
		{
			Device.choose(2, item);
			Device.await(targets[item], 3000);
			Device.press(Device.RIGHT_SOFT);
			Device.await(2, 3000);
		}
		// Item 5 asks on screen 8: its item 1 goes back to the main menu and its item 0 quits.
		Device.choose(2, 5);
		Device.choose(8, 1);
		Device.await(2, 3000);
		Device.choose(2, 5);
		Device.choose(8, 0);
		long end = System.currentTimeMillis() + 3000;
		while (MIDletBridge.getMIDletContext() == null || !MIDletBridge.getMIDletContext().isLauncher())
		{
			assertTrue("notifyDestroyed shows the emulator's launcher", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// exitRequested is 1 once the game has asked to quit, and clearing Shell.instance keeps
		// the @After stop from destroying the ended MIDlet again.
		assertEquals(1, game.exitRequested);
		Shell.instance = null;
	}

	@Test
	public void optionsCycleSoundModesToggleVibrationResetDataAndAreRestoredAtTheNextStart() throws Exception
	{
		GameCanvas2 game = Device.toMenu();
		Device.choose(2, 2);
		assertEquals(3, Device.num("soundSupport"));
		assertEquals(2, game.soundMode);
		// Options item 0 moves the sound mode up and item 1 moves it down. The asserts trace 2 up
		// to 1, 1 down to 2, then 2 down to 0.
		Device.choose(15, 0);
		assertEquals("up from 2 is 1", 1, game.soundMode);
		Device.choose(15, 1);
		assertEquals("down from 1 is 2", 2, game.soundMode);
		Device.choose(15, 1);
		assertEquals("down from 2 is 0", 0, game.soundMode);
		// The first call to Device.vibrations wraps the emulator's device in a counting proxy, so
		// only vibrations after this point are counted.
		int vibrations = Device.vibrations();
		Device.choose(15, 2);
		assertEquals(0, game.vibrationEnabled);
		Thread.sleep(300);
		assertEquals("no vibration once it is off", vibrations, Device.vibrations());
		Device.choose(15, 2);
		assertEquals(1, game.vibrationEnabled);
		Thread.sleep(300);
		assertEquals("one vibration when it is switched on", vibrations + 1, Device.vibrations());
		// A third toggle turns vibration off again, which the restart below expects to find.
		Device.choose(15, 2);

		// saveData is the live array, so the reset on item 3, confirmed on screen 21, shows up in
		// this reference. Byte 13 and a level 1 score are set first so that the reset has
		// something to undo: byte 10 becomes 1, byte 13 becomes 0 and the score becomes -300.
		byte[] save = (byte[]) Device.get("saveData");
		save[13] = 2;
		LevelTest.setScore(1, 0, 5000);
		Device.choose(15, 3);
		Device.choose(21, 0);
		Device.await(15, 3000);
		assertEquals(1, save[10]);
		assertEquals("levels locked again", 0, save[13]);
		assertEquals("scores back to the defaults", -300, LevelTest.score(1, 0));

		// Restarting without a new save shows that sound mode 0 and vibration off were saved and
		// read back.
		Device.stop();
		game = Device.start("src/main/jad/climber.jad", false);
		assertEquals(0, game.soundMode);
		assertEquals(0, game.vibrationEnabled);
	}

	@Test
	public void theInGameMenuAndPauseResumePlay() throws Exception
	{
		GameCanvas2 game = LevelTest.playLevel0();
		LevelTest.playUntilHintsClosed();
		// pauseApp moves play to screen 7 and keeps screen 1 in savedEngineState; after startApp,
		// fire resumes and the right soft key is set back to 4.
		MIDletBridge.getMIDletAccess().pauseApp();
		Device.await(7, 2000);
		assertEquals(1, Device.num("savedEngineState"));
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(1000);
		Device.press(Device.FIRE);
		Device.await(1, 2000);
		assertEquals("soft keys restored", 4, game.rightSoftKey);

		// Making another Displayable current, as a call would, also pauses to screen 7. Making the
		// game current again and pressing fire resumes play.
		Display display = Display.getDisplay(Shell.instance);
		display.setCurrent(new Form("call"));
		Device.await(7, 2000);
		display.setCurrent(game);
		Thread.sleep(1000);
		Device.press(Device.FIRE);
		Device.await(1, 2000);

		// The right soft key opens the in-game menu 13. Item 0 resumes, item 5 opens text screen
		// 16 whose back returns to 13, and item 1 restarts through screen 9.
		Device.press(Device.RIGHT_SOFT);
		Device.choose(13, 0);
		Device.await(1, 2000);
		Device.press(Device.RIGHT_SOFT);
		Device.choose(13, 5);
		Device.await(16, 2000);
		Device.press(Device.RIGHT_SOFT);
		Device.await(13, 2000);
		int lives = Device.num("lives");
		Device.choose(13, 1);
		Device.await(9, 2000);
		assertEquals("a restart with two lives starts the run again", 2, Device.num("lives"));
		assertEquals(2, lives);
		Device.await(1, 3000, Device.FIRE);
		LevelTest.playUntilHintsClosed();
		// Item 6 asks on screen 26, and its item 0 ends play on screen 35.
		Device.press(Device.RIGHT_SOFT);
		Device.choose(13, 6);
		Device.choose(26, 0);
		Device.await(35, 2000);
	}

	@Test
	public void helpAndAboutTextsWrapScrollAndGoBack() throws Exception
	{
		// Item 3 opens a text longer than a page, wrapped into lines under 24 characters; down and
		// up move scrollLine by one line each.
		Device.toMenu();
		Device.choose(2, 3);
		Device.await(16, 2000);
		String[] lines = (String[]) Device.get("lines");
		int count = Device.num("lineIndex");
		assertTrue(count > Device.num("menuPageSize"));
		for (int i = 0; i <= count; i++)
			assertTrue(lines[i], lines[i].length() < 24);
		Device.press(Device.DOWN);
		assertEquals(1, Device.num("scrollLine"));
		Device.press(Device.UP);
		assertEquals(0, Device.num("scrollLine"));
		Device.press(Device.RIGHT_SOFT);
		Device.await(2, 2000);
		// Item 4 opens the about text on the same screen 16. It contains 1.0.0 and sets listIndex
		// to 6.
		Device.choose(2, 4);
		Device.await(16, 2000);
		assertTrue(DemoTest.wrappedText(), DemoTest.wrappedText().indexOf("1.0.0") >= 0);
		assertEquals(6, Device.num("listIndex"));
	}

	@Test
	public void swappedSoftKeysAndCommandsActLikeTheSoftKeys() throws Exception
	{
		// With ms-skPos: 1 the soft keys are swapped. On the sound prompt the right soft key
		// chooses the selected item, leaving sound mode 0, and on options the left soft key goes
		// back.
		GameCanvas2 game = Device.start(DemoTest.jad("swapped", "ms-skPos: 1\n"), true);
		Device.await(34, 2000);
		Device.press(Device.LEFT_SOFT);
		Device.await(17, 2000);
		Device.press(Device.RIGHT_SOFT);
		Device.await(10, 5000);
		assertEquals("the right soft key chose the selected item, no sound", 0, game.soundMode);
		Device.await(12, 40000);
		Device.await(2, 3000, Device.FIRE);
		Device.choose(2, 2);
		Device.await(15, 2000);
		Device.press(Device.LEFT_SOFT);
		Device.await(2, 2000);
		// EXIT acts as the right soft key, which selects while they are swapped; OK goes back.
		Device.command(Command.EXIT);
		Device.await(5, 2000);
		Device.command(Command.OK);
		Device.await(2, 2000);
	}

	@Test
	public void cheatCodesOpenEveryLevelAndMakeThePlayerInvincible() throws Exception
	{
		GameCanvas2 game = Device.toMenu();
		// Typed on the main menu, where the 5 of the second code is fire and chooses play, so that
		// the jump keys 1 and 3 do not steer the player off the platforms.
		for (int key : new int[] { '1', '3', '9', '7', '3', '1', '5', '1', '7', '9', '3', '7', '1' })
			Device.press(key);
		// Play was chosen by the 5 within the keys, so level select 5 shows, and the first six
		// keys have set the byte of each of the 20 levels from 10 on to 2.
		Device.await(5, 3000);
		byte[] save = (byte[]) Device.get("saveData");
		for (int level = 0; level < 20; level++)
			assertEquals(2, save[10 + level]);
		Device.await(9, 40000, Device.FIRE);
		Device.await(1, 3000, Device.FIRE);
		LevelTest.playUntilHintsClosed();
		int rings = Device.num("rings");
		// The 0 key adds ten or more rings.
		Device.press('0');
		assertTrue(Device.num("rings") >= rings + 10);
		rings = Device.num("rings");
		int points = Device.num("bonusPoints");
		// For 2 s enemies are dropped onto the falling player. Each one destroyed adds points,
		// while cooldown stays 0 and no rings are lost.
		LevelTest.enemyTouches(2000);
		assertTrue("the touched enemy is destroyed", Device.num("bonusPoints") >= points + 2000);
		assertEquals("no rings lost while invincible", 0, Device.num("cooldown"));
		assertFalse(Device.num("rings") < rings);
		// After '*' the game reaches screen 14, where the second code is typed once more.
		Device.press('*');
		Device.await(14, 2000);
		Device.press('1');
		Device.press('7');
		Device.press('9');
		Device.press('3');
		Device.press('7');
		Device.press('1');
	}
}
