import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Maps sound ids to MIDI players and keeps at most one player started; while GameCanvas2.soundDelay runs,
 * a request for player 6 is queued rather than cutting off the current sound.
 */
public final class SoundManager
{	
    private static int currentSound = 0;
    private static int reserved = 0;
    private static int pendingLoopCount = 0;
    /**
     * Slot 0 is never filled by loadPlayers, so ids mapped to index 0 stop the current sound.
     */
    private static Player players[] = new Player[22];
    private static Player currentPlayer = null;
    private static Player pendingPlayer = null;
    private static int pendingSound = 0;

    // Sound id to player index
	private static int sounds[][] = 
	{
		{-99, 0},
		{-3, 0},
		{-2, 0},
		{-1, 0},
		{0, 0},
		{1, 1},
		{2, 2},
		{3, 3},
		{100, 4},
		{101, 5},
		{102, 6},
		{103, 7},
		{104, 8},
		{105, 9},
		{106, 10},
		{107, 11},
		{108, 12},
		{109, 13},
		{110, 14},
		{111, 15},
		{112, 16},
		{113, 17},
		{114, 18}
	};
	
	// Resource id and media type for each player (-1: no player)
	private static int resourceIDs[][] =
	{
		{65579, 0},
		{65580, 0},
		{65581, 0},
		{65582, 0},
		{65583, 0},
		{65584, 0},
		{65585, 0},
		{65586, 0},
		{65587, 0},
		{65588, 0},
		{65589, 0},
		{65590, 0},
		{-1, 0},
		{-1, 0},
		{-1, 0},
		{-1, 0},
		{65591, 0},
		{65592, 0}
	};

	public static int getCurrentSound()
	{
		return currentSound;
	}
	
	public static int getVolume()
	{
		return 0;	
	}

	/**
	 * The id of the sound queued while the delay runs, or 0 when none is queued.
	 */
	public static int getQueuedSound()
	{
		return pendingPlayer == null ? 0 : pendingSound;
	}

    public static int loadPlayers()
    {
        try
        {
            // Player index i reads resourceIDs[i - 1], so players 1 to 18 are filled and 19 to 21
            // stay null.
            for (int i = 1; i <= 18; i++)
            {
                if (resourceIDs[i - 1][0] != -1)
                {
                    String type;

                    switch (resourceIDs[i - 1][1])
                    {
                        case 0:
                            type = "audio/midi";
                            break;
                        default:
                            type = null;
                            break;
                    }

                    players[i] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadResource(resourceIDs[i - 1][0])), type);
                }
                else
                {
                    players[i] = null;
                }
            }
        }
        catch (Exception e)
        {
            // Any failed resource aborts the remaining loads and reports 0; players already
            // created are kept.
            return 0;
        }
        
        return 1;
    }
    
    public static void playSound(int id, int loopCount)
    {
    	int soundID = 0;

        currentSound = id;
        soundID = id;
        // Ids missing from the sounds table fall through to index 0 and act as silence.
        id = 0;

        for (int i = 0; i < sounds.length; i++)
        {
            if (soundID == sounds[i][0])
			{
        		 id = sounds[i][1];
			}
        }

        if (players[id] == null)
        {
            if (currentPlayer != null)
            {
                try
                {
                    currentPlayer.stop();
                    currentPlayer.deallocate();
                }
                // A player the host has closed at the end of its media throws
                // IllegalStateException here.
                catch (Exception e)
                {
                }
            }

            currentPlayer = null;
            // Drop any queued player
            pendingPlayer = null;
        }
        else
        {
            try
            {
                if (Shell.instance.canvas.soundMode == 1)
                {
                	if (currentPlayer != null)
					{
						// While the delay runs, queue this player instead of starting it
						if (GameCanvas2.soundDelay > 0 && players[id] == players[6])
						{
							pendingPlayer = players[id];
							pendingLoopCount = loopCount;
							pendingSound = soundID;
							return;
						}
						else
						{
							currentPlayer.stop();
							
							if (currentPlayer != players[id])
							{
								// A player is deallocated only when switching, so replaying the
								// same sound skips prefetching again.
								currentPlayer.deallocate();
							}
						}
					}
		
		            if (currentPlayer != players[id])
		            {
		                players[id].prefetch();
		                players[id].realize();
		            }
					
					 // While the delay runs, queue this player instead of starting it
	                if (GameCanvas2.soundDelay > 0 && players[id] == players[6])
	                {
	                	pendingPlayer = players[id];
	                	pendingLoopCount = loopCount;
	                	pendingSound = soundID;
	                	return;
	                }

	    			players[id].setLoopCount(loopCount);
	    			players[id].start();
	    			
	    			// Wait 5 frames before playing anymore sounds
	    			GameCanvas2.soundDelay = 5;
	    			currentPlayer = players[id];
                }
                else
                {
                	if (currentPlayer != null)
					{
                		currentPlayer.stop();

						if (currentPlayer != players[id])
						{
							currentPlayer.deallocate();
						}
					}

                	if (currentPlayer != players[id])
                	{
	            	    // Drop any queued player
	                	pendingPlayer = null;
	                	pendingLoopCount = 0;
	        			players[id].prefetch();
	        			players[id].realize();
                	}
            		
        			players[id].setLoopCount(loopCount);
        			players[id].start();
	                currentPlayer = players[id];
                }
            }
            catch (Exception e)
            {
            }
        }
    }
    
    // Starts the queued player, if any
    public static void playPending()
    {
    	if (pendingPlayer == null)
			return;

    	try
		{
			// The sound playing when the player was queued stops first: a started player takes
			// no new loop count
			if (currentPlayer != null)
			{
				currentPlayer.stop();

				if (currentPlayer != pendingPlayer)
				{
					currentPlayer.deallocate();
				}
			}
		}
		catch (Exception e)
		{
		}

    	try
		{
			currentPlayer = pendingPlayer;
			currentPlayer.setLoopCount(pendingLoopCount);
			currentPlayer.start();
			pendingPlayer = null;
			pendingLoopCount = 0;
			GameCanvas2.soundDelay = 5;
		}
		catch (Exception e)
		{
		}
    }
}
