/*
 * Plays music tracks through MIDP media Players, all in static state. loadPlayers reads each track
 * resource into trackData and creates and realizes one Player per track, but only while sound is
 * not off and no players exist yet. play calls it, so the first play builds everything. play
 * records currentTrack and currentLoops; pause copies them to the saved pair and stops that
 * player, and resumeIfEnded restarts the saved track. releaseCurrent drops both arrays, so the
 * next play reloads them.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {

    private static int currentTrack;
    private static int savedTrack;
    private static int currentLoops = 0;
    private static int savedLoops = 0;
    private static Player[] players = null;
    private static byte[][] trackData;

    public final static void loadPlayers() {
        if ((Game.soundSetting != Game.soundOffSetting) && (players == null)) {
            players = new Player[trackCount];
            trackData = new byte[trackCount][];
            InputStream in = null;
            try {
                for (int i = 0; i < trackCount; ++i) {
                    trackData[i] = Assets.readResource(MidiPlayer.resourceIds[i]);
                    try {
                        in = new ByteArrayInputStream(trackData[i]);
                        players[i] = Manager.createPlayer(in, MidiPlayer.mimeTypes[i]);
                        players[i].realize();
                    } catch (MediaException ex) {
                        in.close();
                        ex.printStackTrace();
                    }
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only the player at musicTrack is closed, but all players and track data are dropped and
     * will be rebuilt on the next play.
     */
    public final static void releaseCurrent() {
        // While no players are loaded nothing happens, so a second call does nothing.
        if (players != null) {
            if (players[musicTrack] != null) {
                players[musicTrack].deallocate();
                players[musicTrack].close();
            }
            trackData = null;
            players = null;

            System.gc();
        }

    }

    public final static void play(int track, int loops) {
        if (Game.soundSetting != Game.soundOffSetting) {
            // Slots left at noTrack (-1) are ignored, as are indexes at or past trackCount; with
            // one resource, only track 0 passes.
            if ((track < trackCount) && (track != noTrack)) {
                // in loop mode only the active track plays, otherwise only the other tracks
                if ((track == musicTrack) || (Game.soundSetting != Game.musicSetting)) {
                    // Example: under musicSetting, track 0 passes both tests. Under any other
                    // setting that is not off, track 0 fails this test, and no other index is
                    // below trackCount, so nothing plays.
                    if ((track != musicTrack) || (Game.soundSetting == Game.musicSetting)) {
                        loadPlayers();
                        try {
                            // These are recorded before the null check, so pause and resumeIfEnded
                            // target this track even when its player failed to load.
                            currentTrack = track;
                            currentLoops = loops;
                            if (players[track] != null) {
                                players[track].setLoopCount(loops);
                                players[track].start();
                            }


                        } catch (MediaException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public final static void pause() {
        // The saved pair is taken before stopping, so resumeIfEnded can restart the same track
        // with the same loop count.
        savedTrack = currentTrack;
        savedLoops = currentLoops;

        if (players != null) {
            if (players[currentTrack] != null) {
                try {

                    players[currentTrack].stop();
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public final static boolean resumeIfEnded() {
        // A stopped or finished Player is back in PREFETCHED, so only such a track is restarted;
        // the method returns true in every case.
        if ((players != null) && (players[savedTrack] != null) && (players[savedTrack].getState() == Player.PREFETCHED)) {
            play(savedTrack, savedLoops);
        }

        return true;
    }
    private static int noTrack = -1;
    public static int musicTrack = 0;
    public static int crashTrack = noTrack;
    public static int boostTrack = noTrack;
    public static int powerUpTrack = noTrack;
    public static int startTrack = noTrack;
    /**
     * Each entry is an Assets resource id for one track, matched by index with mimeTypes;
     * trackCount follows its length.
     */
    private static int[] resourceIds = new int[]{9};
    private static String mimeType = "audio/midi";
    private static String[] mimeTypes = new String[]{mimeType};
    public static int trackCount = resourceIds.length;
}
