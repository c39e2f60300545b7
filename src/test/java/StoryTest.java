/*
 * Follows level 0 from the main menu into its story screen 22 and checks stage images, the gradual
 * text reveal, fire and the skip key through the game's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** Job 13: the story stages 22 and 20. */
public class StoryTest
{
	@After
	public void stop() throws Exception
	{
		Device.stop();
	}

	@Test
	public void storyTextIsRevealedAndEachStageRunsItsAction() throws Exception
	{
		Device.toMenu();
		Device.choose(2, 0);
		Device.choose(5, 0);
		Device.await(22, 2000);
		assertEquals(1, Device.num("stage"));
		assertNotNull("stage 1 shows its first image", Device.get("reelLeft"));
		assertNull(Device.get("reelMid"));
		Thread.sleep(300);
		assertEquals("the text is still appearing", 1, Device.num("revealing"));
		Device.press(Device.FIRE);
		// The first fire sets revealedChars to 9999 to show the whole text, and the second fire
		// goes on to stage 2.
		assertEquals("fire shows all of it", 9999, Device.num("revealedChars"));
		Device.press(Device.FIRE);
		assertEquals("then goes on to the next stage", 2, Device.num("stage"));
		// The right soft key jumps to stage 13, where screen 9 begins the level.
		Device.press(Device.RIGHT_SOFT);
		Device.await(9, 2000);
		assertEquals("skip stops at the stage that starts the level", 13, Device.num("stage"));
	}
}
