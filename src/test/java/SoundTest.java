/*
 * Checks that the game thread plays sounds by sound mode, applying the delay and the queue. The
 * test writes the game's soundRequest directly and spins until the game thread clears it to 0. It
 * then reads SoundManager's players and pendingPlayer by reflection through sound, and the game's
 * soundDelay and queued sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Job 18: sound requests reach SoundManager through Shell.run. */
public class SoundTest
{
	@After
	public void stop() throws Exception
	{
		Device.stop();
	}

	/**
	 * This reads a private static field of SoundManager, so no instance is needed.
	 */
	static Object sound(String name) throws Exception
	{
		Field f = SoundManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void requestsPlayByModeAndTheQueuedSoundPlaysAfterTheDelay() throws Exception
	{
		GameCanvas2 game = Device.toMenu();
		Thread.sleep(500);
		Player[] players = (Player[]) sound("players");
		assertEquals("the menu music", 1, SoundManager.getCurrentSound());
		assertEquals(Player.STARTED, players[1].getState());

		// Mode 2 leaves out the sounds of code 1, such as the ring.
		game.soundRequest = 102;
		// Under mode 2 this request is dropped, so the menu music is still current.
		Thread.sleep(300);
		assertEquals(1, SoundManager.getCurrentSound());

		Device.choose(2, 2);
		Device.choose(15, 0);
		assertEquals(1, game.soundMode);
		// Waiting for any earlier delay to end lets the first ring play at once rather than being
		// queued.
		while (GameCanvas2.soundDelay != 0)
			Thread.yield();
		game.soundRequest = 102;
		while (game.soundRequest != 0)
			Thread.yield();
		assertEquals(Player.STARTED, players[6].getState());
		assertTrue("the ring starts the delay", GameCanvas2.soundDelay > 0);
		game.soundRequest = 102;
		while (game.soundRequest != 0)
			Thread.yield();
		assertEquals("the second ring sound waits for the delay", 102, GameCanvas2.getQueuedSound());
		long end = System.currentTimeMillis() + 2000;
		// pendingPlayer stays set while a sound waits for the delay. It clears when the queued
		// sound starts, and a new delay is running by then.
		while (sound("pendingPlayer") != null)
			assertTrue("the queued sound plays once the delay ends", System.currentTimeMillis() < end);
		assertTrue(GameCanvas2.soundDelay > 0);

		// A ring queued while another sound plays stops that sound when it starts.
		game.soundRequest = 2;
		while (game.soundRequest != 0)
			Thread.yield();
		game.soundRequest = 102;
		while (game.soundRequest != 0)
			Thread.yield();
		assertEquals(102, GameCanvas2.getQueuedSound());
		end = System.currentTimeMillis() + 2000;
		while (sound("pendingPlayer") != null)
			assertTrue("the queued ring plays", System.currentTimeMillis() < end);
		// The queued ring's player 6 is started while player 2 is no longer started.
		assertEquals(Player.STARTED, players[6].getState());
		assertTrue("the other sound stopped", players[2].getState() != Player.STARTED);
	}
}
