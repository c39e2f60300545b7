/*
 * Abstract full-screen Canvas base that holds static lookup tables (glyph widths and y offsets,
 * resource sizes), an instance table of four values per frame, and device helpers. Leaving the
 * screen pauses the shared GameCanvas2 instance. Opening a link flags Shell's canvas to exit, and
 * Shell's loop acts on that flag in its next pass.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas
{
	/**
	 * Parallel tables in the same order: ms_altImageWidths[i] goes with ms_altImageYoffsets[i - 1],
	 * as entry 0, the space, is not drawn and has no offset.
	 */
	public static final int[] ms_altImageYoffsets =
	{
		411, 0, 19, 31, 49, 67, 85, 103, 121,
		140, 159, 178, 196, 214, 232, 250, 268,
		286, 304, 322, 334, 352, 370, 388, 0,
		18, 36, 53, 74, 92, 110, 128, 146, 164,
		188, 206, 223, 240
	};

	/**
	 * Holds 39 entries to the offsets' 38. For example, glyph 2 is 18 wide and sits at y offset 0,
	 * which is read from ms_altImageYoffsets[1].
	 */
	public static final int[] ms_altImageWidths =
	{
		11, 11, 18, 11, 17, 17, 17, 17, 17,
		18, 18, 18, 17, 17, 17, 17, 17, 17,
		17, 17, 11, 17, 17, 17, 23, 17, 17,
		17, 20, 17, 17, 17, 17, 17, 23, 17,
		17, 17, 11
	};

	public static final int[] ms_altResourceSizes =
	{
		896, 1024, 512, 896, 512, 512
	};

    // Four values per frame
    public int[] frameTable =
    {
   		46, 18, 256, 0,
    	46, 16, 256, 18,
    	46, 18, 256, 66,
    	46, 18, 256, 34,
    	46, 16, 256, 52,
    	46, 14, 256, 68,
    	13, 18, 185, 38,
    	6, 18, 245, 38,
    	13, 18, 171, 38,
    	18, 18, 119, 38,
    	46, 18, 198, 36,
    	66, 9, 0, 102,
    	64, 9, 0, 148,
    	46, 14, 46, 40,
        23, 33, 66, 0,
        23, 33, 144, 80,
    	23, 41, 0, 44,
    	23, 41, 147, 39,
    	27, 39, 0, 0,
    	27, 39, 144, 0,
		24, 24, 118, 0,
		24, 24, 173, 42,
		22, 22, 94, 30,
		24, 24, 173, 67,
		24, 24, 92, 0,
		22, 22, 173, 92,
   		46, 17, 256, 34,
   		46, 15, 256, 51,
		18, 18, 137, 38,
		15, 14, 155, 38,
   		32, 32, 30, 0,
   		28, 32, 26, 70,
   		29, 25, 58, 72,
   		32, 31, 26, 36,
   		13, 18, 94, 38,
   		26, 22, 104, 54,
   		6, 9, 245, 29,
   		25, 31, 116, 23,
   		25, 31, 144, 139,
   		8, 30, 78, 98,
   		11, 11, 76, 132,
   		11, 11, 91, 132,
   		15, 27, 74, 143,
		34, 26, 60, 40,
		34, 26, 144, 113,
		36, 36, 78, 0,
		36, 36, 118, 0,
		36, 36, 156, 0,
		34, 33, 200, 0,
		33, 39, 106, 132,
		33, 39, 171, 0,
		46, 10, 0, 44,
		60, 9, 0, 111,
		66, 14, 0, 120,
		66, 14, 0, 134,
		66, 12, 0, 157,
		66, 14, 0, 169,
		66, 12, 66, 171,
		25, 28, 327, 0,
		25, 28, 302, 0,
		25, 28, 327, 28,
		25, 28, 302, 28,
		35, 29, 186, 0,
		35, 29, 221, 0,
		35, 27, 186, 29,
		35, 27, 221, 29,
		43, 29, 345, 0,
		43, 29, 345, 29,
		43, 25, 302, 43,
		43, 25, 302, 18,
		26, 32, 302, 0,
		26, 32, 302, 32,
		29, 17, 302, 35,
		29, 18, 302, 52,
		29, 17, 302, 0,
		29, 18, 302, 17,
		72, 37, 0, 56,
		72, 36, 0, 0,
		72, 37, 72, 56,
		72, 37, 144, 56,
		70, 37, 216, 56,
		72, 36, 128, 0,
		16, 16, 254, 0,
		16, 16, 254, 16,
		16, 16, 254, 32,
		16, 16, 270, 0,
		16, 16, 270, 16,
		16, 16, 270, 32,
		7, 13, 236, 0,
		9, 13, 244, 0,
		9, 13, 236, 15,
		6, 11, 246, 17,
		72, 37, 0, 129,
		72, 36, 72, 93,
		72, 37, 72, 129,
		72, 37, 144, 130,
		70, 37, 144, 93,
		72, 36, 0, 93,
		32, 32, 170, 139,
		28, 32, 208, 32,
		29, 25, 204, 65,
		32, 31, 204, 0,
		26, 32, 328, 0,
		26, 32, 328, 32,
        27, 32, 128, 54,
        23, 32, 155, 54,
		21, 32, 178, 54,
		23, 32, 199, 54,
		27, 32, 222, 54,
        29, 36, 331, 0,
        29, 36, 331, 36,
        18, 14, 302, 72,
        18, 14, 0, 87,
		16, 16, 412, 16,
		11, 16, 415, 0,
		4, 16, 420, 32,
		11, 16, 408, 32,
		15, 15, 182, 117,
        10, 10, 286, 0,
        25, 25, 286, 10,
        48, 23, 216, 93,
        25, 25, 286, 35,
        48, 23, 216, 141,
        25, 25, 286, 60,
        18, 14, 302, 58,
        25, 25, 286, 85,
        25, 25, 286, 110,
        25, 25, 286, 135
    };

	public GameCanvas()
	{
		super();

		// Full-screen mode gives the Canvas the whole display, so the system draws no title or
		// soft-key labels.
		setFullScreenMode(true);
		System.out.println("**********Going fullscreen***********");
	}
	
	/**
	 * The duration is in milliseconds. Exceptions from Display.vibrate are dropped; it throws
	 * IllegalArgumentException for a negative duration.
	 */
	public static void vibrate(int duration, Display display)
	{
		try
		{
			display.vibrate(duration);
		}
		catch (Exception e)
		{
		}
	}

    /**
     * Runs whenever the canvas leaves the display, so the game pauses through the same call that
     * pauseApp makes.
     */
    protected void hideNotify()
	{
		GameCanvas2.instance.pause();
	}

	protected void showNotify()
	{
	}

	public static void openLink(String url)
	{
		try
		{
			// If platformRequest throws, for example ConnectionNotFoundException for a URL the
			// device cannot handle, the exit flag stays unset and the game keeps running.
			Shell.instance.platformRequest(url);
			// Shell's loop sees a nonzero exitRequested on its next pass and calls destroyApp,
			// then notifyDestroyed.
			Shell.instance.canvas.exitRequested = 1;
		}
		catch(Exception e)
		{
			System.err.println(e);
		}
	}
	
	public void paint(Graphics g)
	{
	}
}
