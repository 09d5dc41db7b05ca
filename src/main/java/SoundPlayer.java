/*
 * Keeps a fixed-size pool of media players opened from resources and plays at most one tracked
 * player at a time. addPlayer fills the first empty slot and returns its index, which play and
 * release then take. Starting a player first stops whichever one is current. Muting stops the
 * current player and makes play do nothing until it is unmuted.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{

    private void allocatePlayers(int i)
    {
        players = new Player[i];
    }

    private int openPlayer(String s)
    {
        int i;
        // Scans for the first empty slot; if every slot is taken, it reports -1 without opening
        // the resource.
        for(i = 0; i < players.length && players[i] != null; i++);
        if(i == players.length)
            return -1;
        int j;
        // Matches the file suffix to a MIME type, so "boom.wav" stops at j = 3 and gets
        // "audio/x-wav". An unknown suffix leaves j equal to the length, and the player is created
        // with a null content type.
        for(j = 0; j < EXTENSIONS.length && !s.endsWith(EXTENSIONS[j]); j++);
        InputStream inputstream = null;
        try
        {
            inputstream = GraphicsHelper.openResource(s);
            if(j != EXTENSIONS.length)
                players[i] = Manager.createPlayer(inputstream, MIME_TYPES[j]);
            else
                players[i] = Manager.createPlayer(inputstream, null);
            // Failures in realize or prefetch are ignored, so the slot stays filled and its index
            // is still returned.
            try
            {
                players[i].realize();
                players[i].prefetch();
            }
            catch(Exception _ex) { }
        }
        catch(Exception _ex)
        {
            // Any failure to open or create leaves the slot empty, closes the resource and reports
            // -1, the same as a full array.
            try
            {
                if(inputstream != null)
                    inputstream.close();
            }
            catch(Exception _ex2) { }
            i = -1;
        }
        return i;
    }

    private void closePlayer(int i)
    {
        if(players[i] == null)
            return;
        try
        {
            players[i].stop();
        }
        catch(Exception _ex) { }
        try
        {
            players[i].close();
        }
        catch(Exception _ex) { }
        players[i] = null;
        // Clearing currentIndex keeps stopCurrent from reaching the now-null slot.
        if(currentIndex == i)
            currentIndex = -1;
    }

    private void startPlayer(int i, int j)
    {
        if(players[i] == null)
            return;
        // a loop count of 0 means loop indefinitely
        if(j == 0)
            j = -1;
        try
        {
            stopCurrent();
            try
            {
                players[i].stop();
            }
            catch(Exception _ex) { }
            try
            {
                players[i].setMediaTime(0L);
            }
            catch(Exception _ex) { }
            try
            {
                players[i].setLoopCount(j);
            }
            catch(Exception _ex) { }
            // This is set before start, so a start that throws still leaves i recorded as current.
            currentIndex = i;
            players[i].start();
        }
        catch(Exception _ex) { }
    }

    private void stopCurrent()
    {
        if(currentIndex < 0)
            return;
        try
        {
            players[currentIndex].stop();
        }
        catch(Exception _ex) { }
        currentIndex = -1;
    }

    public SoundPlayer(int i)
        throws IllegalArgumentException
    {
        currentIndex = -1;
        // Zero or negative pool sizes are rejected before any array is allocated.
        if(i <= 0)
            throw new IllegalArgumentException("0");
        allocatePlayers(i);
        playerCount = i;
    }

    public int addPlayer(String s)
    {
        return openPlayer(s);
    }

    public void play(int i, int j)
    {
        if(!muted)
            startPlayer(i, j);
    }

    public void stop()
    {
        stopCurrent();
    }

    // a negative index releases all players
    public void release(int i)
    {
        if(i < 0)
        {
            // playerCount equals the array length, so this closes every slot.
            for(int j = 0; j < playerCount; j++)
                closePlayer(j);

        } else
        {
            closePlayer(i);
        }
    }

    public void setMuted(boolean flag)
    {
        if(flag)
            stopCurrent();
        // Unmuting restarts nothing; only later play calls sound.
        muted = flag;
    }

    private static GraphicsHelper loader = new GraphicsHelper();
    private Player players[];
    private int playerCount;
    private int currentIndex;
    private boolean muted;
    /**
     * This array is matched by index with EXTENSIONS, so the two must stay the same length and
     * order.
     */
    private static final String MIME_TYPES[] = {
        "audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav", "audio/x-mmf"
    };
    private static final String EXTENSIONS[] = {
        ".mid", ".amr", ".mp3", ".wav", ".mmf"
    };

}
