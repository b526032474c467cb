import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music through MMAPI: track id is /data/sound/<id>.mid, looped; a missing track plays nothing. */
public class SoundManager {
    /**
     * player is the current track; back is the previous track's player, kept paused.
     */
    private Player player, back;
    private int current = -1;
    /** the track before the current one (the map music during a battle), kept paused in back */
    public int backTrack = -1;
    /** the next play(backTrack) resumes the kept track where it stopped */
    public boolean resumeBackTrack;

    public final void play(int id) {
        // The same id with a live player resumes it instead of reloading. A track that failed to
        // load is tried again.
        if (id == current && player != null) {
            resume();
            return;
        }
        Player p = null;
        // The kept player is reused only when flagged and the id matches. The flag is cleared on
        // every play.
        if (resumeBackTrack && id == backTrack) {
            p = back;
            back = null;
        }
        resumeBackTrack = false;
        // The current player is paused and kept, and the older kept one is closed, so at most two
        // players exist.
        if (player != null) {
            pause();
            if (back != null) back.close();
            back = player;
        }
        backTrack = current;
        current = id;
        if (p == null) {
            try {
                InputStream in = getClass().getResourceAsStream("/data/sound/" + id + ".mid");
                if (in != null) {
                    p = Manager.createPlayer(in, "audio/midi");
                    // A loop count of -1 makes MMAPI repeat the track without end.
                    p.setLoopCount(-1);
                }
            } catch (Exception e) {
                p = null;
            }
        }
        player = p;
        resume();
    }

    public final void stop() {
        if (player != null) player.close();
        if (back != null) back.close();
        player = back = null;
    }

    public final void pause() {
        try {
            if (player != null) player.stop();
        } catch (Exception e) {
        }
    }

    public final void resume() {
        try {
            if (player != null) player.start();
        } catch (Exception e) {
        }
    }

    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    /** the sound switch: returns the new state */
    public final boolean setEnabled(boolean on) {
        return !on;
    }

    public final String soundLabel(boolean on) {
        return on ? "开" : "关";
    }
}
