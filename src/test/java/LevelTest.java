import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Jobs 4 to 8 and 11: level select, play, the end of an act, the boss, losing a life, high scores. */
public class LevelTest
{
	@After
	public void stop() throws Exception
	{
		Device.stop();
	}

	/** Goes from the main menu through level select to play on level 0, past its story stage. */
	static GameCanvas2 playLevel0() throws Exception
	{
		GameCanvas2 game = Device.toMenu();
		// Fire every half second goes from level select 5, through screen 9, to play on screen 1.
		Device.await(5, 3000, Device.FIRE);
		Device.await(9, 40000, Device.FIRE);
		Device.await(1, 3000, Device.FIRE);
		return game;
	}

	/** Plays on, closing the hint panel whenever it opens, until the screen changes. */
	static void playUntilNot(int screen, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (Shell.instance.canvas.engineState == screen)
		{
			assertTrue("still on screen " + screen, System.currentTimeMillis() < end);
			if (Device.num("messageShown") != 0)
				Device.press(Device.FIRE);
			Thread.sleep(50);
		}
	}

	static int score(int level, int rank) throws Exception
	{
		// The private static readPackedValue and writePackedValue are reached by reflection. They
		// take a level and a rank from 0 to 2.
		Method m = GameCanvas2.class.getDeclaredMethod("readPackedValue", int.class, int.class);
		m.setAccessible(true);
		return ((Integer) m.invoke(null, level, rank)).intValue();
	}

	static void setScore(int level, int rank, int value) throws Exception
	{
		Method m = GameCanvas2.class.getDeclaredMethod("writePackedValue", int.class, int.class, int.class);
		m.setAccessible(true);
		m.invoke(null, level, rank, value);
	}

	@Test
	public void anActClimbedToItsGoalOpensTheNextAndKeepsItsScoreAmongTheBestThree() throws Exception
	{
		GameCanvas2 game = Device.toMenu();
		Device.await(5, 3000, Device.FIRE);
		// Only level 0 is open: right and down keep the cursor on it.
		Thread.sleep(700);
		Device.press(Device.RIGHT);
		Device.press(Device.DOWN);
		assertEquals(0, Device.num("selCol"));
		assertEquals(0, Device.num("highlightRow"));
		Device.press(Device.FIRE);
		Device.await(22, 2000);
		Device.await(9, 40000, Device.FIRE);
		Device.await(1, 3000, Device.FIRE);
		// The run's total lands between 99000 and 500: it takes rank 1, 500 moves down to rank 2,
		// and 400 drops out.
		setScore(0, 0, 99000);
		setScore(0, 1, 500);
		setScore(0, 2, 400);

		// Screen 14 ends the act.
		playUntilNot(1, 90000);
		assertEquals(14, game.engineState);
		Thread.sleep(300);
		int rings = Device.num("rings");
		assertTrue(rings >= 50);
		assertEquals("an extra life at 50 rings", 3, Device.num("lives"));
		byte[] save = (byte[]) Device.get("saveData");
		// saveData[10 + level] holds a level's state: 0 locked, 1 open, 2 finished with 50 rings.
		assertEquals("finished with 50 rings", 2, save[10]);
		assertEquals("next level open", 1, save[11]);
		// Each ring is worth 100, so 50 rings add 5000 to the bonus points and the time bonus.
		int total = Device.num("bonusPoints") + rings * 100 + Device.num("timeBonus");
		assertEquals(99000, score(0, 0));
		assertEquals(total, score(0, 1));
		assertEquals(500, score(0, 2));
		// Record 1 of store CCR holds saveData as it stood at the end of the act.
		RecordStore store = RecordStore.openRecordStore("CCR", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(save[10], saved[10]);
		assertEquals(save[31 + 3], saved[31 + 3]);

		Device.await(24, 3000, Device.FIRE);
		Device.await(5, 10000, Device.FIRE);
		assertEquals("cursor on the next level", 1, Device.num("selCol"));
		Device.press(Device.RIGHT_SOFT);
		Device.await(2, 2000);
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		Device.await(4, 2000);
		assertEquals(0, Device.num("gridRow"));
		assertEquals(0, Device.num("actIndex"));
	}

	@Test
	public void hitsCostRingsThenALifeAndContinueResumesAtTheCheckpoint() throws Exception
	{
		GameCanvas2 game = playLevel0();
		long end = System.currentTimeMillis() + 30000;
		while (Device.num("bonusFlag") == 0)
		{
			assertTrue("checkpoint reached", System.currentTimeMillis() < end);
			if (Device.num("messageShown") != 0)
				Device.press(Device.FIRE);
			Thread.sleep(50);
		}
		int resumeY = Device.num("resumeY");
		// With 15 rings, a hit drops 10 ring pieces (kind 18), not 15.
		Device.set("rings", Integer.valueOf(15));
		enemyHits();
		int pieces = 0;
		byte[] kinds = (byte[]) Device.get("entityState");
		for (int k = 0; k < kinds.length; k++)
			if (kinds[k] == 18)
				pieces++;
		assertEquals("a hit drops ten rings at most", 10, pieces);
		assertEquals(1, game.engineState);
		// enemyHits stops as soon as cooldown is above 0, so the next hit must wait until cooldown
		// is over and the player is on the ground.
		while (Device.num("cooldown") > 0 || Device.num("airborneFlag") != 0)
			Thread.sleep(50);
		// With no rings, the hit costs a life and leads to screen 6. The count of lives drops only
		// at screen 9.
		Device.set("rings", Integer.valueOf(0));
		int lives = Device.num("lives");
		enemyHits();
		Device.await(6, 5000);
		assertEquals(lives, Device.num("lives"));

		Device.await(9, 3000, Device.FIRE);
		assertEquals(lives - 1, Device.num("lives"));
		assertEquals("resumed at the checkpoint", resumeY, Device.num("playerY"));
		Device.await(1, 3000, Device.FIRE);
		// Steering off the platforms and falling out of the view loses the other lives.
		for (lives--; lives >= 0; lives--)
		{
			// The key is held down for the whole fall. press() would let go of it after about 200
			// ms. Losing the last life leads to screen 35.
			Device.display().keyPressed(Device.LEFT);
			Device.await(lives > 0 ? 6 : 35, 20000);
			Device.display().keyReleased(Device.LEFT);
			if (lives > 0)
			{
				Device.await(9, 3000, Device.FIRE);
				Device.await(1, 3000, Device.FIRE);
			}
		}
	}

	/** Plays until the hint panels of level 0 have been shown and closed. */
	static void playUntilHintsClosed() throws Exception
	{
		// Runs for a fixed 4 s, as the panels open at no known moment.
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end)
		{
			if (Device.num("messageShown") != 0)
				Device.press(Device.FIRE);
			Thread.sleep(50);
		}
	}

