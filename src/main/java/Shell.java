/*
 * MIDlet entry point that builds the single GameCanvas2, publishes itself as instance, and runs
 * the game loop on a thread started in the constructor. Each pass turns the canvas's soundRequest,
 * vibrateRequest and exitRequested fields into actions and counts down GameCanvas2.soundDelay. It
 * then ticks the canvas and sleeps to keep passes about frameInterval (60 ms) apart. Soft-key
 * commands reach the canvas by command type.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Shell extends MIDlet implements Runnable, CommandListener
{
	public static Shell instance;
	public final GameCanvas2 canvas;
    private static Display display;
    private static Thread gameThread = null;
    private int started = 0;
    private long lastFrameTime = 0;
	private long frameStart;
	private long frameDelta;
	private static long frameInterval = 60;
    /**
     * Written by destroyApp and read by the loop thread, hence volatile.
     */
    private static volatile boolean running = false;
    private GameCanvas2 currentCanvas;
	private long loopStartTime = -1;
    private int pendingSound = 0;
    private static boolean promptShown = false;
    private static int counter = 0;
    
    /**
     * Constructor, initializes the application.
     */
    public Shell()
    {
        super();
        gameThread = new Thread(this);
        display = Display.getDisplay(this);

        instance = this;
        canvas = new GameCanvas2();
        canvas.init();
        canvas.setCommandListener(this);
        
        // Started last, after canvas is assigned, so run always finds it. The loop therefore runs
        // even before startApp shows the canvas.
        gameThread.start();     
    }

    /**
     * Called by the application management software to start the application.
     */
    public void startApp()
    {
        // Start the engine only once
        if (started != 0) 
			return;
		// startApp may be called again after pauseApp; this flag limits setCurrent to the first
		// call.
		started = 1;
		display.setCurrent(canvas);
    }

    /**
     * Called by the application management software to pause the application.
     */
    public void pauseApp()
    {
        canvas.pause();
    }

    /**
     * Called by the application management software to close the application.
     */    
    public void destroyApp(boolean unconditional)
    {
    	try
    	{
    		GameCanvas2.prepareExit();
        }
        catch(Exception e)
        {
 			e.printStackTrace();
        }
        
        running = false;
        gameThread = null;
    }
    
    public void commandAction(Command cmd, Displayable d)
    {
        // Commands are told apart by type only, so any OK command triggers the left soft action
        // and any EXIT command the right one.
        int cmdId = cmd.getCommandType();

		if (cmdId == Command.OK)
		{
			canvas.leftSoftAction();
		}

		if (cmdId == Command.EXIT)
		{
			canvas.rightSoftAction(canvas.rightSoftKey);
		}
    }
    
    public void run()
    {
        GameCanvas2 canvas = null;
        
        currentCanvas = this.canvas;

        running = true;
        while (running)
		{
			loopStartTime = System.currentTimeMillis();
			
            canvas = currentCanvas;
            
            if (canvas == null)
            	continue;

			// Each nonzero soundRequest is a one-shot code and is cleared after this block. For -1
			// and -2, soundDelay is cleared and -1 is passed. For -3 and 2, 2 is passed. For 1, 1
			// is passed looping (-1) unless it is already current. For 3, 3 is passed. Values of
			// 100 or above are looked up in soundModes.
			if (this.canvas.soundRequest != 0)
			{
			    if (this.canvas.soundRequest == -1 || this.canvas.soundRequest == -2)
				{
					GameCanvas2.soundDelay = 0;
                    this.canvas.handleAction(1, -1, 1);
				}

                if (this.canvas.soundRequest == -3)
                    this.canvas.handleAction(1, 2, 1);

                if (this.canvas.soundRequest == 1 && GameCanvas2.getCurrentSound() != 1)
                {
                    this.canvas.handleAction(1, 1, -1);
                }

                if(this.canvas.soundRequest == 2)
                    this.canvas.handleAction(1, 2, 1);

                if(this.canvas.soundRequest == 3)
                    this.canvas.handleAction(1, 3, 1);

                if (this.canvas.soundRequest >= 100)
                {
                	pendingSound = this. canvas.soundRequest;

                	// The offset of 97 puts request 100 at soundModes[3]. Mode 2 passes -1 only
                	// when the sound is not already current; any other mode passes 1.
                	int mode = GameCanvas2.soundModes[canvas.soundRequest - 97];

                    if (mode == 2)
                    {
                        if (GameCanvas2.getCurrentSound() != pendingSound)
                        {
                            this.canvas.handleAction(1, pendingSound, -1);
                        }
                    }
                    else
                    {
                        this.canvas.handleAction(1, pendingSound, 1);
                    }                 
                }

		        this.canvas.soundRequest = 0;
            }
	
            if (GameCanvas2.soundDelay > 0)
			{
				// Counts down one per pass. SoundManager sets it to 5 after starting a sound, so
				// with 60 ms passes a queued sound waits about 300 ms before handleAction(4, 0, 0)
				// runs.
				if (--GameCanvas2.soundDelay == 0)
				{
					if (GameCanvas2.getQueuedSound() != 0)
					{
						pendingSound = GameCanvas2.getQueuedSound();
						this.canvas.handleAction(4, 0, 0);
					}
				}
			}

            if (canvas.vibrateRequest != 0)
		    {
				if (canvas.vibrationEnabled != 0)
				{
					// Shifting left by 7 multiplies by 128, so a request of 3 vibrates for 384 ms.
					GameCanvas.vibrate(canvas.vibrateRequest << 7, Shell.display);
				}

				canvas.vibrateRequest = 0;
            }

            if (canvas.exitRequested != 0)
			{
            	// destroyApp clears running, so this pass still ticks the canvas once and then the
            	// loop ends.
            	destroyApp(false);
                notifyDestroyed();
             }

			canvas.tick(null);
            GameCanvas2.endFrame();
            
		    frameStart = System.currentTimeMillis();

			// Show the prompt once, after enough seconds of play
			if (GameCanvas2.demoMode.equals("1") || GameCanvas2.demoMode.equals("2"))
			{
				// lastChoice over 60 shows the prompt after about 60 seconds of play, as it counts
				// the seconds the HUD shows; promptShown makes it fire once until resetFlags clears it.
				if (this.canvas.inputConsumed && !promptShown && GameCanvas2.lastChoice > 60)
				{
					this.canvas.showPrompt();
					this.canvas.engineState = 32;
					promptShown = true;
				}
			}
				
				// Measured between post-tick timestamps. If 20 ms have passed since the last one,
				// the thread sleeps for 40 ms.
				frameDelta = frameStart - lastFrameTime;

				if (frameDelta < frameInterval)
				{
					try
					{
						Thread.sleep(frameInterval - frameDelta);
					}
					catch (Exception e)
					{
					}

					frameStart = System.currentTimeMillis();
				}

				lastFrameTime = frameStart;
        }
    }

    /**
     * Clears promptShown so the prompt can fire again once lastChoice passes 60. It also sets
     * inputConsumed, which that check requires too.
     */
    public final void resetFlags()
    {
		promptShown = false;
    	canvas.inputConsumed = true;
    }
}
