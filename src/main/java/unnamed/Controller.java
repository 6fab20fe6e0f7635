package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music and sound through MMAPI; a phone without sound just stays silent. */
public final class Controller {

    private Player player;
    private boolean enabled = true;

    /** Plays a MIDI resource in a loop, in place of what played before. */
    public final void playMusic(String name) {
        // The old music stops first, so disabling sound or passing a null name leaves silence.
        stop();
        if (!enabled || name == null)
            return;
        InputStream in = null;
        try {
            in = ResourceArchive.instance().openStream(name);
            player = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 makes MMAPI repeat the music endlessly.
            player.setLoopCount(-1);
            player.start();
        } catch (Throwable e) {
            // Any failure, missing MMAPI classes included, leaves the game silent. The stream is
            // closed here only on failure, since a started player keeps reading it.
            stop();
            try {
                if (in != null)
                    in.close();
            } catch (Throwable closing) {
            }
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled)
            stop();
    }
}
