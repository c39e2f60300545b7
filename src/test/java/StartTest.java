import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	/**
	 * Job 1: plays-left screen 34, the left soft key, the sound prompt 17 (sound on), the brand
	 * splash 29, loading 10, 11 and 19, the title 12 and a key to the main menu 2; a second start
	 * finds the sound mode in RMS "CCR".
	 */
	@Test
	public void startsToTheMainMenuAndRestoresTheSoundModeAtTheNextStart() throws Exception
	{
		GameCanvas2 game = Device.start("src/main/jad/climber.jad", true);
		Device.await(34, 2000);
		Device.press(Device.LEFT_SOFT);
		Device.await(17, 2000);
		Device.press(Device.UP);
		Device.press(Device.FIRE);
		// The screens follow in this order: brand splash 29, loading 10, 11 and 19, then the title
		// 12.
		Device.await(29, 2000);
		Device.await(10, 5000);
		Device.await(11, 10000);
		Device.await(19, 10000);
		Device.await(12, 10000);
		// The title is given a second before fire is pressed.
		Thread.sleep(1000);
		Device.press(Device.FIRE);
		Device.await(2, 2000);
		assertEquals(2, game.soundMode);

		Device.stop();
		// No new save this time. The sound mode is already read back from RMS before screen 34
		// shows.
		game = Device.start("src/main/jad/climber.jad", false);
		assertEquals(2, game.soundMode);
		Device.await(34, 2000);
		Device.stop();
	}
}
