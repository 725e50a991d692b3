/*
 * Wraps one MMAPI Player in a widget that neither lays out nor paints anything. Each constructor
 * builds the player from a stream, bytes, a stored resource's bytes or a locator, and registers
 * this object as its listener; a failure is printed and leaves player null. play prefetches when
 * needed, applies loopCount and volume, resets playCount and starts. playerUpdate counts
 * END_OF_MEDIA events and stops and closes the player once playCount reaches loopCount.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Audio player widget - wraps an MMAPI player for playback
public final class SoundPlayer
        extends Widget
        implements PlayerListener {

    public SoundPlayer(final InputStream stream,
                       final String mimeType) {
        super();

        try {
            player = Manager.createPlayer(stream, mimeType);
            player.addPlayerListener(this);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public SoundPlayer(final byte[] data, final String mimeType) {
        super();

        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data),
                                          mimeType);
            player.addPlayerListener(this);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public final void layoutContent() {
    }

    public final void paintContent(final GfxContext gfx) {
    }

    public SoundPlayer(final StoredResource resource,
                       final TextValue mimeType) {
        super();

        try {
            player = Manager.createPlayer(new ByteArrayInputStream(resource.data),
                                          mimeType.value);
            player.addPlayerListener(this);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public SoundPlayer(final TextValue locator) {
        super();

        try {
            player = Manager.createPlayer(locator.value);
            player.addPlayerListener(this);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Adjusts output volume
    public final void queueKeyEvent(final int level) {
        // Levels outside 0 to 100 are ignored and the stored level is reapplied: a call with 150
        // keeps the default 70.
        if (level >= 0 && level <= 100) {
            volume = level;
        }

        final VolumeControl control
            = (VolumeControl) ((Controllable) player)
              .getControl("VolumeControl");

        // Players without a volume control (MMAPI gives null) keep only the stored level.
        if (control != null) {
            control.setLevel(volume);
        }
    }

    // Pre-buffers audio data into memory
    public final void prefetch() {
        try {
            player.prefetch();
        } catch (final MediaException e) {
            e.printStackTrace();
        }
    }

    // Receives player lifecycle events from the MMAPI layer
    public final void playerUpdate(final Player source, final String event,
                                   final Object data) {
        if (event.equals(PlayerListener.END_OF_MEDIA)
            || event.equals(PlayerListener.END_OF_MEDIA)) {
            ++playCount;

            // With loopCount 3, the third END_OF_MEDIA closes the player, and this SoundPlayer
            // cannot play it again.
            if (playCount >= loopCount) {
                try {
                    source.stop();
                    source.close();
                } catch (final Exception e) {
                    // NOP
                }
            }
        }
    }

    public final void play() {
        try {
            // Prefetch is skipped only when the player is already PREFETCHED.
            if (player.getState() != Player.PREFETCHED) {
                player.prefetch();
            }

            // Loop count and volume are set before start, and playCount is reset so the close in
            // playerUpdate counts this run only.
            player.setLoopCount(loopCount);
            queueKeyEvent(volume);
            playCount = 0;
            player.start();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public final void close() {
        // After this, play only prints the error raised by the closed player.
        player.close();
    }

    public int playCount = 0;
    public int loopCount = 1;
    public Player player;
    public int volume = 70;

}
