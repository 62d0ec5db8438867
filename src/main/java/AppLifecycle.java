/*
 * Plays one MIDI track at a time through MMAPI, keeping the track id, volume, active flag and
 * player in static fields that every caller shares. playTrack closes any earlier player through
 * reset before it opens the new resource, so at most one Player is held at once. pause and resume
 * only stop and restart that player, and reset releases it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** The music manager: plays track id from /music/<id>.mid; a track that is not there stays silent. */
public class AppLifecycle {
    static int currentTrack;
    static int mapTrack = 1;
    static int battleTrack = 2;
    static int volume = 48;
    static boolean active;
    static Player player;

    /**
     * Asking for the track already playing does nothing, so repeated calls don't restart the
     * music. If the earlier start failed, active is false and the call tries again.
     */
    static void playTrack(int track, int loops) {
        if (active && track == currentTrack) {
            return;
        }
        reset();
        currentTrack = track;
        // currentTrack is set before the lookup, so a missing track still records which one was
        // asked for. For example, track 2 reads /music/2.mid.
        InputStream in = AppLifecycle.class.getResourceAsStream("/music/" + track + ".mid");
        if (in == null) {
            return;
        }
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            setVolume(volume);
            player.start();
            active = true;
        } catch (Exception e) {
            // On any failure the half-built player is closed and active is cleared, so the next
            // playTrack for this track tries again.
            reset();
            try {
                in.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * The stored volume also reaches later players, because playTrack calls this with it after
     * realize. The level uses the VolumeControl 0 to 100 scale.
     */
    static void setVolume(int value) {
        volume = value;
        if (player != null) {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        }
    }

    static void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    static void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    static void reset() {
        if (player != null) {
            player.close();
        }
        player = null;
        active = false;
    }
}
