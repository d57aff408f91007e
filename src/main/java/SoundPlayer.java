import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: one MIDI track at a time. Any media failure leaves it silent.
 */
public class SoundPlayer {
    private Player player;

    /**
     * Loads track /music{track}.mid; type 1 is MIDI. Answers whether the track could be loaded.
     */
    public boolean load(int type, int track) {
        // Only one Player exists at a time; a failed load leaves none.
        release();
        try {
            InputStream in = getClass().getResourceAsStream("/music" + track + ".mid");
            // Any type other than 1 answers false.
            if (in == null || type != 1) {
                return false;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            // Realized and prefetched here so that play can start without that delay.
            player.prefetch();
            return true;
        } catch (Throwable e) {
            player = null;
            return false;
        }
    }

    /**
     * Sets the volume for level 0..5.
     */
    public void setVolume(byte level) {
        // With no player loaded, the exception is caught, so this call and the ones below do
        // nothing.
        try {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            // Level 0..5 maps to 0..100; for example, 3 gives 60.
            volume.setLevel(level * 20);
        } catch (Throwable e) {
        }
    }

    /**
     * Starts playing with that loop count; -1 loops forever.
     */
    public void play(int loops) {
        try {
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Stops playing.
     */
    public void stop() {
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }

    /**
     * Rewinds to that media time.
     */
    public void setMediaTime(long time) {
        try {
            player.setMediaTime(time);
        } catch (Throwable e) {
        }
    }

    public void release() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            // Cleared even when close throws.
            player = null;
        }
    }

    public void close() {
        release();
    }
}