	/** Brings an enemy of the level onto the player while it falls, for the given time. */
	static void enemyTouches(long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
			enemyOnPlayer();
	}

	/** Brings an enemy of the level onto the player while it falls, until the frame loop registers the hit. */
	static void enemyHits() throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		// Also stops once endState is set, as after that no hit is registered.
		while (Device.num("cooldown") == 0 && Device.num("endState") == 0)
		{
			assertTrue("the enemy hits", System.currentTimeMillis() < end);
			enemyOnPlayer();
		}
	}

	private static void enemyOnPlayer() throws Exception
	{
		byte[] kinds = (byte[]) Device.get("entityState");
		int enemy = -1;
		// Only the first entity of kind 7 is moved.
		for (int k = 0; k < kinds.length && enemy < 0; k++)
			if (kinds[k] == 7)
				enemy = k;
		byte[] xs = (byte[]) Device.get("entityX");
		int[] ys = (int[]) Device.get("entityY");
		int[] offsets = (int[]) Device.get("entityOffset");
		// An invincible player's touch destroys each enemy, until none is left.
		if (enemy >= 0 && Device.num("velocityY") > 3)
		{
			ys[enemy] = Device.num("playerY") - 8;
			// entityX is a byte relative to entityOffset, so the cast wraps once the difference
			// leaves -128 to 127.
			xs[enemy] = (byte) (Device.num("playerX") - offsets[enemy]);
		}
		Thread.sleep(5);
	}

	@Test
	public void theBossFallsAfterItsHitsAndEndsTheAct() throws Exception
	{
		GameCanvas2 game = Device.toMenu();
		Device.await(5, 3000, Device.FIRE);
		Thread.sleep(700);
		// This code, typed on level select, opens every level; two presses of right then reach
		// level 2.
		for (int key : new int[] { '1', '3', '9', '7', '3', '1' })
			Device.press(key);
		Device.press(Device.RIGHT);
		Device.press(Device.RIGHT);
		assertEquals(2, Device.num("selCol"));
		Device.await(9, 3000, Device.FIRE);
		Device.await(1, 3000, Device.FIRE);
		long end = System.currentTimeMillis() + 120000;
		boolean bossSeen = false;
		while (game.engineState == 1)
		{
			assertTrue(System.currentTimeMillis() < end);
			if (Device.num("messageShown") != 0)
				Device.press(Device.FIRE);
			byte[] kinds = (byte[]) Device.get("entityState");
			for (int k = 0; k < kinds.length; k++)
				if (kinds[k] == 20)
				{
					bossSeen = true;
					int dx = ((byte[]) Device.get("entityX"))[k] - Device.num("playerX");
					// The player steers toward the boss only when more than 6 units apart, in 150
					// ms steps.
					if (Math.abs(dx) > 6)
					{
						int key = dx > 0 ? Device.RIGHT : Device.LEFT;
						Device.display().keyPressed(key);
						Thread.sleep(150);
						Device.display().keyReleased(key);
					}
				}
			Thread.sleep(100);
		}
		assertTrue(bossSeen);
		assertEquals(14, game.engineState);
		assertEquals(0, Device.num("bossHealth"));
		assertTrue(Device.num("bonusPoints") >= 10000);
		// The zone's last act leads to its story stage, whose skip goes on to level select.
		Device.await(24, 3000, Device.FIRE);
		Device.await(22, 10000, Device.FIRE);
		assertEquals(14, Device.num("stage"));
		Device.press(Device.RIGHT_SOFT);
		Device.await(5, 2000);
	}
}
