import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's tunes, read from /m: a short count, then each tune as an int length and the bytes of
 * a MIDI file. Tunes: 0 in a level, 1 level lost, 2 level won, 3 menus.
 */
public final class ResourceReleaser {

    // The tune playing or last asked for; -1 when none.
    public static int releaseIndex = -1;

    private static byte[][] tunes;

    private static Player player;

    public static final void load(DataInputStream stream) throws IOException {
        // tunes is assigned only after every tune has been read, so a failed read leaves the
        // previous tunes in place.
        byte[][] read = new byte[stream.readShort()][];
        for (int i = 0; i < read.length; ++i) {
            read[i] = new byte[stream.readInt()];
            stream.readFully(read[i]);
        }
        tunes = read;
    }

    // Stops what plays and starts the tune; an index without a tune, or a media error, plays nothing.
    public static final void play(int index) {
        stop();
        // Set after stop(), which resets releaseIndex to -1.
        releaseIndex = index;
        // releaseIndex keeps the asked-for index even when nothing plays.
        if (tunes == null || index < 0 || index >= tunes.length) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(tunes[index]), "audio/midi");
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static final void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
        releaseIndex = -1;
    }

    public static final void release() {
        stop();
        tunes = null;
    }
}
